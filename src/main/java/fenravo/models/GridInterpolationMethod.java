/*
 * Lists the climate-grid interpolation methods in menu order. Each constant carries the short CLI
 * token used by -grid_interpolation_method (and as the key of validator weight maps), a display
 * name, and whether it needs an enclosing rectilinear cell. parse accepts a token or a constant
 * name in any case.
 */
package fenravo.models;

import java.util.Locale;

public enum GridInterpolationMethod {
    GEODESIC_IDW_4("IDW", "Geodesic IDW (4 nearest)", false),
    RECTILINEAR_BILINEAR("BI", "Rectilinear bilinear", true),
    UNWEIGHTED_MEAN_4("AVG4P", "Unweighted mean (4 nearest)", false),
    NEAREST_GRID_POINT("NP", "Nearest grid point", false),
    STRUCTURED_CELL_INTERPOLATION("SCI", "Adaptive structured-cell interpolation", false),
    STRUCTURED_GRID_BILINEAR("SGBI", "Strict structured-grid bilinear interpolation", false),
    STRUCTURED_TRIANGULAR_BARYCENTRIC("STBI", "Structured-grid triangular barycentric interpolation", false);

    private final String cliToken;
    private final String displayName;
    private final boolean requiresRectilinearCell;

    GridInterpolationMethod(String cliToken, String displayName, boolean requiresRectilinearCell) {
        this.cliToken = cliToken;
        this.displayName = displayName;
        this.requiresRectilinearCell = requiresRectilinearCell;
    }

    public String cliToken() { return cliToken; }

    public String displayName() { return displayName; }

    /** Only rectilinear bilinear needs the enclosing cell of a rectilinear geographic grid. */
    public boolean requiresRectilinearCell() { return requiresRectilinearCell; }

    /**
     * Trims and upper-cases the text, then matches a CLI token ("idw") or a constant name
     * ("geodesic_idw_4"). Null or unmatched text throws IllegalArgumentException.
     */
    public static GridInterpolationMethod parse(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        for (GridInterpolationMethod method : values()) {
            if (method.cliToken.equals(normalized) || method.name().equals(normalized)) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unknown grid interpolation method: " + value);
    }
}
