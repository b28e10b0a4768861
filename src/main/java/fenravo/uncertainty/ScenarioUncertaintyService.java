/*
 * Builds a perturbed copy of a monthly climate scenario by shifting each variable's interpolated
 * monthly means by a multiple of its ensemble standard deviation. apply deep-copies the source and
 * looks up a per-variable coefficient from the variant recipe. It scales that coefficient by the
 * configured sigma multiplier and passes each mean array of the copy to perturb, which edits it in
 * place. Variables marked as non-negative are clamped at zero, and each clamp is logged as a text
 * line appended to the copy's signalConstraintAudit, while the source's arrays are only read.
 */
package fenravo.uncertainty;

import fenravo.models.InterpolatedVariablesScenario;

import java.util.Arrays;

public final class ScenarioUncertaintyService {
    /**
     * Returns a new scenario. A null source is rejected, and a null configuration falls back to
     * the central one. Deviations are read from source, so each mean moves exactly once from its
     * original value.
     */
    public InterpolatedVariablesScenario apply(InterpolatedVariablesScenario source,
                                               ScenarioUncertaintyConfiguration configuration) {
        if (source == null) {
            throw new IllegalArgumentException("source scenario is required");
        }
        if (configuration == null) {
            configuration = ScenarioUncertaintyConfiguration.central();
        }
        // The copy is made before any perturbation so that perturb, which writes into the array it
        // is given, only ever touches the result's arrays.
        InterpolatedVariablesScenario result = deepCopy(source);
        ScenarioVariantRecipe recipe = ScenarioVariantRecipe.forVariant(configuration.variant());
        // The effective shift per variable is the recipe value times this multiplier, so a recipe
        // value of 0.5 with a multiplier of 2 moves the mean by one standard deviation.
        double scale = configuration.sigmaMultiplier();

        // Each call returns its clamp log, possibly empty, which is concatenated onto the audit
        // text carried over from the source.
        result.signalConstraintAudit += perturb("interpolated_near_surface_air_temperature",
                result.interpolated_near_surface_air_temperature,
                source.sd_interpolated_near_surface_air_temperature,
                recipe.tas() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_daily_maximum_near_surface_air_temperature",
                result.interpolated_daily_maximum_near_surface_air_temperature,
                source.sd_interpolated_daily_maximum_near_surface_air_temperature,
                recipe.tasMax() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_daily_minimum_near_surface_air_temperature",
                result.interpolated_daily_minimum_near_surface_air_temperature,
                source.sd_interpolated_daily_minimum_near_surface_air_temperature,
                recipe.tasMin() * scale,
                false);
        // The final flag marks variables clamped at zero: precipitation, snow depth and wind
        // speed; the other seven variables are left unbounded.
        result.signalConstraintAudit += perturb("interpolated_precipitation",
                result.interpolated_precipitation,
                source.sd_interpolated_precipitation,
                recipe.precipitation() * scale,
                true);
        result.signalConstraintAudit += perturb("interpolated_surface_downwelling_shortwave_radiation",
                result.interpolated_surface_downwelling_shortwave_radiation,
                source.sd_interpolated_surface_downwelling_shortwave_radiation,
                recipe.shortwave() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_total_cloud_cover_percentage",
                result.interpolated_total_cloud_cover_percentage,
                source.sd_interpolated_total_cloud_cover_percentage,
                recipe.cloud() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_snow_depth",
                result.interpolated_snow_depth,
                source.sd_interpolated_snow_depth,
                recipe.snow() * scale,
                true);
        result.signalConstraintAudit += perturb("interpolated_near_surface_specific_humidity",
                result.interpolated_near_surface_specific_humidity,
                source.sd_interpolated_near_surface_specific_humidity,
                recipe.humidity() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_air_pressure_at_mean_sea_level",
                result.interpolated_air_pressure_at_mean_sea_level,
                source.sd_interpolated_air_pressure_at_mean_sea_level,
                recipe.pressure() * scale,
                false);
        result.signalConstraintAudit += perturb("interpolated_near_surface_wind_speed",
                result.interpolated_near_surface_wind_speed,
                source.sd_interpolated_near_surface_wind_speed,
                recipe.wind() * scale,
                true);
        return result;
    }

    /**
     * Copies the timeframe, scenario label, audit text and all twenty monthly arrays, so later
     * edits to the copy's arrays do not reach the source.
     */
    public InterpolatedVariablesScenario deepCopy(InterpolatedVariablesScenario source) {
        InterpolatedVariablesScenario copy = new InterpolatedVariablesScenario(source.getTimeframe(),
                source.getScenario());
        copy.signalConstraintAudit = source.signalConstraintAudit;
        copy.interpolated_near_surface_air_temperature = copy(source.interpolated_near_surface_air_temperature);
        copy.interpolated_daily_maximum_near_surface_air_temperature =
                copy(source.interpolated_daily_maximum_near_surface_air_temperature);
        copy.interpolated_daily_minimum_near_surface_air_temperature =
                copy(source.interpolated_daily_minimum_near_surface_air_temperature);
        copy.interpolated_precipitation = copy(source.interpolated_precipitation);
        copy.interpolated_surface_downwelling_shortwave_radiation =
                copy(source.interpolated_surface_downwelling_shortwave_radiation);
        copy.interpolated_total_cloud_cover_percentage = copy(source.interpolated_total_cloud_cover_percentage);
        copy.interpolated_snow_depth = copy(source.interpolated_snow_depth);
        copy.interpolated_near_surface_specific_humidity = copy(source.interpolated_near_surface_specific_humidity);
        copy.interpolated_air_pressure_at_mean_sea_level = copy(source.interpolated_air_pressure_at_mean_sea_level);
        copy.interpolated_near_surface_wind_speed = copy(source.interpolated_near_surface_wind_speed);
        copy.sd_interpolated_near_surface_air_temperature = copy(source.sd_interpolated_near_surface_air_temperature);
        copy.sd_interpolated_daily_maximum_near_surface_air_temperature =
                copy(source.sd_interpolated_daily_maximum_near_surface_air_temperature);
        copy.sd_interpolated_daily_minimum_near_surface_air_temperature =
                copy(source.sd_interpolated_daily_minimum_near_surface_air_temperature);
        copy.sd_interpolated_precipitation = copy(source.sd_interpolated_precipitation);
        copy.sd_interpolated_surface_downwelling_shortwave_radiation =
                copy(source.sd_interpolated_surface_downwelling_shortwave_radiation);
        copy.sd_interpolated_total_cloud_cover_percentage =
                copy(source.sd_interpolated_total_cloud_cover_percentage);
        copy.sd_interpolated_snow_depth = copy(source.sd_interpolated_snow_depth);
        copy.sd_interpolated_near_surface_specific_humidity =
                copy(source.sd_interpolated_near_surface_specific_humidity);
        copy.sd_interpolated_air_pressure_at_mean_sea_level =
                copy(source.sd_interpolated_air_pressure_at_mean_sea_level);
        copy.sd_interpolated_near_surface_wind_speed = copy(source.sd_interpolated_near_surface_wind_speed);
        return copy;
    }

    /**
     * A missing array becomes twelve zeros rather than null, so every array on a copy is non-null;
     * a present array keeps its own length.
     */
    private static float[] copy(float[] source) {
        return source == null ? new float[12] : Arrays.copyOf(source, source.length);
    }

    private static String perturb(String name,
                                  float[] mean,
                                  float[] sd,
                                  double coefficient,
                                  boolean fraction) {
        // Nothing is changed and no audit is produced when either array is absent or the
        // coefficient is exactly zero.
        if (mean == null || sd == null || coefficient == 0.0) {
            return "";
        }
        StringBuilder audit = new StringBuilder();
        // Only months present in both arrays are processed; extra entries in the longer array are
        // left untouched.
        int length = Math.min(mean.length, sd.length);
        for (int month = 0; month < length; month++) {
            // A month whose mean or deviation is NaN or infinite is left as it was, so the
            // non-finite value is not spread into the result.
            if (!Float.isFinite(mean[month]) || !Float.isFinite(sd[month])) {
                continue;
            }
            // Example: mean 2.0, sd 3.0 and coefficient -1.0 give a value of -1.0.
            double value = mean[month] + coefficient * sd[month];
            // Continuing the example for a clamped variable, month index 0 logs month=1 with
            // requested=-1.0 and applied=0, and the mean becomes 0.0.
            if (fraction && value < 0.0) {
                audit.append("ratio_constraint variable=").append(name)
                        .append("; month=").append(month + 1)
                        .append("; requested=").append(value)
                        .append("; applied=0\n");
                value = 0.0;
            }
            // The sum is computed in double and narrowed back to float only when it is stored.
            mean[month] = (float)value;
        }
        return audit.toString();
    }
}
