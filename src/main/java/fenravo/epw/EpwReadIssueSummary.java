/*
 * Collapses a list of read issues into one entry per code for compact reporting.
 */
package fenravo.epw;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary of EPW read issues grouped by code.
 */
public record EpwReadIssueSummary(EpwReadIssue.Severity severity,
                                  String code,
                                  String firstMessage,
                                  int count) {

    /**
     * Groups by code in first-seen order; each group keeps the first message, counts every
     * occurrence and becomes ERROR if any occurrence is ERROR. Example: WARNING, ERROR, WARNING
     * under one code gives one ERROR summary with count 3. The returned list is unmodifiable.
     */
    public static List<EpwReadIssueSummary> summarize(List<EpwReadIssue> issues) {
        Map<String, MutableSummary> byCode = new LinkedHashMap<>();
        for (EpwReadIssue issue : issues) {
            MutableSummary summary = byCode.get(issue.code());
            if (summary == null) {
                byCode.put(issue.code(), new MutableSummary(issue.severity(), issue.code(), issue.message(), 1));
            } else {
                summary.count++;
                if (issue.severity() == EpwReadIssue.Severity.ERROR) {
                    summary.severity = EpwReadIssue.Severity.ERROR;
                }
            }
        }
        List<EpwReadIssueSummary> summaries = new ArrayList<>(byCode.size());
        for (MutableSummary summary : byCode.values()) {
            summaries.add(new EpwReadIssueSummary(summary.severity, summary.code, summary.firstMessage, summary.count));
        }
        return List.copyOf(summaries);
    }

    /**
     * Empty for a single occurrence, so the label can always be appended to a message; a count of
     * 3 gives ' (3 occurrences)'.
     */
    public String countLabel() {
        return count == 1 ? "" : " (" + count + " occurrences)";
    }

    /**
     * Accumulator used only inside summarize; its severity and count change as later issues with
     * the same code arrive.
     */
    private static final class MutableSummary {
        private EpwReadIssue.Severity severity;
        private final String code;
        private final String firstMessage;
        private int count;

        private MutableSummary(EpwReadIssue.Severity severity, String code, String firstMessage, int count) {
            this.severity = severity;
            this.code = code;
            this.firstMessage = firstMessage;
            this.count = count;
        }
    }
}
