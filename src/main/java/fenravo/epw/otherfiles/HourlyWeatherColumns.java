/*
 * The weather columns shared by the Spanish MET and the Portuguese CSV writers, in EPW order: dry
 * bulb and dew point temperature (°C), relative humidity (%), station pressure (Pa), global
 * horizontal, direct normal and diffuse horizontal radiation (Wh/m²), wind direction (degrees) and
 * wind speed (m/s). They are the same hourly variables the scenario comparison report charts. Each
 * value is written as the EPW writes it, with the EPW precision and the EPW missing token. save is
 * the writers' shared save step: it announces the file, writes it whole, and reports a failure to
 * errorsAndWarnings and the writer's log instead of throwing.
 */
package fenravo.epw.otherfiles;

import fenravo.epw.AtomicEpwFileWriter;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;
import fenravo.epw.EpwFieldDefinition;
import fenravo.logging.FWGLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

final class HourlyWeatherColumns {

    private static final List<EpwField> FIELDS = List.of(
            EpwField.DRY_BULB_TEMPERATURE,
            EpwField.DEW_POINT_TEMPERATURE,
            EpwField.RELATIVE_HUMIDITY,
            EpwField.ATMOSPHERIC_STATION_PRESSURE,
            EpwField.GLOBAL_HORIZONTAL_RADIATION,
            EpwField.DIRECT_NORMAL_RADIATION,
            EpwField.DIFFUSE_HORIZONTAL_RADIATION,
            EpwField.WIND_DIRECTION,
            EpwField.WIND_SPEED);

    private HourlyWeatherColumns() {
    }

    /**
     * Writes the text of a format ("MET", "CSV") to outputPath; the text is built inside the
     * guarded step, so a failure while building it is reported like a failed write.
     */
    static void save(String format, Class<?> writer, Supplier<String> text, StringBuffer printOutputs,
                     StringBuffer errorsAndWarnings, String outputPath) {
        printOutputs.append(String.format(Locale.ROOT, "%n\tSaving morphed %s file...%n\t%s%n", format, outputPath));
        try {
            String content = text.get();
            new AtomicEpwFileWriter().write(Path.of(outputPath), out -> out.write(content));
        } catch (IOException | RuntimeException ex) {
            String message = "Cannot write " + format + " file " + outputPath + ": " + ex.getMessage();
            errorsAndWarnings.append(" ** ERROR ** ").append(message).append(System.lineSeparator());
            FWGLogger.getLogger(writer).severe(message);
        }
    }

    /** Column titles such as "Dry Bulb Temperature (C)". */
    static List<String> titles() {
        return FIELDS.stream()
                .map(field -> definition(field).getDisplayName() + " (" + field.units() + ")")
                .toList();
    }

    /** The formatted values of one record, in column order. */
    static List<String> values(EPW_Data_Fields record) {
        return FIELDS.stream()
                .map(field -> definition(field).format(field.get(record)))
                .toList();
    }

    private static EpwFieldDefinition definition(EpwField field) {
        for (EpwFieldDefinition definition : EpwFieldDefinition.values()) {
            if (definition.getColumnNumber() == field.columnNumber()) {
                return definition;
            }
        }
        throw new IllegalStateException("No EPW definition for column " + field.columnNumber());
    }
}
