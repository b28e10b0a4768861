/*
 * Tests whether hourly DHI and DNI fit GHI best when the beam projection uses an hour shifted away
 * from the numbered interval, which would mean the components keep their own timing. For each
 * valid row, Day holds per-minute solar cosines for the row's date and computes the squared
 * closure residual GHI − DHI − DNI·mean cosine for 97 shifts from −240 to +240 minutes. Fit adds
 * these residuals into per-shift totals, split by even and odd day of month. assess folds the
 * totals into annual, all-valid and monthly fits and classifies the pattern. For a consistent
 * shift in range, it also runs compareGhi, a GHI-only check on both date splits.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N13Metrics;
import fenravo.solarqc.retained.RetainedData;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/**
 * Estimates whether DHI and DNI retain a common timing convention that differs from GHI.
 *
 * <p>Direct and diffuse components are grouped by their original donor calendar; each date is represented by FWG
 * solar-position midpoints.
 */
final class SourceComponentTiming {
    static final String METHOD = "fwg-source-component-clock-v1";
    /**
     * Widest shift scanned either way, in minutes; Day's buffer and the index arithmetic in
     * Day.errors both depend on it.
     */
    private static final int RANGE = 240;
    private static final int STEP = 5;
    /**
     * Number of candidate shifts: −RANGE to +RANGE in STEP steps gives 2·48+1 = 97; it must stay
     * in step with RANGE and STEP.
     */
    private static final int SIZE = 97;
    /**
     * Index of the zero shift, 48, so index i stands for (i − 48)·5 minutes.
     */
    private static final int ZERO = RANGE / STEP;
    private static final int MIN_MONTH_HOURS = 30;
    /**
     * A cosine of zenith at least sin 15° means the sun is at least 15° high, matching the
     * "minimumElevationDegrees" evidence value.
     */
    private static final double MIN_COSINE = Math.sin(Math.toRadians(15.0));

    private SourceComponentTiming() {
    }

    /**
     * Cancellation raised inside assess is turned into a status map, so callers always receive
     * evidence.
     */
    static Map<String, Object> describe(RetainedData data) {
        try {
            return assess(data).evidence();
        } catch (CancellationException cancelled) {
            return Evidence.map("method", METHOD, "status", "CANCELLED");
        }
    }

    /**
     * group is a multiple of 30 minutes only when the month is clear and its fitted offset lies
     * within 10 minutes of that multiple; otherwise it is 0.
     */
    record Month(
            int month,
            List<Integer> years,
            int offset,
            int hours,
            boolean stable,
            boolean clear,
            int group,
            String state,
            Map<String, Object> evidence
    ) {
    }

    record Result(
            String pattern,
            int offset,
            boolean corroborated,
            List<Month> months,
            Map<String, Object> evidence
    ) {
    }

    /**
     * Index 0 holds even dates and index 1 odd dates, so a fit from one half can be scored on the
     * other.
     */
    private static final class Fit {
        final double[][] squares = new double[2][SIZE];
        final int[] counts = new int[2];

        void add(double[] error, int parity) {
            counts[parity]++;
            for (int i = 0; i < SIZE; i++) {
                squares[parity][i] += error[i];
            }
        }

        int hours() {
            return counts[0] + counts[1];
        }

        double error(int i, int parity) {
            // A negative parity pools both halves; every caller passes −1 for the combined fit.
            return parity < 0 ? squares[0][i] + squares[1][i] : squares[parity][i];
        }

        /**
         * The search starts at the zero shift and only replaces it on a strictly smaller error, so
         * ties and an empty fit (all zeros) give offset 0.
         */
        int best(int parity) {
            int best = ZERO;
            for (int i = 0; i < SIZE; i++) {
                if (error(i, parity) < error(best, parity)) {
                    best = i;
                }
            }
            return best;
        }

        int offset(int parity) {
            // For example, best index 54 gives (54 − 48)·5 = +30 minutes.
            return (best(parity) - ZERO) * STEP;
        }

        double rmse(int i) {
            return hours() == 0 ? Double.NaN : Math.sqrt(error(i, -1) / hours());
        }

        double improvement() {
            double baseline = rmse(ZERO);
            // For example, canonical RMSE 100 and best RMSE 40 give 0.6; a zero baseline (perfect
            // closure or no hours) gives 0.
            return baseline > 0.0 ? 1.0 - rmse(best(-1)) / baseline : 0.0;
        }

        boolean reproducible(int tolerance) {
            // Both halves must have hours, and each half's own best shift must lie within
            // tolerance minutes of the pooled best.
            return counts[0] > 0 && counts[1] > 0
                    && Math.abs(offset(0) - offset(-1)) <= tolerance
                    && Math.abs(offset(1) - offset(-1)) <= tolerance;
        }

        Map<String, Object> describe() {
            // Cross-validated RMSE: even-date errors at the shift fitted on odd dates, plus
            // odd-date errors at the shift fitted on even dates.
            double heldOut = hours() == 0
                    ? Double.NaN
                    : Math.sqrt((squares[0][best(1)] + squares[1][best(0)]) / hours());
            return Evidence.map(
                    "hours", hours(),
                    "offsetMinutes", hours() == 0 ? null : offset(-1),
                    "oddDateHours", counts[1],
                    "evenDateHours", counts[0],
                    "oddDateOffsetMinutes", counts[1] == 0 ? null : offset(1),
                    "evenDateOffsetMinutes", counts[0] == 0 ? null : offset(0),
                    "rmseCanonicalWhM2", rmse(ZERO),
                    "rmseBestWhM2", rmse(best(-1)),
                    "heldOutRmseWhM2", heldOut,
                    "oddFitOnEvenRmseWhM2", counts[0] == 0
                            ? null : Math.sqrt(squares[0][best(1)] / counts[0]),
                    "evenFitOnOddRmseWhM2", counts[1] == 0
                            ? null : Math.sqrt(squares[1][best(0)] / counts[1]),
                    "relativeRmseReduction", hours() == 0 ? null : improvement());
        }
    }

    private static final class Day {
        // Per-minute cosines starting RANGE minutes before local midnight, covering every scanned shift.
        final double[] cosine = new double[RANGE * 8 + 60];
        /**
         * Prefix sums of the positive cosine, so any 60-minute mean costs two lookups.
         */
        final double[] integral = new double[cosine.length + 1];

        Day(RetainedData data, LocalDate date) {
            // Array index RANGE is the date's midnight, so minute-of-day m sits at index m +
            // RANGE.
            long start = date.toEpochDay() * 86_400L - RANGE * 60L;
            for (int m = 0; m < cosine.length; m++) {
                // Sampled at each minute's midpoint, 30 seconds in.
                cosine[m] = data.geometry.position(start + m * 60L + 30L).cosine();
                integral[m + 1] = integral[m] + Math.max(0.0, cosine[m]);
            }
        }

        boolean highSun(int start) {
            // Spans the interval from 30 minutes before the hour start to 90 minutes after it, so
            // the hour stays high even when shifted by up to 30 minutes.
            for (int i = start + RANGE - 30;
                    i < start + RANGE + 90;
                    i++) {
                if (cosine[i] < MIN_COSINE) {
                    return false;
                }
            }
            return true;
        }

        void errors(RetainedData.Row row, int start, double[] errors) {
            for (int i = 0; i < SIZE; i++) {
                // Since ZERO·STEP equals RANGE, start + i·STEP is the hour start shifted by (i −
                // ZERO)·STEP minutes; i = 48 gives the unshifted hour.
                int first = start + i * STEP;
                double projection = (integral[first + 60] - integral[first]) / 60.0;
                // GHI should equal DHI plus DNI times the hour's mean positive cosine, so the
                // residual shrinks at the shift that matches the components' timing.
                double residual = row.ghi() - row.dhi() - row.dni() * projection;
                errors[i] = residual * residual;
            }
        }
    }

    static Result assess(RetainedData data) {
        // The day-based minute indexing below needs a complete hourly axis.
        if (!data.completeHourly()) {
            return new Result("UNSUPPORTED_TIME_AXIS", 0, false, List.of(),
                    Evidence.map(
                            "method", METHOD,
                            "pattern", "UNSUPPORTED_TIME_AXIS",
                            "role", "source diagnostic"));
        }

        Fit annual = new Fit();
        Fit all = new Fit();
        List<TreeSet<Integer>> donorYears = IntStream.range(0, 12)
                .mapToObj(i -> new TreeSet<Integer>())
                .toList();
        Fit[] months = IntStream.range(0, 12).mapToObj(i -> new Fit()).toArray(Fit[]::new);
        Day day = null;
        long lastEpochDay = Long.MIN_VALUE;
        double[] errors = new double[SIZE];
        TreeSet<Integer> years = new TreeSet<>();
        // Rows for one solar day are expected to be contiguous: a Day costs 1980 geometry lookups,
        // so it is rebuilt, with a cancellation check, only when the day changes.
        for (RetainedData.Row row : data.rows) {
            int year = Integer.parseInt(row.fields()[0].trim());
            long seconds = (long) row.start();
            long epochDay = row.solarEpochDay();
            // floorMod keeps the minute in 0–1439 even for negative start times.
            int startMinute = (int) (Math.floorMod(seconds, 86_400L) / 60L);
            if (epochDay != lastEpochDay) {
                RetainedData.checkCancelled();
                day = new Day(data, LocalDate.ofEpochDay(epochDay));
                lastEpochDay = epochDay;
            }
            // Years are recorded before the validity check, so donor calendars include rows whose
            // values are invalid.
            years.add(year);
            donorYears.get(row.month() - 1).add(year);
            if (!RetainedData.valid(row.ghi())
                    || !RetainedData.valid(row.dni())
                    || !RetainedData.valid(row.dhi())) {
                continue;
            }
            int parity = row.day() % 2;
            day.errors(row, startMinute, errors);
            // Every valid hour reaches the all-valid fit; only beam of at least 100 W/m² under
            // high sun feeds the annual and monthly fits.
            all.add(errors, parity);
            if (row.dni() >= 100.0 && day.highSun(startMinute)) {
                annual.add(errors, parity);
                months[row.month() - 1].add(errors, parity);
            }
        }

        List<Map<String, Object>> monthly = new ArrayList<>();
        List<Month> observations = new ArrayList<>();
        int qualified = 0;
        int agree = 0;
        // The sentinels lie outside ±RANGE, so the spread stays negative unless at least one month
        // is clear and can reach 40 only with two or more clear months.
        int clearMin = RANGE + 1;
        int clearMax = -RANGE - 1;
        int offset = annual.offset(-1);
        for (int m = 0; m < 12; m++) {
            Fit fit = months[m];
            Map<String, Object> summary = fit.describe();
            summary.put("month", m + 1);
            monthly.add(summary);
            int fitted = fit.offset(-1);
            // For example, fitted 35 gives 30·round(1.17) = 30, within 10, so group 30; fitted 45
            // rounds to 60, 15 away, so group 0.
            int nearest = 30 * (int) Math.round(fitted / 30.0);
            boolean stable = fit.hours() >= MIN_MONTH_HOURS && fit.reproducible(5);
            boolean clear = stable && fit.improvement() >= 0.5 && Math.abs(fitted) >= 30
                    && Math.abs(fitted) <= 90;
            // Evaluated in order: too few hours, then an unstable split, then near zero; a stable
            // month with a shift between 11 and 29 minutes, or a weak improvement, falls to
            // CONFLICTING.
            String state = fit.hours() < MIN_MONTH_HOURS ? "INSUFFICIENT"
                    : !stable ? "CONFLICTING"
                    : Math.abs(fitted) <= 10 ? "CANONICAL"
                    : clear ? "MATERIAL" : "CONFLICTING";
            List<Integer> donor = List.copyOf(donorYears.get(m));
            summary.put("donorYears", donor);
            summary.put("state", state);
            observations.add(new Month(m + 1, donor, fitted, fit.hours(), stable, clear,
                    clear && Math.abs(nearest - fitted) <= 10 ? nearest : 0, state, summary));
            if (fit.hours() >= MIN_MONTH_HOURS) {
                qualified++;
                if (Math.abs(fit.offset(-1) - offset) <= 10) {
                    agree++;
                }
                if (fit.reproducible(10) && fit.improvement() >= 0.5) {
                    clearMin = Math.min(clearMin, fit.offset(-1));
                    clearMax = Math.max(clearMax, fit.offset(-1));
                }
            }
        }
        // Consistency needs at least 8 qualified months all within 10 minutes of the annual
        // offset, an annual split agreeing within 5, and the all-valid fit within 5 of the annual
        // offset.
        boolean consistent = qualified >= 8
                && agree == qualified
                && annual.reproducible(5) && Math.abs(all.offset(-1) - offset) <= 5;
        String pattern;
        // A consistent displacement is tested before the month spread, so it wins even when clear
        // months differ by 40 minutes or more.
        if (consistent && Math.abs(offset) >= 15 && annual.improvement() >= 0.5) {
            pattern = "CONSISTENT_DISPLACEMENT";
        } else if (clearMax - clearMin >= 40) {
            pattern = "MONTH_DEPENDENT";
        } else if (consistent && Math.abs(offset) <= 10) {
            pattern = "NEAR_CANONICAL";
        } else {
            pattern = "INSUFFICIENT_OR_INCONSISTENT";
        }

        // The GHI check runs only for this pattern, with all 12 months qualified and an offset of
        // 30 to 90 minutes.
        boolean eligible = pattern.equals("CONSISTENT_DISPLACEMENT")
                && qualified == 12 && Math.abs(offset) >= 30 && Math.abs(offset) <= 90;
        GhiCheck check = eligible
                ? compareGhi(data, offset) : new GhiCheck(false, Map.of("evaluated", false));
        Map<String, Object> out = Evidence.map(
                "method", METHOD,
                "role", "source diagnostic",
                "offsetBasis", "minutes relative to canonical numbered hourly intervals in local standard time",
                "componentCalendar", "original donor dates",
                "sourceYears", List.copyOf(years),
                "geometry", "FWG shared solar position; 1-minute midpoints of positive cosine",
                "scanLimitMinutes", RANGE,
                "stepMinutes", STEP,
                "beamMinimumWhM2", 100,
                "minimumElevationDegrees", 15,
                "minimumMonthlyBeamHours", MIN_MONTH_HOURS,
                "requiredQualifiedMonthsForTrial", 12,
                "monthlyToleranceMinutes", 10,
                "splitToleranceMinutes", 5,
                "minimumRelativeRmseReduction", 0.5,
                "pattern", pattern,
                "qualifiedMonths", qualified,
                "agreeingMonths", agree,
                "annualBeam", annual.describe(),
                "annualAllValid", all.describe(),
                "monthlyBeam", monthly,
                "withinTrialScope", eligible,
                "ghiOnly", check.evidence(),
                "corroboratedInRangeCandidate", eligible && check.pass());
        return new Result(pattern, offset, eligible && check.pass(), List.copyOf(observations), out);
    }

    /**
     * Returns the months that the native timing assessment supports with a single clear best
     * offset lying 30 or more minutes away from the proposed shift.
     */
    static List<Integer> contradictoryMonths(GeneralSolarAssessment nativeTiming, int proposed) {
        return nativeTiming.monthly.months().stream()
                .filter(month -> month.supported()
                        && !month.search().uncertainty().multimodal()
                        && Math.abs(month.search().best().offset() - proposed)
                        >= 30.0)
                .map(month -> month.month())
                .toList();
    }

    private record GhiCheck(boolean pass, Map<String, Object> evidence) {
    }

    private static GhiCheck compareGhi(RetainedData data, int candidate) {
        int[][] dates = new int[2][];
        for (int p = 0; p < 2; p++) {
            // A copy of the loop variable, because the lambda needs an effectively final value.
            int parity = p;
            dates[p] = IntStream.range(0, data.rows.size())
                    .filter(i -> data.rows.get(i).day() % 2 == parity)
                    .toArray();
        }
        // The set removes duplicates and sorts the offsets; candidate 30 gives {−30, 0, 30, 60},
        // since candidate − 30 equals 0.
        TreeSet<Integer> offsets = new TreeSet<>(List.of(0, -candidate, candidate,
                candidate - 30, candidate + 30));
        List<Map<String, Object>> splits = new ArrayList<>();
        boolean pass = true;
        for (int p = 0; p < 2; p++) {
            // Insertion follows the set's ascending order, so the scores in the evidence are
            // listed by offset.
            Map<Integer, N13Metrics> metrics = new LinkedHashMap<>();
            for (int offset : offsets) {
                RetainedData.checkCancelled();
                double[] extra = new double[dates[p].length];
                for (int n = 0; n < extra.length; n++) {
                    // Each row's start is shifted by offset minutes before integration, giving one
                    // extra series per tested offset.
                    extra[n] = data.geometry.integrate(
                            data.rows.get(dates[p][n]).start() + offset * 60.0, true).n10();
                }
                metrics.put(offset, N13Metrics.evaluate(data, dates[p], extra, offset, 100, 8));
            }
            double proposed = metrics.get(candidate).score();
            double zero = metrics.get(0).score();
            double mirror = metrics.get(-candidate).score();
            // Lower scores are better throughout: the candidate must beat zero and the mirror and
            // lie within 0.005 of the lowest score.
            double best = metrics.values().stream().mapToDouble(N13Metrics::score).min().orElse(Double.NaN);
            boolean good = metrics.values().stream().allMatch(
                    m -> m.informative() && Double.isFinite(m.score()))
                    && zero - proposed >= Math.max(0.005, 0.10 * zero)
                    && mirror - proposed >= 0.005
                    && proposed <= best + 0.005
                    && metrics.get(candidate).nighttimeEnergyFraction()
                    <= metrics.get(0).nighttimeEnergyFraction() + 0.001;
            List<Map<String, Object>> tested = new ArrayList<>();
            metrics.forEach((offset, m) -> tested.add(Evidence.map(
                    "offsetMinutes", offset,
                    "score", m.score(),
                    "profileCorrelation", m.profileCorrelation(),
                    "nightEnergyFraction", m.nighttimeEnergyFraction())));
            splits.add(Evidence.map("dates", p == 0 ? "even" : "odd",
                    "supportsCandidate", good, "scores", tested));
            // The candidate passes only if both the even and odd date splits support it.
            pass &= good;
        }
        return new GhiCheck(pass, Evidence.map(
                "evaluated", true,
                "calendar", "FWG numbered-hour calculation axis",
                "minimumAbsoluteImprovement", 0.005,
                "minimumRelativeImprovement", 0.10,
                "neighborScoreTolerance", 0.005,
                "maximumNightFractionIncrease", 0.001,
                "splits", splits,
                "bothSplitsSupport", pass));
    }
}
