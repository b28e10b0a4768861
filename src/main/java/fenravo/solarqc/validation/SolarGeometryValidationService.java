/*
 * Compares two zenith calculations for every interval of an EPW time axis. The production value
 * comes from SolarGeometryCalculator's signed midpoint cosine, and the reference comes from
 * SolarGeometryReferenceCalculator. Absolute differences in degrees are summed into a mean, an
 * RMSE and a maximum. Each interval is also classified as day, night or horizon disagreement. The
 * result is graded into a SolarQcConfidence level.
 */
package fenravo.solarqc.validation;

import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.functions.solar.SolarGeometryCalculator;

/**
 * Compares production midpoint solar geometry with the independent calculation for every EPW interval.
 */
public final class SolarGeometryValidationService {
    private SolarGeometryValidationService() {}

    public static SolarGeometryValidationMetrics validate(EpwTimeAxis axis, double latitude,
                                                          double longitude, double timezone) {
        int daylight = 0;
        int nighttime = 0;
        int horizonDisagreements = 0;
        int records = 0;
        int above = 0;
        double absoluteSum = 0.0;
        double squaredSum = 0.0;
        double maximum = 0.0;
        for (EpwInterval interval : axis.intervals()) {
            double productionCosine = SolarGeometryCalculator.signedMidpointCosZenith(interval, latitude, longitude, timezone);
            SolarReferencePosition reference = SolarGeometryReferenceCalculator.calculate(interval, latitude, longitude, timezone);
            // The cosine is clamped to [-1, 1] before acos, so a rounding overshoot such as
            // 1.0000000001 gives 0° instead of NaN. A NaN cosine still gives NaN and is dropped on
            // the next line.
            double productionZenith = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, productionCosine))));
            if (!Double.isFinite(productionZenith) || !Double.isFinite(reference.solarZenithDegrees())) continue;
            double difference = Math.abs(productionZenith - reference.solarZenithDegrees());
            // Day means the production cosine is positive and the reference zenith is below 90°.
            // Night means both sides put the sun at or below the horizon. Any other mix counts as
            // a horizon disagreement.
            if (productionCosine > 0.0 && reference.solarZenithDegrees() < 90.0) daylight++;
            else if (productionCosine <= 0.0 && reference.solarZenithDegrees() >= 90.0) nighttime++;
            else horizonDisagreements++;
            records++;
            absoluteSum += difference;
            squaredSum += difference * difference;
            maximum = Math.max(maximum, difference);
            if (difference > 0.5) above++;
        }
        double mean = records == 0 ? Double.NaN : absoluteSum / records;
        double rmse = records == 0 ? Double.NaN : Math.sqrt(squaredSum / records);
        // Fewer than 200 compared intervals are never graded. Otherwise HIGH requires every
        // difference to be at most 0.5°. If only the RMSE is within 0.5°, the grade is MODERATE;
        // for example, a maximum of 0.7° with an RMSE of 0.2° gives MODERATE.
        SolarQcConfidence confidence = records < 200 ? SolarQcConfidence.INSUFFICIENT_EVIDENCE
                : maximum <= 0.5 ? SolarQcConfidence.HIGH
                : rmse <= 0.5 ? SolarQcConfidence.MODERATE
                : SolarQcConfidence.LOW;
        return new SolarGeometryValidationMetrics(records, mean, rmse, maximum, above, confidence,
                daylight, nighttime, horizonDisagreements);
    }
}
