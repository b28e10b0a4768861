/*
 * Checks a generation request and gathers readable issue messages instead of stopping at the first
 * problem. The public validate and validateForExecution both run one private validate. It checks
 * the request's basic structure, the morphing options, the thread limits and the climate-model
 * resources, and only the execution path adds the file and destination checks. The two infrared
 * methods work differently: they throw on failure rather than collecting issues. One assesses an
 * already-parsed baseline, and the other reads the baseline EPW itself unless the current infrared
 * model is selected.
 */
package fenravo.request;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.config.FWGConfig;
import fenravo.epw.EPW;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.longwave.InfraredProcessor;
import fenravo.io.FileChecksums;
import fenravo.uncertainty.UncertaintyVariant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Performs shared validation of generation requests. */
public final class GenerationRequestValidator {
    /**
     * The private constructor leaves only the static entry points usable.
     */
    private GenerationRequestValidator() { }

    /**
     * Assesses a baseline that is already loaded, and requireSupported rejects it when it cannot
     * serve the request's infrared model. The assessment is handed back to the caller when it
     * passes.
     */
    public static InfraredCapabilityAssessment validateInfraredBaseline(
            GenerationRequest request, EPW baseline) {
        InfraredCapabilityAssessment assessment = InfraredProcessor.assess(baseline);
        assessment.requireSupported(request.morphing().infraredModel());
        return assessment;
    }

    public static void validateInfraredSource(GenerationRequest request) {
        // FWG_CURRENT returns before any file access, so a request using that model never has its
        // baseline read here.
        if (request.morphing().infraredModel() == InfraredModel.FWG_CURRENT) {
            return;
        }

        try {
            EpwReadResult read = new EpwReader().read(request.baselineEpw());
            // The second argument is true when the file has no time axis at all. A time axis that
            // is present must pass supported, and the file's SHA-256 checksum goes along with the
            // fields.
            InfraredCapabilityAssessment assessment = InfraredCapabilityAssessment.assess(
                    read.getDataFields(),
                    read.getTimeAxis().isEmpty() || InfraredCapabilityAssessment.supported(
                            read.getTimeAxis().orElseThrow()),
                    FileChecksums.sha256(request.baselineEpw()));
            assessment.requireSupported(request.morphing().infraredModel());
        } catch (IOException | EpwParseException ex) {
            // Read and parse failures are rethrown as IllegalArgumentException with the original
            // as the cause, so callers see the same unchecked type as other argument errors.
            throw new IllegalArgumentException(
                    "Cannot assess infrared inputs: " + ex.getMessage(), ex);
        }
    }

    /** Validates request coherence without requiring input files to exist yet. */
    public static RequestValidationResult validate(GenerationRequest request) {
        return validate(request, false);
    }

    /** Validates a request against files and writable destinations before execution. */
    public static RequestValidationResult validateForExecution(GenerationRequest request) {
        return validate(request, true);
    }

    /**
     * Each failed check appends a message and checking continues, so a single call reports every
     * problem at once, in the order the checks run.
     */
    private static RequestValidationResult validate(
            GenerationRequest request,
            boolean checkFilesystem) {
        List<String> issues = new ArrayList<>();
        // A null request returns at once with one issue, because every later check dereferences
        // it.
        if (request == null) {
            issues.add("Generation request is required");
            return new RequestValidationResult(issues);
        }

        // Only the file name's suffix is checked, lower-cased with Locale.ROOT so that "Site.EPW"
        // passes whatever the default locale is.
        if (!request.baselineEpw().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".epw")) {
            issues.add("Baseline file must use the .epw extension: " + request.baselineEpw());
        }
        if (request.climateModels().isEmpty()) {
            issues.add("At least one climate model must be selected");
        }
        // An empty model list with ensemble set yields two issues: "at least one model" and "at
        // least two models".
        if (request.ensemble() && request.climateModels().size() < 2) {
            issues.add("Ensemble output requires at least two climate models");
        }
        if (request.scenarios().isEmpty()) {
            issues.add("At least one climate scenario must be selected");
        }
        if (request.timeframes().isEmpty()) {
            issues.add("At least one future period must be selected");
        }

        validateMorphing(request, issues);

        // The floor of 1 keeps the range usable if the configuration reports zero or a negative
        // count. A configured 0 becomes a 1..1 range, which still admits one thread.
        int maxThreads = Math.max(1, FWGConfig.getMaxThreads());
        int threads = request.execution().cpuThreads();
        if (threads < 1 || threads > maxThreads) {
            issues.add("CPU threads must be between 1 and " + maxThreads
                    + "; received " + threads);
        }
        // This works alongside the range check. With maxThreads 8, single-threaded mode with 4
        // threads gets only this issue, while 0 threads gets both messages.
        if (!request.execution().multithreaded() && threads != 1) {
            issues.add("Single-threaded execution must use exactly one CPU thread");
        }
        int ioThreads = request.execution().ioThreads();
        if (ioThreads < 1 || ioThreads > maxThreads) {
            issues.add("I/O threads must be between 1 and " + maxThreads
                    + "; received " + ioThreads);
        }
        if (!request.execution().multithreaded() && ioThreads != 1) {
            issues.add("Single-threaded execution must use exactly one I/O thread");
        }
        if (request.execution().queueCapacity() < 1) {
            issues.add("Executor queue capacity must be positive");
        }

        // Climate-model resource checks run in both modes because they read the registry, not the
        // request's files.
        validateClimateResources(request, checkFilesystem, issues);
        // File and destination checks run only before execution, so a request can be built and
        // checked before its files exist.
        if (checkFilesystem) {
            validateInputFile(request.baselineEpw(), "Baseline EPW", issues);
            validateWritableDestination(request.outputRoot(), "Output folder", issues);
            // The model-data root is optional, and a null root skips this check.
            if (request.modelDataRoot() != null) {
                validateWritableDestination(request.modelDataRoot(), "Climate-model cache folder", issues);
            }
        }
        return new RequestValidationResult(issues);
    }

    private static void validateClimateResources(
            GenerationRequest request,
            boolean executionValidation,
            List<String> issues) {
        ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
        for (ClimateModelId model : request.climateModels()) {
            // An unknown model is reported only when the registry's catalog is present. Either
            // way, continue skips that model's scenario, period and grid checks.
            ClimateModelDescriptor descriptor = registry.find(model).orElse(null);
            if (descriptor == null) {
                if (registry.catalogPresent()) {
                    issues.add("Climate model is not installed or valid: " + model);
                }
                continue;
            }

            // containsAll demands every selected scenario. A model that lacks several of them
            // still produces one issue, not one per scenario.
            if (!descriptor.scenarios().containsAll(request.scenarios())) {
                issues.add("Climate model " + model
                        + " does not provide every selected scenario");
            }
            if (!descriptor.timeframes().containsAll(request.timeframes())) {
                issues.add("Climate model " + model
                        + " does not provide every selected future period");
            }
            // The message names the model's grid topology and the interpolation methods to try
            // instead, so the user can pick one without looking it up.
            if (!descriptor.supports(request.gridInterpolation())) {
                issues.add("Climate model " + model
                        + " uses grid topology " + descriptor.grid().topology()
                        + ", which does not support " + request.gridInterpolation()
                        + "; use Geodesic IDW, Nearest Grid Point, Unweighted Mean, "
                        + "Structured-Cell, Structured-Grid Bilinear, or Structured-Grid "
                        + "Triangular Barycentric Interpolation for projected or curvilinear grids");
            }
        }
    }

    private static void validateMorphing(GenerationRequest request, List<String> issues) {
        MorphingOptions options = request.morphing();
        if (!Double.isFinite(options.winterTemperatureSigma())
                || !Double.isFinite(options.summerTemperatureSigma())) {
            issues.add("Seasonal temperature multipliers must be finite");
        }
        // The bounds are inclusive, so 0 (no smoothing) and 336 hours (14 days) are both accepted.
        if (options.smoothingHours() < 0 || options.smoothingHours() > 336) {
            issues.add("Month-transition smoothing must range from 0 to 336 hours");
        }
        // NaN and infinities fail isFinite, negatives are rejected, and zero is allowed.
        if (!Double.isFinite(options.uncertaintySigma()) || options.uncertaintySigma() < 0.0) {
            issues.add("Uncertainty sigma must be a finite non-negative value");
        }
        // The 1e-9 tolerance counts tiny values as zero. Winter 1e-12 with summer 0 is no
        // adjustment, so any uncertainty variant is allowed. A NaN sigma does not trip this
        // either, since Math.abs(NaN) > 1e-9 is false, but the finiteness check has already
        // reported it.
        boolean seasonalAdjustment = Math.abs(options.winterTemperatureSigma()) > 1.0e-9
                || Math.abs(options.summerTemperatureSigma()) > 1.0e-9;
        if (seasonalAdjustment
                && options.uncertaintyVariant() != fenravo.uncertainty.UncertaintyVariant.CENTRAL) {
            issues.add("Custom seasonal temperature spread cannot be combined with a non-central uncertainty variant");
        }
    }

    /**
     * The checks run in order (exists, regular file, readable), and only the first failure is
     * reported for a path.
     */
    private static void validateInputFile(Path path, String label, List<String> issues) {
        if (!Files.exists(path)) {
            issues.add(label + " does not exist: " + path);
        } else if (!Files.isRegularFile(path)) {
            issues.add(label + " is not a regular file: " + path);
        } else if (!Files.isReadable(path)) {
            issues.add(label + " is not readable: " + path);
        }
    }

    /**
     * The destination itself need not exist; its nearest existing ancestor must be a writable
     * directory. For out/a/b where only out exists, out is the path that gets checked.
     */
    private static void validateWritableDestination(Path path, String label, List<String> issues) {
        // Walk up to the nearest existing ancestor.
        Path existing = path;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        // A relative path such as new/dir with no existing component walks up until getParent
        // returns null, and that case ends here.
        if (existing == null) {
            issues.add(label + " has no existing writable parent: " + path);
        } else if (!Files.isDirectory(existing)) {
            issues.add(label + " resolves below a non-directory path: " + path);
        } else if (!Files.isWritable(existing)) {
            issues.add(label + " is not writable: " + path);
        }
    }
}
