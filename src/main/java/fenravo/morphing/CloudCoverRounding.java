/*
 * Rounding modes for the integer-valued EPW fields that morphing writes (total and opaque sky
 * cover, and the wind-speed allocation): each hour to its nearest value, or an allocation that
 * keeps each month's total of the continuous values (experimental). parse maps option text onto a
 * mode and names the option in its error.
 */
package fenravo.morphing;

import java.util.Locale;

public enum CloudCoverRounding {
    HOURLY_NEAREST,
    /** Experimental. */
    MONTHLY_BALANCED;

    public static CloudCoverRounding parse(String value) {
        return parse(value, "cloud_cover_rounding");
    }

    /**
     * Hyphens and spaces become underscores and the text is upper-cased, so "monthly-balanced"
     * selects MONTHLY_BALANCED. Null or unmatched text throws IllegalArgumentException naming the
     * option.
     */
    public static CloudCoverRounding parse(String value, String optionName) {
        if (value != null) {
            String normalized = value.trim().replace('-', '_').replace(' ', '_')
                    .toUpperCase(Locale.ROOT);
            for (CloudCoverRounding mode : values()) {
                if (mode.name().equals(normalized)) return mode;
            }
        }
        throw new IllegalArgumentException("Unsupported -" + optionName + ": " + value
                + " (use HOURLY_NEAREST or MONTHLY_BALANCED)");
    }
}
