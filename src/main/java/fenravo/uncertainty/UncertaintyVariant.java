/*
 * Enumerates the named scenario variants, each with a short filename token and a readable label,
 * and maps free-form user text onto one of them through lenient parsing.
 */
package fenravo.uncertainty;

import java.util.Locale;

public enum UncertaintyVariant {
    CENTRAL("central", "Central climate signal"),
    PLUS_ONE_SIGMA("plus-1sd", "All variables +1 ensemble standard deviation"),
    MINUS_ONE_SIGMA("minus-1sd", "All variables -1 ensemble standard deviation"),
    WARM_DRY("warm-dry", "Warm and dry boundary"),
    WARM_HUMID("warm-humid", "Warm and humid boundary"),
    HIGH_SOLAR("high-solar", "High-solar boundary"),
    LOW_SOLAR("low-solar", "Low-solar boundary");

    private final String filenameToken;
    private final String displayName;

    UncertaintyVariant(String filenameToken, String displayName) {
        this.filenameToken = filenameToken;
        this.displayName = displayName;
    }

    public String filenameToken() {
        return filenameToken;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isCentral() {
        return this == CENTRAL;
    }

    /**
     * Null or blank input selects CENTRAL; any unmatched text throws IllegalArgumentException
     * quoting the original value.
     */
    public static UncertaintyVariant parse(String value) {
        if (value == null || value.isBlank()) {
            return CENTRAL;
        }
        // Hyphens and spaces become underscores and case is folded with the root locale. So
        // "plus-1sd" becomes PLUS_1SD, and every filename token parses back to its own constant.
        String normalized = value.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "CENTRAL", "MEAN", "MEDIAN" -> CENTRAL;
            case "PLUS_ONE_SIGMA", "PLUS_1SD", "PLUS1SD", "UPPER" -> PLUS_ONE_SIGMA;
            case "MINUS_ONE_SIGMA", "MINUS_1SD", "MINUS1SD", "LOWER" -> MINUS_ONE_SIGMA;
            case "WARM_DRY", "WARMDRY", "HOT_DRY" -> WARM_DRY;
            case "WARM_HUMID", "WARM_WET", "HOT_HUMID" -> WARM_HUMID;
            case "HIGH_SOLAR", "BRIGHT" -> HIGH_SOLAR;
            case "LOW_SOLAR", "DIM" -> LOW_SOLAR;
            default -> throw new IllegalArgumentException("Unknown uncertainty variant: " + value);
        };
    }
}
