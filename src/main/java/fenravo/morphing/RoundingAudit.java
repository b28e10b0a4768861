/*
 * Applies month-level rounding corrections to wind speed and total sky cover in a morphed EPW and
 * records them, so the written file can be checked afterwards. apply runs once per month.
 * WindSpeedRounding chooses tenth-of-m/s ticks. cover compares ordinary total-cover rounding with
 * the sum the scenario requests and, only when the experimental residual option is on, may write a
 * CoverResidualAllocation result instead. Each month's inputs and outcomes go into an Entry.
 * verify then reads the final written rows, throws if they disagree with what was recorded, and
 * returns two tab-separated summary tables.
 */
package fenravo.morphing;

import fenravo.Months;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.functions.N22_Total_Sky_Cover;
import fenravo.functions.N23_Opaque_Sky_Cover;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredProcessor;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RoundingAudit {
    private static final EpwFieldDefinition WIND = EpwFieldDefinition.N21_WIND_SPEED;
    private static final EpwFieldDefinition TOTAL = EpwFieldDefinition.N22_TOTAL_SKY_COVER;
    private static final EpwFieldDefinition OPAQUE = EpwFieldDefinition.N23_OPAQUE_SKY_COVER;
    private static final EpwFieldDefinition IR =
            EpwFieldDefinition.N12_HORIZONTAL_INFRARED_RADIATION_INTENSITY;

    /**
     * Per-month cover outcome; sums are in tenths of sky cover over valid hours, and selected
     * holds the value chosen for each record of the month, with 99 marking an unpaired hour.
     */
    private record Cover(int valid, double baseline, double requested, double bounded, int ordinary,
                         long best, int edits, String disposition, int[] selected) {
    }

    /**
     * expected is the calendar hour count of the month, kept apart from indices, which may hold a
     * different number of records.
     */
    private record Entry(int expected, List<Integer> indices, WindSpeedRounding.Result wind, Cover cover) {
    }

    /**
     * One entry per month in January-to-December order; verify labels rows by list position.
     */
    private final List<Entry> months = new ArrayList<>();
    /**
     * Integer tokens of N23 and N12 as ordinary processing would write them; allocated only in
     * trial mode and null otherwise, which is how verify knows to skip the change counts.
     */
    private final int[] ordinaryOpaque;
    private final int[] ordinaryInfrared;

    private RoundingAudit(int recordCount, boolean trial) {
        this.ordinaryOpaque = trial ? new int[recordCount] : null;
        this.ordinaryInfrared = trial ? new int[recordCount] : null;
    }

    static RoundingAudit apply(EPW baseline, EPW target, InterpolatedVariablesScenario scenario,
                               MorphingConfiguration config, InfraredCapabilityAssessment capability) {
        boolean trial = config.experimentalTotalCoverResidual();
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        RoundingAudit audit = new RoundingAudit(rows.size(), trial);
        // The snapshot must be taken before cover edits N22, so it reflects what ordinary rounding
        // alone produces.
        if (trial) {
            audit.captureOrdinaryDependencies(baseline, target, config, capability);
        }
        for (Month month : Month.values()) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            // Complete means an hourly file with exactly one record per hour of the month, e.g.
            // 744 for January; only complete months are offered for cover reallocation.
            boolean complete = target.getEpwTimeAxis().isHourly()
                    && ids.size() == 24 * month.length(target.getEpwTimeAxis().isLeapTimeline());
            float[] speeds = new float[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                speeds[i] = WIND.canonical(rows.get(ids.get(i)).getN21_wind_speed());
            }
            WindSpeedRounding.Result wind = WindSpeedRounding.allocate(
                    speeds, complete, config.windSpeedRounding());
            // Ticks are tenths of m/s, so an emitted tick of 37 is written as 3.7; rows where the
            // emitted tick equals the ordinary one are not touched.
            for (int i = 0; i < speeds.length; i++) {
                if (wind.ordinary()[i] != wind.emitted()[i]) {
                    rows.get(ids.get(i)).setN21_wind_speed(wind.emitted()[i] / 10f);
                }
            }
            Cover cover = cover(baseline, target, scenario, config, month, ids, complete);
            audit.months.add(new Entry(24 * month.length(
                    target.getEpwTimeAxis().isLeapTimeline()), ids, wind, cover));
        }
        return audit;
    }

    /**
     * Runs the opaque-cover and infrared calculations on the target as it stands and records how
     * each result would serialize. It then puts back every row's prior N12 and N23, so the later
     * pipeline starts from the same values.
     */
    private void captureOrdinaryDependencies(EPW baseline, EPW target, MorphingConfiguration config,
                                             InfraredCapabilityAssessment capability) {
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        float[] infrared = new float[rows.size()];
        float[] opaque = new float[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            infrared[i] = rows.get(i).getN12_horizontal_infrared_radiation_intensity();
            opaque[i] = rows.get(i).getN23_opaque_sky_cover();
        }
        N23_Opaque_Sky_Cover.calculate(baseline, target, config.opaqueSkyCoverRounding());
        InfraredProcessor.apply(target, config.infraredModel(), capability);
        for (int i = 0; i < rows.size(); i++) {
            EPW_Data_Fields row = rows.get(i);
            ordinaryInfrared[i] = integerToken(IR, row.getN12_horizontal_infrared_radiation_intensity());
            ordinaryOpaque[i] = integerToken(OPAQUE, row.getN23_opaque_sky_cover());
            row.setN12_horizontal_infrared_radiation_intensity(infrared[i]);
            row.setN23_opaque_sky_cover(opaque[i]);
        }
    }

    /**
     * Compares values as they would appear in the file: the value is formatted with the field's
     * own rules and then truncated to int. Missing values map to Integer.MIN_VALUE, so they never
     * equal a real token.
     */
    private static int integerToken(EpwFieldDefinition field, float value) {
        return field.isMissing(value) ? Integer.MIN_VALUE
                : (int) Double.parseDouble(field.format(value));
    }

    private static Cover cover(EPW baseline, EPW target, InterpolatedVariablesScenario scenario,
                               MorphingConfiguration config, Month month, List<Integer> ids, boolean complete) {
        int count = ids.size();
        int monthIndex = month.getValue() - 1;
        int[] ordinary = new int[count];
        int[] clock = new int[count];
        double[] bounded = new double[count];
        double baseTotal = 0;
        double boundedTotal = 0;
        int valid = 0;
        int ordinaryTotal = 0;
        int[] ranges = Months.getMonthRowIds(target.getEpwTimeAxis(),
                Months.Abbreviation.values()[monthIndex]);
        float[] deltas = scenario.interpolated_total_cloud_cover_percentage;
        for (int i = 0; i < count; i++) {
            int id = ids.get(i);
            EPW_Data_Fields sourceRow = baseline.getEpw_data_fields().get(id);
            EPW_Data_Fields row = target.getEpw_data_fields().get(id);
            float source = TOTAL.canonical(sourceRow.getN22_total_sky_cover());
            float ordinaryCover = TOTAL.canonical(row.getN22_total_sky_cover());
            // Defaults mark an unpaired hour; only hours where both the baseline and the morphed
            // cover are finite add to the sums and to valid.
            ordinary[i] = 99;
            bounded[i] = Double.NaN;
            if (Float.isFinite(source) && Float.isFinite(ordinaryCover)) {
                ordinary[i] = (int) ordinaryCover;
                clock[i] = sourceRow.getN4_hour() - 1;
                bounded[i] = N22_Total_Sky_Cover.boundedTarget(source, deltas, monthIndex,
                        id, ranges[1], ranges[2], config.transitionHours());
                baseTotal += source;
                boundedTotal += bounded[i];
                ordinaryTotal += ordinary[i];
                valid++;
            }
        }
        // Requested sum in tenths, with the percentage delta divided by 10 per valid hour; e.g.
        // 720 valid hours, a baseline sum of 3600 and +5% give 3600 + 720 × 0.5 = 3960.
        double requested = baseTotal + (double) valid * deltas[monthIndex] / 10.0;
        long best = CoverResidualAllocation.bestTotal(bounded, requested, ordinaryTotal);
        int[] selected = ordinary;
        String disposition = "ordinary rounding";
        int edits = 0;
        // Flags months where even the best attainable sum misses the request by more than half a
        // tenth; the flag is added whether or not the trial ran, and whatever its outcome.
        String headroom = Math.abs(requested - best) > 0.5 + 1e-9 ? " (limited headroom)" : "";
        if (config.experimentalTotalCoverResidual()) {
            if (!complete || valid == 0) {
                disposition = "unassessed: insufficient paired support";
            } else if (best == ordinaryTotal) {
                disposition = "ordinary already closest";
            } else {
                int[] candidate;
                try {
                    candidate = CoverResidualAllocation.allocate(bounded, requested,
                            ordinary, clock, month.getValue());
                } catch (IllegalStateException exception) {
                    return new Cover(valid, baseTotal, requested, boundedTotal, ordinaryTotal,
                            best, 0, "ordinary retained: " + exception.getMessage() + headroom, ordinary);
                }
                int candidateSum = 0;
                int changes = 0;
                boolean valid_candidate = true;
                // The candidate is accepted only if all of these hold: unpaired hours stay 99;
                // each paired value lies between the floor and ceil of its bounded target; the sum
                // equals best; the changed-hour count equals the distance from the ordinary sum to
                // best; and the result is strictly closer to the request than ordinary rounding.
                for (int i = 0; i < count; i++) {
                    if (ordinary[i] == 99) {
                        valid_candidate &= candidate[i] == 99;
                    } else {
                        candidateSum += candidate[i];
                        if (candidate[i] != ordinary[i]) {
                            changes++;
                        }
                        valid_candidate &= candidate[i] >= Math.floor(bounded[i])
                                && candidate[i] <= Math.ceil(bounded[i]);
                    }
                }
                if (valid_candidate && candidateSum == best
                        && changes == Math.abs(best - ordinaryTotal)
                        && Math.abs(candidateSum - requested)
                        < Math.abs(ordinaryTotal - requested)) {
                    selected = candidate;
                    edits = changes;
                    disposition = "closest admissible sum";
                    // Only rows whose value actually changed are written back.
                    for (int i = 0; i < count; i++) {
                        if (candidate[i] != ordinary[i]) {
                            target.getEpw_data_fields().get(ids.get(i))
                                    .setN22_total_sky_cover((float) candidate[i]);
                        }
                    }
                } else {
                    disposition = "ordinary retained: candidate validation failed";
                }
            }
        }
        return new Cover(valid, baseTotal, requested, boundedTotal, ordinaryTotal,
                best, edits, disposition + headroom, selected);
    }

    /**
     * Throws IllegalStateException at the first record whose written N21 tick or N22 value differs
     * from what apply recorded, naming the 1-based record; written is indexed by the same record
     * ids as the target.
     */
    String verify(List<EPW_Data_Fields> written) {
        StringBuilder wind = new StringBuilder("rounding_stage\tmonth\tvalid\texpected\t"
                + "continuous_mean_m_s\tordinary_mean_m_s\twritten_mean_m_s\tedited_hours\t"
                + "attainable_minus_unconstrained_ticks\tdisposition\n");
        StringBuilder cloud = new StringBuilder("cover_stage\tmonth\tvalid\texpected\t"
                + "requested_pp\tbounded_pp\tordinary_pp\tclosest_pp\twritten_pp\t"
                + "written_minus_requested_pp\tN22_edits\tN23_changes\tN12_changes\tdisposition\n");
        for (int m = 0; m < months.size(); m++) {
            Entry entry = months.get(m);
            WindSpeedRounding.Result windResult = entry.wind();
            Cover cover = entry.cover();
            double ordinaryWind = 0;
            double written_wind = 0;
            int writtenTickSum = 0;
            int opaqueChanges = 0;
            int irChanges = 0;
            for (int i = 0; i < entry.indices().size(); i++) {
                int id = entry.indices().get(i);
                EPW_Data_Fields row = written.get(id);
                float speed = WIND.canonical(row.getN21_wind_speed());
                // A missing speed maps to Integer.MIN_VALUE, so it matches only a missing emitted
                // tick.
                int tick = Float.isNaN(speed) ? Integer.MIN_VALUE
                        : (int) Math.round(10.0 * speed);
                if (tick != windResult.emitted()[i]) {
                    throw new IllegalStateException("Written N21 differs at record " + (id + 1));
                }
                if (tick != Integer.MIN_VALUE) {
                    ordinaryWind += windResult.ordinary()[i] / 10.0;
                    written_wind += speed;
                }
                int total = TOTAL.isMissing(row.getN22_total_sky_cover()) ? 99
                        : row.getN22_total_sky_cover().intValue();
                if (total != cover.selected()[i]) {
                    throw new IllegalStateException("Written N22 differs at record " + (id + 1));
                }
                if (total != 99) {
                    writtenTickSum += total;
                }
                // N23 and N12 changes are counted only in trial mode, against the snapshot taken
                // before the cover edits.
                if (ordinaryOpaque != null) {
                    if (integerToken(OPAQUE, row.getN23_opaque_sky_cover()) != ordinaryOpaque[id]) {
                        opaqueChanges++;
                    }
                    if (integerToken(IR, row.getN12_horizontal_infrared_radiation_intensity())
                            != ordinaryInfrared[id]) {
                        irChanges++;
                    }
                }
            }
            int valid = cover.valid();
            wind.append(String.join("\t", "N21", String.valueOf(m + 1),
                    String.valueOf(windResult.valid()), String.valueOf(entry.expected()),
                    mean(windResult.continuousSum(), windResult.valid()),
                    mean(ordinaryWind, windResult.valid()),
                    mean(written_wind, windResult.valid()),
                    String.valueOf(windResult.edits()),
                    String.valueOf(windResult.attainableMinusUnconstrained()),
                    windResult.disposition())).append('\n');
            cloud.append(String.join("\t", "N22", String.valueOf(m + 1), String.valueOf(valid),
                    String.valueOf(entry.expected()),
                    mean(10.0 * (cover.requested() - cover.baseline()), valid),
                    mean(10.0 * (cover.bounded() - cover.baseline()), valid),
                    mean(10.0 * (cover.ordinary() - cover.baseline()), valid),
                    mean(10.0 * (cover.best() - cover.baseline()), valid),
                    mean(10.0 * (writtenTickSum - cover.baseline()), valid),
                    mean(10.0 * (writtenTickSum - cover.requested()), valid),
                    String.valueOf(cover.edits()), String.valueOf(opaqueChanges),
                    String.valueOf(irChanges), cover.disposition())).append('\n');
        }
        return wind.append(cloud).toString();
    }

    /**
     * Returns NA for a month with no valid hours; Locale.ROOT keeps the decimal separator a dot,
     * and %.10g prints ten significant digits.
     */
    private static String mean(double sum, int count) {
        return count == 0 ? "NA" : String.format(Locale.ROOT, "%.10g", sum / count);
    }
}
