/*
 * Holds every setting for one run and normalises them once, in the canonical constructor. It
 * replaces nulls with defaults, removes null and duplicate models, copies the scenario and
 * timeframe sets, and rejects empty selections, an out-of-range smoothing length, and a seasonal
 * spread combined with a non-central uncertainty variant. The shorter constructors form a chain.
 * Each one fills in one more trailing argument and delegates to the next longer constructor, so
 * all validation runs in exactly one place. Derived values (ensemble, spread basis, planned file
 * count) are computed from the normalised fields. toGenerationRequest then turns them into the
 * request the generator consumes, adding a few fixed values that this configuration does not
 * expose.
 */
package fenravo.advanced;

import fenravo.climate.ClimateModelId;
import fenravo.epw.otherfiles.FileType;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputOptions;
import fenravo.request.ExecutionOptions;
import fenravo.request.GenerationRequest;
import fenravo.request.GenerationRequestArguments;
import fenravo.request.MorphingOptions;
import fenravo.request.SolarQcOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcPolicy;
import fenravo.uncertainty.UncertaintyVariant;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/// Complete immutable configuration for one Advanced Climate Change generation.
///
/// [#toGenerationRequest] converts it to the request consumed by the generator.
///
/// @param baselineEpw baseline EPW
/// @param outputRoot output root for generated artifacts
/// @param climateModels immutable installed-model subset selected by the operator
/// @param modelOutputMode product mode across the model subset
/// @param scenarios climate trajectory families selected for the future-weather matrix
/// @param timeframes future time donors selected for the future-weather matrix
/// @param temperatureAdjustment seasonal temperature multipliers
/// @param gridInterpolation interpolation method for gridded climate files
/// @param morphingMethod extracted climate morphing method
/// @param uncertaintyVariant central or bounded uncertainty variant
/// @param decompositionModel SolarQC solar decomposition model
/// @param illuminanceModel derived illuminance model
/// @param smoothingHours month-transition smoothing duration from zero to two weeks
/// @param multithread whether independent generation work is multithreaded
/// @param enforceEpwLimits whether generated values must respect the EPW specification limits
/// @param outputOptions optional diagnostics selected by the operator
/// @param infraredModel infrared-sky approximation used by generated EnergyPlus files
/// @param solarQcPolicy explicit SolarQC execution policy
/// @param groundOptions ground-temperature policy
/// @param cloudCoverRounding hourly cloud-cover handling policy
/// @param opaqueSkyCoverRounding hourly opaque sky-cover handling policy
/// @param windSpeedRounding hourly wind-speed handling policy
/// @throws NullPointerException at construction if required values are `null`
/// @throws IllegalArgumentException at construction if the selections or the smoothing duration are invalid
public record AdvancedRunConfiguration(
		Path baselineEpw,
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
		SolarQcPolicy solarQcPolicy,
		GroundOptions groundOptions,
		CloudCoverRounding cloudCoverRounding,
		CloudCoverRounding opaqueSkyCoverRounding,
		CloudCoverRounding windSpeedRounding) {
	/// Creates a validated immutable configuration.
	///
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if any model, scenario, timeframe, smoothing, or uncertainty constraint is
	/// invalid
	public AdvancedRunConfiguration {
		// The trailing policy arguments are checked first, before any selection logic. This means
		// a null policy is reported even when the model or scenario selection is also invalid.
		Objects.requireNonNull(windSpeedRounding, "Wind-speed rounding is required");
		Objects.requireNonNull(opaqueSkyCoverRounding, "Opaque sky-cover rounding is required");
		Objects.requireNonNull(cloudCoverRounding, "Cloud-cover rounding is required");
		Objects.requireNonNull(groundOptions, "Ground configuration is required");
		Objects.requireNonNull(solarQcPolicy, "SolarQC policy is required");
		// The assignment keeps the same value and only serves to run the null check inline.
		infraredModel = Objects.requireNonNull(infraredModel, "Infrared model is required");
		Objects.requireNonNull(baselineEpw, "Baseline EPW is required");
		Objects.requireNonNull(outputRoot, "Output folder is required");
		// A null list becomes empty. Null entries are dropped and duplicates are removed, keeping
		// first-occurrence order, and toList makes the result unmodifiable. For example, [A, null,
		// A, B] becomes [A, B].
		climateModels = climateModels == null
				? List.of()
				: climateModels.stream().filter(Objects::nonNull).distinct().toList();
		// The emptiness test runs after filtering, so a list that held only nulls is rejected just
		// like an empty or null list.
		if (climateModels.isEmpty()) {
			throw new IllegalArgumentException("Select at least one installed climate model");
		}
		// A missing output mode defaults to ENSEMBLE_MEAN. With only one model this still does not
		// produce ensemble output, because ensemble() also requires more than one model.
		modelOutputMode = modelOutputMode == null ? ClimateModelOutputMode.ENSEMBLE_MEAN : modelOutputMode;
		// A null or empty selection is replaced by ClimateScenario.none(). Any other set is copied
		// into a LinkedHashSet, which keeps the caller's iteration order and detaches the record
		// from later changes to the caller's set.
		scenarios = scenarios == null || scenarios.isEmpty()
				? ClimateScenario.none()
				: new LinkedHashSet<>(scenarios);
		// Timeframes follow the same rule as scenarios: a null or empty input is replaced by
		// ClimateTimeframe.none(), and any other set is copied in order.
		timeframes = timeframes == null || timeframes.isEmpty()
				? ClimateTimeframe.none()
				: new LinkedHashSet<>(timeframes);
		// These checks run after the substitution, so they test whatever none() returned, not the
		// caller's original argument.
		if (scenarios.isEmpty()) {
			throw new IllegalArgumentException("Select at least one climate scenario");
		}
		if (timeframes.isEmpty()) {
			throw new IllegalArgumentException("Select at least one future period");
		}
		// Missing seasonal multipliers default to zero for both winter and summer.
		temperatureAdjustment = temperatureAdjustment == null
				? new SeasonalTemperatureAdjustment(0.0, 0.0)
				: temperatureAdjustment;
		// The remaining nulls each fall back to a fixed default: GEODESIC_IDW_4 for grid
		// interpolation, BELCHER_HACKER_POWELL_2005 for morphing, CENTRAL for uncertainty, the
		// constrained ensemble for decomposition, and PEREZ_1990 for illuminance.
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
		// The bounds are inclusive and match the documented zero to two weeks: 336 hours is 14
		// days × 24 hours. So 168 (one week) is accepted and 337 or -1 is rejected.
		if (smoothingHours < 0 || smoothingHours > 336) {
			throw new IllegalArgumentException("Month-transition smoothing must range from 0 to 336 hours");
		}
		// Output options are checked only after the selection and smoothing checks. When several
		// inputs are bad at once, an IllegalArgumentException from those earlier checks surfaces
		// before this NullPointerException.
		Objects.requireNonNull(outputOptions, "Output options are required");
		// This runs after the defaults are applied, so a null uncertainty variant has already
		// become CENTRAL and does not trigger the rule. Only an active seasonal adjustment paired
		// with an explicitly non-central variant is rejected.
		if (temperatureAdjustment.active() && uncertaintyVariant != UncertaintyVariant.CENTRAL) {
			throw new IllegalArgumentException("Custom seasonal temperature spread and a general uncertainty variant "
					+ "cannot be combined in Advanced Climate Change. Use the central climate signal or reset the "
					+ "seasonal multipliers to zero.");
		}
	}

	/// Creates a configuration using the legacy ground-temperature policy.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @param infraredModel explicit infrared-sky approximation for generated EnergyPlus inputs
	/// @param solarQcPolicy explicit SolarQC execution policy
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			SolarQcPolicy solarQcPolicy) {
		// Supplies GroundOptions.legacy() as the ground policy and delegates to the 19-argument
		// constructor. That constructor adds the rounding defaults and then reaches the canonical
		// constructor.
		this(
				baselineEpw,
				outputRoot,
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
				GroundOptions.legacy());
	}

	/// Creates a configuration using the application's normal SolarQC policy.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @param infraredModel explicit infrared-sky approximation for generated EnergyPlus inputs
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			InfraredModel infraredModel) {
		// Supplies SolarQcPolicy.AUTOMATIC and delegates to the 18-argument constructor, which in
		// turn adds the legacy ground policy.
		this(
				baselineEpw,
				outputRoot,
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
				SolarQcPolicy.AUTOMATIC);
	}

	/// Creates a configuration with the explicit FWG-Current infrared approximation.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			OutputOptions outputOptions) {
		// Supplies InfraredModel.FWG_CURRENT and delegates to the 17-argument constructor. This
		// shortest form therefore passes through every link of the chain, taking each default in
		// turn.
		this(
				baselineEpw,
				outputRoot,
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
				InfraredModel.FWG_CURRENT);
	}

	/// Creates a configuration using the normal cloud-cover rounding policy.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @param infraredModel explicit infrared-sky approximation for generated EnergyPlus inputs
	/// @param solarQcPolicy explicit SolarQC execution policy
	/// @param groundOptions ground-temperature policy
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			SolarQcPolicy solarQcPolicy,
			GroundOptions groundOptions) {
		// Supplies HOURLY_NEAREST for cloud cover and continues the chain toward the canonical
		// constructor.
		this(
				baselineEpw,
				outputRoot,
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
				CloudCoverRounding.HOURLY_NEAREST);
	}

	/// Creates a configuration using the normal opaque-sky rounding policy.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @param infraredModel explicit infrared-sky approximation for generated EnergyPlus inputs
	/// @param solarQcPolicy explicit SolarQC execution policy
	/// @param groundOptions ground-temperature policy
	/// @param cloudCoverRounding hourly cloud-cover handling policy
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			SolarQcPolicy solarQcPolicy,
			GroundOptions groundOptions,
			CloudCoverRounding cloudCoverRounding) {
		// Keeps the caller's cloud-cover policy and supplies HOURLY_NEAREST for opaque sky cover.
		this(
				baselineEpw,
				outputRoot,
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
				CloudCoverRounding.HOURLY_NEAREST);
	}

	/// Creates a configuration using the normal wind-speed rounding policy.
	///
	/// @param baselineEpw baseline EPW
	/// @param outputRoot output root
	/// @param climateModels selected models
	/// @param modelOutputMode product mode
	/// @param scenarios selected scenarios
	/// @param timeframes selected future periods
	/// @param temperatureAdjustment seasonal multipliers
	/// @param gridInterpolation interpolation method
	/// @param morphingMethod climate morphing method
	/// @param uncertaintyVariant uncertainty variant
	/// @param decompositionModel solar decomposition model
	/// @param illuminanceModel illuminance model
	/// @param smoothingHours month-transition smoothing duration
	/// @param multithread threading selection
	/// @param enforceEpwLimits EPW limit enforcement
	/// @param outputOptions diagnostics selected by the operator
	/// @param infraredModel explicit infrared-sky approximation for generated EnergyPlus inputs
	/// @param solarQcPolicy explicit SolarQC execution policy
	/// @param groundOptions ground-temperature policy
	/// @param cloudCoverRounding hourly cloud-cover handling policy
	/// @param opaqueSkyCoverRounding hourly opaque sky-cover handling policy
	/// @throws NullPointerException if a required value is `null`
	/// @throws IllegalArgumentException if climate selections or the smoothing duration are invalid
	public AdvancedRunConfiguration(
			Path baselineEpw,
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
			SolarQcPolicy solarQcPolicy,
			GroundOptions groundOptions,
			CloudCoverRounding cloudCoverRounding,
			CloudCoverRounding opaqueSkyCoverRounding) {
		// The last link in the chain: it keeps both cover policies and supplies HOURLY_NEAREST for
		// wind speed before the canonical constructor runs.
		this(
				baselineEpw,
				outputRoot,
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
				CloudCoverRounding.HOURLY_NEAREST);
	}

	/// Returns whether generated future EnergyPlus files represent a model ensemble mean.
	///
	/// @return `true` when multiple models are selected and ensemble output is enabled
	public boolean ensemble() {
		// Both conditions are required. A single model under ENSEMBLE_MEAN, or several models
		// under another mode, yields false, and each model is then produced separately.
		return modelOutputMode == ClimateModelOutputMode.ENSEMBLE_MEAN && climateModels.size() > 1;
	}

	/// Returns the source of the supplied standard deviations for this selection.
	///
	/// @return single-model period variability, inter-model dispersion, or within-model period variability
	public TemperatureSpreadBasis temperatureSpreadBasis() {
		// A single model always uses its own period variability, whatever the output mode.
		if (climateModels.size() == 1) {
			return TemperatureSpreadBasis.SINGLE_MODEL_PERIOD_VARIABILITY;
		}
		// With two or more models, the mode decides, given the model count, whether the spread
		// comes from differences between models or from variability within each model's period.
		return modelOutputMode.usesInterModelSpread(climateModels.size())
				? TemperatureSpreadBasis.INTER_MODEL_DISPERSION
				: TemperatureSpreadBasis.WITHIN_MODEL_PERIOD_VARIABILITY;
	}

	/// Returns the planned number of future EnergyPlus EPW files.
	///
	/// @return planned number of EnergyPlus files
	public int plannedFutureEpwCount() {
		// The count is scenarios × timeframes × climate products. For example, 2 scenarios and 3
		// timeframes with 4 models gives 24 files, or 6 when ensemble() collapses the models into
		// a single product.
		int climateProducts = ensemble() ? 1 : climateModels.size();
		return scenarios.size() * timeframes.size() * climateProducts;
	}

	/// Converts this run configuration into the generation request accepted by the generator.
	///
	/// @return generation request
	public GenerationRequest toGenerationRequest() {
		// Passes ensemble() rather than the raw mode, so the request sees the effective decision,
		// including the single-model case. FileType.EPW, the 1.0 in MorphingOptions,
		// SolarHourAdjustment.None and the trailing null and false are fixed here and cannot be
		// set through this configuration.
		return new GenerationRequest(
				baselineEpw,
				outputRoot,
				FileType.EPW,
				climateModels,
				ensemble(),
				scenarios,
				timeframes,
				new MorphingOptions(
						temperatureAdjustment.winterSigma(),
						temperatureAdjustment.summerSigma(),
						smoothingHours,
						morphingMethod,
						uncertaintyVariant,
						1.0,
						infraredModel,
						groundOptions,
						cloudCoverRounding,
						opaqueSkyCoverRounding,
						windSpeedRounding),
				gridInterpolation,
				enforceEpwLimits,
				new SolarQcOptions(
						decompositionModel,
						illuminanceModel,
						SolarHourAdjustment.None,
						solarQcPolicy),
				outputOptions,
				ExecutionOptions.automatic(multithread),
				null,
				false);
	}

	/// Converts this run configuration into the command-line argument representation.
	///
	/// @return parser argument array
	@Deprecated
	public String[] toArguments() {
		// Builds the arguments from toGenerationRequest, so they carry the same defaults and fixed
		// values as the request itself.
		return GenerationRequestArguments.toArguments(toGenerationRequest());
	}
}
