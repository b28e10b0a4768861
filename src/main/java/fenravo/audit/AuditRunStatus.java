/*
 * Has two values, and AuditRunOutcome requires case failures exactly when the status is FAILED.
 */
package fenravo.audit;

/** Run completeness disclosed by an audit package. */
public enum AuditRunStatus {
    COMPLETED,
    FAILED
}
