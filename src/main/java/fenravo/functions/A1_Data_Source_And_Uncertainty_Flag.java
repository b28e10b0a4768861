/*
 * Updates the A1 data source and uncertainty flags of records whose values were regenerated, so
 * each field's source pair says where its value now comes from. Only the source character of an
 * affected pair changes: modelled illuminance and luminance get I, modelled radiation, infrared
 * and other derived weather fields get E, and a field left missing gets ?. Every other pair, the
 * uncertainty characters and any text after the 22 pairs stay as they were.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwFlaggedVariable;

import java.util.List;

public final class A1_Data_Source_And_Uncertainty_Flag {

    /**
     * EPW column of each flagged variable, in EpwFlaggedVariable order.
     */
    private static final int[] COLUMNS = {6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 28, 29, 30, 31};
    private static final EpwFlaggedVariable[] PHOTOMETRY = {
            EpwFlaggedVariable.GLOBAL_HORIZONTAL_ILLUMINANCE, EpwFlaggedVariable.DIRECT_NORMAL_ILLUMINANCE,
            EpwFlaggedVariable.DIFFUSE_HORIZONTAL_ILLUMINANCE, EpwFlaggedVariable.ZENITH_LUMINANCE};

    private A1_Data_Source_And_Uncertainty_Flag() {
    }

    /**
     * Touches only the DNI and DHI pairs when radiation was regenerated and the four photometric
     * pairs when photometry was regenerated or cleared; with both false no record changes.
     */
    public static void updateSolarQcBaseline(EPW corrected, boolean radiationRegenerated,
                                             boolean photometryRegeneratedOrCleared) {
        if (!radiationRegenerated && !photometryRegeneratedOrCleared) return;
        for (EPW_Data_Fields row : corrected.getEpw_data_fields()) {
            String a1 = row.getA1_data_source_and_uncertainty_flag();
            if (radiationRegenerated) {
                a1 = mark(a1, row, EpwFlaggedVariable.DIRECT_NORMAL_RADIATION);
                a1 = mark(a1, row, EpwFlaggedVariable.DIFFUSE_HORIZONTAL_RADIATION);
            }
            if (photometryRegeneratedOrCleared) {
                for (EpwFlaggedVariable variable : PHOTOMETRY) a1 = mark(a1, row, variable);
            }
            row.setA1_data_source_and_uncertainty_flag(a1);
        }
    }

    /**
     * Starts from the baseline record's flags and marks every flagged field whose written value in
     * the control differs from the baseline's, so fields the zero-delta pipeline reproduced keep
     * their original provenance.
     */
    public static void updatePresentDayControl(EPW baseline, EPW control) {
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        List<EPW_Data_Fields> rows = control.getEpw_data_fields();
        for (int i = 0; i < rows.size() && i < source.size(); i++) {
            EPW_Data_Fields before = source.get(i);
            EPW_Data_Fields row = rows.get(i);
            String a1 = before.getA1_data_source_and_uncertainty_flag();
            for (EpwFlaggedVariable variable : EpwFlaggedVariable.values()) {
                EpwField field = field(COLUMNS[variable.ordinal()]);
                EpwFieldDefinition definition = definition(field.columnNumber());
                if (!definition.format(field.get(before)).equals(definition.format(field.get(row))))
                    a1 = mark(a1, row, variable);
            }
            row.setA1_data_source_and_uncertainty_flag(a1);
        }
    }

    /**
     * Sets the variable's source character from the record's current value. A flag string too
     * short for the pair is filled up with "?9" pairs first.
     */
    private static String mark(String a1, EPW_Data_Fields row, EpwFlaggedVariable variable) {
        EpwField field = field(COLUMNS[variable.ordinal()]);
        boolean missing = definition(field.columnNumber()).isMissing(field.get(row));
        char source = missing ? '?' : variable.allowsSource('I') ? 'I' : 'E';
        StringBuilder text = new StringBuilder(a1 == null ? "" : a1);
        int start = 2 * variable.ordinal();
        while (text.length() < start + 2) text.append(text.length() % 2 == 0 ? '?' : '9');
        text.setCharAt(start, source);
        return text.toString();
    }

    private static EpwField field(int column) {
        for (EpwField field : EpwField.values()) if (field.columnNumber() == column) return field;
        throw new IllegalArgumentException("No EPW field for column " + column);
    }

    private static EpwFieldDefinition definition(int column) {
        for (EpwFieldDefinition definition : EpwFieldDefinition.values())
            if (definition.getColumnNumber() == column) return definition;
        throw new IllegalArgumentException("No EPW field definition for column " + column);
    }
}
