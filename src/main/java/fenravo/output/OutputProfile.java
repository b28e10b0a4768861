/*
 * Names the output presets shown to users and parses loose text into one of them.
 */
package fenravo.output;

import java.util.Locale;

/** User-facing preset for which summaries and diagnostics a run writes. */
public enum OutputProfile {
    MINIMAL("Minimal — weather files only"),
    STANDARD("Standard — weather, comparison report, and manifests"),
    FULL("Full — all reports, diagnostics, and logs"),
    CUSTOM("Custom — use individual output selections");

    private final String displayName;

    OutputProfile(String displayName) { this.displayName = displayName; }
    public String displayName() { return displayName; }

    public static OutputProfile parse(String value) {
        if (value == null || value.isBlank()) return STANDARD;
        // Case is ignored and hyphens and spaces count as underscores, so "weather-only" selects
        // MINIMAL. Blank or unknown text gives STANDARD, the same default OutputOptions uses for a
        // null profile.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "MINIMAL", "WEATHER_ONLY" -> MINIMAL;
            case "FULL", "ALL" -> FULL;
            case "CUSTOM" -> CUSTOM;
            default -> STANDARD;
        };
    }

    @Override public String toString() { return displayName; }
}
