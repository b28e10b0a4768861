/*
 * Records whether a run completed or failed, along with the retry policy in force, an optional
 * failure-report path and per-case failure summaries. The compact constructor normalizes its
 * inputs and enforces that status and failures agree. COMPLETED must have no failures, and FAILED
 * must have at least one. The two factories build each valid shape, and failed converts execution
 * failures into AuditCaseFailure summaries.
 */
package fenravo.audit;

import fenravo.execution.GenerationCaseFailure;
import fenravo.execution.GenerationRetryPolicy;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/** Run-level completeness disclosure carried into the audit package. */
public record AuditRunOutcome(AuditRunStatus status,
                              GenerationRetryPolicy retryPolicy,
                              Path failureReport,
                              List<AuditCaseFailure> failures) {
    public AuditRunOutcome {
        status = Objects.requireNonNull(status, "status");
        retryPolicy = retryPolicy == null ? GenerationRetryPolicy.safeDefault() : retryPolicy;
        // Resolves the report path against the current working directory and normalizes it, so the
        // audit stores an absolute location.
        failureReport = failureReport == null ? null : failureReport.toAbsolutePath().normalize();
        failures = failures == null ? List.of() : List.copyOf(failures);
        // This check runs after the copy, so a null failures list counts as empty.
        if (status == AuditRunStatus.COMPLETED && !failures.isEmpty()) {
            throw new IllegalArgumentException("Completed runs cannot contain case failures");
        }
        if (status == AuditRunStatus.FAILED && failures.isEmpty()) {
            throw new IllegalArgumentException("Failed runs require at least one case failure");
        }
    }

    public static AuditRunOutcome completed(GenerationRetryPolicy policy) {
        return new AuditRunOutcome(AuditRunStatus.COMPLETED, policy, null, List.of());
    }

    public static AuditRunOutcome failed(GenerationRetryPolicy policy,
                                         Path failureReport,
                                         List<GenerationCaseFailure> failures) {
        // A null list becomes empty here, and the constructor then throws because FAILED requires
        // at least one failure.
        List<AuditCaseFailure> summaries = failures == null
                ? List.of()
                : failures.stream().map(AuditCaseFailure::from).toList();
        return new AuditRunOutcome(AuditRunStatus.FAILED, policy, failureReport, summaries);
    }

    public int failureCount() {
        return failures.size();
    }
}
