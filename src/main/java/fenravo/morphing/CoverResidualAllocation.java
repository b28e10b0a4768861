/*
 * Chooses integer tenths of sky cover for one month so their sum comes as close as the hours
 * allow to a requested sum. Each hour may only take the floor or the ceiling of its bounded
 * continuous target, which fixes the attainable range of sums. bestTotal picks the attainable sum
 * nearest the request. allocate moves the fewest hours one tenth from their ordinary rounding to
 * reach it, cheapest hours first, and spreads equally cheap edits over the clock hours and the
 * month. round applies hourly-nearest or monthly-balanced rounding to a month of bounded targets,
 * and roundMonths does so for each month of a file and writes the tenths into one cover field.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.epw.EpwField;

import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

/** Month-level allocation of integer sky-cover tenths; 99 marks an hour without a target. */
public final class CoverResidualAllocation {
    private static final int UNPAIRED = 99;

    private CoverResidualAllocation() {}

    /**
     * The attainable sums run from the sum of floors to the sum of ceilings over the finite
     * targets. The nearest one to the request wins; on a tie the one nearer the ordinary total
     * wins, so ordinary rounding is kept when it is as good.
     */
    public static long bestTotal(double[] bounded, double requested, int ordinaryTotal) {
        long low = 0;
        long high = 0;
        for (double value : bounded) {
            if (Double.isFinite(value)) {
                low += (long) Math.floor(value);
                high += (long) Math.ceil(value);
            }
        }
        if (!Double.isFinite(requested)) return ordinaryTotal;
        if (requested <= low) return low;
        if (requested >= high) return high;
        long below = (long) Math.floor(requested);
        long above = (long) Math.ceil(requested);
        double belowDistance = requested - below;
        double aboveDistance = above - requested;
        if (belowDistance != aboveDistance) return belowDistance < aboveDistance ? below : above;
        return Math.abs(below - ordinaryTotal) <= Math.abs(above - ordinaryTotal) ? below : above;
    }

    /**
     * Returns a copy of ordinary with |best − ordinary sum| hours moved one tenth toward the best
     * total, each staying within the floor and ceiling of its target. Hours are taken by the
     * smallest added rounding error; within equal errors the clock hour with the fewest edits so
     * far goes first, then the hour nearest an even spread over the month. Throws
     * IllegalStateException when the arrays do not match or too few hours can move.
     */
    public static int[] allocate(double[] bounded, double requested, int[] ordinary, int[] clockHour, int month) {
        if (bounded.length != ordinary.length || clockHour.length != ordinary.length) {
            throw new IllegalStateException("month " + month + " has mismatched cover arrays");
        }
        int ordinaryTotal = 0;
        for (int i = 0; i < ordinary.length; i++) {
            if (ordinary[i] != UNPAIRED && Double.isFinite(bounded[i])) ordinaryTotal += ordinary[i];
        }
        long best = bestTotal(bounded, requested, ordinaryTotal);
        int direction = Long.compare(best, ordinaryTotal);
        long needed = Math.abs(best - ordinaryTotal);
        int[] result = ordinary.clone();
        if (needed == 0) return result;
        TreeMap<Double, List<Integer>> groups = new TreeMap<>();
        int candidates = 0;
        for (int i = 0; i < ordinary.length; i++) {
            if (ordinary[i] == UNPAIRED || !Double.isFinite(bounded[i])) continue;
            int moved = ordinary[i] + direction;
            if (moved < Math.floor(bounded[i]) || moved > Math.ceil(bounded[i])) continue;
            double penalty = Math.abs(moved - bounded[i]) - Math.abs(ordinary[i] - bounded[i]);
            groups.computeIfAbsent(penalty, ignored -> new ArrayList<>()).add(i);
            candidates++;
        }
        if (candidates < needed) {
            throw new IllegalStateException("month " + month + " has " + candidates
                    + " admissible hours for " + needed + " edits");
        }
        int[] editsPerClock = new int[24];
        long edits = 0;
        for (List<Integer> group : groups.values()) {
            int take = (int) Math.min(needed - edits, group.size());
            boolean[] used = new boolean[group.size()];
            for (int j = 0; j < take; j++) {
                double ideal = (2.0 * j + 1.0) * group.size() / (2.0 * take) - 0.5;
                int chosen = -1;
                for (int k = 0; k < group.size(); k++) {
                    if (used[k]) continue;
                    if (chosen < 0) {
                        chosen = k;
                        continue;
                    }
                    int clock = Math.floorMod(clockHour[group.get(k)], 24);
                    int chosenClock = Math.floorMod(clockHour[group.get(chosen)], 24);
                    if (editsPerClock[clock] < editsPerClock[chosenClock]
                            || editsPerClock[clock] == editsPerClock[chosenClock]
                            && Math.abs(k - ideal) < Math.abs(chosen - ideal)) {
                        chosen = k;
                    }
                }
                used[chosen] = true;
                int index = group.get(chosen);
                result[index] += direction;
                editsPerClock[Math.floorMod(clockHour[index], 24)]++;
            }
            if ((edits += take) == needed) break;
        }
        return result;
    }

    /**
     * Hourly-nearest rounds each finite target half up, and NaN gives 99. Monthly-balanced then
     * moves hours so the month's sum is the nearest attainable sum to the continuous sum.
     */
    public static int[] round(double[] bounded, int[] clockHour, int month, CloudCoverRounding mode) {
        int[] nearest = new int[bounded.length];
        double continuous = 0.0;
        for (int i = 0; i < bounded.length; i++) {
            nearest[i] = Double.isFinite(bounded[i]) ? (int) Math.floor(bounded[i] + 0.5) : UNPAIRED;
            if (Double.isFinite(bounded[i])) continuous += bounded[i];
        }
        return mode == CloudCoverRounding.MONTHLY_BALANCED
                ? allocate(bounded, continuous, nearest, clockHour, month) : nearest;
    }

    /**
     * Rounds the target's records month by month and writes the tenths into field, an hour
     * without a target as missing. perMonth gives a month's bounded target of a record by its
     * index; the clock hour is the baseline record's. All of a month's targets are taken before
     * any of its records is written.
     */
    public static void roundMonths(EPW baseline, EPW target, CloudCoverRounding mode, EpwField field,
                                   Function<Month, IntToDoubleFunction> perMonth) {
        for (Month month : Month.values()) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            if (ids.isEmpty()) continue;
            IntToDoubleFunction targets = perMonth.apply(month);
            double[] bounded = new double[ids.size()];
            int[] clock = new int[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                bounded[i] = targets.applyAsDouble(ids.get(i));
                clock[i] = baseline.getEpw_data_fields().get(ids.get(i)).getN4_hour() - 1;
            }
            int[] tenths = round(bounded, clock, month.getValue(), mode);
            for (int i = 0; i < ids.size(); i++) {
                field.set(target.getEpw_data_fields().get(ids.get(i)), tenths[i] == UNPAIRED ? Double.NaN : tenths[i]);
            }
        }
    }
}
