/*
 * The outcome of validating a file's data periods and records: the issues found and, when none of
 * them is an error, the normalized time axis.
 */
package fenravo.epw;

import java.util.List;
import java.util.Optional;

public final class EpwValidationReport {
    private final List<EpwValidationIssue> issues;
    private final EpwTimeAxis timeAxis;

    public EpwValidationReport(List<EpwValidationIssue> issues, EpwTimeAxis timeAxis) {
        this.issues = List.copyOf(issues);
        this.timeAxis = timeAxis;
    }

    public List<EpwValidationIssue> issues() { return issues; }

    /** Empty when validation found an error. */
    public Optional<EpwTimeAxis> timeAxis() { return Optional.ofNullable(timeAxis); }
}
