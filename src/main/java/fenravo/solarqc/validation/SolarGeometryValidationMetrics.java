/*
 * Statistics from comparing the production solar zenith with a reference calculation: mean, RMS
 * and largest absolute difference in degrees, the number of differences above 0.5°, a confidence
 * grade, and how many intervals both sides call day, call night or disagree on.
 */
package fenravo.solarqc.validation;

public record SolarGeometryValidationMetrics(
        int comparedRecords,
        double meanAbsoluteZenithDifferenceDegrees,
        double rootMeanSquareZenithDifferenceDegrees,
        double maximumAbsoluteZenithDifferenceDegrees,
        int differencesAboveHalfDegree,
        SolarQcConfidence confidence,
        int commonDaylightRecords,
        int commonNighttimeRecords,
        int horizonDisagreementRecords
) {
    /**
     * Sets the three horizon counts to zero. Callers using this constructor therefore cannot be
     * told apart from a run where those counts were really zero.
     */
    public SolarGeometryValidationMetrics(int comparedRecords,
                                          double meanAbsoluteZenithDifferenceDegrees,
                                          double rootMeanSquareZenithDifferenceDegrees,
                                          double maximumAbsoluteZenithDifferenceDegrees,
                                          int differencesAboveHalfDegree,
                                          SolarQcConfidence confidence) {
        this(comparedRecords, meanAbsoluteZenithDifferenceDegrees, rootMeanSquareZenithDifferenceDegrees,
                maximumAbsoluteZenithDifferenceDegrees, differencesAboveHalfDegree, confidence, 0, 0, 0);
    }
}
