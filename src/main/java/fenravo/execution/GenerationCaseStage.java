/*
 * Stages that a final-output case passes through in progress events.
 */
package fenravo.execution;

public enum GenerationCaseStage {
    STARTED,
    /** A later attempt is beginning after a failed attempt. */
    RETRYING,
    COMPLETED
}
