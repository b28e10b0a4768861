/*
 * Immutable input for comparing two EPW files. The compact constructor rejects a null path or
 * model with a message naming the field, and turns each path into an absolute, normalised form so
 * later checks and output use a stable location. enforceEpwLimits is a primitive and needs no
 * check.
 */
package fenravo.request;

import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;

import java.nio.file.Path;
import java.util.Objects;

/** Executable user choices for standalone EPW comparison. */
public record EpwComparisonRequest(
        Path firstEpw,
        Path secondEpw,
        Path outputRoot,
        boolean enforceEpwLimits,
        SolarDecompositionModel decompositionModel,
        IlluminanceModel illuminanceModel) implements ApplicationRequest {

    public EpwComparisonRequest {
        firstEpw = normalize(Objects.requireNonNull(
                firstEpw,
                "First EPW is required"));
        secondEpw = normalize(Objects.requireNonNull(
                secondEpw,
                "Second EPW is required"));
        outputRoot = normalize(Objects.requireNonNull(
                outputRoot,
                "Output folder is required"));
        decompositionModel = Objects.requireNonNull(
                decompositionModel,
                "Solar decomposition method is required");
        illuminanceModel = Objects.requireNonNull(
                illuminanceModel,
                "Illuminance method is required");
    }

    private static Path normalize(Path path) {
        // Resolves a relative path against the process working directory, then removes redundant .
        // and .. segments; symbolic links are not resolved.
        return path.toAbsolutePath().normalize();
    }
}
