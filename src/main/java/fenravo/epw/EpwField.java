/*
 * Maps each numeric EPW weather column to its column number, a unit label and a getter/setter pair
 * on EPW_Data_Fields, so other code can read, write and test a record's value by choosing a
 * constant instead of calling a named accessor. Values pass through the stored function references
 * as boxed Float. get unboxes them, set narrows a double to float before storing, and isMissing
 * treats only NaN as absent. EpwFieldLimitRule holds one of these constants and works on records
 * only through these three methods.
 */
package fenravo.epw;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Symbolic EPW data fields with their column number, units and record accessors.
 */
public enum EpwField {
    /**
     * Declaration order is the order values() returns, so a loop over all fields visits dry bulb
     * temperature first and liquid precipitation quantity last.
     */
    DRY_BULB_TEMPERATURE(6, "C", EPW_Data_Fields::getN6_dry_bulb_temperature, EPW_Data_Fields::setN6_dry_bulb_temperature),
    DEW_POINT_TEMPERATURE(7, "C", EPW_Data_Fields::getN7_dew_point_temperature, EPW_Data_Fields::setN7_dew_point_temperature),
    RELATIVE_HUMIDITY(8, "%", EPW_Data_Fields::getN8_relative_humidity, EPW_Data_Fields::setN8_relative_humidity),
    ATMOSPHERIC_STATION_PRESSURE(9, "Pa", EPW_Data_Fields::getN9_atmospheric_station_pressure, EPW_Data_Fields::setN9_atmospheric_station_pressure),
    EXTRATERRESTRIAL_HORIZONTAL_RADIATION(10, "Wh/m2", EPW_Data_Fields::getN10_extraterrestrial_horizontal_radiation, EPW_Data_Fields::setN10_extraterrestrial_horizontal_radiation),
    EXTRATERRESTRIAL_DIRECT_NORMAL_RADIATION(11, "Wh/m2", EPW_Data_Fields::getN11_extraterrestrial_direct_normal_radiation, EPW_Data_Fields::setN11_extraterrestrial_direct_normal_radiation),
    HORIZONTAL_INFRARED_RADIATION_INTENSITY(12, "Wh/m2", EPW_Data_Fields::getN12_horizontal_infrared_radiation_intensity, EPW_Data_Fields::setN12_horizontal_infrared_radiation_intensity),
    GLOBAL_HORIZONTAL_RADIATION(13, "Wh/m2", EPW_Data_Fields::getN13_global_horizontal_radiation, EPW_Data_Fields::setN13_global_horizontal_radiation),
    DIRECT_NORMAL_RADIATION(14, "Wh/m2", EPW_Data_Fields::getN14_direct_normal_radiation, EPW_Data_Fields::setN14_direct_normal_radiation),
    DIFFUSE_HORIZONTAL_RADIATION(15, "Wh/m2", EPW_Data_Fields::getN15_diffuse_horizontal_radiation, EPW_Data_Fields::setN15_diffuse_horizontal_radiation),
    GLOBAL_HORIZONTAL_ILLUMINANCE(16, "lux", EPW_Data_Fields::getN16_global_horizontal_illuminance, EPW_Data_Fields::setN16_global_horizontal_illuminance),
    DIRECT_NORMAL_ILLUMINANCE(17, "lux", EPW_Data_Fields::getN17_direct_normal_illuminance, EPW_Data_Fields::setN17_direct_normal_illuminance),
    DIFFUSE_HORIZONTAL_ILLUMINANCE(18, "lux", EPW_Data_Fields::getN18_diffuse_horizontal_illuminance, EPW_Data_Fields::setN18_diffuse_horizontal_illuminance),
    ZENITH_LUMINANCE(19, "cd/m2", EPW_Data_Fields::getN19_zenith_luminance, EPW_Data_Fields::setN19_zenith_luminance),
    WIND_DIRECTION(20, "deg", EPW_Data_Fields::getN20_wind_direction, EPW_Data_Fields::setN20_wind_direction),
    WIND_SPEED(21, "m/s", EPW_Data_Fields::getN21_wind_speed, EPW_Data_Fields::setN21_wind_speed),
    TOTAL_SKY_COVER(22, "tenths", EPW_Data_Fields::getN22_total_sky_cover, EPW_Data_Fields::setN22_total_sky_cover),
    OPAQUE_SKY_COVER(23, "tenths", EPW_Data_Fields::getN23_opaque_sky_cover, EPW_Data_Fields::setN23_opaque_sky_cover),
    VISIBILITY(24, "km", EPW_Data_Fields::getN24_visibility, EPW_Data_Fields::setN24_visibility),
    CEILING_HEIGHT(25, "m", EPW_Data_Fields::getN25_ceiling_height, EPW_Data_Fields::setN25_ceiling_height),
    PRESENT_WEATHER_OBSERVATION(26, "code", EPW_Data_Fields::getN26_present_weather_observation, EPW_Data_Fields::setN26_present_weather_observation),
    /**
     * Column 27 has no constant, so the numbering jumps from 26 to 28, iterating values() never
     * reaches it, and columnNumber() never returns 27.
     */
    PRECIPITABLE_WATER(28, "mm", EPW_Data_Fields::getN28_precipitable_water, EPW_Data_Fields::setN28_precipitable_water),
    AEROSOL_OPTICAL_DEPTH(29, "thousandths", EPW_Data_Fields::getN29_aerosol_optical_depth, EPW_Data_Fields::setN29_aerosol_optical_depth),
    SNOW_DEPTH(30, "cm", EPW_Data_Fields::getN30_snow_depth, EPW_Data_Fields::setN30_snow_depth),
    DAYS_SINCE_LAST_SNOWFALL(31, "days", EPW_Data_Fields::getN31_days_since_last_snowfall, EPW_Data_Fields::setN31_days_since_last_snowfall),
    ALBEDO(32, "fraction", EPW_Data_Fields::getN32_albedo, EPW_Data_Fields::setN32_albedo),
    LIQUID_PRECIPITATION_DEPTH(33, "mm", EPW_Data_Fields::getN33_liquid_precipitation_depth, EPW_Data_Fields::setN33_liquid_precipitation_depth),
    LIQUID_PRECIPITATION_QUANTITY(34, "h", EPW_Data_Fields::getN34_liquid_precipitation_quantity, EPW_Data_Fields::setN34_liquid_precipitation_quantity);

    private final int columnNumber;
    private final String units;
    /**
     * The getter yields a boxed Float that get and isMissing both unbox; a null from the accessor
     * would throw NullPointerException at floatValue().
     */
    private final Function<EPW_Data_Fields, Float> getter;
    /**
     * The setter receives the Float boxed by set and is the only write path this enum offers.
     */
    private final BiConsumer<EPW_Data_Fields, Float> setter;

    EpwField(int columnNumber, String units, Function<EPW_Data_Fields, Float> getter, BiConsumer<EPW_Data_Fields, Float> setter) {
        this.columnNumber = columnNumber;
        this.units = units;
        this.getter = getter;
        this.setter = setter;
    }

    public int columnNumber() { return columnNumber; }
    public String units() { return units; }
    /**
     * NaN passes through unchanged, so callers that must ignore absent data test isMissing first,
     * as EpwFieldLimitRule.apply does.
     */
    public float get(EPW_Data_Fields record) { return getter.apply(record).floatValue(); }
    /**
     * The double argument is narrowed to float before boxing, so a value such as 0.998 is stored
     * as the nearest float rather than exactly.
     */
    public void set(EPW_Data_Fields record, double value) { setter.accept(record, Float.valueOf((float) value)); }
    /**
     * Only NaN counts as missing here. Sentinels such as 99.9 or 999 are not recognised, unlike
     * EpwFieldDefinition.isMissing, so a record must already hold NaN for absent data for this
     * check and the limit rules to skip it.
     */
    public boolean isMissing(EPW_Data_Fields record) { return Float.isNaN(getter.apply(record).floatValue()); }
}
