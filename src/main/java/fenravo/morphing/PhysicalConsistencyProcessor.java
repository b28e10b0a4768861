/*
 * Repairs out-of-range values in the morphed target in place, row by row, and counts each kind of
 * change. Target row i is paired with baseline row i, so the baseline must have at least as many
 * rows as the target. The baseline is read only to restore invalid station pressure. NaN or
 * infinite values are skipped by every rule except pressure. Each count rises once per row where
 * its rule changes a value.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;

public final class PhysicalConsistencyProcessor {
    private PhysicalConsistencyProcessor() {}

    public static PhysicalConsistencyReport apply(EPW baseline, EPW target) {
        int dewPoint = 0;
        int relativeHumidity = 0;
        int wind = 0;
        int direction = 0;
        int skyCover = 0;
        int liquidPrecipitation = 0;
        int snowDepth = 0;
        int stationPressure = 0;

        for (int i = 0; i < target.getEpw_data_fields().size(); i++) {
            EPW_Data_Fields record = target.getEpw_data_fields().get(i);
            EPW_Data_Fields originalRecord = baseline.getEpw_data_fields().get(i);

            // EPW missing-value codes (99.9, 999, 99) are left untouched.
            float temperature = record.getN6_dry_bulb_temperature();
            // Dew point is capped at dry-bulb only when above it, e.g. 21.4 against 20.0 becomes
            // 20.0. A dew point at or below dry-bulb is never raised.
            float originalDewPoint = record.getN7_dew_point_temperature();
            if (Float.isFinite(temperature)
                    && Float.isFinite(originalDewPoint)
                    && temperature != 99.9f
                    && originalDewPoint != 99.9f
                    && originalDewPoint > temperature) {
                record.setN7_dew_point_temperature(temperature);
                dewPoint++;
            }

            float originalRelativeHumidity = record.getN8_relative_humidity();
            if (Float.isFinite(originalRelativeHumidity)
                    && originalRelativeHumidity != 999.0f) {
                // For example, 103.2 becomes 100 and -1 becomes 0. Values already in 0..100 are
                // not counted.
                float constrained = Math.max(0, Math.min(100, originalRelativeHumidity));
                if (constrained != originalRelativeHumidity) {
                    record.setN8_relative_humidity(constrained);
                    relativeHumidity++;
                }
            }

            float originalPressure = record.getN9_atmospheric_station_pressure();
            // Non-finite or non-positive pressure is replaced by the baseline value for the same
            // row without checking that value, and the row is counted.
            if (!Float.isFinite(originalPressure) || originalPressure <= 0f) {
                record.setN9_atmospheric_station_pressure(originalRecord.getN9_atmospheric_station_pressure());
                stationPressure++;
            }

            float originalWind = record.getN21_wind_speed();
            // Only negative speeds become 0, so the positive 999 missing code passes through
            // unchanged.
            if (Float.isFinite(originalWind) && originalWind < 0f) {
                record.setN21_wind_speed(0f);
                wind++;
            }

            float originalDirection = record.getN20_wind_direction();
            if (Float.isFinite(originalDirection)
                    && originalDirection != 999.0f) {
                // Adding 360 after the remainder handles negative angles: -30 gives 330 and 370
                // gives 10. Exactly 360 becomes 0 and is counted.
                float normalized = (originalDirection % 360f + 360f) % 360f;
                if (normalized != originalDirection) {
                    record.setN20_wind_direction(normalized);
                    direction++;
                }
            }

            float originalSkyCover = record.getN22_total_sky_cover();
            if (Float.isFinite(originalSkyCover)
                    && originalSkyCover != 99.0f) {
                // Total cover is kept within 0..10 tenths, e.g. 10.4 becomes 10.
                float constrained = Math.max(0, Math.min(10, originalSkyCover));
                if (constrained != originalSkyCover) {
                    record.setN22_total_sky_cover(constrained);
                    skyCover++;
                }
            }

            float originalLiquidPrecipitation = record.getN33_liquid_precipitation_depth();
            // Negative precipitation depth and snow depth are both set to 0; positive values are
            // never altered.
            if (Float.isFinite(originalLiquidPrecipitation) && originalLiquidPrecipitation < 0f) {
                record.setN33_liquid_precipitation_depth(0f);
                liquidPrecipitation++;
            }

            float originalSnowDepth = record.getN30_snow_depth();
            if (Float.isFinite(originalSnowDepth) && originalSnowDepth < 0f) {
                record.setN30_snow_depth(0f);
                snowDepth++;
            }
        }

        return new PhysicalConsistencyReport(dewPoint, relativeHumidity, wind, direction,
                skyCover, liquidPrecipitation, snowDepth, stationPressure);
    }
}
