/*
 * Holds the Advanced dialog's validation result as a summary, explanatory details and a list of
 * required corrections. Readiness is derived only from the issues list, so valid and
 * readinessLabel always agree.
 */
package fenravo.advanced;

import java.util.List;

/**
 * Explicit validation state for the Advanced dialog.
 *
 * @param summary one-line validation summary
 * @param details human-readable explanation of included configuration choices
 * @param issues required corrections; an empty list means generation can start
 */
public record AdvancedRunReview(
        String summary,
        String details,
        List<String> issues) {

    /**
     * Nulls become empty text or an empty list. List.copyOf takes an unmodifiable copy, so later
     * edits to the caller's list cannot change validity, and it rejects null elements.
     */
    public AdvancedRunReview {
        summary = summary == null ? "" : summary;
        details = details == null ? "" : details;
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    /**
     * @return whether every required precondition has been satisfied
     */
    public boolean valid() {
        return issues.isEmpty();
    }

    /**
     * Returns compact readiness text.
     *
     * @return readiness or issue-count summary
     */
    public String readinessLabel() {
        // For example, two issues produce the label "2 required item(s) remain".
        return valid()
                ? "Ready to validate and generate"
                : issues.size() + " required item(s) remain";
    }
}
