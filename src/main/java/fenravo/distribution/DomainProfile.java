/*
 * Normalises a distribution's domain description when the record is built and turns it into a
 * readable resolution label. The compact constructor defaults a blank type to global, trims the
 * text fields, rejects negative spacings and requires a grid domain for any non-global type, so
 * regional() and resolutionLabel() can rely on those checks. A spacing of zero is treated as
 * unknown and drops that part of the label.
 */
package fenravo.distribution;

import java.util.Locale;

/**
 * Describes whether a distribution is global or belongs to a regional CORDEX domain.
 *
 * <p>A record keeps the domain identifier, nominal grid spacing and an
 * approximate physical spacing. Regional entries fail validation when the CORDEX
 * domain identifier is blank.</p>
 *
 */
public record DomainProfile(
        String type,
        String region,
        String gridDomain,
        double nominalGridSpacingDegrees,
        double approximateGridSpacingKm
) {
    /**
     * Validates and normalises a distribution domain-resolution profile.
     *
     * @param type equals {@code "global"} or a CORDEX-style regional type
     * @param region human-readable domain label, if any
     * @param gridDomain CORDEX domain-resolution identifier required for regional releases
     * @param nominalGridSpacingDegrees nominal spacing in decimal degrees
     * @param approximateGridSpacingKm approximate physical spacing in kilometres
     */
    public DomainProfile {
        // A null or blank type becomes global; any other casing such as GLOBAL is kept as given
        // but still counts as global, because every later check ignores case.
        type = type == null || type.isBlank() ? "global" : type.trim();
        region = region == null ? "" : region.trim();
        gridDomain = gridDomain == null ? "" : gridDomain.trim();
        if (nominalGridSpacingDegrees < 0.0 || approximateGridSpacingKm < 0.0) {
            throw new IllegalArgumentException("Grid spacings must be non-negative");
        }
        // This runs after trimming, so a grid domain made only of spaces is rejected; global
        // profiles may leave it empty.
        if (!"global".equalsIgnoreCase(type) && gridDomain.isBlank()) {
            throw new IllegalArgumentException("Regional distributions require a CORDEX domain-resolution identifier");
        }
    }

    /**
     * Returns whether the profile is restricted to a named regional domain.
     *
     * @return {@code true} for a regional profile
     */
    public boolean regional() {
        return !"global".equalsIgnoreCase(type);
    }

    /**
     * Formats the domain-resolution label.
     *
     * @return a compact identifier-plus-spacing label such as {@code NAM-22,
     *     nominal 0.22° (approximately 22.0 km)}
     */
    public String resolutionLabel() {
        // Global profiles always take this branch and report no spacing, even when spacings were
        // supplied.
        if (!regional() || gridDomain.isBlank()) {
            return "model-dependent native global grids";
        }
        // A zero spacing means unknown, so only the identifier is returned, for example NAM-22.
        if (nominalGridSpacingDegrees <= 0.0) {
            return gridDomain;
        }
        // Locale.ROOT keeps a dot as the decimal separator under any default locale; 0.5 prints as
        // 0.50°.
        String degrees = String.format(Locale.ROOT, "%.2f°", nominalGridSpacingDegrees);
        if (approximateGridSpacingKm <= 0.0) {
            return gridDomain + ", nominal " + degrees;
        }
        // Kilometres keep one decimal, so 24.75 prints as 24.8 while the degrees keep two.
        return String.format(Locale.ROOT,
                "%s, nominal %s (approximately %.1f km)",
                gridDomain, degrees, approximateGridSpacingKm);
    }
}
