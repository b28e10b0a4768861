/*
 * Lists the grid layouts known to the climate code and parses their names. It also says which
 * interpolation methods each layout can use and whether the layout is curvilinear.
 */
package fenravo.climate;

import fenravo.models.GridInterpolationMethod;

import java.util.Locale;

/** Supported geospatial grid topologies. */
public enum GridTopology {
    RECTILINEAR_GEOGRAPHIC,
    RECTILINEAR_PROJECTED,
    CURVILINEAR_ROTATED,
    CURVILINEAR_PROJECTED,
    CURVILINEAR_AUXILIARY;

    public static GridTopology parse(String value) {
        if (value == null || value.isBlank()) {
            return RECTILINEAR_GEOGRAPHIC;
        }
        // Only case is folded: the text must otherwise match a constant name exactly, or valueOf
        // throws IllegalArgumentException. For example, "curvilinear_rotated" parses but
        // "curvilinear-rotated" does not.
        return GridTopology.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Methods that require a rectilinear cell are only supported on rectilinear
     * geographic grids; all other methods are supported on every topology.
     */
    public boolean supports(GridInterpolationMethod method) {
        // A null method is reported as unsupported rather than failing.
        if (method == null) {
            return false;
        }
        if (method.requiresRectilinearCell()) {
            return this == RECTILINEAR_GEOGRAPHIC;
        }
        return true;
    }

    public boolean curvilinear() {
        return this == CURVILINEAR_ROTATED
                || this == CURVILINEAR_PROJECTED
                || this == CURVILINEAR_AUXILIARY;
    }
}
