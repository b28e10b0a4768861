/*
 * Names whether a dataset's native grid indices start at zero or one, or leaves this unknown, and
 * parses that choice from manifest text.
 */
package fenravo.climate;

import java.util.Locale;

/** Dataset-level convention describing whether native indices begin at zero or one. */
public enum GridIndexing {
    ZERO_BASED("zero-based", 0),
    ONE_BASED("one-based", 1),
    /**
     * An origin of -1 marks the unknown case; origin() refuses it, so callers must check
     * specified() first.
     */
    UNSPECIFIED("unspecified", -1);

    private final String manifestValue;
    private final int origin;

    GridIndexing(String manifestValue, int origin) {
        this.manifestValue = manifestValue;
        this.origin = origin;
    }

    public String manifestValue() {
        return manifestValue;
    }

    /** Numerically lowest native index for this convention. */
    public int origin() {
        if (origin < 0) {
            throw new IllegalStateException("Grid index origin is unspecified");
        }
        return origin;
    }

    public boolean specified() {
        return origin >= 0;
    }

    public static GridIndexing parse(String value) {
        if (value == null || value.isBlank()) {
            return UNSPECIFIED;
        }
        // Underscores and spaces become hyphens after lower-casing, so "Zero_Based" and "1 based"
        // reach the cases "zero-based" and "1-based".
        String normalized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace(' ', '-');
        return switch (normalized) {
            case "zero-based", "0-based", "zero" -> ZERO_BASED;
            case "one-based", "1-based", "one" -> ONE_BASED;
            case "unspecified", "legacy" -> UNSPECIFIED;
            // Any other non-blank text fails instead of falling back to UNSPECIFIED; only null or
            // blank input yields UNSPECIFIED silently.
            default -> throw new IllegalArgumentException(
                    "Unsupported grid indexing convention: " + value);
        };
    }
}
