/*
 * Validates user ground-temperature options and converts them between flat key/value input,
 * command-line style arguments and an audit map. parse turns string values into numbers and passes
 * them to the compact constructor, which enforces every cross-field rule; arguments and toMap then
 * render a valid instance back out. Soil input takes one of three mutually exclusive forms: a
 * preset, a single diffusivity, or conductivity, density and specific heat together. Supplying
 * none of them means automatic.
 */
package fenravo.functions.ground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public record GroundOptions(
        GroundModel method,
        Double diffusivityM2S,
        Double conductivityWMK,
        Double densityKgM3,
        Double specificHeatJKgK,
        List<Double> depthsM,
        double surfaceOffsetC,
        GroundSoilPreset soilPreset) {

    /**
     * Constructor for callers without a preset; soilPreset becomes null.
     */
    public GroundOptions(GroundModel method, Double diffusivityM2S, Double conductivityWMK,
            Double densityKgM3, Double specificHeatJKgK, List<Double> depthsM, double surfaceOffsetC) {
        this(method, diffusivityM2S, conductivityWMK, densityKgM3, specificHeatJKgK, depthsM,
                surfaceOffsetC, null);
    }

    /**
     * The first key is the preset and the rest are custom properties; parse depends on this order
     * when it skips the first key.
     */
    public static final List<String> SOIL_INPUT_KEYS = List.of(
            "ground_soil_preset", "ground_diffusivity_m2_s", "ground_conductivity_w_m_k",
            "ground_density_kg_m3", "ground_specific_heat_j_kg_k");
    public static final List<String> KEYS = List.of(
        "ground_method", "ground_soil_preset",
        "ground_diffusivity_m2_s", "ground_conductivity_w_m_k", "ground_density_kg_m3",
        "ground_specific_heat_j_kg_k", "ground_depths_m", "ground_surface_offset_c");
    /**
     * LAWRIE_2003 accepts only this exact list, which is why both factories pass it.
     */
    public static final List<Double> DEFAULT_DEPTHS = List.of(0.5, 2.0, 4.0);
    /**
     * Same value as the HEAVY_DAMP preset diffusivity.
     */
    public static final double ASSUMED_DIFFUSIVITY_M2_S = 6.4516E-7;

    public GroundOptions {
        Objects.requireNonNull(method, "Ground method is required");
        // The list is copied to an immutable one, which also rejects null elements, so the caller
        // cannot change the depths after they pass the checks below.
        depthsM = List.copyOf(Objects.requireNonNull(depthsM, "Ground depths are required"));
        if (depthsM.isEmpty() || depthsM.size() > 20) {
            throw new IllegalArgumentException("Specify 1 to 20 ground depths in m");
        }
        // Starting at -1 lets the first depth be 0. Each later depth must be strictly larger than
        // the previous one and must also differ from it after rounding to float, because apply
        // stores depths as float. For example, 1.0 followed by 1.00000001 is rejected because both
        // round to 1.0f.
        double previous = -1;
        for (double depth : depthsM) {
            if (!Double.isFinite(depth) || depth < 0 || depth > 1_000
                    || depth <= previous || previous >= 0 && (float) depth == (float) previous) {
                throw new IllegalArgumentException(
                        "Ground depths must be distinct, increasing, finite values from 0 to 1000 m");
            }
            previous = depth;
        }
        // A null property means it was not supplied; a supplied value that is zero, negative, NaN
        // or infinite fails.
        for (Double property : new Double[] {diffusivityM2S, conductivityWMK, densityKgM3,
            specificHeatJKgK}) {
            if (property != null && (!Double.isFinite(property) || property <= 0)) {
                throw new IllegalArgumentException("Soil properties must be finite and positive");
            }
        }
        boolean anyThermal = conductivityWMK != null || densityKgM3 != null || specificHeatJKgK != null;
        boolean allThermal = conductivityWMK != null && densityKgM3 != null && specificHeatJKgK != null;
        // The preset check runs first, so mixing a preset with any custom value gets the more
        // specific message.
        if (soilPreset != null && (anyThermal || diffusivityM2S != null)) {
            throw new IllegalArgumentException("Specify a soil preset OR custom soil properties");
        }
        if (anyThermal && !allThermal) {
            throw new IllegalArgumentException("Supply conductivity, density and specific heat together");
        }
        if (anyThermal && diffusivityM2S != null) {
            throw new IllegalArgumentException("Specify either diffusivity or conductivity/density/specific heat");
        }
        // The derived diffusivity k/(rho*c) must also be in range. For example, 1.5/1500/1000
        // gives 1e-6 m2/s and passes, while 0.001/1e6/1e6 gives 1e-15 and fails.
        if (allThermal) {
            requireDiffusivity(conductivityWMK / densityKgM3 / specificHeatJKgK);
        }
        if (diffusivityM2S != null) requireDiffusivity(diffusivityM2S);
        if (!Double.isFinite(surfaceOffsetC) || Math.abs(surfaceOffsetC) > 100) {
            throw new IllegalArgumentException(
                    "Surface-to-air mean offset must be finite and within -100 to 100 C");
        }
        // LAWRIE_2003 takes no tuning: any soil input, a non-zero offset or a depth list other
        // than DEFAULT_DEPTHS is rejected.
        if (method == GroundModel.LAWRIE_2003 && (soilPreset != null || anyThermal || diffusivityM2S != null
                || surfaceOffsetC != 0 || !depthsM.equals(DEFAULT_DEPTHS))) {
            throw new IllegalArgumentException(
                    "Soil presets, custom soil, offset and depths require KUSUDA_ACHENBACH_1965");
        }
    }

    /**
     * The range is inclusive at both ends, and NaN fails through the isFinite check.
     */
    static void requireDiffusivity(double value) {
        if (!Double.isFinite(value) || value < 1e-12 || value > 1) {
            throw new IllegalArgumentException("Soil diffusivity must be within 1e-12 to 1 m2/s");
        }
    }

    public static GroundOptions legacy() {
        return new GroundOptions(GroundModel.LAWRIE_2003, null, null, null, null, DEFAULT_DEPTHS, 0);
    }

    public static GroundOptions kusuda() {
        return new GroundOptions(GroundModel.KUSUDA_ACHENBACH_1965, null, null, null, null, DEFAULT_DEPTHS, 0);
    }

    /**
     * Keys keep insertion order. Custom properties that were not supplied appear as null values
     * instead of missing keys, and preset details are added only when a preset is set.
     */
    public Map<String, Object> toMap() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("method", method.name());
        values.put("methodDisplayName", method.displayName());
        values.put("diffusivityM2S", diffusivityM2S);
        values.put("conductivityWMK", conductivityWMK);
        values.put("densityKgM3", densityKgM3);
        values.put("specificHeatJKgK", specificHeatJKgK);
        values.put("depthsM", depthsM);
        values.put("surfaceToAirMeanOffsetC", surfaceOffsetC);
        if (soilPreset != null) {
            values.put("soilPresetId", soilPreset.id());
            values.put("soilPresetDisplayName", soilPreset.displayName());
            values.put("soilPresetCatalogRevision", GroundSoilPreset.CATALOG_REVISION);
            values.put("soilPresetReference", GroundSoilPreset.REFERENCE);
            values.put("soilPresetReferenceUrl", GroundSoilPreset.REFERENCE_URL);
            values.put("soilPresetRepresentationNote", soilPreset.representationNote());
        }
        return values;
    }

    public List<String> arguments() {
        ArrayList<String> values = new ArrayList<>();
        values.add("-ground_method=" + method.name());
        // Legacy accepts no other options, so only the method is emitted.
        if (method == GroundModel.LAWRIE_2003) return List.copyOf(values);
        // With no custom soil, the preset is written, as automatic when it is null; for example,
        // kusuda() yields -ground_soil_preset=automatic. A null conductivity implies all three
        // thermal values are null, by the constructor's rules.
        if (soilPreset != null || diffusivityM2S == null && conductivityWMK == null) {
            values.add("-ground_soil_preset=" + (soilPreset == null ? "automatic" : soilPreset.id()));
        }
        if (diffusivityM2S != null) values.add("-ground_diffusivity_m2_s=" + diffusivityM2S);
        // The constructor guarantees that density and specific heat are non-null whenever
        // conductivity is present.
        if (conductivityWMK != null) {
            values.add("-ground_conductivity_w_m_k=" + conductivityWMK);
            values.add("-ground_density_kg_m3=" + densityKgM3);
            values.add("-ground_specific_heat_j_kg_k=" + specificHeatJKgK);
        }
        // For example, [0.5, 2.0, 4.0] becomes -ground_depths_m=0.5,2.0,4.0.
        values.add("-ground_depths_m=" + depthsM.stream().map(Object::toString).collect(Collectors.joining(",")));
        values.add("-ground_surface_offset_c=" + surfaceOffsetC);
        return List.copyOf(values);
    }

    /**
     * Missing keys fall back to defaults: ground_method becomes LAWRIE_2003, depths become
     * DEFAULT_DEPTHS and the offset becomes 0. Malformed numbers throw NumberFormatException.
     */
    public static GroundOptions parse(Map<String, String> values) {
        String depths = values.get("ground_depths_m");
        String soilPreset = values.get("ground_soil_preset");
        // This check is needed here as well as in the constructor, because automatic becomes a
        // null preset that the constructor cannot tell apart from no preset.
        if (soilPreset != null && SOIL_INPUT_KEYS.stream().skip(1)
                .anyMatch(values::containsKey)) {
            throw new IllegalArgumentException(
                    "ground_soil_preset (including automatic) cannot be combined with custom soil properties");
        }
        return new GroundOptions(
            GroundModel.parse(values.getOrDefault("ground_method", GroundModel.LAWRIE_2003.name())),
                number(values, "ground_diffusivity_m2_s"), number(values, "ground_conductivity_w_m_k"),
                number(values, "ground_density_kg_m3"), number(values, "ground_specific_heat_j_kg_k"),
                depths == null ? DEFAULT_DEPTHS : Arrays.stream(depths.split(",", -1))
                        .map(String::trim).map(Double::valueOf).toList(),
                values.containsKey("ground_surface_offset_c")
                        ? Double.parseDouble(values.get("ground_surface_offset_c")) : 0,
                soilPreset == null || "automatic".equalsIgnoreCase(soilPreset.trim())
                        ? null : GroundSoilPreset.parse(soilPreset));
    }

    /**
     * Returns null for an absent key so that the constructor sees the value as not supplied; an
     * empty or non-numeric value throws NumberFormatException.
     */
    private static Double number(Map<String, String> values, String key) {
        return values.containsKey(key) ? Double.valueOf(values.get(key)) : null;
    }
}
