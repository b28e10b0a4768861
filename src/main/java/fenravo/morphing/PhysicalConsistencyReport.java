/*
 * Immutable tally of the corrections made by one physical-consistency pass, with one count per
 * rule. The pipeline fills it with zeros when repair is disabled.
 */
package fenravo.morphing;

public record PhysicalConsistencyReport(int dewPointClamped,
                                        int relativeHumidityClamped,
                                        int negativeWindCorrected,
                                        int windDirectionNormalized,
                                        int skyCoverClamped,
                                        int negativePrecipitationCorrected,
                                        int negativeSnowCorrected,
                                        int invalidPressureRestored) {
    /**
     * Sums all eight counts. One row can add up to eight, one per rule; for example, a row with a
     * too-high dew point and negative wind adds 2.
     */
    public int totalCorrections() {
        return dewPointClamped + relativeHumidityClamped + negativeWindCorrected + windDirectionNormalized +
                skyCoverClamped + negativePrecipitationCorrected + negativeSnowCorrected +
                invalidPressureRestored;
    }
}
