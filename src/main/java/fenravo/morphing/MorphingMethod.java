/*
 * Names the two morphing algorithms, each with a display name, and maps free-form user text onto
 * one of them.
 */
package fenravo.morphing;

import java.util.Locale;

public enum MorphingMethod {
    /** Belcher, Hacker & Powell (2005) classic monthly morphing. */
    BELCHER_HACKER_POWELL_2005("Belcher, Hacker & Powell (2005) (classic monthly morphing)"),
    /** Distribution-aware morphing (experimental). */
    DISTRIBUTION_AWARE("Distribution-aware morphing (experimental)");

    /** Alias for BELCHER_HACKER_POWELL_2005. */
    public static final MorphingMethod CLASSIC_MONTHLY = BELCHER_HACKER_POWELL_2005;

    private final String displayName;

    MorphingMethod(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() { return displayName; }

    /**
     * Null or blank text selects the classic method. Otherwise hyphens and spaces become
     * underscores and the text is upper-cased, so " quantile-aware " becomes QUANTILE_AWARE and
     * maps to DISTRIBUTION_AWARE. Unmatched text throws IllegalArgumentException quoting the raw
     * value.
     */
    public static MorphingMethod parse(String value) {
        if (value == null || value.isBlank()) return BELCHER_HACKER_POWELL_2005;
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotted i, that would
        // break matching.
        String normalized = value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "BELCHER_HACKER_POWELL", "BELCHER_HACKER_POWELL_2005",
                 "CLASSIC_MONTHLY", "CLASSIC" -> BELCHER_HACKER_POWELL_2005;
            case "DISTRIBUTION_AWARE", "QUANTILE_AWARE", "DISTRIBUTIONAL" -> DISTRIBUTION_AWARE;
            default -> throw new IllegalArgumentException("Unknown morphing method: " + value +
                    ". Use BELCHER_HACKER_POWELL_2005 or DISTRIBUTION_AWARE.");
        };
    }
}
