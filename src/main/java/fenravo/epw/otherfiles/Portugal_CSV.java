/*
 * Writes an EPW as an hourly weather file in the Portuguese CSV format (.csv): comma-separated,
 * dot decimals, one header row and then one row per EPW record in file order:
 *
 *     Year,Month,Day,Hour,Dry Bulb Temperature (C),Dew Point Temperature (C),
 *     Relative Humidity (%),Atmospheric Station Pressure (Pa),Global Horizontal Radiation (Wh/m2),
 *     Direct Normal Radiation (Wh/m2),Diffuse Horizontal Radiation (Wh/m2),Wind Direction (deg),
 *     Wind Speed (m/s)
 *
 * The weather values are those of HourlyWeatherColumns, with the EPW precision and missing tokens.
 * Nothing reads the file back; a failure is reported to errorsAndWarnings and the log, and the
 * destination is then left as it was.
 */
package fenravo.epw.otherfiles;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;

public class Portugal_CSV {

    private Portugal_CSV() {
    }

    public static void save(EPW epw, StringBuffer printOutputs, StringBuffer errorsAndWarnings, String outputPath) {
        HourlyWeatherColumns.save("CSV", Portugal_CSV.class, () -> text(epw), printOutputs, errorsAndWarnings, outputPath);
    }

    private static String text(EPW epw) {
        StringBuilder csv = new StringBuilder("Year,Month,Day,Hour,")
                .append(String.join(",", HourlyWeatherColumns.titles())).append('\n');
        for (EPW_Data_Fields record : epw.getEpw_data_fields()) {
            csv.append(record.getN1_year()).append(',').append(record.getN2_month()).append(',')
                    .append(record.getN3_day()).append(',').append(record.getN4_hour()).append(',')
                    .append(String.join(",", HourlyWeatherColumns.values(record))).append('\n');
        }
        return csv.toString();
    }
}
