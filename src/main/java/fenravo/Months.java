/*
 * Names the twelve months in calendar order, so values()[m] is month m+1, and finds the first and
 * last record of a month on a file's normalized time axis.
 */
package fenravo;

import fenravo.epw.EpwTimeAxis;

import java.time.Month;
import java.util.List;

public final class Months {

	public enum Abbreviation { JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC }

	private Months() {
	}

	/**
	 * Returns {month number, first record index, last record index} for the records whose interval
	 * starts in the month; both indices are -1 when the axis has none.
	 */
	public static int[] getMonthRowIds(EpwTimeAxis axis, Abbreviation month) {
		List<Integer> ids = axis.recordIndicesForMonth(Month.of(month.ordinal() + 1));
		return ids.isEmpty() ? new int[] {month.ordinal() + 1, -1, -1}
				: new int[] {month.ordinal() + 1, ids.get(0), ids.get(ids.size() - 1)};
	}
}
