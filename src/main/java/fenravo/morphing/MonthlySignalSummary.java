/*
 * Builds a per-month, per-metric climate-signal table and appends it, tab-separated, to the same
 * audit buffer it reads from. It first indexes the ten-column coverage rows already in the buffer.
 * Then, for each of the twelve months and each Metric, it writes one fifteen-column row. Each row
 * joins those coverage figures with the requested signal from the central and effective scenarios.
 * For opaque cover and rain it also uses values recomputed hour by hour from paired baseline and
 * output records. Sky-cover figures are converted from tenths to percentage points on the way.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.PairedPrecipitation;
import fenravo.functions.N23_Opaque_Sky_Cover;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.Month;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class MonthlySignalSummary {
    private MonthlySignalSummary() {}

    /**
     * Each constant ties together four things: an audit field key used to find its coverage row,
     * the code written in the first output column, a label and units. Constant order sets row
     * order within a month.
     */
    enum Metric {
        TAS("DRY_BULB_TEMPERATURE", "tas", "Mean air temperature", "°C"),
        TMIN("MEAN_DAILY_MINIMUM_TEMPERATURE", "tasmin", "Mean daily minimum temperature", "°C"),
        TMAX("MEAN_DAILY_MAXIMUM_TEMPERATURE", "tasmax", "Mean daily maximum temperature", "°C"),
        SW("GLOBAL_HORIZONTAL_RADIATION", "rsds", "Mean shortwave flux", "W/m²"),
        PRESSURE("ATMOSPHERIC_STATION_PRESSURE", "psl", "Station pressure from sea-level change", "Pa"),
        HUMIDITY("SPECIFIC_HUMIDITY", "huss", "Specific humidity", "kg/kg"),
        CLOUD("TOTAL_SKY_COVER", "clt", "Total sky cover", "percentage points"),
        WIND("WIND_SPEED", "sfcWind", "Mean wind speed", "m/s"),
        SNOW("SNOW_DEPTH", "snd", "Mean snow depth", "cm"),
        RAIN("LIQUID_PRECIPITATION_DEPTH", "pr", "Accumulated liquid precipitation", "mm"),
        OPAQUE("OPAQUE_SKY_COVER", "N23", "Opaque sky cover (derived)", "percentage points");

        final String key;
        final String code;
        final String label;
        final String units;

        Metric(String key, String code, String label, String units) {
            this.key = key;
            this.code = code;
            this.label = label;
            this.units = units;
        }

        /**
         * Returns the scenario's central monthly request for this metric, with a zero-based month.
         * Pressure is multiplied by 100 to match the Pa units label. OPAQUE always returns NaN,
         * which n() prints as NA.
         */
        double original(InterpolatedVariablesScenario dc, int month) {
            return switch (this) {
                case TAS -> dc.interpolated_near_surface_air_temperature[month];
                case TMIN -> dc.interpolated_daily_minimum_near_surface_air_temperature[month];
                case TMAX -> dc.interpolated_daily_maximum_near_surface_air_temperature[month];
                case SW -> dc.interpolated_surface_downwelling_shortwave_radiation[month];
                case PRESSURE -> 100.0 * dc.interpolated_air_pressure_at_mean_sea_level[month];
                case HUMIDITY -> dc.interpolated_near_surface_specific_humidity[month];
                case CLOUD -> dc.interpolated_total_cloud_cover_percentage[month];
                case WIND -> dc.interpolated_near_surface_wind_speed[month];
                case SNOW -> dc.interpolated_snow_depth[month];
                case RAIN -> dc.interpolated_precipitation[month];
                case OPAQUE -> Double.NaN; // derived; the scenario has no opaque-cover signal
            };
        }
    }

    /**
     * Reads audit before writing to it, so only rows present on entry feed the coverage index.
     * baseline, target and outputs are indexed by the same hour positions that the target time
     * axis returns for each month.
     */
    static void append(StringBuilder audit, EPW baseline, EPW target, List<EPW_Data_Fields> outputs, InterpolatedVariablesScenario effective) {
        HashMap<String, String[]> coverage = new HashMap<>();
        // Rows with exactly ten columns are keyed by their first two columns, e.g.
        // DRY_BULB_TEMPERATURE/7. The -1 limit keeps trailing empty columns so the count is exact.
        // A later row with the same key replaces an earlier one.
        for (String line : audit.toString().split("\n")) {
            String[] parts = line.split("\t", -1);
            if (parts.length == 10) coverage.put(parts[0] + "/" + parts[1], parts);

        }

        audit.append("metric\tmonth\tlabel\tunits\toperation\tvalid\texpected\tbaseline\toutput\toriginal_request\teffective_request\tbounded_change\tachieved\tachieved_minus_requested\tnote\n");
        // The original_request column uses the target's central signal when it has one, else the
        // effective scenario.
        InterpolatedVariablesScenario central = target.getCentralMonthlySignal() == null ? effective : target.getCentralMonthlySignal();
        for (Month month : Month.values()) {
            List<Integer> hours = target.getEpwTimeAxis().recordIndicesForMonth(month);
            for (Metric metric : Metric.values()) {
                // Expects a coverage row for every metric key and month number. Columns 2 to 7
                // hold valid count, expected count, baseline, output, requested and achieved, with
                // NA standing for no value.
                String[] c = coverage.get(metric.key + "/" + month.getValue());
                int valid = Integer.parseInt(c[2]);
                int expected = Integer.parseInt(c[3]);
                boolean ratio = metric == Metric.WIND || metric == Metric.SNOW || metric == Metric.RAIN;
                // Sky-cover rows are in tenths, so multiplying by 10 gives percentage points, e.g.
                // a change of 0.3 tenths becomes 3.0.
                double scale = metric == Metric.CLOUD || metric == Metric.OPAQUE ? 10.0 : 1.0;
                double base = parse(c[4]) * scale;
                double out = parse(c[5]) * scale;
                double requested = parse(c[6]) * scale;
                double achieved = parse(c[7]) * scale;
                double opaqueRequested = Double.NaN;
                String note = metric == Metric.TMAX || metric == Metric.TMIN ? "complete paired days" : "paired hours";
                if (metric == Metric.SW) note = "hourly irradiation divided by matched duration; includes night";
                // For total cover, the request column is taken unscaled from the effective
                // scenario's percentage. The bounded-change column comes from the achieved column
                // of the TOTAL_SKY_COVER_BOUNDED_TARGET coverage row, scaled by 10.
                if (metric == Metric.CLOUD) {
                    requested = effective.interpolated_total_cloud_cover_percentage[month.getValue() - 1];
                    opaqueRequested = 10 * parse(coverage.get("TOTAL_SKY_COVER_BOUNDED_TARGET/" +
                            month.getValue())[7]);
                }
                // Opaque cover has no scenario request, so one is rebuilt hour by hour. For each
                // hour, the code takes the bounded opaque target implied by the baseline totals
                // and the emitted total, minus the baseline opaque value. It sums only hours whose
                // target is finite and whose output N23 is not a missing code.
                if (metric == Metric.OPAQUE) {
                    double deviation = 0.0;
                    for (int hour : hours) {
                        EPW_Data_Fields old = baseline.getEpw_data_fields().get(hour);
                        EPW_Data_Fields record = outputs.get(hour);
                        double target2 = N23_Opaque_Sky_Cover.boundedTarget(old.getN22_total_sky_cover(),
                                old.getN23_opaque_sky_cover(), record.getN22_total_sky_cover());
                        if (Double.isFinite(target2) && !(EpwFieldDefinition.N23_OPAQUE_SKY_COVER.isMissing(record.getN23_opaque_sky_cover())))
                            deviation += target2 - old.getN23_opaque_sky_cover();

                    }

                    // The sum is divided by the coverage valid count, not by the number of summed
                    // hours, then scaled to percentage points. For example, a deviation total of
                    // 36 over 720 valid hours gives 10 × 36 / 720 = 0.5. Zero valid hours yields
                    // NA.
                    opaqueRequested = valid == 0 ? Double.NaN : 10 * deviation / valid;
                    note = "derived from emitted total; residual against derived target";
                }

                // Rain replaces the coverage figures with totals from paired depth and quantity
                // values over each hour's interval. Valid becomes the covered hours, and expected
                // becomes the month's hour count.
                if (metric == Metric.RAIN) {
                    PairedPrecipitation paired = new PairedPrecipitation();
                    for (int hour : hours) {
                        EPW_Data_Fields old = baseline.getEpw_data_fields().get(hour);
                        EPW_Data_Fields record = outputs.get(hour);
                        paired.add(target.getEpwTimeAxis().interval(hour),
                                old.getN33_liquid_precipitation_depth(), record.getN33_liquid_precipitation_depth(),
                                old.getN34_liquid_precipitation_quantity(), record.getN34_liquid_precipitation_quantity());
                    }

                    base = paired.referenceTotal();
                    out = paired.targetTotal();
                    valid = (int) paired.coveredHours();
                    expected = hours.size();
                    // Achieved is an output-to-baseline ratio, e.g. 90 mm over 60 mm gives 1.5. A
                    // zero baseline leaves it NA, and the note below reports the absolute
                    // difference instead.
                    achieved = base > 0.0 ? out / base : Double.NaN;
                    note = paired.auditNote();
                }

                // Baseline and output are mean W/m² over valid hours, so mean × hours / 1000 gives
                // kWh/m². For example, 200 W/m² over 720 hours is 144 kWh/m².
                if (metric == Metric.SW && valid > 0)
                    note += String.format(Locale.ROOT, "; paired energy %.3f → %.3f kWh/m²", base * valid / 1000.0, out * valid / 1000.0);
                if (valid < expected) note += "; incomplete coverage";
                if (ratio && base == 0.0)
                    note += "; zero baseline, ratio undefined; absolute difference " + n(out - base) + " " + metric.units;
                // Opaque rows judge the achieved change against the derived request; all other
                // rows use the requested column.
                double evaluatedRequest = metric == Metric.OPAQUE ? opaqueRequested : requested;
                // Column order must match the header appended above. Any non-finite numeric value
                // is written as NA.
                audit.append(String.join("\t", metric.code, Integer.toString(month.getValue()), metric.label, metric.units,
                        ratio ? "ratio" : "change", Integer.toString(valid), Integer.toString(expected), n(base), n(out),
                        n(metric.original(central, month.getValue() - 1)), n(requested),
                        n(opaqueRequested), n(achieved),
                        n(achieved - evaluatedRequest), note)).append('\n');
            }
        }
    }

    /**
     * Reverses n() for missing values: the token NA becomes NaN, and any other token must parse as
     * a double.
     */
    private static double parse(String token) {
        return token.equals("NA") ? Double.NaN : Double.parseDouble(token);
    }

    /**
     * Ten significant digits with Locale.ROOT keep a dot decimal separator whatever the default
     * locale, so parse() can read the rows back.
     */
    private static String n(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.10g", value) : "NA";
    }
}
