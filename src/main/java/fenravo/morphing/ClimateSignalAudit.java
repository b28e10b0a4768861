/*
 * Renders the climate-signal preservation audit of one morphed EPW as tab-separated text. For
 * each month it writes one ten-column coverage row per field: paired valid and expected counts,
 * baseline and output means (sums for precipitation), the requested change or ratio, the achieved
 * one and their difference. Total sky cover also gets its bounded continuous target. The monthly
 * signal summary is appended from those rows, and, once a present-day control has been written,
 * a table comparing control and future on common hours.
 */
package fenravo.morphing;

import fenravo.Months;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwTimeAxis;
import fenravo.functions.N22_Total_Sky_Cover;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Holds no state: every render call starts its own StringBuilder, and all helpers are static and
 * write only to the builder they are passed, so concurrent renders do not interfere.
 */
final class ClimateSignalAudit {
    private ClimateSignalAudit() {}

    /**
     * Each extractor reads one field through its definition's canonical form; pairedSums, daily
     * and bounded then skip any hour whose value is not finite, so missing data never enters a
     * mean.
     */
    private static final ToDoubleFunction<EPW_Data_Fields> DRY = row ->
            EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE.canonical(row.getN6_dry_bulb_temperature());
    private static final ToDoubleFunction<EPW_Data_Fields> PRESSURE = row ->
            EpwFieldDefinition.N9_ATMOSPHERIC_STATION_PRESSURE.canonical(row.getN9_atmospheric_station_pressure());
    private static final ToDoubleFunction<EPW_Data_Fields> GHI = row ->
            EpwFieldDefinition.N13_GLOBAL_HORIZONTAL_RADIATION.canonical(row.getN13_global_horizontal_radiation());
    private static final ToDoubleFunction<EPW_Data_Fields> TOTAL = row ->
            EpwFieldDefinition.N22_TOTAL_SKY_COVER.canonical(row.getN22_total_sky_cover());
    private static final ToDoubleFunction<EPW_Data_Fields> OPAQUE = row ->
            EpwFieldDefinition.N23_OPAQUE_SKY_COVER.canonical(row.getN23_opaque_sky_cover());
    private static final ToDoubleFunction<EPW_Data_Fields> WIND = row ->
            EpwFieldDefinition.N21_WIND_SPEED.canonical(row.getN21_wind_speed());
    private static final ToDoubleFunction<EPW_Data_Fields> SNOW = row ->
            EpwFieldDefinition.N30_SNOW_DEPTH.canonical(row.getN30_snow_depth());
    private static final ToDoubleFunction<EPW_Data_Fields> RAIN = row ->
            EpwFieldDefinition.N33_LIQUID_PRECIPITATION_DEPTH.canonical(row.getN33_liquid_precipitation_depth());
    /** Specific humidity from N6, N8 and N9; NaN when any of them is missing. */
    private static final ToDoubleFunction<EPW_Data_Fields> HUMIDITY = row -> {
        // Relative humidity in percent over 100, times the saturation pressure at the dry bulb,
        // gives the vapour pressure (RH 50 gives half the saturation value), which is then turned
        // into specific humidity at the row's station pressure.
        double humidity = EpwFieldDefinition.N8_RELATIVE_HUMIDITY.canonical(row.getN8_relative_humidity());
        double pressure = PRESSURE.applyAsDouble(row);
        return MoistureState.specificHumidity(
                humidity / 100.0 * MoistureState.saturationPressure(DRY.applyAsDouble(row)), pressure);
    };

    /**
     * rows are the exported records; null renders from the target's in-memory records and leaves
     * the written-row checks to a later call.
     */
    static String render(EPW baseline, EPW target, InterpolatedVariablesScenario signal,
                         MorphingConfiguration config, List<EPW_Data_Fields> rows) {
        // With null rows the output side is the target's live record list, so the audit can run
        // before export and again on the written rows.
        List<EPW_Data_Fields> outputs = rows == null ? target.getEpw_data_fields() : rows;
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        EpwTimeAxis axis = target.getEpwTimeAxis();
        // The requested dry-bulb change is the same monthly shift the classic algorithm applies,
        // spread term included, whichever method the configuration names.
        double[] shift = ClassicMonthlyMorphingAlgorithm.temperatureShift(baseline, signal, config);
        StringBuilder audit = new StringBuilder("Climate-signal preservation audit\n")
                .append("method=").append(config.method().displayName()).append('\n')
                .append("transition_hours=").append(config.transitionHours()).append('\n')
                .append("rows=").append(rows == null ? "in-memory target (not yet exported)" : "exported").append('\n');
        // The signal-constraint notes are added only when the signal carries non-blank text;
        // stripping keeps the section free of leading or trailing blank lines.
        if (signal.signalConstraintAudit != null && !signal.signalConstraintAudit.isBlank()) {
            audit.append("signal_constraints:\n").append(signal.signalConstraintAudit.strip()).append('\n');
        }
        // Ten tab-separated column names, in the same order that row writes its values.
        audit.append("field\tmonth\tvalid\texpected\tbaseline\toutput\trequested\tachieved\t"
                + "achieved_minus_requested\toperation\n");
        for (Month month : Month.values()) {
            int m = month.getValue() - 1;
            List<Integer> ids = axis.recordIndicesForMonth(month);
            // The spread part of the shift alone, the seasonal multiplier times the model spread:
            // with a mean change of 2.0 and a shift of 2.6 it is 0.6, and it is added to the daily
            // minimum and maximum changes so all three temperature rows ask for the same spread
            // offset.
            double temperatureSpread = shift[m] - signal.interpolated_near_surface_air_temperature[m];
            change(audit, "DRY_BULB_TEMPERATURE", month, ids, source, outputs, DRY, shift[m]);
            daily(audit, "MEAN_DAILY_MINIMUM_TEMPERATURE", month, ids, axis, source, outputs, false,
                    signal.interpolated_daily_minimum_near_surface_air_temperature[m] + temperatureSpread);
            daily(audit, "MEAN_DAILY_MAXIMUM_TEMPERATURE", month, ids, axis, source, outputs, true,
                    signal.interpolated_daily_maximum_near_surface_air_temperature[m] + temperatureSpread);
            // Passing the axis divides each irradiation by its interval's hours, so the baseline
            // and output are compared as mean flux, the same basis as the shortwave change.
            change(audit, "GLOBAL_HORIZONTAL_RADIATION", month, ids, source, outputs, GHI,
                    signal.interpolated_surface_downwelling_shortwave_radiation[m], axis);
            // Scaled by 100, the factor the classic algorithm applies when it shifts station
            // pressure, so requested and achieved share one unit.
            change(audit, "ATMOSPHERIC_STATION_PRESSURE", month, ids, source, outputs, PRESSURE,
                    100.0 * signal.interpolated_air_pressure_at_mean_sea_level[m]);
            change(audit, "SPECIFIC_HUMIDITY", month, ids, source, outputs, HUMIDITY,
                    signal.interpolated_near_surface_specific_humidity[m]);
            // The cloud-cover percentage over ten gives the change in tenths, the unit of EPW sky
            // cover.
            change(audit, "TOTAL_SKY_COVER", month, ids, source, outputs, TOTAL,
                    signal.interpolated_total_cloud_cover_percentage[m] / 10.0);
            bounded(audit, month, ids, axis, source, outputs, signal, config);
            ratio(audit, "WIND_SPEED", month, ids, source, outputs, WIND, false,
                    signal.interpolated_near_surface_wind_speed[m]);
            ratio(audit, "SNOW_DEPTH", month, ids, source, outputs, SNOW, false,
                    signal.interpolated_snow_depth[m]);
            // true makes precipitation compare monthly sums of depth rather than hourly means.
            ratio(audit, "LIQUID_PRECIPITATION_DEPTH", month, ids, source, outputs, RAIN, true,
                    signal.interpolated_precipitation[m]);
            // No change is requested for opaque cover, so requested and achieved_minus_requested
            // print as NA and the row reports only baseline and output means.
            change(audit, "OPAQUE_SKY_COVER", month, ids, source, outputs, OPAQUE, Double.NaN);
        }
        // The summary reads the rows already in the builder, so it must follow the monthly loop.
        MonthlySignalSummary.append(audit, baseline, target, outputs, signal);
        List<EPW_Data_Fields> control = baseline.getVerifiedControlRows();
        // Control and future are paired by record index, so the control table is written only when
        // both lists have the same length; otherwise it is left out.
        if (control != null && control.size() == outputs.size()) {
            control(audit, axis, control, outputs, signal, shift);
        }
        return audit.toString();
    }

    private static void row(StringBuilder audit, String field, Month month, int valid, int expected,
                            double base, double output, double requested, double achieved, String operation) {
        // A NaN requested or achieved value makes the difference NaN too, which n prints as NA.
        audit.append(String.join("\t", field, Integer.toString(month.getValue()), Integer.toString(valid),
                Integer.toString(expected), n(base), n(output), n(requested), n(achieved),
                n(achieved - requested), operation)).append('\n');
    }

    private static void change(StringBuilder audit, String field, Month month, List<Integer> ids,
                               List<EPW_Data_Fields> source, List<EPW_Data_Fields> outputs,
                               ToDoubleFunction<EPW_Data_Fields> value, double requested) {
        change(audit, field, month, ids, source, outputs, value, requested, null);
    }

    /**
     * Means over hours where both baseline and output hold a value; achieved is their difference.
     * With an axis each value is divided by its interval's hours, turning irradiation into flux.
     */
    private static void change(StringBuilder audit, String field, Month month, List<Integer> ids,
                               List<EPW_Data_Fields> source, List<EPW_Data_Fields> outputs,
                               ToDoubleFunction<EPW_Data_Fields> value, double requested, EpwTimeAxis flux) {
        double[] sums = pairedSums(ids, source, outputs, value, flux);
        int valid = (int) sums[2];
        double base = valid == 0 ? Double.NaN : sums[0] / valid;
        double output = valid == 0 ? Double.NaN : sums[1] / valid;
        // expected counts every record of the month, so valid below expected shows how many hours
        // lacked a paired value.
        row(audit, field, month, valid, ids.size(), base, output, requested, output - base, "change");
    }

    /**
     * The sums of value over the hours where both lists hold a finite value, and the count of
     * those hours; with an axis each value is divided by its interval's hours.
     */
    private static double[] pairedSums(List<Integer> ids, List<EPW_Data_Fields> first,
                                       List<EPW_Data_Fields> second, ToDoubleFunction<EPW_Data_Fields> value,
                                       EpwTimeAxis flux) {
        // Layout: sum over first, sum over second, paired hour count (kept as a double and cast
        // back by callers).
        double[] sums = new double[3];
        for (int id : ids) {
            // For a half-hour record holding 250 Wh/m², dividing by 0.5 gives 500 W/m².
            double hours = flux == null ? 1.0 : flux.interval(id).durationHours();
            double a = value.applyAsDouble(first.get(id)) / hours;
            double b = value.applyAsDouble(second.get(id)) / hours;
            // An hour counts only when both sides are finite, so the two means always cover the
            // same hours.
            if (Double.isFinite(a) && Double.isFinite(b)) {
                sums[0] += a;
                sums[1] += b;
                sums[2]++;
            }
        }
        return sums;
    }

    /** Like change, but achieved is output over baseline; precipitation compares sums, not means. */
    private static void ratio(StringBuilder audit, String field, Month month, List<Integer> ids,
                              List<EPW_Data_Fields> source, List<EPW_Data_Fields> outputs,
                              ToDoubleFunction<EPW_Data_Fields> value, boolean total, double requested) {
        double[] sums = pairedSums(ids, source, outputs, value, null);
        double base = sums[0], output = sums[1];
        int valid = (int) sums[2];
        // For non-total fields the sums become means over the paired hours; for totals they stay
        // sums.
        if (!total) {
            base = valid == 0 ? Double.NaN : base / valid;
            output = valid == 0 ? Double.NaN : output / valid;
        }
        // A ratio needs a positive baseline; a month with zero baseline mean or sum, such as a
        // month without rain, reports NA.
        row(audit, field, month, valid, ids.size(), base, output, requested,
                base > 0.0 ? output / base : Double.NaN, "ratio");
    }

    /** Daily maxima or minima averaged over days whose records all pair a baseline and output dry bulb. */
    private static void daily(StringBuilder audit, String field, Month month, List<Integer> ids, EpwTimeAxis axis,
                              List<EPW_Data_Fields> source, List<EPW_Data_Fields> outputs, boolean maximum,
                              double requested) {
        // Groups the month's records by local standard date, keeping record order.
        Map<LocalDate, List<Integer>> days = new LinkedHashMap<>();
        for (int id : ids) {
            days.computeIfAbsent(axis.interval(id).startLST().toLocalDate(), ignored -> new ArrayList<>()).add(id);
        }
        double base = 0, output = 0;
        int valid = 0;
        for (List<Integer> day : days.values()) {
            double b = maximum ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            double o = b;
            // A day is complete only with a full set of records, 24 times the records per hour (48
            // at two per hour), and, below, only if every record pairs a finite baseline and
            // output dry bulb.
            boolean complete = day.size() == 24 * axis.recordsPerHour();
            for (int id : day) {
                double bt = DRY.applyAsDouble(source.get(id));
                double ot = DRY.applyAsDouble(outputs.get(id));
                complete &= Double.isFinite(bt) && Double.isFinite(ot);
                b = maximum ? Math.max(b, bt) : Math.min(b, bt);
                o = maximum ? Math.max(o, ot) : Math.min(o, ot);
            }
            if (complete) {
                base += b;
                output += o;
                valid++;
            }
        }
        base = valid == 0 ? Double.NaN : base / valid;
        output = valid == 0 ? Double.NaN : output / valid;
        // Here expected is the number of distinct dates, not of records.
        row(audit, field, month, valid, days.size(), base, output, requested, output - base, "change");
    }

    /** The continuous total-cover target before rounding, over the hours total cover is paired. */
    private static void bounded(StringBuilder audit, Month month, List<Integer> ids, EpwTimeAxis axis,
                                List<EPW_Data_Fields> source, List<EPW_Data_Fields> outputs,
                                InterpolatedVariablesScenario signal, MorphingConfiguration config) {
        int m = month.getValue() - 1;
        double base = 0, target = 0;
        int valid = 0;
        // An empty month skips the month-edge lookup and reports NA for everything.
        if (!ids.isEmpty()) {
            // The month's edge rows drive the same transition blending near month boundaries that
            // the morphing uses, so the bounded target matches what was aimed at per hour.
            int[] range = Months.getMonthRowIds(axis, Months.Abbreviation.values()[m]);
            for (int id : ids) {
                double b = TOTAL.applyAsDouble(source.get(id));
                double bounded = N22_Total_Sky_Cover.boundedTarget((float) b,
                        signal.interpolated_total_cloud_cover_percentage, m, id, range[1], range[2],
                        config.transitionHours());
                // An hour counts when its bounded target and the output total cover are both
                // finite.
                if (Double.isFinite(bounded) && Double.isFinite(TOTAL.applyAsDouble(outputs.get(id)))) {
                    base += b;
                    target += bounded;
                    valid++;
                }
            }
        }
        base = valid == 0 ? Double.NaN : base / valid;
        target = valid == 0 ? Double.NaN : target / valid;
        // Requested is the cloud change in tenths; achieved is the mean bounded target minus the
        // mean baseline.
        row(audit, "TOTAL_SKY_COVER_BOUNDED_TARGET", month, valid, ids.size(), base, target,
                signal.interpolated_total_cloud_cover_percentage[m] / 10.0, target - base, "change");
    }

    /**
     * Parallel to CONTROL_VALUES and to the requested array in control: index k names, reads and
     * sets the target for the same field.
     */
    private static final String[] CONTROL_FIELDS = {"N6", "N9", "N13", "N22"};
    private static final List<ToDoubleFunction<EPW_Data_Fields>> CONTROL_VALUES = List.of(DRY, PRESSURE, GHI, TOTAL);

    /** Present-day control against this future on the hours both hold a value, in EPW units, N13 as flux. */
    private static void control(StringBuilder audit, EpwTimeAxis axis, List<EPW_Data_Fields> control,
                                List<EPW_Data_Fields> outputs, InterpolatedVariablesScenario signal,
                                double[] shift) {
        audit.append("control_metric\tmonth\tcommon_hours\tcontrol_mean\tfuture_mean\t"
                + "future_minus_control\trequested_change\tresidual\n");
        for (Month month : Month.values()) {
            int m = month.getValue() - 1;
            List<Integer> ids = axis.recordIndicesForMonth(month);
            // Requested changes in CONTROL_FIELDS order: dry-bulb shift, pressure change scaled by
            // 100, shortwave change, cloud change in tenths.
            double[] requested = {shift[m], 100.0 * signal.interpolated_air_pressure_at_mean_sea_level[m],
                    signal.interpolated_surface_downwelling_shortwave_radiation[m],
                    signal.interpolated_total_cloud_cover_percentage[m] / 10.0};
            for (int k = 0; k < CONTROL_FIELDS.length; k++) {
                // The identity check picks the flux division for N13 only; the other fields
                // compare raw values.
                double[] sums = pairedSums(ids, control, outputs, CONTROL_VALUES.get(k),
                        CONTROL_VALUES.get(k) == GHI ? axis : null);
                double before = sums[0], after = sums[1];
                int common = (int) sums[2];
                // The mean of after minus before over common hours, equal to the future mean minus
                // the control mean.
                double difference = common == 0 ? Double.NaN : (after - before) / common;
                audit.append(String.join("\t", CONTROL_FIELDS[k], Integer.toString(month.getValue()),
                        Integer.toString(common), n(common == 0 ? Double.NaN : before / common),
                        n(common == 0 ? Double.NaN : after / common), n(difference), n(requested[k]),
                        n(difference - requested[k]))).append('\n');
            }
        }
    }

    /** Same number form as MonthlySignalSummary, so it reads these rows back. */
    private static String n(double value) {
        // Ten significant digits under Locale.ROOT always use a dot decimal separator; NaN and
        // infinities print as NA.
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.10g", value) : "NA";
    }
}
