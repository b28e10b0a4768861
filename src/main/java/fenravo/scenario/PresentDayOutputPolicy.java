/*
 * Three choices for the present-day control: reuse if identical, always write, or skip.
 */
package fenravo.scenario;

/** Controls whether and how the present-day control is written. */
public enum PresentDayOutputPolicy {
    AUTO_REUSE_IF_IDENTICAL,
    ALWAYS_WRITE_SEPARATE_CONTROL,
    DO_NOT_WRITE_CONTROL
}
