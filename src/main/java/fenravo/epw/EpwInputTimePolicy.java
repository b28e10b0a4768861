/*
 * Chooses how strictly input hour labels are read; the constants carry no behaviour themselves.
 */
package fenravo.epw;

/**
 * Policy for interpreting the N4 hour labels of EPW records when reading input.
 */
public enum EpwInputTimePolicy {
    /**
     * Enforce the EnergyPlus/EPW hour rule where N4=1 is the interval ending at 01:00.
     */
    STRICT,
    ALLOW_UNIFORM_HOURLY_LABELS
}
