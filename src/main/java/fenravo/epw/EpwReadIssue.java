/*
 * A single read problem with its severity, code and text.
 */
package fenravo.epw;

public record EpwReadIssue(
        Severity severity,
        String code,
        String message
) {
    public enum Severity { WARNING, ERROR }
}
