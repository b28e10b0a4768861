/*
 * Writes an EPW as an hourly weather file in the Spanish MET format (.met), a space-separated text
 * file. Line 1 names the place: "city, region, country" from the LOCATION header. Line 2 gives
 * latitude, longitude (degrees, north and east positive), elevation (m) and the fixed UTC offset
 * (hours). Then one line per EPW record, in file order:
 *
 *     month day hour dryBulb dewPoint relativeHumidity pressure globalHorizontal directNormal
 *     diffuseHorizontal windDirection windSpeed field1 field2 field3
 *
 * with the weather values of HourlyWeatherColumns (EPW units, precision and missing tokens) and
 * the three constant measurement fields Constants.SPAIN_MET_UNKNOWN_FIELD_1..3 at the end of every
 * line. Nothing reads the file back; a failure is reported to errorsAndWarnings and the log, and
 * the destination is then left as it was.
 */
package fenravo.epw.otherfiles;

import fenravo.Constants;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EPW_Location;

import java.util.Locale;

public class Spain_MET {

    private Spain_MET() {
    }

    public static void save(EPW epw, StringBuffer printOutputs, StringBuffer errorsAndWarnings, String outputPath) {
        HourlyWeatherColumns.save("MET", Spain_MET.class, () -> text(epw), printOutputs, errorsAndWarnings, outputPath);
    }

    private static String text(EPW epw) {
        EPW_Location location = epw.getEpw_location();
        StringBuilder met = new StringBuilder();
        met.append(location.getA1_city()).append(", ").append(location.getA2_region()).append(", ")
                .append(location.getA3_country()).append('\n');
        met.append(String.format(Locale.ROOT, "%.3f %.3f %.1f %.1f\n", location.latitudeDegrees(),
                location.longitudeDegrees(), (double) location.getN5_elevation(),
                location.fixedUtcOffsetHours()));
        String constants = String.format(Locale.ROOT, " %d %.1f %.1f", Constants.SPAIN_MET_UNKNOWN_FIELD_1,
                Constants.SPAIN_MET_UNKNOWN_FIELD_2, Constants.SPAIN_MET_UNKNOWN_FIELD_3);
        for (EPW_Data_Fields record : epw.getEpw_data_fields()) {
            met.append(record.getN2_month()).append(' ').append(record.getN3_day()).append(' ')
                    .append(record.getN4_hour());
            for (String value : HourlyWeatherColumns.values(record)) {
                met.append(' ').append(value);
            }
            met.append(constants).append('\n');
        }
        return met.toString();
    }
}
