/*
 * Lists the named soil types a user may choose. Each has a lowercase id used in input, a display
 * label and a thermal diffusivity in m2/s that stands in for custom soil properties. parse maps
 * text to a preset by id. GroundOptions.toMap copies the static reference strings and
 * representationNote into the audit when a preset is chosen.
 */
package fenravo.functions.ground;

import java.util.Locale;

public enum GroundSoilPreset {
    HEAVY_SATURATED("heavy_saturated", "Heavy soil, saturated", 0.000000904),
    /**
     * Same value as GroundOptions.ASSUMED_DIFFUSIVITY_M2_S.
     */
    HEAVY_DAMP("heavy_damp", "Heavy soil, damp", 0.00000064516),
    HEAVY_DRY("heavy_dry", "Heavy soil, dry", 0.000000516),
    LIGHT_DRY("light_dry", "Light soil, dry", 0.00000028);

    public static final String CATALOG_REVISION = "fwg-soil-presets-v1";
    public static final String REFERENCE =
            "EnergyPlus 8.2 Engineering Reference, Earthtube soil diffusivity table";
    public static final String REFERENCE_URL =
            "https://bigladdersoftware.com/epx/docs/8-2/engineering-reference/" +
            "zone-equipment-and-zone-forced-air-units.html#earthtube";

    private final String id;
    private final String displayName;
    private final double diffusivityM2S;

    GroundSoilPreset(String id, String displayName, double diffusivityM2S) {
        this.id = id;
        this.displayName = displayName;
        this.diffusivityM2S = diffusivityM2S;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public double diffusivityM2S() { return diffusivityM2S; }

    /**
     * Only HEAVY_DAMP has a dedicated note; every other preset shares the generic text.
     */
    public String representationNote() {
        return this == HEAVY_DAMP
                ? "FWG uses its existing 6.4516e-7 m2/s fallback, which rounds to the published nominal 6.45e-7 m2/s; the extra digits preserve compatibility, not greater physical accuracy."
                : "Nominal annual-average diffusivity; use site-specific measured properties instead when available.";
    }

    public static GroundSoilPreset parse(String value) {
        // Matching ignores case and surrounding spaces. Null and unknown text both end in the
        // exception below. The word automatic is not a preset here; GroundOptions.parse handles it
        // before calling this method.
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (GroundSoilPreset preset : values()) {
            if (preset.id.equals(id)) return preset;
        }
        throw new IllegalArgumentException("Unknown ground_soil_preset: " + value
                + ". Use automatic, heavy_saturated, heavy_damp, heavy_dry or light_dry.");
    }

    @Override public String toString() { return displayName; }
}
