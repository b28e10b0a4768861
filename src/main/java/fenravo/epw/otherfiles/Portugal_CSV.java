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

import fenravo.epw.AtomicEpwFileWriter;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.logging.FWGLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

public class Portugal_CSV {

    private Portugal_CSV() {
    }

    public static void save(EPW epw, StringBuffer printOutputs, StringBuffer errorsAndWarnings, String outputPath) {
        printOutputs.append(String.format(Locale.ROOT, "%n\tSaving morphed CSV file...%n\t%s%n", outputPath));
        try {
            String text = text(epw);
            new AtomicEpwFileWriter().write(Path.of(outputPath), writer -> writer.write(text));
        } catch (IOException | RuntimeException ex) {
            String message = "Cannot write CSV file " + outputPath + ": " + ex.getMessage();
            errorsAndWarnings.append(" ** ERROR ** ").append(message).append(System.lineSeparator());
            FWGLogger.getLogger(Portugal_CSV.class).severe(message);
        }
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
