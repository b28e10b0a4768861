/*
 * Marks EPW field N28 (precipitable water) as missing on every record of a generated file. The value cannot be
 * derived from the morphed fields, so the baseline value is not carried over; the writer emits
 * the field's missing token (999).
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;

public final class N28_Precipitable_Water {

    private N28_Precipitable_Water() {
    }

    public static void setMissing(EPW target) {
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            EpwField.PRECIPITABLE_WATER.set(row, Float.NaN);
        }
    }
}
