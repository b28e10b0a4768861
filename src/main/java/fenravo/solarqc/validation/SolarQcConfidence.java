/*
 * Confidence grades shared by the solar quality checks, plus a helper that grades a separation
 * RMSE.
 */
package fenravo.solarqc.validation;

public enum SolarQcConfidence {
    HIGH, MODERATE, LOW, INSUFFICIENT_EVIDENCE;

    /**
     * A larger separation gives a higher grade here, unlike the geometry grading, where smaller
     * differences rate higher. For example, 0.15 with 300 records gives MODERATE.
     */
    public static SolarQcConfidence fromEvidence(double decisionRelevantSeparationRmse, int records) {
        if (records < 200 || !Double.isFinite(decisionRelevantSeparationRmse)) return INSUFFICIENT_EVIDENCE;
        if (decisionRelevantSeparationRmse >= 0.25) return HIGH;
        if (decisionRelevantSeparationRmse >= 0.10) return MODERATE;
        return LOW;
    }
}
