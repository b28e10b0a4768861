/*
 * The normalized timeline of a validated EPW file: one interval per record, in record order, and
 * the data periods placed on a synthetic calendar year (2001, or 2000/1999 when February 29 is
 * needed). Callers ask it about resolution and coverage, and for the records of a month, binned by
 * the month in which each interval starts.
 */
package fenravo.epw;

import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public final class EpwTimeAxis {
    private final List<EpwInterval> intervals;
    private final List<EpwTimePeriod> periods;
    private final boolean sourceHasFeb29;
    private final int syntheticStartYear;
    /** Record indices per month, January at index 0. */
    private final List<List<Integer>> monthIndices = new ArrayList<>(12);

    public EpwTimeAxis(List<EpwInterval> intervals, List<EpwTimePeriod> periods, boolean sourceHasFeb29,
                       int syntheticStartYear) {
        this.intervals = List.copyOf(intervals);
        this.periods = List.copyOf(periods);
        this.sourceHasFeb29 = sourceHasFeb29;
        this.syntheticStartYear = syntheticStartYear;
        List<List<Integer>> months = new ArrayList<>(12);
        for (int m = 0; m < 12; m++) months.add(new ArrayList<>());
        for (EpwInterval interval : this.intervals) {
            months.get(interval.startLST().getMonthValue() - 1).add(interval.recordIndex());
        }
        for (List<Integer> month : months) monthIndices.add(List.copyOf(month));
    }

    public int size() { return intervals.size(); }

    /** The interval of record i. */
    public EpwInterval interval(int i) { return intervals.get(i); }

    public List<EpwInterval> intervals() { return intervals; }

    public List<EpwTimePeriod> periods() { return periods; }

    /** All periods share one resolution. */
    public boolean isUniformResolution() {
        return !periods.isEmpty() && periods.stream().allMatch(p -> p.recordsPerHour() == periods.get(0).recordsPerHour());
    }

    /** The shared records per hour, or 0 when the periods differ. */
    public int recordsPerHour() {
        return isUniformResolution() ? periods.get(0).recordsPerHour() : 0;
    }

    public boolean isHourly() { return recordsPerHour() == 1; }

    /** One period running from 1 January to 31 December of the same year. */
    public boolean isSingleAnnualPeriod() {
        if (periods.size() != 1) return false;
        LocalDate start = periods.get(0).normalizedStartDate();
        LocalDate end = periods.get(0).normalizedEndDate();
        return start.getDayOfYear() == 1 && end.equals(start.plusYears(1).minusDays(1));
    }

    /** Every period holds whole days of records at its resolution. */
    public boolean hasCompleteDays() {
        for (EpwTimePeriod period : periods) {
            long days = ChronoUnit.DAYS.between(period.normalizedStartDate(), period.normalizedEndDate()) + 1;
            if (period.recordCount() != days * 24 * period.recordsPerHour()) return false;
        }
        return !periods.isEmpty();
    }

    /** True when the source records include February 29. */
    public boolean isLeapTimeline() { return sourceHasFeb29; }

    public int syntheticStartYear() { return syntheticStartYear; }

    /** Ascending indices of the records whose interval starts in the month. */
    public List<Integer> recordIndicesForMonth(Month month) {
        return monthIndices.get(month.getValue() - 1);
    }
}
