/*
 * The weather columns shared by the Spanish MET and the Portuguese CSV writers, in EPW order: dry
 * bulb and dew point temperature (°C), relative humidity (%), station pressure (Pa), global
 * horizontal, direct normal and diffuse horizontal radiation (Wh/m²), wind direction (degrees) and
 * wind speed (m/s). They are the same hourly variables the scenario comparison report charts. Each
 * value is written as the EPW writes it, with the EPW precision and the EPW missing token.
 */
package fenravo.epw.otherfiles;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;
import fenravo.epw.EpwFieldDefinition;

import java.util.List;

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
