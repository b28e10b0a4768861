/*
 * Collects paired reference and target precipitation readings and checks that their accumulation
 * periods tile each calendar month without gaps or overlaps. Each accepted reading adds to totals
 * and wet counts, and marks the minutes it covers in a per-month bitset. The first structural
 * conflict freezes coverage and makes every total report unavailable.
 */
package fenravo.epw;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/** Matched wet-interval audit for EPW precipitation pairs. */
public final class PairedPrecipitation {
    private final Map<YearMonth, BitSet> covered = new HashMap<>();
    private int expectedHours, coveredMinutes, reports, wetReference, wetTarget;
    private double referenceSum, targetSum;
    private String conflict;

    public void add(EpwInterval interval, double reference, double target,
                    double referenceHours, double targetHours) {
        YearMonth month = YearMonth.from(interval.startLST());
        BitSet minutes = covered.get(month);
        // A month's full length is added to expectedHours the first time any interval in that
        // month is seen, even when the reading is then rejected.
        if (minutes == null) {
            minutes = new BitSet();
            covered.put(month, minutes);
            expectedHours += month.lengthOfMonth() * 24;
        }
        // A reading is rejected when either depth is invalid, the two accumulation hours differ or
        // are negative, missing or non-finite, or a zero-hour period reports rain.
        if (!validDepth(reference) || !validDepth(target) || !Double.isFinite(referenceHours)
                || referenceHours != targetHours || referenceHours < 0.0
                || EpwFieldDefinition.N34_LIQUID_PRECIPITATION_QUANTITY.isMissing(referenceHours)
                || referenceHours == 0.0 && (reference > 0.0 || target > 0.0)) return;
        long step = interval.duration().toMinutes();
        // Zero hours means one interval step. Three hours on a 60-minute step gives 180 minutes,
        // which is accepted because it is a whole multiple of the step.
        double length = referenceHours == 0.0 ? step : referenceHours * 60.0;
        if (step <= 0 || !Double.isFinite(length) || length < step || length % step != 0.0) return;
        reports++;
        referenceSum += reference;
        targetSum += target;
        if (reference > 0.0) wetReference++;
        if (target > 0.0) wetTarget++;
        // Totals keep accumulating after a conflict, but coverage no longer changes.
        if (conflict != null) return;
        LocalDateTime monthStart = month.atDay(1).atStartOfDay();
        // An interval ending at 01:00 on day 1 gives end 60. A 180-minute accumulation would then
        // start before the month began.
        int end = Math.toIntExact(Duration.between(monthStart, interval.endLST()).toMinutes());
        if (length > end) { conflict = "cross-month accumulation"; return; }
        int start = end - (int) length;
        // Any set bit in [start, end) means an earlier accumulation already claimed those minutes.
        int previous = minutes.nextSetBit(start);
        if (previous >= 0 && previous < end) { conflict = "overlapping accumulations"; return; }
        minutes.set(start, end);
        coveredMinutes += end - start;
    }

    private static boolean validDepth(double value) {
        return Double.isFinite(value) && value >= 0.0
            && !EpwFieldDefinition.N33_LIQUID_PRECIPITATION_DEPTH.isMissing(value);
    }

    public int reports() { return reports; }
    public int expectedHours() { return expectedHours; }
    public double coveredHours() { return conflict == null ? coveredMinutes / 60.0 : 0.0; }
    public boolean available() { return reports > 0 && conflict == null; }
    /**
     * A 31-day month is complete only when all 744 × 60 = 44640 minutes are covered.
     */
    public boolean complete() { return available() && coveredMinutes == expectedHours * 60L; }
    public double referenceTotal() { return available() ? referenceSum : Double.NaN; }
    public double targetTotal() { return available() ? targetSum : Double.NaN; }

    public String status() {
        if (conflict != null) return conflict;
        if (!available()) return "no coverage";
        return complete() ? "complete" : "partial";
    }

    public String auditNote() {
        if (conflict != null) return conflict;
        return "matched accumulation hours; wet intervals " + wetReference + " → " + wetTarget;
    }
}
