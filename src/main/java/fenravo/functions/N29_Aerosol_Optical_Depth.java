/*
 * Marks EPW field N29 (aerosol optical depth) as missing on every record of a generated file. The value cannot be
 * derived from the morphed fields, so the baseline value is not carried over; the writer emits
 * the field's missing token (0.999).
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;

public final class N29_Aerosol_Optical_Depth {

    private N29_Aerosol_Optical_Depth() {
    }

    public static void setMissing(EPW target) {
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            EpwField.AEROSOL_OPTICAL_DEPTH.set(row, Float.NaN);
        }
    }
}
