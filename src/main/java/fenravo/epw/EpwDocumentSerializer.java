/*
 * Writes an EPW document: the eight header lines in EPW order (LOCATION, DESIGN CONDITIONS,
 * TYPICAL/EXTREME PERIODS, GROUND TEMPERATURES, HOLIDAYS/DAYLIGHT SAVINGS, the comments, DATA
 * PERIODS) and then one line per record. Header sections write back the text they were read from,
 * and records use the canonical EPW number formats, so a canonical file comes out byte for byte as
 * it went in. A missing section, or a value EPW cannot represent, fails the write.
 */
package fenravo.epw;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

final class EpwDocumentSerializer {

    String serialize(EPW epw) throws IOException {
        StringWriter text = new StringWriter();
        write(epw, text);
        return text.toString();
    }

    void write(EPW epw, Writer writer) throws IOException {
        write(epw.getEpw_location(), epw.getEpw_design_conditions(), epw.getEpw_typical_extreme_periods(),
                epw.getEpw_ground_temperatures(), epw.getEpw_holidays_daylight_savings(), epw.getEpw_comments(),
                epw.getEpw_data_periods(), epw.getEpw_data_fields(), writer);
    }

    /** Writes the header sections of a read file with other comments and records. */
    void write(EpwReadResult source, List<EPW_Comment> comments, List<EPW_Data_Fields> records, Writer writer)
            throws IOException {
        write(source.getLocation(), source.getDesignConditions(), source.getTypicalExtremePeriods(),
                source.getGroundTemperatures(), source.getHolidaysDaylightSavings(), comments,
                source.getDataPeriods(), records, writer);
    }

    private void write(EPW_Location location, EPW_Design_Conditions design, EPW_Typical_Extreme_Periods periods,
                       EPW_Ground_Temperatures ground, EPW_Holidays_Daylight_Savings holidays,
                       List<EPW_Comment> comments, EPW_Data_Periods dataPeriods, List<EPW_Data_Fields> records,
                       Writer writer) throws IOException {
        writer.write(required(location, EPW_Location.ID).getString());
        writer.write(required(design, EPW_Design_Conditions.ID).getString());
        writer.write(required(periods, EPW_Typical_Extreme_Periods.ID).getString());
        writer.write(required(ground, EPW_Ground_Temperatures.ID).getString());
        writer.write(required(holidays, EPW_Holidays_Daylight_Savings.ID).getString());
        for (EPW_Comment comment : required(comments, EPW_Comment.ID)) {
            writer.write(comment.getString());
        }
        writer.write(required(dataPeriods, EPW_Data_Periods.ID).getString());
        for (EPW_Data_Fields record : required(records, "weather records")) {
            writer.write(record.getString());
        }
    }

    private static <T> T required(T section, String name) throws IOException {
        if (section == null) throw new IOException("The EPW has no " + name + " section");
        return section;
    }
}
