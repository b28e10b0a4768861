/*
 * Enumerates the two ground-temperature models and turns user text into one of them; each constant
 * carries the label that toString returns.
 */
package fenravo.functions.ground;

import java.util.Locale;

public enum GroundModel {
    LAWRIE_2003("Lawrie (2003) (EnergyPlus Weather Converter)"),
    KUSUDA_ACHENBACH_1965("Kusuda & Achenbach (1965)");

    /** Alias of LAWRIE_2003. */
    public static final GroundModel FWG_LEGACY = LAWRIE_2003;
    private final String displayName;
    GroundModel(String name) { displayName = name; }
    public String displayName() { return displayName; }
    @Override public String toString() { return displayName; }
    public static GroundModel parse(String value) {
        try {
            String id = value.trim().toUpperCase(Locale.ROOT);
            // Input is trimmed and upper-cased first, so " lawrie_2003 " parses; FWG_LEGACY is
            // matched by hand because valueOf knows only the declared constants.
            return "FWG_LEGACY".equals(id) ? LAWRIE_2003 : valueOf(id);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Ground method must be LAWRIE_2003 or KUSUDA_ACHENBACH_1965 (FWG_LEGACY is accepted as an alias)", ex);
        }
    }
}
