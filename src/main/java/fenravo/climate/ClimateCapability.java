/*
 * Capabilities a climate product can declare in the catalog. Every product must offer classic
 * monthly change signals; parse maps catalog text onto a constant and rejects anything unknown,
 * which makes the registry omit that product.
 */
package fenravo.climate;

import java.util.Locale;

public enum ClimateCapability {
    /** Monthly mean change signals with their model-spread standard deviations. */
    CLASSIC_MONTHLY;

    /**
     * Hyphens and spaces become underscores and the text is upper-cased, so "classic-monthly"
     * selects CLASSIC_MONTHLY. Null or unmatched text throws IllegalArgumentException.
     */
    public static ClimateCapability parse(String value) {
        if (value != null) {
            String normalized = value.trim().replace('-', '_').replace(' ', '_')
                    .toUpperCase(Locale.ROOT);
            for (ClimateCapability capability : values()) {
                if (capability.name().equals(normalized)) return capability;
            }
        }
        throw new IllegalArgumentException("Unknown climate capability: " + value);
    }
}
