/*
 * The two illuminance methods for EPW fields N16-N19: the Perez (1990) all-weather luminous
 * efficacy model, and luminous efficacies calibrated on the source file's own photometry. The
 * display name is what toString returns; parse maps the accepted aliases onto a constant.
 */
package fenravo.solarqc;

import java.util.Locale;

/** Identifies the method that computes illuminance from the solar components. */
public enum IlluminanceModel {
    PEREZ_1990("Perez (1990) all-weather luminous efficacy"),
    SOURCE_CALIBRATED_LUMINOUS_EFFICACY("Source-calibrated luminous efficacy");

    private final String displayName;

    IlluminanceModel(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() { return displayName; }

    @Override public String toString() { return displayName; }

    /**
     * Null or blank text selects PEREZ_1990. Otherwise hyphens and spaces become underscores and
     * the text is upper-cased, so "source-calibrated" selects SOURCE_CALIBRATED_LUMINOUS_EFFICACY.
     * Unmatched text throws IllegalArgumentException quoting the raw value.
     */
    public static IlluminanceModel parse(String value) {
        if (value == null || value.isBlank()) return PEREZ_1990;
        String normalized = value.trim().replace('-', '_').replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "SOURCE_CALIBRATED", "SOURCE_CALIBRATED_EFFICACY",
                 "SOURCE_CALIBRATED_LUMINOUS_EFFICACY", "PRESERVED",
                 "PRESERVED_EFFICACY", "PRESERVED_SOURCE_EFFICACY",
                 "PRESERVED_SOURCE_EFFICACY_V1", "SOURCE_PRESERVED_LUMINOUS_EFFICACY"
                    -> SOURCE_CALIBRATED_LUMINOUS_EFFICACY;
            case "PEREZ", "PEREZ_1990", "PEREZ_1990_ALL_WEATHER",
                 "PEREZ_1990_ALL_WEATHER_LUMINOUS_EFFICACY_V1" -> PEREZ_1990;
            default -> throw new IllegalArgumentException("Unknown illuminance method: " + value);
        };
    }
}
