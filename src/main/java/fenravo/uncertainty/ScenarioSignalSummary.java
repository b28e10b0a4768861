/*
 * Condenses an interpolated scenario into six per-variable averages for the manifest. Each average
 * skips NaN and infinite entries, and a null, empty or wholly non-finite array yields NaN.
 */
package fenravo.uncertainty;

import fenravo.models.InterpolatedVariablesScenario;

public record ScenarioSignalSummary(double meanTemperatureDelta, double meanPrecipitationFraction,
                                    double meanShortwaveDelta, double meanCloudDelta,
                                    double meanHumidityDelta, double meanWindFraction) {
    /**
     * Only six variables are summarized; tasmax, tasmin, snow depth and pressure are left out.
     */
    public static ScenarioSignalSummary from(InterpolatedVariablesScenario scenario) {
        return new ScenarioSignalSummary(mean(scenario.interpolated_near_surface_air_temperature),
                mean(scenario.interpolated_precipitation), mean(scenario.interpolated_surface_downwelling_shortwave_radiation),
                mean(scenario.interpolated_total_cloud_cover_percentage),
                mean(scenario.interpolated_near_surface_specific_humidity),
                mean(scenario.interpolated_near_surface_wind_speed));
    }
    /**
     * Sums in double to limit float rounding; for example, {1, NaN, 3} averages the two finite
     * values to 2.0.
     */
    private static double mean(float[] values) {
        if (values == null || values.length == 0) return Double.NaN;
        double sum = 0.0; int count = 0;
        for (float value : values) if (Float.isFinite(value)) { sum += value; count++; }
        return count == 0 ? Double.NaN : sum / count;
    }
}
