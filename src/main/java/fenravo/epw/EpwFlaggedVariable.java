/*
 * Maps each flagged weather field to the set of flag characters it accepts, so a reader can check
 * a parsed flag against its field with one call.
 */
package fenravo.epw;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * EnergyPlus Weather File fields that carry a one-character data-source or
 * uncertainty flag immediately after the value.
 */
public enum EpwFlaggedVariable {
    DRY_BULB_TEMPERATURE("ABCDEF?"),
    DEW_POINT_TEMPERATURE("ABCDEF?"),
    RELATIVE_HUMIDITY("ABCDEF?"),
    ATMOSPHERIC_STATION_PRESSURE("ABCDEF?"),
    HORIZONTAL_INFRARED_RADIATION("ABCDEFGH?"),
    GLOBAL_HORIZONTAL_RADIATION("ABCDEFGH?"),
    DIRECT_NORMAL_RADIATION("ABCDEFGH?"),
    DIFFUSE_HORIZONTAL_RADIATION("ABCDEFGH?"),
    GLOBAL_HORIZONTAL_ILLUMINANCE("I?"),
    DIRECT_NORMAL_ILLUMINANCE("I?"),
    DIFFUSE_HORIZONTAL_ILLUMINANCE("I?"),
    ZENITH_LUMINANCE("I?"),
    WIND_DIRECTION("ABCDEF?"),
    WIND_SPEED("ABCDEF?"),
    TOTAL_SKY_COVER("ABCDEF?"),
    OPAQUE_SKY_COVER("ABCDEF?"),
    VISIBILITY("ABCDEF?"),
    CEILING_HEIGHT("ABCDEF?"),
    PRECIPITABLE_WATER("ABCDEF?"),
    AEROSOL_OPTICAL_DEPTH("ABCDEF?"),
    SNOW_DEPTH("ABCDEF?"),
    DAYS_SINCE_LAST_SNOWFALL("ABCDEF?");

    /**
     * Built once per constant from its character string and never changed afterwards.
     */
    private final Set<Character> allowedSources;

    /**
     * Each char of the string becomes one set element, and the resulting set is unmodifiable.
     */
    EpwFlaggedVariable(String allowedSources) {
        this.allowedSources = allowedSources.chars()
                .mapToObj(value -> (char) value)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The flag is upper-cased before lookup, so 'a' passes wherever 'A' does, while '?' is
     * unaffected by the case change.
     */
    public boolean allowsSource(char source) {
        return allowedSources.contains(Character.toUpperCase(source));
    }
}
