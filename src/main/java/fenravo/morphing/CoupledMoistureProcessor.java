/*
 * Couples the morphed moisture fields to one specific-humidity state per hour. validateBaseline
 * rejects a baseline whose dry bulb, station pressure or relative humidity cannot form a moisture
 * state. apply takes each hour's baseline specific humidity from its N6, N8 and N9, adds the
 * monthly specific-humidity change with the same month transitions as the other fields, and
 * reconciles the sum with the target's dry bulb and pressure into N8 and the N7 dew/frost point.
 * The counts of limited hours, the largest adjustments and the limited records go into the
 * target's moisture audit.
 */
package fenravo.morphing;

import fenravo.Months;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.Month;
import java.util.List;
import java.util.Locale;

/** Specific-humidity coupling of dry bulb, pressure, relative humidity and dew point. */
public final class CoupledMoistureProcessor {
    private static final EpwFieldDefinition DRY = EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE;
    private static final EpwFieldDefinition RH = EpwFieldDefinition.N8_RELATIVE_HUMIDITY;
    private static final EpwFieldDefinition PRESSURE = EpwFieldDefinition.N9_ATMOSPHERIC_STATION_PRESSURE;

    private CoupledMoistureProcessor() {}

    /**
     * Every record needs a dry bulb of -70 to 70 °C and a station pressure of 31,000 to 120,000
     * Pa; relative humidity may be missing or 0 to 110 %. The first failing record is named.
     */
    public static void validateBaseline(EPW baseline) {
        List<EPW_Data_Fields> rows = baseline.getEpw_data_fields();
        for (int i = 0; i < rows.size(); i++) {
            EPW_Data_Fields row = rows.get(i);
            float dry = DRY.canonical(row.getN6_dry_bulb_temperature());
            float pressure = PRESSURE.canonical(row.getN9_atmospheric_station_pressure());
            float humidity = RH.canonical(row.getN8_relative_humidity());
            if (!validPrimary(dry, pressure)
                    || !Float.isNaN(humidity) && !(humidity >= 0f && humidity <= 110f)) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "Baseline moisture input invalid at record %d: N6=%s, N8=%s, N9=%s",
                        i + 1, dry, humidity, pressure));
            }
        }
    }

    private static boolean validPrimary(float dry, float pressure) {
        return dry >= -70f && dry <= 70f && pressure >= 31000f && pressure <= 120000f;
    }

    static void apply(EPW baseline, InterpolatedVariablesScenario signal, EPW target, float transitionHours) {
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        int saturated = 0;
        int negative = 0;
        int missing = 0;
        int unrepresentable = 0;
        double maxQ = 0.0;
        double maxRh = 0.0;
        StringBuilder records = new StringBuilder();
        for (Month month : Month.values()) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            if (ids.isEmpty()) continue;
            int monthIndex = month.getValue() - 1;
            int[] range = Months.getMonthRowIds(target.getEpwTimeAxis(),
                    Months.Abbreviation.values()[monthIndex]);
            for (int id : ids) {
                EPW_Data_Fields base = source.get(id);
                EPW_Data_Fields row = rows.get(id);
                float humidity = RH.canonical(base.getN8_relative_humidity());
                // Without a baseline humidity there is no moisture state, so both moisture fields
                // are written missing together.
                if (Float.isNaN(humidity)) {
                    missing++;
                    row.setN8_relative_humidity(Float.NaN);
                    row.setN7_dew_point_temperature(Float.NaN);
                    continue;
                }
                float baseDry = DRY.canonical(base.getN6_dry_bulb_temperature());
                float basePressure = PRESSURE.canonical(base.getN9_atmospheric_station_pressure());
                double baseQ = MoistureState.specificHumidity(
                        humidity / 100.0 * MoistureState.saturationPressure(baseDry), basePressure);
                double change = MonthlyTransition.at(monthIndex, id, range[1], range[2], transitionHours)
                        .blend(signal.interpolated_near_surface_specific_humidity);
                float dry = DRY.canonical(row.getN6_dry_bulb_temperature());
                float pressure = PRESSURE.canonical(row.getN9_atmospheric_station_pressure());
                MoistureState.Result state = MoistureState.reconcile(dry, pressure, baseQ + change);
                if (!validPrimary(dry, pressure) || !Double.isFinite(baseQ)
                        || !Double.isFinite(state.relativeHumidity())) {
                    throw new IllegalStateException(String.format(Locale.ROOT,
                            "Coupled moisture reconciliation failed at record %d: N6=%s, N8=%s, N9=%s",
                            id + 1, dry, humidity, pressure));
                }
                row.setN8_relative_humidity((float) state.relativeHumidity());
                row.setN7_dew_point_temperature((float) state.dewPoint());
                maxQ = Math.max(maxQ, Math.abs(state.specificHumidity() - baseQ));
                maxRh = Math.max(maxRh, Math.abs(state.relativeHumidity() - humidity));
                if (state.saturationLimited()) saturated++;
                if (state.negativeLimited()) negative++;
                if (state.dewUnrepresentable()) unrepresentable++;
                if (state.saturationLimited() || state.negativeLimited() || state.dewUnrepresentable()) {
                    records.append(String.format(Locale.ROOT, "%d\t%d\t%s\t%s\t%s\t%.6g\t%.2f\t%s%n",
                            id + 1, month.getValue(), dry, pressure, humidity,
                            baseQ + change, state.relativeHumidity(),
                            state.saturationLimited() ? "saturation_limited"
                                    : state.negativeLimited() ? "negative_q_limited" : "unrepresentable_dew"));
                }
            }
        }
        target.setMoistureAudit(String.format(Locale.ROOT,
                "Coupled moisture consistency audit%n"
                        + "method=baseline specific humidity from N6/N8/N9 plus the monthly "
                        + "near-surface specific-humidity change; RH and dew/frost point from target N6/N9 "
                        + "(Magnus form, Sonntag 1990, water at or above 0 °C, ice below)%n"
                        + "transition_hours=%s%n"
                        + "saturation_limited=%d; negative_q_limited=%d; missing_RH=%d; unrepresentable_dew=%d%n"
                        + "max_abs_q_adjustment_kg_kg=%.8f; max_abs_RH_adjustment_percentage_points=%.4f%n"
                        + "record\tmonth\tN6\tN9\tbaseline_N8\trequested_q_kg_kg\tN8\tlimit%n%s",
                transitionHours, saturated, negative, missing, unrepresentable, maxQ, maxRh, records));
    }
}
