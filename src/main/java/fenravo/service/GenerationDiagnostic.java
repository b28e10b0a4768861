/*
 * Immutable diagnostic whose constructor normalizes its fields: the severity is required, a blank
 * or null code becomes "FWG", and the message is trimmed and never null.
 */
package fenravo.service;

import java.util.Objects;

/** Diagnostic emitted at the engine boundary. */
public record GenerationDiagnostic(DiagnosticSeverity severity, String code, String message) {
    public GenerationDiagnostic {
        severity = Objects.requireNonNull(severity, "severity");
        code = code == null || code.isBlank() ? "FWG" : code.trim();
        message = Objects.requireNonNullElse(message, "").trim();
    }

    public static GenerationDiagnostic error(String code, Throwable cause) {
        // With no exception message, the simple class name is used instead, so a bare
        // CancellationException gives "CancellationException".
        String message = cause == null ? "Unknown generation failure" : Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName());
        return new GenerationDiagnostic(DiagnosticSeverity.ERROR, code, message);
    }
}
