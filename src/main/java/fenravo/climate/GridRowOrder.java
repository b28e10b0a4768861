/*
 * Records how grid rows are flattened, either native X varying fastest then native Y, or unknown,
 * and parses that choice from manifest text.
 */
package fenravo.climate;

import java.util.Locale;

/** Dataset-level convention describing the flattening order of grid rows. */
public enum GridRowOrder {
    NATIVE_X_FASTEST_THEN_Y("native-x-fastest, then native-y; geographic longitude normalized to [-180,180)"),
    UNSPECIFIED("unspecified");

    private final String manifestValue;

    GridRowOrder(String manifestValue) {
        this.manifestValue = manifestValue;
    }

    public String manifestValue() {
        return manifestValue;
    }

    public boolean specified() {
        return this != UNSPECIFIED;
    }

    public static GridRowOrder parse(String value) {
        if (value == null || value.isBlank()) {
            return UNSPECIFIED;
        }
        // En and em dashes become plain hyphens, so text written with typographic dashes still
        // matches.
        String normalized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replace('\u2013', '-')
                .replace('\u2014', '-');
        // This is a prefix test, so the full manifestValue text of NATIVE_X_FASTEST_THEN_Y parses
        // back to it, whatever follows the prefix.
        if (normalized.startsWith("native-x-fastest, then native-y")) {
            return NATIVE_X_FASTEST_THEN_Y;
        }
        if (normalized.equals("unspecified") || normalized.equals("legacy")) {
            return UNSPECIFIED;
        }
        throw new IllegalArgumentException("Unsupported grid row order: " + value);
    }
}
