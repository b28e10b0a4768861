package fenravo.scenario;

/**
 * Outcome of the present-day control generation.
 */
public enum PresentDayControlStatus {
    /** The corrected baseline satisfied the zero-delta comparison and is reused. */
    REUSED_CORRECTED_BASELINE,
    /** A separate control artifact was written for the requested output type/policy. */
    WRITTEN_SEPARATE_CONTROL,
    /** Generation was disabled by the output policy. */
    SKIPPED,
    /** The control could not be generated. */
    FAILED
}
