/*
 * Holds the settings for one advanced run over many baseline EPW files, with validation and
 * defaults applied once in the compact constructor so that every accessor returns a non-null,
 * immutable value except the nullable output root and baseline folder. The shorter constructors
 * each fill one trailing argument with a default and delegate down the chain to the canonical one.
 * From the settings it derives how many future EPWs a run will write and the temperature-spread
 * basis. configurations() expands the plan into one configuration per baseline, and each output
 * root mirrors the baseline's subfolder under the baseline folder.
 */
package fenravo.advanced;

import fenravo.climate.ClimateModelId;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.longwave.InfraredModel;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcPolicy;
import fenravo.uncertainty.UncertaintyVariant;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable plan for an advanced-mode FWG execution.
 *
 * @param baselineEpws baseline EPW files
 * @param baselinesUsable whether the baselines are usable
 * @param previewLatitude preview latitude in degrees
 * @param modelOutputMode whether the selected models are kept separately or averaged into one product
 * @param temperatureAdjustment seasonal air-temperature adjustment
 * @param enforceEpwLimits whether generated values are kept within EPW limits
 * @param groundOptions ground settings
 * @param baselineFolderOrigins original path for each staged baseline, keyed by its staged path
 */
public record AdvancedRunPlan(
    List<Path> baselineEpws,
    boolean baselinesUsable,
    double previewLatitude,
    Path outputRoot,
    List<ClimateModelId> climateModels,
    ClimateModelOutputMode modelOutputMode,
    Set<ClimateScenario> scenarios,
    Set<ClimateTimeframe> timeframes,
    SeasonalTemperatureAdjustment temperatureAdjustment,
    GridInterpolationMethod gridInterpolation,
    MorphingMethod morphingMethod,
    UncertaintyVariant uncertaintyVariant,
    SolarDecompositionModel decompositionModel,
    IlluminanceModel illuminanceModel,
    int smoothingHours,
    boolean multithread,
    boolean enforceEpwLimits,
    OutputOptions outputOptions,
    InfraredModel infraredModel,
    Path baselineFolder,
    SolarQcPolicy solarQcPolicy,
    GroundOptions groundOptions,
    CloudCoverRounding cloudCoverRounding,
    CloudCoverRounding opaqueSkyCoverRounding,
    CloudCoverRounding windSpeedRounding,
    Map<Path, Path> baselineFolderOrigins) {

  /**
   * Parameters are reassigned here before the fields are set, so the normalized, defaulted values
   * are what the record stores. Failures throw NullPointerException for missing required settings
   * and IllegalArgumentException for baselines that do not match the folder.
   */
  public AdvancedRunPlan {
    // These have no default at this level; the shorter constructors supply them instead.
    Objects.requireNonNull(windSpeedRounding, "Wind-speed rounding is required");
    Objects.requireNonNull(opaqueSkyCoverRounding, "Opaque sky-cover rounding is required");
    Objects.requireNonNull(cloudCoverRounding, "Cloud-cover rounding is required");
    Objects.requireNonNull(groundOptions, "Ground configuration is required");
    Objects.requireNonNull(solarQcPolicy, "SolarQC policy is required");
    infraredModel = Objects.requireNonNull(infraredModel, "Infrared model is required");
    // Null entries are dropped and paths normalized. Origin keys are compared against these
    // normalized paths, so callers must key the origin map by normalized staged paths.
    baselineEpws = baselineEpws == null
        ? List.of()
        : baselineEpws.stream().filter(Objects::nonNull).map(Path::normalize).toList();
    // Made absolute and normalized so that the startsWith check below compares like with like.
    baselineFolder = baselineFolder == null ? null : baselineFolder.toAbsolutePath().normalize();
    // Map.copyOf rejects null keys or values and keeps the plan independent of later changes to
    // the caller's map.
    baselineFolderOrigins =
        Map.copyOf(baselineFolderOrigins == null ? Map.of() : baselineFolderOrigins);
    // Origins are only allowed together with a folder, and every key must be one of the selected
    // EPWs; EPWs without an origin are allowed.
    if (!baselineFolderOrigins.isEmpty() && (baselineFolder == null
        || !baselineEpws.containsAll(baselineFolderOrigins.keySet()))) {
      throw new IllegalArgumentException(
          "Baseline folder origins must correspond to the selected EPWs.");
    }
    // An EPW with no recorded origin is checked by its own path. Path.startsWith compares whole
    // name elements, so with folder /data/base the origin /data/base/north/a.epw passes while
    // /data/baseline2/a.epw and /data/other/a.epw fail. Relative paths are resolved against the
    // working directory first.
    if (baselineFolder != null) {
      for (Path path : baselineEpws) {
        Path origin = baselineFolderOrigins.getOrDefault(path, path)
            .toAbsolutePath().normalize();
        if (!origin.startsWith(baselineFolder)) {
          throw new IllegalArgumentException(
              "Every baseline EPW must be inside the selected folder");
        }
      }
    }
    // Nulls and duplicates are removed, keeping the first occurrence and the caller's order.
    climateModels = climateModels == null
        ? List.of()
        : climateModels.stream().filter(Objects::nonNull).distinct().toList();
    // Null defaults to averaging the models into one product.
    modelOutputMode = modelOutputMode == null
        ? ClimateModelOutputMode.ENSEMBLE_MEAN
        : modelOutputMode;
    // A LinkedHashSet copy keeps the caller's iteration order, which fixes the order of generated
    // cases; a null or empty set falls back to ClimateScenario.none().
    scenarios = Collections.unmodifiableSet(
        scenarios != null && !scenarios.isEmpty()
            ? new LinkedHashSet<>(scenarios) : ClimateScenario.none());
    timeframes = Collections.unmodifiableSet(
        timeframes != null && !timeframes.isEmpty()
            ? new LinkedHashSet<>(timeframes) : ClimateTimeframe.none());
    // Null means no seasonal adjustment, both components zero.
    temperatureAdjustment = temperatureAdjustment == null
        ? new SeasonalTemperatureAdjustment(0.0d, 0.0d)
        : temperatureAdjustment;
    gridInterpolation = gridInterpolation == null
        ? GridInterpolationMethod.GEODESIC_IDW_4
        : gridInterpolation;
    morphingMethod = morphingMethod == null
        ? MorphingMethod.BELCHER_HACKER_POWELL_2005
        : morphingMethod;
    uncertaintyVariant = uncertaintyVariant == null
        ? UncertaintyVariant.CENTRAL
        : uncertaintyVariant;
    decompositionModel = decompositionModel == null
        ? SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE
        : decompositionModel;
    illuminanceModel = illuminanceModel == null
        ? IlluminanceModel.PEREZ_1990
        : illuminanceModel;
    // Checked last, so an earlier missing setting is reported first.
    outputOptions = Objects.requireNonNull(outputOptions, "outputOptions");
  }

  /** Constructor without baseline folder origins. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder, SolarQcPolicy solarQcPolicy,
                         GroundOptions groundOptions, CloudCoverRounding cloudCoverRounding,
                         CloudCoverRounding opaqueSkyCoverRounding,
                         CloudCoverRounding windSpeedRounding) {
    // Passes an empty origin map, so every EPW is checked by its own path when a folder is given.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder,
        solarQcPolicy, groundOptions, cloudCoverRounding, opaqueSkyCoverRounding,
        windSpeedRounding, Map.of());
  }

  /** Constructor using hourly-nearest wind-speed rounding. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder, SolarQcPolicy solarQcPolicy,
                         GroundOptions groundOptions, CloudCoverRounding cloudCoverRounding,
                         CloudCoverRounding opaqueSkyCoverRounding) {
    // Defaults wind-speed rounding to HOURLY_NEAREST.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder,
        solarQcPolicy, groundOptions, cloudCoverRounding, opaqueSkyCoverRounding,
        CloudCoverRounding.HOURLY_NEAREST);
  }

  /** Constructor using hourly-nearest opaque sky-cover rounding. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder, SolarQcPolicy solarQcPolicy,
                         GroundOptions groundOptions, CloudCoverRounding cloudCoverRounding) {
    // Defaults opaque sky-cover rounding to HOURLY_NEAREST.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder,
        solarQcPolicy, groundOptions, cloudCoverRounding,
        CloudCoverRounding.HOURLY_NEAREST);
  }

  /** Constructor using hourly-nearest cloud-cover rounding. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder, SolarQcPolicy solarQcPolicy,
                         GroundOptions groundOptions) {
    // Defaults cloud-cover rounding to HOURLY_NEAREST.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder,
        solarQcPolicy, groundOptions, CloudCoverRounding.HOURLY_NEAREST);
  }

  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder, SolarQcPolicy solarQcPolicy) {
    // Supplies GroundOptions.legacy() as the ground settings.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder, solarQcPolicy,
        GroundOptions.legacy());
  }

  /** Constructor using the automatic SolarQC policy. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel,
                         Path baselineFolder) {
    // Defaults the SolarQC policy to AUTOMATIC.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, baselineFolder,
        SolarQcPolicy.AUTOMATIC);
  }

  /** Constructor without a baseline folder. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions, InfraredModel infraredModel) {
    // A null folder skips both baseline-folder checks and makes display paths plain file names.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions, infraredModel, null);
  }

  /** Constructor using the current FWG infrared model and no baseline folder. */
  public AdvancedRunPlan(List<Path> baselineEpws, boolean baselinesUsable, double previewLatitude,
                         Path outputRoot, List<ClimateModelId> climateModels,
                         ClimateModelOutputMode modelOutputMode, Set<ClimateScenario> scenarios,
                         Set<ClimateTimeframe> timeframes,
                         SeasonalTemperatureAdjustment temperatureAdjustment,
                         GridInterpolationMethod gridInterpolation,
                         MorphingMethod morphingMethod,
                         UncertaintyVariant uncertaintyVariant,
                         SolarDecompositionModel decompositionModel,
                         IlluminanceModel illuminanceModel,
                         int smoothingHours, boolean multithread, boolean enforceEpwLimits,
                         OutputOptions outputOptions) {
    // Supplies InfraredModel.FWG_CURRENT and continues down the chain with no folder.
    this(baselineEpws, baselinesUsable, previewLatitude, outputRoot, climateModels,
        modelOutputMode, scenarios, timeframes, temperatureAdjustment, gridInterpolation,
        morphingMethod, uncertaintyVariant, decompositionModel, illuminanceModel, smoothingHours,
        multithread, enforceEpwLimits, outputOptions,
        InfraredModel.FWG_CURRENT, null);
  }

  /** Temperature-spread basis implied by the selected model-output mode. */
  public TemperatureSpreadBasis temperatureSpreadBasis() {
    // With zero or one model there is no inter-model spread, whatever the output mode says.
    if (climateModels.size() <= 1) {
      return TemperatureSpreadBasis.SINGLE_MODEL_PERIOD_VARIABILITY;
    }
    // With two or more models the output mode decides, given the model count, whether the spread
    // comes from dispersion between models or from variability within each model's period.
    return modelOutputMode.usesInterModelSpread(climateModels.size())
        ? TemperatureSpreadBasis.INTER_MODEL_DISPERSION
        : TemperatureSpreadBasis.WITHIN_MODEL_PERIOD_VARIABILITY;
  }

  public int plannedFutureEpwCountPerBaseline() {
    // No models means nothing to generate, whatever scenarios and timeframes are set.
    if (climateModels.isEmpty()) {
      return 0;
    }
    // A single model is one product whatever the mode, so averaging only collapses the count when
    // there are at least two.
    boolean ensemble = modelOutputMode == ClimateModelOutputMode.ENSEMBLE_MEAN
        && climateModels.size() > 1;
    int products = ensemble ? 1 : climateModels.size();
    // Example: 3 models, 2 scenarios and 2 timeframes give 2 × 2 × 1 = 4 files per baseline under
    // ENSEMBLE_MEAN and 2 × 2 × 3 = 12 when the models are kept separate.
    return scenarios.size() * timeframes.size() * products;
  }

  public int plannedFutureEpwCount() {
    // Example: 5 baselines at 4 files each give 20 planned files.
    return baselineEpws.size() * plannedFutureEpwCountPerBaseline();
  }

  /** One run configuration per baseline EPW. */
  public List<AdvancedRunConfiguration> configurations() {
    // Follows the order of baselineEpws; the returned list is unmodifiable.
    return baselineEpws.stream().map(this::configurationFor).toList();
  }

  /** Path of the baseline relative to the baseline folder, or its file name when no folder is set. */
  public Path baselineDisplayPath(Path baselineEpw) {
    if (baselineFolder == null) {
      // Without a folder there is no hierarchy to keep, so only the file name is shown.
      return baselineEpw.getFileName();
    }
    // The directory part comes from the EPW's origin and the file name from the EPW path itself.
    // Example: folder /data/base, staged /tmp/s/x.epw with origin /data/base/north/a.epw gives
    // north/a.epw, then north/x.epw. For an origin directly in the folder the relative path has no
    // parent, so resolveSibling returns just x.epw.
    Path origin = baselineFolderOrigins.getOrDefault(baselineEpw, baselineEpw)
        .toAbsolutePath().normalize();
    return baselineFolder.relativize(origin).resolveSibling(baselineEpw.getFileName());
  }

  Path outputRootFor(Path baselineEpw) {
    // A null output root is returned unchanged, and without a folder every baseline writes
    // straight into the output root.
    if (outputRoot == null || baselineFolder == null) {
      return outputRoot;
    }
    // The display path's parent is the baseline's subfolder: north/x.epw gives outputRoot/north,
    // while a top-level x.epw has no parent and uses outputRoot itself.
    Path subfolder = baselineDisplayPath(baselineEpw).getParent();
    return subfolder == null ? outputRoot : outputRoot.resolve(subfolder);
  }

  private AdvancedRunConfiguration configurationFor(Path baselineEpw) {
    // Only the baseline path and its output root vary between configurations; the other settings
    // are the plan's immutable values, shared by every configuration. The usable flag, preview
    // latitude, folder and origins are not passed on.
    return new AdvancedRunConfiguration(
        baselineEpw,
        outputRootFor(baselineEpw),
        climateModels,
        modelOutputMode,
        scenarios,
        timeframes,
        temperatureAdjustment,
        gridInterpolation,
        morphingMethod,
        uncertaintyVariant,
        decompositionModel,
        illuminanceModel,
        smoothingHours,
        multithread,
        enforceEpwLimits,
        outputOptions,
        infraredModel,
        solarQcPolicy,
        groundOptions,
        cloudCoverRounding,
        opaqueSkyCoverRounding,
        windSpeedRounding);
  }
}
