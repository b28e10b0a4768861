/*
 * Pairs a SolarQC outcome with a validated baseline, which is present only on acceptance.
 */
package fenravo.solarqc;

import fenravo.epw.ValidatedEpwBaseline;

/** Baseline-artifact outcome plus, only when passed, the immutable baseline snapshot. */
public record BaselinePreparationResult(SolarQcResult solarQcResult, ValidatedEpwBaseline baseline) {
    /**
     * Both parts must be present, and the SolarQC result must be usable for morphing.
     */
    public boolean accepted() {
        return baseline != null && solarQcResult != null && solarQcResult.usableForMorphing();
    }
}
