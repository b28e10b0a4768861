/*
 * Flattens a case failure into five strings for display and JSON output. from reads the product,
 * scenario and timeframe identifiers and keeps only the cause's class name. The compact
 * constructor turns every null into an empty string, so serialized fields are never null.
 */
package fenravo.audit;

import fenravo.execution.GenerationCaseFailure;

import java.util.Objects;

/** Display and JSON-safe summary of an isolated case failure. */
public record AuditCaseFailure(String climateProduct, String scenario, String timeframe, String message, String exceptionType) {
    public AuditCaseFailure {
        climateProduct = Objects.requireNonNullElse(climateProduct, "");
        scenario = Objects.requireNonNullElse(scenario, "");
        timeframe = Objects.requireNonNullElse(timeframe, "");
        message = Objects.requireNonNullElse(message, "");
        exceptionType = Objects.requireNonNullElse(exceptionType, "");
    }

    public static AuditCaseFailure from(GenerationCaseFailure failure) {
        Objects.requireNonNull(failure, "failure");
        Throwable cause = failure.cause();
        // A missing cause produces an empty exceptionType.
        return new AuditCaseFailure(failure.climateProduct().value(), failure.target().scenario().trigger(),
                failure.target().timeframe().trigger(), failure.message(),
                cause == null ? "" : cause.getClass().getName());
    }
}
