/*
 * Holds the few choices a quick run exposes and expands them into a full GenerationRequest with
 * every other setting fixed. The canonical constructor validates and copies the scenario and
 * timeframe sets. The six-argument constructor adds legacy ground options, and the single-scenario
 * constructor wraps one scenario and one timeframe into sets before delegating.
 * toGenerationRequest takes the model list from outside, and toArguments renders that same request
 * as command-line arguments.
 */
package fenravo.quick;

import fenravo.climate.ClimateModelId;
import fenravo.epw.otherfiles.FileType;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.longwave.InfraredModel;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputLayout;
import fenravo.output.OutputOptions;
import fenravo.output.OutputProfile;
import fenravo.request.ExecutionOptions;
import fenravo.request.GenerationRequest;
import fenravo.request.GenerationRequestArguments;
import fenravo.request.MorphingOptions;
import fenravo.request.SolarQcOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.uncertainty.UncertaintyVariant;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * User inputs for a quick generation run.
 */
public record QuickGenerationRequest(
        Path baselineEpw,
        Path outputRoot,
        Set<ClimateScenario> scenarios,
        Set<ClimateTimeframe> timeframes,
        boolean savePresentDayControl,
        boolean saveScenarioComparison,
        GroundOptions groundOptions) {

    public QuickGenerationRequest(
            Path baselineEpw,
            Path outputRoot,
            Set<ClimateScenario> scenarios,
            Set<ClimateTimeframe> timeframes,
            boolean savePresentDayControl,
            boolean saveScenarioComparison) {
        this(
                baselineEpw,
                outputRoot,
                scenarios,
                timeframes,
                savePresentDayControl,
                saveScenarioComparison,
                GroundOptions.legacy());
    }

    public QuickGenerationRequest {
        // groundOptions is checked first and without a message, so a null there fails before the
        // path checks even when the paths are null too.
        Objects.requireNonNull(groundOptions);
        Objects.requireNonNull(baselineEpw, "Baseline EPW is required");
        Objects.requireNonNull(outputRoot, "Output folder is required");
        // A null or empty set is replaced by the none() default. A non-empty set is copied into a
        // LinkedHashSet, which keeps the caller's order and detaches the record from later changes
        // to the caller's set.
        scenarios = scenarios == null || scenarios.isEmpty()
                ? ClimateScenario.none()
                : new LinkedHashSet<>(scenarios);
        timeframes = timeframes == null || timeframes.isEmpty()
                ? ClimateTimeframe.none()
                : new LinkedHashSet<>(timeframes);
        // These checks can only fail when ClimateScenario.none() or ClimateTimeframe.none() yields
        // an empty set, since non-empty input is copied as is.
        if (scenarios.isEmpty()) {
            throw new IllegalArgumentException("At least one climate scenario is required");
        }
        if (timeframes.isEmpty()) {
            throw new IllegalArgumentException("At least one future period is required");
        }
    }

    public QuickGenerationRequest(
            Path baselineEpw,
            Path outputRoot,
            ClimateScenario scenario,
            ClimateTimeframe timeframe,
            boolean savePresentDayControl,
            boolean saveScenarioComparison) {
        // Set.of with requireNonNull makes a null scenario or timeframe fail at once with
        // NullPointerException, instead of being turned into the none() default by the canonical
        // constructor.
        this(
                baselineEpw,
                outputRoot,
                Set.of(Objects.requireNonNull(scenario)),
                Set.of(Objects.requireNonNull(timeframe)),
                savePresentDayControl,
                saveScenarioComparison);
    }

    /**
     * One EPW per scenario and timeframe pair: 2 scenarios and 3 timeframes give 6. The model
     * count plays no part here, unlike GenerationRequest.plannedFutureEpwCount.
     */
    public int plannedFutureEpwCount() {
        return scenarios.size() * timeframes.size();
    }

    /** Builds the shared application request for the selected model or ensemble. */
    public GenerationRequest toGenerationRequest(List<ClimateModelId> models) {
        // A null or empty list is reported as missing embedded resources, while a list holding
        // only nulls gets the separate concrete-model message below.
        if (models == null || models.isEmpty()) {
            throw new IllegalArgumentException("No embedded climate-model resources are available");
        }
        // Nulls are dropped and duplicates removed in first-seen order, so [A, null, A, B] becomes
        // [A, B].
        List<ClimateModelId> concreteModels = models.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (concreteModels.isEmpty()) {
            throw new IllegalArgumentException("At least one concrete climate model is required");
        }
        // More than one distinct model switches to ensemble mode: [A, B] is an ensemble, while [A,
        // A] collapses to one model and is not.
        boolean ensemble = concreteModels.size() > 1;
        // saveScenarioComparison fills two positions in OutputOptions, and savePresentDayControl
        // fills one; every other flag is fixed for all quick runs.
        OutputOptions output = new OutputOptions(
                OutputLayout.PER_RUN_ORGANIZED,
                OutputProfile.STANDARD,
                savePresentDayControl,
                saveScenarioComparison,
                true,
                true,
                true,
                true,
                false,
                true,
                saveScenarioComparison,
                false,
                false,
                false,
                false);
        // GenerationRequest normalises the paths again. The model data root is null, so
        // effectiveModelDataRoot falls back to the output root, and preserveModelData is false.
        return new GenerationRequest(
                baselineEpw,
                outputRoot,
                FileType.EPW,
                concreteModels,
                ensemble,
                scenarios,
                timeframes,
                new MorphingOptions(
                        0.0,
                        0.0,
                        72,
                        MorphingMethod.BELCHER_HACKER_POWELL_2005,
                        UncertaintyVariant.CENTRAL,
                        1.0,
                        InfraredModel.FWG_CURRENT,
                        groundOptions),
                GridInterpolationMethod.GEODESIC_IDW_4,
                true,
                new SolarQcOptions(
                        SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE,
                        IlluminanceModel.PEREZ_1990),
                output,
                ExecutionOptions.automatic(true),
                null,
                false);
    }

    /** Legacy command-line argument view of the generation request. */
    @Deprecated
    public String[] toArguments(List<ClimateModelId> models) {
        // Builds the full request first, so the same checks and exceptions apply as in
        // toGenerationRequest.
        return GenerationRequestArguments.toArguments(toGenerationRequest(models));
    }
}
