/*
 * Immutable, fully specified parameters for one generation run. The compact constructor requires
 * every options object, makes paths absolute and normalised, filters the model list and turns the
 * scenario and timeframe sets into unmodifiable ordered copies. Derived views give model names,
 * the planned output count and the model data folder, and withModelDataRoot copies the request
 * with a different data folder.
 */
package fenravo.request;

import fenravo.climate.ClimateModelId;
import fenravo.epw.otherfiles.FileType;
import fenravo.models.GridInterpolationMethod;
import fenravo.output.OutputOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Fully executable parameters for one generation workflow. */
public record GenerationRequest(
        Path baselineEpw,
        Path outputRoot,
        FileType outputType,
        List<ClimateModelId> climateModels,
        boolean ensemble,
        Set<ClimateScenario> scenarios,
        Set<ClimateTimeframe> timeframes,
        MorphingOptions morphing,
        GridInterpolationMethod gridInterpolation,
        boolean enforceEpwLimits,
        SolarQcOptions solarQc,
        OutputOptions outputOptions,
        ExecutionOptions execution,
        Path modelDataRoot,
        boolean preserveModelData) implements ApplicationRequest {

    public GenerationRequest {
        baselineEpw = normalize(Objects.requireNonNull(
                baselineEpw,
                "Baseline EPW is required"));
        outputRoot = normalize(Objects.requireNonNull(
                outputRoot,
                "Output folder is required"));
        outputType = Objects.requireNonNull(
                outputType,
                "Output type is required");
        // Null becomes an empty list; otherwise nulls are dropped and duplicates removed in
        // first-seen order. An empty model list is accepted here, unlike in
        // QuickGenerationRequest.
        climateModels = climateModels == null
                ? List.of()
                : climateModels.stream().filter(Objects::nonNull).distinct()
                        .toList();
        // Null or empty sets become empty sets rather than the none() defaults
        // QuickGenerationRequest uses, so plannedFutureEpwCount can return 0.
        scenarios = copyScenarios(scenarios);
        timeframes = copyTimeframes(timeframes);
        morphing = Objects.requireNonNull(
                morphing,
                "Morphing options are required");
        gridInterpolation = Objects.requireNonNull(
                gridInterpolation,
                "Grid interpolation method is required");
        solarQc = Objects.requireNonNull(
                solarQc,
                "SolarQC options are required");
        outputOptions = Objects.requireNonNull(
                outputOptions,
                "Output options are required");
        execution = Objects.requireNonNull(
                execution,
                "Execution options are required");
        // The data folder is optional; null is kept so effectiveModelDataRoot can fall back to the
        // output root.
        modelDataRoot = modelDataRoot == null
                ? null
                : normalize(modelDataRoot);
    }

    public String modelNames() {
        // Joins model values with commas and no spaces, which is the form used for the -models
        // argument. An empty list yields an empty string.
        return climateModels.stream()
                .map(ClimateModelId::value)
                .collect(Collectors.joining(","));
    }

    public int plannedFutureEpwCount() {
        // An ensemble yields one product per scenario and timeframe, otherwise one per model: 2
        // scenarios, 3 timeframes and 4 models give 24 files, or 6 as an ensemble.
        int products = ensemble ? 1 : climateModels.size();
        return scenarios.size() * timeframes.size() * products;
    }

    public Path effectiveModelDataRoot() {
        return modelDataRoot == null ? outputRoot : modelDataRoot;
    }

    public GenerationRequest withModelDataRoot(
            Path root,
            boolean preserve) {
        // Passes the fields back through the constructor, which normalises the new root and copies
        // the sets again. Normalising the existing paths a second time leaves them unchanged.
        return new GenerationRequest(
                baselineEpw,
                outputRoot,
                outputType,
                climateModels,
                ensemble,
                scenarios,
                timeframes,
                morphing,
                gridInterpolation,
                enforceEpwLimits,
                solarQc,
                outputOptions,
                execution,
                root,
                preserve);
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private static Set<ClimateScenario> copyScenarios(
            Set<ClimateScenario> values) {
        LinkedHashSet<ClimateScenario> copy = values == null
                || values.isEmpty()
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(values);
        return Collections.unmodifiableSet(copy);
    }

    private static Set<ClimateTimeframe> copyTimeframes(
            Set<ClimateTimeframe> values) {
        LinkedHashSet<ClimateTimeframe> copy = values == null
                || values.isEmpty()
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(values);
        return Collections.unmodifiableSet(copy);
    }
}
