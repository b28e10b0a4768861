/*
 * Rebuilds the TYPICAL/EXTREME PERIODS header of a generated EPW from its own dry-bulb
 * temperatures, so the listed weeks describe the morphed climate rather than the baseline's.
 * Seasons are three-month blocks: the warmer of June–August and December–February is summer, the
 * other winter, and the months after summer are autumn. Within each season every run of seven
 * consecutive days with valid readings is a candidate week. The typical week has the mean
 * nearest the season mean; the extreme summer week has the mean nearest the season's maximum and
 * the extreme winter week the mean nearest its minimum. Up to six periods are written in the
 * usual order: summer extreme and typical, winter extreme and typical, autumn typical, spring
 * typical. A season with no complete week is left out.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EPW_Typical_Extreme_Period;
import fenravo.epw.EPW_Typical_Extreme_Periods;
import fenravo.epw.EpwFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Typical_Extreme_Periods {

    private static final int WEEK_DAYS = 7;

    private Typical_Extreme_Periods() {
    }

    public static void calculate(EPW target) {
        List<Day> days = days(target.getEpw_data_fields());
        // Summer is the warmer of the two solstice seasons, so the southern hemisphere gets
        // December–February without reading the latitude.
        boolean northern = !(mean(days, new int[] {12, 1, 2}) > mean(days, new int[] {6, 7, 8}));
        int[] summer = northern ? new int[] {6, 7, 8} : new int[] {12, 1, 2};
        int[] winter = northern ? new int[] {12, 1, 2} : new int[] {6, 7, 8};
        int[] autumn = northern ? new int[] {9, 10, 11} : new int[] {3, 4, 5};
        int[] spring = northern ? new int[] {3, 4, 5} : new int[] {9, 10, 11};
        List<EPW_Typical_Extreme_Period> periods = new ArrayList<>();
        add(periods, days, summer, Target.MAXIMUM, "Summer - Week Nearest Max Temperature For Period", "Extreme");
        add(periods, days, summer, Target.MEAN, "Summer - Week Nearest Average Temperature For Period", "Typical");
        add(periods, days, winter, Target.MINIMUM, "Winter - Week Nearest Min Temperature For Period", "Extreme");
        add(periods, days, winter, Target.MEAN, "Winter - Week Nearest Average Temperature For Period", "Typical");
        add(periods, days, autumn, Target.MEAN, "Autumn - Week Nearest Average Temperature For Period", "Typical");
        add(periods, days, spring, Target.MEAN, "Spring - Week Nearest Average Temperature For Period", "Typical");
        target.setEpw_typical_extreme_periods(new EPW_Typical_Extreme_Periods(periods.size(),
                periods.toArray(new EPW_Typical_Extreme_Period[0])));
    }

    private enum Target { MEAN, MAXIMUM, MINIMUM }

    /**
     * One calendar day of records in file order; sum and count cover its valid readings only.
     */
    private static final class Day {
        private final int month;
        private final int day;
        private double sum;
        private int count;
        private boolean complete = true;
        private double maximum = Double.NEGATIVE_INFINITY;
        private double minimum = Double.POSITIVE_INFINITY;

        private Day(int month, int day) {
            this.month = month;
            this.day = day;
        }
    }

    /**
     * Consecutive records with the same month and day form one day; a day with any missing
     * reading cannot be part of a candidate week.
     */
    private static List<Day> days(List<EPW_Data_Fields> rows) {
        List<Day> days = new ArrayList<>();
        Day current = null;
        for (EPW_Data_Fields row : rows) {
            if (current == null || current.month != row.getN2_month() || current.day != row.getN3_day()) {
                current = new Day(row.getN2_month(), row.getN3_day());
                days.add(current);
            }
            float value = row.getN6_dry_bulb_temperature();
            if (EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE.isMissing(value) || !Float.isFinite(value)) {
                current.complete = false;
                continue;
            }
            current.sum += value;
            current.count++;
            current.maximum = Math.max(current.maximum, value);
            current.minimum = Math.min(current.minimum, value);
        }
        return days;
    }

    private static boolean in(int[] months, int month) {
        for (int m : months) if (m == month) return true;
        return false;
    }

    private static double mean(List<Day> days, int[] months) {
        double sum = 0.0;
        int count = 0;
        for (Day d : days) {
            if (!in(months, d.month)) continue;
            sum += d.sum;
            count += d.count;
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    /**
     * Picks the candidate week whose mean is nearest the season's mean, maximum or minimum; the
     * earliest week wins a tie. Example: a season maximum of 37.2 °C and week means of 27.0 and
     * 26.5 °C selects the 27.0 °C week.
     */
    private static void add(List<EPW_Typical_Extreme_Period> periods, List<Day> days, int[] months,
                            Target target, String name, String type) {
        double sum = 0.0, maximum = Double.NEGATIVE_INFINITY, minimum = Double.POSITIVE_INFINITY;
        int count = 0;
        for (Day d : days) {
            if (!in(months, d.month)) continue;
            sum += d.sum;
            count += d.count;
            maximum = Math.max(maximum, d.maximum);
            minimum = Math.min(minimum, d.minimum);
        }
        if (count == 0) return;
        double goal = target == Target.MAXIMUM ? maximum : target == Target.MINIMUM ? minimum : sum / count;
        int best = -1;
        double bestDeviation = Double.POSITIVE_INFINITY;
        for (int start = 0; start + WEEK_DAYS <= days.size(); start++) {
            double weekSum = 0.0;
            int weekCount = 0;
            boolean eligible = true;
            for (int i = start; i < start + WEEK_DAYS && eligible; i++) {
                Day d = days.get(i);
                eligible = d.complete && d.count > 0 && in(months, d.month);
                weekSum += d.sum;
                weekCount += d.count;
            }
            if (!eligible) continue;
            double deviation = Math.abs(weekSum / weekCount - goal);
            if (deviation < bestDeviation) {
                bestDeviation = deviation;
                best = start;
            }
        }
        if (best < 0) return;
        periods.add(new EPW_Typical_Extreme_Period(name, type, label(days.get(best)),
                label(days.get(best + WEEK_DAYS - 1))));
    }

    /**
     * Month and day as in EPW headers, the day padded to two characters: 8 March gives "3/ 8".
     */
    private static String label(Day day) {
        return String.format(Locale.ROOT, "%d/%2d", day.month, day.day);
    }
}
