/*
 * Marks EPW field N25 (ceiling height) as missing on every record of a generated file. The value cannot be
 * derived from the morphed fields, so the baseline value is not carried over; the writer emits
 * the field's missing token (99999).
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;

public final class N25_Ceiling_Height {

    private N25_Ceiling_Height() {
    }

    public static void setMissing(EPW target) {
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            EpwField.CEILING_HEIGHT.set(row, Float.NaN);
        }
    }
}
