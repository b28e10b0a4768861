/*
 * Fills in a dew point for every weather record, so later Perez sky calculations always get a
 * finite value. A first pass over the time axis validates each record's dew point and groups the
 * valid ones by month and for the whole year. A second pass fills the gaps with the medians of
 * those groups. The result is indexed by record position in the data field list.
 */
package fenravo.functions.solar;

import fenravo.epw.EPW;
import fenravo.epw.EpwInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PerezInputSupport {

    /**
     * Used only when no record has a valid dew point.
     */
    private static final double DEFAULT_DEW_POINT_C = 10d;

    private PerezInputSupport() {
    }

    /**
     * Uses each record's valid dew point; missing or invalid ones take the monthly median, which falls
     * back to the annual median and then to a fixed default.
     */
    public static double[] resolvedDewPoints(final EPW epw) {
        final int n = epw.getEpw_data_fields().size();
        // Records that no interval references keep their initial 0.0.
        final double[] values = new double[n];
        final List<List<Double>> monthly = new ArrayList<>(12);
        for (int month = 0; month < 12; month++) {
            monthly.add(new ArrayList<>());
        }
        final List<Double> annual = new ArrayList<>();
        for (final EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            final int index = interval.recordIndex();
            final double value = finite(epw.getEpw_data_fields().get(index).getN7_dew_point_temperature());
            // Only values strictly between -100 and 99 are kept; anything else becomes NaN and is
            // filled in the second pass.
            values[index] = validDewPoint(value) ? value : Double.NaN;
            if (Double.isFinite(values[index])) {
                // The month comes from the interval's start in local standard time, so index 0 is
                // January.
                monthly.get(interval.startLST().getMonthValue() - 1).add(values[index]);
                annual.add(values[index]);
            }
        }
        // Fallback chain: a month with no valid values takes the annual median, and a year with
        // none takes 10 °C.
        double annualMedian = median(annual);
        if (!Double.isFinite(annualMedian)) {
            annualMedian = DEFAULT_DEW_POINT_C;
        }
        final double[] monthlyMedian = new double[12];
        for (int month = 0; month < 12; month++) {
            monthlyMedian[month] = median(monthly.get(month));
            if (!Double.isFinite(monthlyMedian[month])) {
                monthlyMedian[month] = annualMedian;
            }
        }
        for (final EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            final int index = interval.recordIndex();
            if (!Double.isFinite(values[index])) {
                values[index] = monthlyMedian[interval.startLST().getMonthValue() - 1];
            }
        }
        return values;
    }

    private static boolean validDewPoint(final double value) {
        return Double.isFinite(value) && value > -100d && value < 99d;
    }

    private static double finite(final Number value) {
        if (value == null) {
            return Double.NaN;
        }
        final double result = value.doubleValue();
        return Double.isFinite(result) ? result : Double.NaN;
    }

    /**
     * Sorts a copy and leaves the input untouched. An even count averages the middle pair, e.g.
     * [1, 3, 5, 7] gives 4; an empty list gives NaN, which triggers the fallback.
     */
    private static double median(final List<Double> values) {
        if (values.isEmpty()) {
            return Double.NaN;
        }
        final List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        final int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
                ? (sorted.get(middle - 1) + sorted.get(middle)) / 2d
                : sorted.get(middle);
    }
}
