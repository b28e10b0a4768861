/*
 * Records which product and scenario-timeframe target failed, with a message and an optional
 * cause; the String and ModelType constructors normalise the product into a ClimateProductId
 * before the canonical checks run.
 */
package fenravo.execution;

import fenravo.ModelType;
import fenravo.scenario.ClimateGenerationTarget;

import java.io.Serializable;
import java.util.Objects;

/** Serializable failure metadata for one generation case. */
public record GenerationCaseFailure(
        ClimateProductId climateProduct,
        ClimateGenerationTarget target,
        String message,
        Throwable cause) implements Serializable {

    private static final long serialVersionUID = 1L;

    public GenerationCaseFailure(
            String climateProduct,
            ClimateGenerationTarget target,
            String message,
            Throwable cause) {
        this(ClimateProductId.parse(climateProduct), target, message, cause);
    }

    public GenerationCaseFailure(
            ModelType climateProduct,
            ClimateGenerationTarget target,
            String message,
            Throwable cause) {
        this(ClimateProductId.of(climateProduct), target, message, cause);
    }

    public GenerationCaseFailure {
        climateProduct = Objects.requireNonNull(climateProduct, "climateProduct");
        target = Objects.requireNonNull(target, "target");
        // A null or blank message falls back to the cause's simple class name, or to "Unknown
        // generation failure" when there is no cause, so summaries always have text.
        message = message == null || message.isBlank()
                ? cause == null ? "Unknown generation failure" : cause.getClass().getSimpleName()
                : message;
    }
}
