/*
 * Builds the fixed list of limit rules for the EPW fields once, when the class initialises. Each
 * rule carries its own warning text ending in SUFFIX, whose slots EpwFieldLimitRule.apply fills
 * with the action, month, day, hour and value. Most fields get a lower and an upper rule from
 * addLowerUpper. Illuminance, zenith luminance, wind direction, ceiling height and present weather
 * get their own rules. The resulting list is unmodifiable.
 */
package fenravo.epw;

import java.util.ArrayList;
import java.util.List;

final class EpwFieldLimitRules {

    /**
     * Five %s slots in fixed order take the action and the record's month, day, hour and value,
     * and %n ends the line with the platform separator. Every pattern built from it is a format
     * string, so a literal percent sign must be written as %%.
     */
    private static final String SUFFIX =
            " [%s]: month %s, day %s, hour %s, value %s %n";

    private EpwFieldLimitRules() {}

    /**
     * List.copyOf returns an unmodifiable list, so no rule can be added or removed at run time.
     */
    static final List<EpwFieldLimitRule> ALL = createRules();

    private static List<EpwFieldLimitRule> createRules() {
        List<EpwFieldLimitRule> rules = new ArrayList<>();
        addLowerUpper(rules, EpwField.DRY_BULB_TEMPERATURE, -70, 70,
                "N6_dry_bulb_temperature", "°C");
        rules.add(EpwFieldLimitRule.lower(EpwField.DEW_POINT_TEMPERATURE,
                -70, " ** WANRING ** EPW N7_dew_point_temperature < -70 "
                        + "°C" + SUFFIX));
        rules.add(EpwFieldLimitRule.upper(EpwField.DEW_POINT_TEMPERATURE,
                70, " ** WARNING ** EPW N7_dew_point_temperature > 70 "
                        + "°C" + SUFFIX));
        // The units become part of a format pattern, so %% is needed to print a single % in the
        // warning.
        addLowerUpper(rules, EpwField.RELATIVE_HUMIDITY, 0, 110,
                "N8_relative_humidity", "%%");
        addLowerUpper(rules, EpwField.ATMOSPHERIC_STATION_PRESSURE, 31000,
                120000, "N9_atmospheric_station_pressure", "Pa");
        addRadiation(rules, EpwField.EXTRATERRESTRIAL_HORIZONTAL_RADIATION,
                "N10_extraterrestrial_horizontal_radiation");
        addRadiation(rules,
                EpwField.EXTRATERRESTRIAL_DIRECT_NORMAL_RADIATION,
                "N11_extraterrestrial_direct_normal_radiation");
        addRadiation(rules,
                EpwField.HORIZONTAL_INFRARED_RADIATION_INTENSITY,
                "N12_horizontal_infrared_radiation_intensity");
        addRadiation(rules, EpwField.GLOBAL_HORIZONTAL_RADIATION,
                "N13_global_horizontal_radiation");
        addRadiation(rules, EpwField.DIRECT_NORMAL_RADIATION,
                "N14_direct_normal_radiation");
        addRadiation(rules, EpwField.DIFFUSE_HORIZONTAL_RADIATION,
                "N15_diffuse_horizontal_radiation");
        addIlluminance(rules, EpwField.GLOBAL_HORIZONTAL_ILLUMINANCE,
                "N16_global_horizontal_illuminance");
        addIlluminance(rules, EpwField.DIRECT_NORMAL_ILLUMINANCE,
                "N17_direct_normal_illuminance");
        addIlluminance(rules, EpwField.DIFFUSE_HORIZONTAL_ILLUMINANCE,
                "N18_diffuse_horizontal_illuminance");
        rules.add(EpwFieldLimitRule.lower(EpwField.ZENITH_LUMINANCE, 0,
                " ** WARNING ** EPW N19_zenith_luminance < 0 "
                        + "Cd/m2" + SUFFIX));
        // Negative directions are wrapped into range; for example, -30 gives (360 - 30) % 360 =
        // 330.
        rules.add(EpwFieldLimitRule.transform(EpwField.WIND_DIRECTION,
                value -> value < 0, value -> (360 + value) % 360,
                " ** WARNING ** EPW N20_wind_direction < 0°" + SUFFIX));
        // Values above 360 are reduced by the remainder, so 370 gives 10. Exactly 360 is not a
        // violation.
        rules.add(EpwFieldLimitRule.transform(EpwField.WIND_DIRECTION,
                value -> value > 360, value -> value % 360,
                " ** WARNING ** EPW N20_wind_direction > 360°" + SUFFIX));
        addLowerUpper(rules, EpwField.WIND_SPEED, 0, 40,
                "N21_wind_speed", "m/s");
        addLowerUpper(rules, EpwField.TOTAL_SKY_COVER, 0, 10,
                "N22_total_sky_cover", "deca");
        addLowerUpper(rules, EpwField.OPAQUE_SKY_COVER, 0, 10,
                "N23_opaque_sky_cover", "deca");
        // The upper limit is not a whole number, so number prints it in full as 9998.999 in the
        // message.
        addLowerUpper(rules, EpwField.VISIBILITY, 0, 9998.999,
                "N24_visibility", "km");
        rules.add(EpwFieldLimitRule.lower(EpwField.CEILING_HEIGHT, 0,
                " ** WARNING ** EPW N25_ceiling_height < 0 m" + SUFFIX));
        rules.add(EpwFieldLimitRule.upper(EpwField.CEILING_HEIGHT, 99998.999,
                " ** WARNING ** EPW N25_ceiling_height > 9998.999 "
                        + "m" + SUFFIX));
        // Only 0 and 9 pass. Any other code, such as 5, is reported and set to 9 when limits are
        // applied.
        rules.add(EpwFieldLimitRule.allowed(
                EpwField.PRESENT_WEATHER_OBSERVATION,
                value -> value == 0 || value == 9, 9,
                " ** WARNING ** EPW N26_present_weather_observation != 0 "
                        + "and != 9" + SUFFIX));
        addLowerUpper(rules, EpwField.PRECIPITABLE_WATER, 0, 998.999,
                "N28_precipitable_water", "mm");
        // The upper rule for this field compares in float precision, as arranged in
        // EpwFieldLimitRule.upper. The empty units add no unit text to the message.
        addLowerUpper(rules, EpwField.AEROSOL_OPTICAL_DEPTH, 0, 0.998,
                "N29_aerosol_optical_depth", "");
        addLowerUpper(rules, EpwField.SNOW_DEPTH, 0, 998.999,
                "N30_snow_depth", "cm");
        addLowerUpper(rules, EpwField.DAYS_SINCE_LAST_SNOWFALL, 0, 98,
                "N31_days_since_last_snowfall", "days");
        addLowerUpper(rules, EpwField.ALBEDO, 0, 1,
                "N32_albedo", "");
        addLowerUpper(rules, EpwField.LIQUID_PRECIPITATION_DEPTH, 0,
                998.999, "N33_liquid_precipitation_depth", "mm");
        addLowerUpper(rules, EpwField.LIQUID_PRECIPITATION_QUANTITY, 0,
                98.999, "N34_liquid_precipitation_quantity", "h");
        // Rules are stored in the order added, so for each field the lower rule comes before the
        // upper one.
        return List.copyOf(rules);
    }

    private static void addRadiation(List<EpwFieldLimitRule> rules,
                                     EpwField field, String name) {
        // All six radiation columns share the range 0 to 9998 Wh/m2.
        addLowerUpper(rules, field, 0, 9998, name, "Wh/m2");
    }

    private static void addIlluminance(List<EpwFieldLimitRule> rules,
                                       EpwField field, String name) {
        // Illuminance gets only a lower bound, so these rules never report a large illuminance
        // value.
        rules.add(EpwFieldLimitRule.lower(field, 0,
                " ** WARNING ** EPW " + name + " < 0 lux" + SUFFIX));
    }

    private static void addLowerUpper(List<EpwFieldLimitRule> rules,
                                       EpwField field, double lower,
                                       double upper, String name, String units) {
        // Empty units leave no stray space before the bracketed action.
        String unitSuffix = units.isEmpty() ? "" : " " + units;
        rules.add(EpwFieldLimitRule.lower(field, lower,
                " ** WARNING ** EPW " + name + " < " + number(lower)
                        + unitSuffix + SUFFIX));
        rules.add(EpwFieldLimitRule.upper(field, upper,
                " ** WARNING ** EPW " + name + " > " + number(upper)
                        + unitSuffix + SUFFIX));
    }

    // Whole numbers are printed without a decimal part.
    private static String number(double value) {
        // For example, -70.0 becomes "-70" and 120000.0 becomes "120000", while 998.999 keeps its
        // decimals through Double.toString.
        return value == Math.rint(value) ? Long.toString((long) value)
                : Double.toString(value);
    }
}
