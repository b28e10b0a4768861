/*
 * Converts a month of hourly wind speeds into tenths of m/s, first by ordinary per-hour
 * formatting. Then, when the month is complete and in range, it moves a few hours one tick to
 * their other neighbour so the monthly total matches the half-up rounded continuous total. Hours
 * are ranked by how much the tick worsens their own rounding, cheapest first, and edits within one
 * rank are spread across the month. The Result carries both arrays, the sums, the edit count and a
 * text disposition.
 */
package fenravo.morphing;

import fenravo.epw.EpwFieldDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Wind-speed rounding: nudges emitted tenths of m/s by one step so their monthly sum comes as close
 * as hourly restrictions allow to the rounded sum of the continuous values.
 */
final class WindSpeedRounding {
    /**
     * Marks hours the field reports as missing in both arrays; such hours add nothing to either
     * sum.
     */
    static final int MISSING = Integer.MIN_VALUE;
    private static final EpwFieldDefinition FIELD = EpwFieldDefinition.N21_WIND_SPEED;

    record Result(int[] ordinary, int[] emitted, double continuousSum, int valid, int edits,
                  long attainableMinusUnconstrained, String disposition) {}

    private WindSpeedRounding() {}

    static Result allocate(float[] speeds, boolean complete, CloudCoverRounding mode) {
        int[] ordinary = new int[speeds.length]; long ordinarySum = 0; int valid = 0; boolean outlier = false;
        double[] exact = new double[speeds.length];
        for (int i = 0; i < speeds.length; i++) {
            float value = speeds[i];
            if (FIELD.isMissing(value)) { ordinary[i] = MISSING; continue; }
            outlier |= !Float.isFinite(value) || value < 0 || value > 40;
            String formatted = FIELD.format(value);
            ordinary[i] = Math.toIntExact(Math.round(10 * Double.parseDouble(formatted)));
            ordinarySum += ordinary[i]; exact[i] = value; valid++;
        }
        double continuous = Arrays.stream(exact).sum();
        int[] emitted = ordinary.clone();
        String reason = !complete ? "partial calendar month" : valid != speeds.length ? "missing hourly speed"
            : outlier ? "continuous speed outside 0–40 m/s" : null;
        if (reason != null || mode == CloudCoverRounding.HOURLY_NEAREST)
            return new Result(ordinary, emitted, continuous, valid, 0, 0,
                reason == null ? "hourly-nearest" : "ordinary handling: " + reason);
        // Half-up rounding of the continuous sum in tenths: a sum of 12.34 m/s gives floor(123.9)
        // = 123. Direction is +1, -1 or 0, and needed is how many one-tick edits would close the
        // gap.
        long target = (long) Math.floor(continuous * 10.0 + 0.5);
        int direction = Long.compare(target, ordinarySum); long needed = Math.abs(target - ordinarySum);
        // Candidate hours grouped by how much a one-tick change worsens their own rounding.
        TreeMap<Double, List<Integer>> groups = new TreeMap<>();
        for (int i = 0; direction != 0 && i < speeds.length; i++) {
            int old = ordinary[i]; int candidate = old + direction; double raw = 10.0 * speeds[i];
            // An hour is skipped if its float already sits on its tenth. It is also skipped if the
            // move would leave the floor/ceil pair around 10·speed, leave 0–400, or turn a zero
            // reading into a nonzero one or back.
            if (Math.abs(speeds[i] - old / 10.0) <= 0.501 * Math.ulp(speeds[i]) || candidate < Math.floor(raw)
                || candidate > Math.ceil(raw) || candidate < 0 || candidate > 400 || (old == 0) != (candidate == 0)) continue;
            // Extra distance the move adds: for 2.34 m/s, raw is 23.4, old is 23 and candidate is
            // 24, giving 0.6 − 0.4 = 0.2. The TreeMap visits smaller penalties first.
            double penalty = Math.abs(candidate - raw) - Math.abs(old - raw);
            groups.computeIfAbsent(penalty, ignored -> new ArrayList<>()).add(i);
        }
        int edits = 0;
        for (List<Integer> group : groups.values()) {
            int take = (int) Math.min(needed - edits, group.size());
            // Spread the edits evenly across the group.
            for (int j = 0; j < take; j++) emitted[group.get((2 * j + 1) * group.size() / (2 * take))] += direction;
            if ((edits += take) == needed) break;
        }
        // Zero when enough candidates existed; otherwise the signed shortfall left after every
        // eligible hour was moved.
        long residual = (ordinarySum + (long) direction * edits) - target;
        return new Result(ordinary, emitted, continuous, valid, edits, residual,
            residual == 0 ? "closest monthly sum" : "limited by hourly restrictions");
    }
}
