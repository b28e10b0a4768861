/*
 * Outcome codes for a SolarQC run, which SolarQcUserMessages turns into text.
 */
package fenravo.solarqc;

public enum SolarQcStatus {
    VALID_UNCHANGED,
    CAUTION,
    CORRECTED,
    ASSESSED_NO_FINDINGS,
    ASSESSED_WITH_FINDINGS,
    NOT_CORRECTABLE
}
