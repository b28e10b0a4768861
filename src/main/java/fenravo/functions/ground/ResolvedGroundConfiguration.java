/*
 * Chooses the soil thermal diffusivity the ground model uses and records its source. resolve
 * follows a fixed precedence: the LAWRIE_2003 method forces the assumed value, then come a soil
 * preset, an explicit diffusivity, user conductivity with density and specific heat, and the
 * source EPW header's soil properties, with the assumed value plus a notice as the last resort.
 * resolveSource reads the header from an EPW file before calling resolve, and toMap flattens the
 * result together with the options for reporting.
 */
package fenravo.functions.ground;

import fenravo.epw.EPW_Ground_Temperatures;
import fenravo.epw.EPW_Ground_Temperatures_Depth;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReader;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Auditable ground options and effective homogeneous-soil parameters. */
public record ResolvedGroundConfiguration(
        GroundOptions options, double diffusivityM2S, Double conductivityWMK, Double densityKgM3,
        Double specificHeatJKgK, String parameterSource, List<String> notices)
{
    /**
     * Every path, including presets and header values, passes its diffusivity through
     * GroundOptions.requireDiffusivity here; List.copyOf makes notices immutable and rejects a
     * null list or null entries.
     */
    public ResolvedGroundConfiguration
    {
        Objects.requireNonNull(options);
        GroundOptions.requireDiffusivity(diffusivityM2S);
        notices = List.copyOf(notices);
    }

    /** Resolves from the source EPW header; a malformed EPW is reported rather than replaced by defaults. */
    public static ResolvedGroundConfiguration resolveSource(final GroundOptions options, final Path source)
    {
        try
        {
            return resolve(options, new EpwReader().read(source).getGroundTemperatures());
        }
        catch (EpwParseException ex)
        {
            // Only parse failures are rewrapped; any other exception from reading the file
            // propagates unchanged.
            throw new IllegalArgumentException("Cannot read source soil properties: " + ex.getMessage(), ex);
        }
    }

    public static ResolvedGroundConfiguration resolve(final GroundOptions options,
                                                      final EPW_Ground_Temperatures header)
    {
        if (options.method() == GroundModel.LAWRIE_2003)
            return assumed(options, "LAWRIE_2003_FIXED_ASSUMPTION", List.of());
        if (options.soilPreset() != null)
            return new ResolvedGroundConfiguration(options, options.soilPreset().diffusivityM2S(),
                    null, null, null, "SOIL_PRESET", List.of(options.soilPreset().representationNote()));
        if (options.diffusivityM2S() != null)
            return new ResolvedGroundConfiguration(options, options.diffusivityM2S(),
                    null, null, null, "USER_DIFFUSIVITY", List.of());
        // Density and specific heat also come from options, and properties derives the diffusivity
        // as conductivity / density / specific heat.
        if (options.conductivityWMK() != null)
            return properties(options, options.conductivityWMK(), options.densityKgM3(),
                    options.specificHeatJKgK(), "USER_SOIL_PROPERTIES");

        // source keeps the first fully valid depth row; the header values are used only if at
        // least one row parsed and every row was valid and matched that first row.
        double[] source = null;
        boolean incomplete = false, inconsistent = false, present = false;
        if (header != null && header.getNn_ground_temperatures_depth() != null)
        {
            for (EPW_Ground_Temperatures_Depth row : header.getNn_ground_temperatures_depth())
            {
                if (row == null) { incomplete = true; continue; }
                String[] text = {row.getN2_soil_conductivity(), row.getN3_soil_density(),
                        row.getN4_soil_specific_heat()};
                // present is set before parsing, so a row whose text then fails to parse still
                // picks the "invalid or inconsistent" notice rather than the "no properties" one.
                present |= Arrays.stream(text).anyMatch(v -> v != null && !v.isBlank());
                try
                {
                    // A null or blank field makes Double.parseDouble throw, and the catch below
                    // turns that, non-positive values and a rejected diffusivity into incomplete;
                    // for example 1.2 W/m·K, 1500 kg/m³ and 800 J/kg·K give 1.0e-6 m²/s.
                    final double[] values = Arrays.stream(text).mapToDouble(Double::parseDouble).toArray();
                    if (!Arrays.stream(values).allMatch(v -> Double.isFinite(v) && v > 0.0))
                        throw new IllegalArgumentException();
                    GroundOptions.requireDiffusivity(values[0] / values[1] / values[2]);
                    // Later rows must match the first within a relative tolerance of 1e-9 of the
                    // larger value, which is positive because both rows passed the check above.
                    if (source == null) source = values;
                    else for (int i = 0; i < 3; i++)
                        if (Math.abs(values[i] - source[i]) > 1.0e-9 * Math.max(values[i], source[i]))
                            inconsistent = true;
                }
                catch (RuntimeException ex) { incomplete = true; }
            }
        }
        // A missing header or an empty depth list leaves source null, so those cases also fall
        // through to the assumed value.
        if (source != null && !incomplete && !inconsistent)
            return properties(options, source[0], source[1], source[2], "SOURCE_EPW_SOIL_PROPERTIES");
        String notice = present
                ? "Incomplete, invalid or inconsistent source EPW soil properties; assumed diffusivity used."
                : "Source EPW supplies no complete soil properties; assumed diffusivity used.";
        return assumed(options, "ASSUMED_LEGACY_EQUIVALENT_DIFFUSIVITY", List.of(notice));
    }

    private static ResolvedGroundConfiguration properties(final GroundOptions options, final double conductivity,
                                                          final double density, final double specificHeat,
                                                          final String source)
    {
        return new ResolvedGroundConfiguration(options, conductivity / density / specificHeat,
                conductivity, density, specificHeat, source, List.of());
    }

    private static ResolvedGroundConfiguration assumed(final GroundOptions options, final String source,
                                                       final List<String> notices)
    {
        // Fixed diffusivity with no soil properties behind it, shared by the LAWRIE_2003 path and
        // the header fallback.
        return new ResolvedGroundConfiguration(options, 6.4516e-07, null, null, null,
                source, notices);
    }

    public Map<String, Object> toMap()
    {
        // Option entries come first in their own order and the resolved fields are appended after
        // them; a key already in the options map would be overwritten in place, and unset soil
        // properties appear as null values.
        final LinkedHashMap<String, Object> map = new LinkedHashMap<>(options.toMap());
        map.put("effectiveDiffusivityM2S", diffusivityM2S);
        map.put("conductivityWMK", conductivityWMK);
        map.put("densityKgM3", densityKgM3);
        map.put("specificHeatJKgK", specificHeatJKgK);
        map.put("parameterSource", parameterSource);
        map.put("notices", notices);
        return map;
    }
}
