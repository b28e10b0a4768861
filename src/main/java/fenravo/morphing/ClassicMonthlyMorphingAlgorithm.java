/*
 * Classic monthly morphing after Belcher, Hacker and Powell (2005). Every hourly record keeps its
 * place in the sequence and is changed by its month's signal, blended with the neighbouring month
 * near month edges. Dry bulb is shifted and stretched: T + ΔT + α(T − <T>), with ΔT the monthly
 * mean change plus the seasonal spread multiplier times its model spread, and α the change of the
 * daily range over the baseline's mean daily range. Station pressure is shifted by the sea-level
 * pressure change. Global horizontal radiation is stretched so the monthly mean flux changes by the
 * shortwave change. Wind speed, snow depth and liquid precipitation depth are stretched by their
 * monthly factors. Total sky cover is shifted by the cloud-cover change (N22_Total_Sky_Cover).
 * Moisture, consistency, rounding and the derived fields follow in the pipeline.
 */
package fenravo.morphing;

import fenravo.Months;
import fenravo.advanced.SeasonalTemperatureAdjustment;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwInterval;
import fenravo.functions.N22_Total_Sky_Cover;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ClassicMonthlyMorphingAlgorithm implements ClimateMorphingAlgorithm {
    private static final EpwFieldDefinition DRY = EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE;
    private static final EpwFieldDefinition PRESSURE = EpwFieldDefinition.N9_ATMOSPHERIC_STATION_PRESSURE;
    private static final EpwFieldDefinition GHI = EpwFieldDefinition.N13_GLOBAL_HORIZONTAL_RADIATION;
    private static final EpwFieldDefinition WIND = EpwFieldDefinition.N21_WIND_SPEED;
    private static final EpwFieldDefinition SNOW = EpwFieldDefinition.N30_SNOW_DEPTH;
    private static final EpwFieldDefinition RAIN = EpwFieldDefinition.N33_LIQUID_PRECIPITATION_DEPTH;

    @Override
    public MorphingMethod method() {
        return MorphingMethod.BELCHER_HACKER_POWELL_2005;
    }

    /**
     * Baseline monthly statistics, zero-based by month: mean dry bulb, its standard deviation, the
     * means of daily maxima and minima over days whose records all hold a dry bulb, and the mean
     * global horizontal flux in W/m² including night. NaN where a month has no data.
     */
    record MonthlyBaseline(double[] meanTemperature, double[] temperatureDeviation,
                           double[] dailyMaximum, double[] dailyMinimum, double[] meanGlobalFlux) {

        static MonthlyBaseline of(EPW baseline) {
            double[] mean = new double[12];
            double[] deviation = new double[12];
            double[] maximum = new double[12];
            double[] minimum = new double[12];
            double[] flux = new double[12];
            List<EPW_Data_Fields> rows = baseline.getEpw_data_fields();
            for (Month month : Month.values()) {
                int m = month.getValue() - 1;
                List<Integer> ids = baseline.getEpwTimeAxis().recordIndicesForMonth(month);
                double sum = 0, squares = 0, fluxSum = 0;
                int count = 0, fluxCount = 0;
                Map<LocalDate, double[]> days = new TreeMap<>();
                for (int id : ids) {
                    EpwInterval interval = baseline.getEpwTimeAxis().interval(id);
                    float t = DRY.canonical(rows.get(id).getN6_dry_bulb_temperature());
                    // Each day holds its maximum, minimum and whether any record lacked a value.
                    double[] day = days.computeIfAbsent(interval.startLST().toLocalDate(),
                            ignored -> new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0});
                    if (Float.isNaN(t)) {
                        day[2] = 1;
                    } else {
                        sum += t;
                        squares += (double) t * t;
                        count++;
                        day[0] = Math.max(day[0], t);
                        day[1] = Math.min(day[1], t);
                    }
                    float g = GHI.canonical(rows.get(id).getN13_global_horizontal_radiation());
                    if (!Float.isNaN(g)) {
                        fluxSum += g / interval.durationHours();
                        fluxCount++;
                    }
                }
                mean[m] = count == 0 ? Double.NaN : sum / count;
                deviation[m] = count == 0 ? Double.NaN
                        : Math.sqrt(Math.max(0.0, squares / count - mean[m] * mean[m]));
                double maxSum = 0, minSum = 0;
                int complete = 0;
                for (double[] day : days.values()) {
                    if (day[2] == 0 && day[0] >= day[1]) {
                        maxSum += day[0];
                        minSum += day[1];
                        complete++;
                    }
                }
                maximum[m] = complete == 0 ? Double.NaN : maxSum / complete;
                minimum[m] = complete == 0 ? Double.NaN : minSum / complete;
                flux[m] = fluxCount == 0 ? Double.NaN : fluxSum / fluxCount;
            }
            return new MonthlyBaseline(mean, deviation, maximum, minimum, flux);
        }

        /**
         * α = (ΔTmax − ΔTmin) / (<Tmax> − <Tmin>); 0 for a month without a positive daily range.
         */
        double[] stretch(InterpolatedVariablesScenario signal) {
            double[] alpha = new double[12];
            for (int m = 0; m < 12; m++) {
                double range = dailyMaximum[m] - dailyMinimum[m];
                alpha[m] = range > 0.0 && Double.isFinite(meanTemperature[m])
                        ? (signal.interpolated_daily_maximum_near_surface_air_temperature[m]
                        - signal.interpolated_daily_minimum_near_surface_air_temperature[m]) / range
                        : 0.0;
            }
            return alpha;
        }
    }

    /**
     * Monthly mean dry-bulb change: the signal plus the month's spread multiplier (interpolated
     * between the winter and summer settings for the baseline's hemisphere) times the signal's
     * spread.
     */
    static double[] temperatureShift(EPW baseline, InterpolatedVariablesScenario signal,
                                     MorphingConfiguration config) {
        double[] multipliers = new SeasonalTemperatureAdjustment(
                config.winterTemperatureStandardDeviationShift(),
                config.summerTemperatureStandardDeviationShift())
                .monthlyMultipliers(baseline.getEpw_location().getN2_latitude());
        double[] shift = new double[12];
        for (int m = 0; m < 12; m++) {
            shift[m] = signal.interpolated_near_surface_air_temperature[m]
                    + multipliers[m] * signal.sd_interpolated_near_surface_air_temperature[m];
        }
        return shift;
    }

    @Override
    public void apply(EPW baseline, InterpolatedVariablesScenario signal, EPW target, MorphingConfiguration config) {
        MonthlyBaseline statistics = MonthlyBaseline.of(baseline);
        double[] shift = temperatureShift(baseline, signal, config);
        double[] alpha = statistics.stretch(signal);
        double[] radiation = new double[12];
        for (int m = 0; m < 12; m++) {
            double flux = statistics.meanGlobalFlux()[m];
            // A month without daylight flux has nothing to stretch and keeps its values.
            radiation[m] = flux > 0.0
                    ? Math.max(0.0, 1.0 + signal.interpolated_surface_downwelling_shortwave_radiation[m] / flux)
                    : 1.0;
        }
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        for (Month month : Month.values()) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            if (ids.isEmpty()) continue;
            int monthIndex = month.getValue() - 1;
            int[] range = Months.getMonthRowIds(target.getEpwTimeAxis(), Months.Abbreviation.values()[monthIndex]);
            for (int id : ids) {
                EPW_Data_Fields base = source.get(id);
                EPW_Data_Fields row = rows.get(id);
                MonthlyTransition weights = MonthlyTransition.at(monthIndex, id, range[1], range[2],
                        config.transitionHours());
                float t = DRY.canonical(base.getN6_dry_bulb_temperature());
                row.setN6_dry_bulb_temperature((float) weights.blend(k -> t + shift[k]
                        + (Double.isFinite(statistics.meanTemperature()[k])
                        ? alpha[k] * (t - statistics.meanTemperature()[k]) : 0.0)));
                row.setN9_atmospheric_station_pressure((float) (PRESSURE.canonical(
                        base.getN9_atmospheric_station_pressure())
                        + 100.0 * weights.blend(signal.interpolated_air_pressure_at_mean_sea_level)));
                row.setN13_global_horizontal_radiation((float) (GHI.canonical(
                        base.getN13_global_horizontal_radiation()) * weights.blend(k -> radiation[k])));
                row.setN21_wind_speed((float) (WIND.canonical(base.getN21_wind_speed())
                        * weights.blend(signal.interpolated_near_surface_wind_speed)));
                row.setN30_snow_depth((float) (SNOW.canonical(base.getN30_snow_depth())
                        * weights.blend(signal.interpolated_snow_depth)));
                row.setN33_liquid_precipitation_depth((float) (RAIN.canonical(
                        base.getN33_liquid_precipitation_depth())
                        * weights.blend(signal.interpolated_precipitation)));
            }
        }
        N22_Total_Sky_Cover.calculate(baseline, signal, target, config.transitionHours(),
                config.cloudCoverRounding());
    }
}
