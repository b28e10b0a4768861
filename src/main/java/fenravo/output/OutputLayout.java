/*
 * Lists the three ways artifacts are placed under the chosen root, each with the text shown to
 * users, and parses loose text into one of them.
 */
package fenravo.output;

import java.util.Locale;

/** How a run's artifacts are namespaced beneath its selected output root. */
public enum OutputLayout {
    FLAT("Flat (all files in selected folder)"),
    ORGANIZED("Organized semantic subfolders"),
    PER_RUN_ORGANIZED("One organized folder per input EPW");

    private final String displayName;

    OutputLayout(String displayName) { this.displayName = displayName; }
    public String displayName() { return displayName; }

    public static OutputLayout parse(String value) {
        if (value == null || value.isBlank()) return ORGANIZED;
        // Case is ignored and hyphens and spaces count as underscores, so "per-run" maps to
        // PER_RUN_ORGANIZED. Unknown text falls back to ORGANIZED, like blank input.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "FLAT" -> FLAT;
            case "ORGANIZED", "SEMANTIC" -> ORGANIZED;
            case "PER_RUN", "PER_RUN_ORGANIZED", "RUN", "BATCH" -> PER_RUN_ORGANIZED;
            default -> ORGANIZED;
        };
    }

    @Override public String toString() { return displayName; }
}
