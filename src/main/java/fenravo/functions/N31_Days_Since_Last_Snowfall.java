/*
 * Marks EPW field N31 (days since last snowfall) as missing on every record of a generated file. The value cannot be
 * derived from the morphed fields, so the baseline value is not carried over; the writer emits
 * the field's missing token (99).
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;

public final class N31_Days_Since_Last_Snowfall {

    private N31_Days_Since_Last_Snowfall() {
    }

    public static void setMissing(EPW target) {
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            EpwField.DAYS_SINCE_LAST_SNOWFALL.set(row, Float.NaN);
        }
    }
}
