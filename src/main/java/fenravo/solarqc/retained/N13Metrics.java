/*
 * Scores how plausible GHI looks against the supplied extra values for chosen rows at a given time
 * offset. It also supplies the mean, quantile, correlation and ratio helpers that
 * ComponentAssessment uses. evaluate makes one pass that collects clearness indices, per-slot
 * diurnal profiles and per-day pairs, then derives night energy, exceedance fractions, profile and
 * clear-day correlations, excess asymmetry and clipping. These combine into a penalty score that
 * grows with each problem, plus a quality grade.
 */
package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * informativeRecords is the number of clearness indices, one for each row whose extra value is at
 * least 20.
 */
public record N13Metrics(boolean informative, double score, String physicalQuality,
                         int informativeRecords, int positiveRecords,
                         double nighttimeEnergyFraction, double severeExceedanceFraction,
                         double p99, double profileCorrelation, double clearSkyCorrelation,
                         boolean clipping) {
    /**
     * An empty list gives NaN, since the sum is divided by zero.
     */
    static double mean(List<Double> values) {
        return values.stream().mapToDouble(Double::doubleValue).sum() / values.size();
    }

    /**
     * Interpolates linearly between order statistics. For five values at 0.99, the position is
     * 3.96, giving 4% of the fourth value plus 96% of the fifth.
     */
    static double quantile(List<Double> values, double probability) {
        if (values.isEmpty()) return Double.NaN;
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compare);
        double p = (sorted.size() - 1) * probability;
        int low = (int) Math.floor(p), high = (int) Math.ceil(p);
        return low == high ? sorted.get(low) : sorted.get(low) * (1.0 - (p - low)) + sorted.get(high) * (p - low);
    }

    /**
     * Pearson correlation; y must be at least as long as x. It gives NaN for fewer than two points
     * or zero variance.
     */
    static double correlation(List<Double> x, List<Double> y) {
        if (x.size() < 2) return Double.NaN;
        double mx = mean(x), my = mean(y), cov = 0, vx = 0, vy = 0;
        for (int i = 0; i < x.size(); i++) {
            double dx = x.get(i) - mx, dy = y.get(i) - my;
            cov += dx * dy;
            vx += dx * dx;
            vy += dy * dy;
        }
        return vx * vy > 0 ? cov / Math.sqrt(vx * vy) : Double.NaN;
    }

    /**
     * A non-positive denominator yields 0 rather than NaN or infinity, so fractions over empty
     * sets read as zero.
     */
    static double ratio(double x, double y) {
        return y > 0 ? x / y : 0.0;
    }



    private static final class Profile {
        double ghi, extra; int count;
    }

    private record Pair(RetainedData.Row row, double extra, double kt) {
    }

    /**
     * indexes and extra are parallel, so extra[j] belongs to row indexes[j].
     */
    public static N13Metrics evaluate(RetainedData data, int[] indexes, double[] extra,
                                      double offset, int minimumRecords, int minimumPairs) {
        List<Double> kts = new ArrayList<>();
        List<Double> daylightGhi = new ArrayList<>();
        Map<Integer, Profile> groups = new LinkedHashMap<>();
        Map<Long, List<Pair>> days = new LinkedHashMap<>();
        int positive = 0, negative = 0, warn = 0, severe = 0;
        double total = 0, night = 0, dayEnergy = 0, excess = 0, morning = 0, afternoon = 0;
        for (int j = 0; j < indexes.length; j++) {
            RetainedData.Row row = data.rows.get(indexes[j]);
            double ghi = row.ghi(), ext = extra[j];
            // The 9999 value is dropped before the sign check, so it is never counted as negative.
            if (!Double.isFinite(ghi) || ghi == 9999.0) continue;
            if (ghi < 0) {
                negative++;
                continue;
            }
            // Negatives are counted before this point, so rows with unusable extra values still
            // count toward them.
            if (!Double.isFinite(ext) || ext < 0) continue;
            if (ghi > 1) positive++;
            if (ghi > 0) total += ghi;
            // Night energy is GHI above 1 where the extra value is at most 1.
            if (ext <= 1 && ghi > 1) night += ghi;
            if (RetainedData.valid(ghi)) {
                // Mean diurnal profile per month and time of day
                int key = row.month() * 10000 + row.hour() * 100 + row.minute();
                Profile p = groups.computeIfAbsent(key, k -> new Profile());
                p.ghi += ghi;
                p.extra += ext;
                p.count++;
            }
            // Only rows with an extra value of at least 20 yield clearness indices, excess energy
            // and clear-day pairs.
            if (ext >= 20) {
                double kt = ghi / ext, over = Math.max(0.0, ghi - ext);
                kts.add(kt);
                daylightGhi.add(ghi);
                dayEnergy += ghi;
                excess += over;
                if (kt > 1.0) warn++;
                if (kt > 1.2) severe++;
                if (over > 0) {
                    // The position is taken at the offset-shifted start plus a further 1800, and
                    // the sign of the hour angle sends the excess to the morning or afternoon
                    // tally.
                    double angle = data.geometry.position(row.start()
                            + offset * 60.0 + 1800.0).hourAngle();
                    if (angle < 0) morning += over;
                    else afternoon += over;
                }
                if (RetainedData.valid(ghi))
                    days.computeIfAbsent(row.solarEpochDay(), k -> new ArrayList<>())
                            .add(new Pair(row, ext, kt));
            }
        }
        List<Double> px = new ArrayList<>(), py = new ArrayList<>();
        for (Profile p : groups.values())
            if (p.extra / p.count >= 20) {
                px.add(p.ghi / p.count);
                py.add(p.extra / p.count);
            }
        double profile = px.size() >= minimumPairs ? correlation(px, py) : Double.NaN;

        // Days whose peak clearness index looks clear-sky
        List<Double> clearX = new ArrayList<>(), clearY = new ArrayList<>(), lags = new ArrayList<>();
        int clearDays = 0;
        for (List<Pair> day : days.values()) {
            double max = day.stream().mapToDouble(Pair::kt).max().orElse(0);
            // A day counts as clear when its peak clearness index lies within 0.62..1.08.
            if (max < 0.62 || max > 1.08) continue;
            clearDays++;
            Pair ghiPeak = day.get(0), extraPeak = day.get(0);
            for (Pair p : day) {
                clearX.add(p.row.ghi());
                clearY.add(p.extra);
                if (p.row.ghi() > ghiPeak.row.ghi()) ghiPeak = p;
                if (p.extra > extraPeak.extra) extraPeak = p;
            }
            // Records how far apart the GHI peak and the extra-value peak fall, scaled by 60.
            lags.add(Math.abs(ghiPeak.row.start() - extraPeak.row.start()) / 60.0);
        }
        double clearCorrelation = clearDays >= 8 ? correlation(clearX, clearY) : Double.NaN;
        // With a correlation of 0.95 and a mean lag of 30, the penalty is 0.05 + 0.25 = 0.30.
        // Without a usable correlation it is 0.5.
        double clearPenalty = Double.isFinite(clearCorrelation)
                ? Math.max(0.0, 1.0 - clearCorrelation) + Math.min(1.0, mean(lags) / 120.0) : 0.5;

        double p99 = quantile(kts, 0.99), nf = ratio(night, total),
                wf = ratio(warn, kts.size()), sf = ratio(severe, kts.size());
        double max = daylightGhi.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        long plateau = daylightGhi.stream().filter(v -> Math.abs(v - max) <= 0.01).count();
        long upper = daylightGhi.stream().filter(v -> v >= 0.9 * max).count();
        // Clipping needs a maximum of at least 100 and a plateau within 0.01 of it, holding at
        // least 12 values or 1% of daylight values. That plateau must also be at least half of the
        // values at or above 90% of the maximum; 2000 daylight values need at least 20.
        boolean clipping = max >= 100
                && plateau >= Math.max(12, Math.ceil(0.01 * daylightGhi.size()))
                && ratio(plateau, upper) >= 0.5;
        // Positive rows must reach the minimum, or the number of selected rows if that is smaller.
        boolean informative = kts.size() >= minimumRecords
                && positive >= Math.min(minimumRecords, indexes.length);
        // A missing profile correlation adds a flat 0.5 to the score.
        double score = informative
                ? 2.5 * nf + 2.0 * sf + 0.75 * wf + 1.5 * ratio(excess, dayEnergy)
                + 0.5 * Math.min(1.0, Math.max(0.0, p99 - 1.0))
                + (Double.isFinite(profile) ? Math.max(0.0, 1.0 - profile) : 0.5)
                + 0.25 * ratio(Math.abs(morning - afternoon), morning + afternoon)
                + 0.20 * clearPenalty : Double.NaN;
        // Any negative GHI forces severe-warning, even when there are too few records to be
        // informative.
        String quality = !informative ? negative > 0 ? "severe-warning" : "indeterminate"
                : negative > 0 || nf > 0.01 || sf > 0.02 || p99 > 1.3 ? "severe-warning"
                : clipping || nf > 0.001 || wf > 0.02 || sf > 0.002 || p99 > 1.1 ? "warning" : "plausible";
        return new N13Metrics(informative, score, quality, kts.size(), positive, nf, sf, p99,
                profile, clearCorrelation, clipping);
    }

    public Map<String, Object> toMap() {
        return Evidence.map("informative", informative, "score", score,
                "physicalQuality", physicalQuality, "informativeRecordCount", informativeRecords,
                "positiveRecordCount", positiveRecords, "nighttimeEnergyFraction", nighttimeEnergyFraction,
                "severeExceedanceFraction", severeExceedanceFraction, "clearnessIndexP99", p99,
                "profileCorrelation", profileCorrelation, "clearSkyCorrelation", clearSkyCorrelation,
                "upperClippingDetected", clipping);
    }
}
