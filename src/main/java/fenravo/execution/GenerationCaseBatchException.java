/*
 * Aggregates every failed generation case into one unchecked exception whose message lists each
 * case and whose cause is the first non-null failure cause. The failure list is copied on
 * construction and again on each read, and the optional report path is kept as text and turned
 * back into a Path on demand.
 */
package fenravo.execution;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Reports all failed generation cases together. */
public final class GenerationCaseBatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ArrayList<GenerationCaseFailure> failures;
    /**
     * Held as a String because Path is not Serializable, while this exception inherits
     * Serializable from Throwable.
     */
    private final String reportPath;

    public GenerationCaseBatchException(List<GenerationCaseFailure> failures) {
        this(failures, null);
    }

    public GenerationCaseBatchException(List<GenerationCaseFailure> failures, Path reportPath) {
        // super must run first, so summary and firstCause both tolerate a null or empty list; the
        // check right after then rejects that input.
        super(summary(failures, reportPath), firstCause(failures));
        if (failures == null || failures.isEmpty()) {
            throw new IllegalArgumentException("At least one case failure is required");
        }
        this.failures = new ArrayList<>(failures);
        this.reportPath = reportPath == null ? null : reportPath.toString();
    }

    public List<GenerationCaseFailure> failures() {
        return List.copyOf(failures);
    }

    /** Path of the failure report, if one was given. */
    public Optional<Path> reportPath() {
        return reportPath == null ? Optional.empty() : Optional.of(Path.of(reportPath));
    }

    private static Throwable firstCause(List<GenerationCaseFailure> failures) {
        return failures == null ? null : failures.stream()
                .map(GenerationCaseFailure::cause)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * With two failures the message reads "2 scenario-period case(s) failed:" followed by one
     * bullet line per failure giving the product display name, scenario trigger, timeframe trigger
     * and message, plus a trailing line naming the report path when one is given.
     */
    private static String summary(List<GenerationCaseFailure> failures, Path reportPath) {
        if (failures == null || failures.isEmpty()) {
            return "No case failures were supplied";
        }
        StringBuilder text = new StringBuilder()
                .append(failures.size())
                .append(" scenario-period case(s) failed:");
        for (GenerationCaseFailure failure : failures) {
            text.append(System.lineSeparator())
                    .append("• ")
                    .append(failure.climateProduct().displayName())
                    .append(" — ")
                    .append(failure.target().scenario().trigger())
                    .append(", ")
                    .append(failure.target().timeframe().trigger())
                    .append(": ")
                    .append(failure.message());
        }
        if (reportPath != null) {
            text.append(System.lineSeparator()).append("Failure metadata: ").append(reportPath);
        }
        return text.toString();
    }
}
