/*
 * Holds the TYPICAL/EXTREME PERIODS header record of an EPW file, which is a count followed by
 * four text fields per period. The array constructor parses a comma-split row whose element 0 is
 * the record keyword. getString rebuilds that row, and checkIntegrity reports whether the count
 * and the array agree. A row of the wrong length leaves the count at -1 and an empty array, so the
 * integrity check fails instead of the constructor throwing. A non-numeric count still throws
 * NumberFormatException from parseInt.
 */
package fenravo.epw;

import java.util.Locale;

public class EPW_Typical_Extreme_Periods {

    public static final String ID = "TYPICAL/EXTREME PERIODS";

    private int N1_number_of_typical_extreme_periods;
    private EPW_Typical_Extreme_Period[] An_typical_extreme_periods;

    public EPW_Typical_Extreme_Periods(int number_of_typical_extreme_periods, EPW_Typical_Extreme_Period[] typical_extreme_periods) {
        N1_number_of_typical_extreme_periods = number_of_typical_extreme_periods;
        An_typical_extreme_periods = typical_extreme_periods;
    }

    /**
     * Element 1 is the count and each period takes four elements. For example, a count of 2 needs
     * 2*4+2 = 10 elements, and periods are read from indices 2-5 and 6-9.
     */
    public EPW_Typical_Extreme_Periods(String[] epw_data) {
        if (epw_data.length < 2) {
            N1_number_of_typical_extreme_periods = -1;
            An_typical_extreme_periods = new EPW_Typical_Extreme_Period[0];
        } else {
            N1_number_of_typical_extreme_periods = Integer.parseInt(epw_data[1]);
            if (N1_number_of_typical_extreme_periods * 4 + 2 != epw_data.length) {
                N1_number_of_typical_extreme_periods = -1;
                An_typical_extreme_periods = new EPW_Typical_Extreme_Period[0];
            } else {
                An_typical_extreme_periods = new EPW_Typical_Extreme_Period[N1_number_of_typical_extreme_periods];
                int counter = 0;
                for (int i = 2; i < epw_data.length; i += 4) {
                    An_typical_extreme_periods[counter] = new EPW_Typical_Extreme_Period(
                                epw_data[i], epw_data[i + 1], epw_data[i + 2], epw_data[i + 3]);
                    counter++;
                }
            }
        }
    }

    /**
     * Both constructor error paths set the count to -1, so they always fail here. Setters that
     * change the count or the array alone are caught by the length comparison.
     */
    public boolean checkIntegrity() {
        return (N1_number_of_typical_extreme_periods < 0 ||
                An_typical_extreme_periods == null || An_typical_extreme_periods.length != N1_number_of_typical_extreme_periods) ?
                false : true;
    }

    /**
     * The number written is the stored count, not the array length, so the two must be kept in
     * step for the row to parse back. Output looks like "TYPICAL/EXTREME
     * PERIODS,1,name,type,start,end" followed by the platform line separator.
     */
    public String getString() {
        String my_string = "" + N1_number_of_typical_extreme_periods;
        for (EPW_Typical_Extreme_Period typical_extreme_period : An_typical_extreme_periods) {
            my_string += ("," + String.format(Locale.ROOT, "%s", typical_extreme_period.getA1_Name()) +
                    "," + String.format(Locale.ROOT, "%s", typical_extreme_period.getA2_Type()) +
                    "," + String.format(Locale.ROOT, "%s", typical_extreme_period.getA3_start_day()) +
                    "," + String.format(Locale.ROOT, "%s", typical_extreme_period.getA4_end_day()));
        }
        return ID + "," + my_string + System.lineSeparator();
    }

    public int getN1_number_of_typical_extreme_periods() {
        return N1_number_of_typical_extreme_periods;
    }

    public EPW_Typical_Extreme_Period[] getAn_typical_extreme_periods() {
        return An_typical_extreme_periods;
    }

    public void setN1_number_of_typical_extreme_periods(int n1_number_of_typical_extreme_periods) {
        N1_number_of_typical_extreme_periods = n1_number_of_typical_extreme_periods;
    }

    public void setAn_typical_extreme_periods(EPW_Typical_Extreme_Period[] an_typical_extreme_periods) {
        An_typical_extreme_periods = an_typical_extreme_periods;
    }
}
