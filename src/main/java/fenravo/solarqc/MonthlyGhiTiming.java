/*
 * Estimates, per month, how far each day's GHI shape is shifted from solar transit, and judges
 * whether that shift is canonical, material, conflicting or under-sampled. assess walks the rows
 * in 24-row day blocks, finds the threshold crossings and the hour-angle zero, and stores one
 * phase per usable day. Month samples those phases by parity or date half, fits medians on the
 * grid, and tests candidates against held-out halves.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.RetainedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Monthly low-sun GHI crossing timing. Each day's 2% and 5% GHI crossing
 * centre is compared with astronomical noon; medians are rounded to the
 * five-minute fitting grid and checked with odd/even date holdouts.
 */
final class MonthlyGhiTiming {
    static final int SPLIT_TOLERANCE = 20;
    private static final int MIN_DAYS = 7;
    /**
     * Fits are clamped to plus or minus this many minutes, and the competitor scan in evidence
     * covers the same range.
     */
    private static final int GRID_LIMIT = 180;
    private static final int GRID_STEP = 5;

    private MonthlyGhiTiming() { }

    record Day(int date, double phase, double thresholdSensitivity) { }

    record Month(int month, int hours, List<Day> days) {
        // split: -1 all days, 0 even dates, 1 odd dates, 2 first half, 3 second half
        private List<Double> sample(int split) {
            return days.stream().filter(d -> split < 0
                    || (split < 2 ? d.date() % 2 == split : ((d.date() <= 15) == (split == 2)))).map(Day::phase).sorted().toList();
        }

        private static double error(List<Double> values, int minutes) {
            return values.stream().mapToDouble(value -> Math.abs(value - minutes)).average().orElse(Double.NaN);
        }

        private static int best(List<Double> values) {
            // An empty sample fits 0, so callers that must tell empty from zero check isEmpty
            // first, as evidence does.
            if (values.isEmpty()) return 0;
            int n = values.size();
            // Takes the middle value, or the mean of the two middle values for even n. For
            // example, 12, 18, 31, 40 gives 24.5; 24.5 / 5 = 4.9 rounds to 5, so the fit is 25
            // minutes.
            double median = (values.get((n - 1) / 2) + values.get(n / 2)) / 2.0;
            return Math.max(-GRID_LIMIT, Math.min(GRID_LIMIT, (int) Math.round(median / GRID_STEP) * GRID_STEP));
        }

        int estimate() {
            return best(sample(-1));
        }

        private boolean covered() {
            return sample(0).size() >= MIN_DAYS && sample(1).size() >= MIN_DAYS;
        }
        int samples(int parity) {
            return sample(parity).size();
        }
        int fit(int parity) {
            return best(sample(parity));
        }

        double heldError(int parity, int minutes) {
            return error(sample(parity), minutes);
        }

        boolean stableFit() {
            // The even fit, the odd fit and the all-days estimate must each lie within 15 minutes
            // of the other two.
            return covered() && Math.abs(fit(0) - fit(1)) <= 15 && Math.abs(fit(0) - estimate()) <= 15
                    && Math.abs(fit(1) - estimate()) <= 15;
        }

        boolean supports(int minutes) {
            if (!covered()) return false;
            for (int p = 0; p < 2; p++) {
                List<Double> values = sample(p);
                if (Math.abs(best(values) - minutes) > SPLIT_TOLERANCE) return false;
                double candidate = error(values, minutes);
                // A nonzero candidate must beat both zero and its mirror by at least 5 minutes of
                // mean error; a candidate error of 8 against a zero error of 12 fails with a
                // margin of 4.
                if (minutes != 0 && (error(values, 0) - candidate < 5.0
                        || error(values, -minutes) - candidate < 5.0)) return false;
                // Zero is supported only if shifts of plus and minus 30 minutes are each at least
                // 2 minutes worse.
                if (minutes == 0 && Math.min(error(values, -30), error(values, 30)) < candidate + 2.0) return false;
            }
            return true;
        }

        boolean material() {
            return Math.abs(estimate()) >= 30
                    && supports(estimate());
        }

        String state() {
            // States are checked in order: coverage, then zero, then the month's own estimate; a
            // covered month that fits neither is CONFLICTING.
            if (!covered()) return "INSUFFICIENT";
            if (supports(0)) return "CANONICAL";
            return material() ? "MATERIAL" : "CONFLICTING";
        }

        Map<String, Object> evidence(Integer proposed) {
            List<Double> odd = sample(1);
            List<Double> even = sample(0);
            List<Map<String, Object>> scores = new ArrayList<>();
            int target = proposed == null ? estimate() : proposed;
            for (int p = 0; p < 2; p++) {
                List<Double> training = p == 0 ? even : odd;
                List<Double> held = p == 0 ? odd : even;
                int fitted = best(training);
                int opposite = -target;
                int competitor = 0;
                double lowest = Double.POSITIVE_INFINITY;
                // The competitor is the grid point at least 30 minutes from the target with the
                // lowest training error. Strict < keeps the smallest such x on ties, and an empty
                // training half leaves it at 0 because NaN never compares lower.
                for (int x = -GRID_LIMIT; x <= GRID_LIMIT; x += GRID_STEP) {
                    if (Math.abs(x - target) < 30) continue;
                    double e = error(training, x);
                    if (e < lowest) {
                        lowest = e;
                        competitor = x;
                    }
                }
                // A positive separation means the target beats the competitor on held-out days;
                // fitted is reported as null for empty training because best returned 0.
                scores.add(Evidence.map(
                        "trainingDates", p == 0 ? "even" : "odd",
                        "trainingDays", training.size(), "heldOutDays", held.size(),
                        "fittedMinutes", training.isEmpty() ? null : fitted,
                        "heldOutFittedMaeMinutes", error(held, fitted),
                        "targetMinutes", target,
                        "heldOutTargetMaeMinutes", error(held, target),
                        "heldOutZeroMaeMinutes", error(held, 0),
                        "heldOutOppositeMaeMinutes", error(held, opposite),
                        "competingMinutes", competitor,
                        "heldOutCompetitorMaeMinutes", error(held, competitor),
                        "heldOutSeparationMinutes", error(held, competitor) - error(held, target)));
            }
            // For an even day count the sensitivity median is the lower middle value: with 4 days
            // one value is skipped and the second smallest is taken.
            return Evidence.map(
                    "state", state(), "fitMinutes", days.isEmpty() ? null : estimate(),
                    "validGhiHours", hours, "usableLowSunDays", days.size(),
                    "oddDays", odd.size(), "evenDays", even.size(),
                    "firstHalfMinutes", sample(2).isEmpty() ? null : best(sample(2)),
                    "secondHalfMinutes", sample(3).isEmpty() ? null : best(sample(3)),
                    "medianShoulderThresholdSensitivityMinutes", days.isEmpty() ? null
                            : days.stream().mapToDouble(Day::thresholdSensitivity).sorted()
                            .skip((days.size() - 1) / 2).findFirst().orElseThrow(),
                    "supportsZero", supports(0),
                    "supportsSourceProposal", proposed == null ? null : supports(proposed),
                    "splitFits", scores);
        }
    }

    static List<Month> assess(RetainedData data) {
        List<Month> result = new ArrayList<>();
        for (int m = 1; m <= 12; m++) result.add(new Month(m, 0, new ArrayList<>()));
        int[] count = new int[12];
        for (int i = 0; i + 23 < data.rows.size(); i += 24) {
            RetainedData.checkCancelled();
            RetainedData.Row first = data.rows.get(i);
            int m = first.month() - 1;
            double[] ghi = new double[24];
            for (int h = 0; h < 24; h++) {
                RetainedData.Row r = data.rows.get(i + h);
                ghi[h] = r.ghi();
                // An hour counts toward the month's valid hours only if it has the first row's
                // date, hour number h+1, a start exactly h hours later and valid GHI; otherwise it
                // becomes NaN.
                if (r.month() == first.month() && r.day() == first.day() && r.hour() == h + 1
                    && r.start() == first.start() + h * 3600L && RetainedData.valid(ghi[h])) count[m]++;
                else ghi[h] = Double.NaN;
            }
            // One NaN hour makes max NaN, which passes the < 100 test but gives NaN thresholds;
            // center then returns NaN and the finiteness check drops the day.
            double max = Arrays.stream(ghi).max().orElse(Double.NaN);
            if (max < 100.0) continue;
            // The thresholds are 2% and 5% of the daily peak, with floors of 2 and 4; a peak of
            // 800 gives 16 and 40.
            double low = center(ghi, Math.max(2.0, .02 * max)), high = center(ghi, Math.max(4.0, .05 * max));
            if (!Double.isFinite(low) || !Double.isFinite(high) || Math.abs(low - high) > 25.0) continue;
            double noon = transit(data, first.start());
            // Phase is transit minus the crossing centre in minutes, so a positive phase puts the
            // GHI centre before transit.
            if (Double.isFinite(noon)) result.get(m).days().add(new Day(first.day(), noon - (low + high) / 2, Math.abs(low - high)));
        }
        for (int i = 0; i < 12; i++) {
            result.set(i, new Month(i + 1, count[i], List.copyOf(result.get(i).days())));
        }
        return List.copyOf(result);
    }

    /** Midpoint in minutes between the interpolated rising and setting threshold crossings. */
    private static double center(double[] ghi, double threshold) {
        int a = 0, b = 23;
        while (a < 24 && ghi[a] < threshold) a++;
        while (b >= 0 && ghi[b] < threshold) b--;
        // a and b are the first and last hours at or above threshold; each needs a lower neighbour
        // to interpolate against, and the span must reach four hours.
        if (a < 1 || b > 22 || b - a < 3) return Double.NaN;
        // Each value sits at its mid-hour: with ghi[6]=0, ghi[7]=40 and threshold 16, the rise is
        // 6.5 + 0.4 = 6.9 hours.
        return 60.0 * ((a - .5 + (threshold - ghi[a - 1]) / (ghi[a] - ghi[a - 1]))
                + (b + .5 + (ghi[b] - threshold) / (ghi[b] - ghi[b + 1]))) / 2.0;
    }

    /** Minutes after the day start at which the hour angle crosses zero. */
    private static double transit(RetainedData data, double start) {
        double last = data.geometry.position(start).hourAngle();
        for (int hour = 1; hour <= 24; hour++) {
            double angle = data.geometry.position(start + hour * 3600).hourAngle();
            // Interpolates the first change from non-positive to positive: -5 then 10 at hour 13
            // gives 60 × (12 + 5/15) = 740 minutes.
            if (last <= 0 && angle > 0) return 60.0 * (hour - 1 - last / (angle - last));
            last = angle;
        }
        return Double.NaN;
    }
}
