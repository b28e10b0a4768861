/*
 * Classifies photometric EPW values (columns 16–19) against a per-column missing threshold, either
 * as encoded text values or as physical values before rounding.
 */
package fenravo.epw;

import java.util.Locale;

/** EPW photometric encode/decode contract. */
public final class PhotometricEncoding {
    private PhotometricEncoding() {}
    public static boolean isPhotometric(int column) { return column >= 16 && column <= 19; }
    /**
     * Column 19 uses 9999 and columns 16–18 use 999900, matching the thresholds written into the
     * audit metadata.
     */
    public static double missingThreshold(int column) { return column == 19 ? 9999 : 999900; }
    public static boolean validEncoded(int column, double value) {
        return Double.isFinite(value) && value >= 0 && value < missingThreshold(column);
    }
    public static String classifyEncoded(int column, double value) {
        if (!Double.isFinite(value)) return "INVALID_NONFINITE";
        if (value < 0) return "INVALID_NEGATIVE";
        return value >= missingThreshold(column) ? "INPUT_MISSING_RANGE" : "VALID";
    }
    public static String classifyPhysical(int column, Number value) {
        // Null and NaN mean missing or uncomputed. Infinite and negative values are invalid.
        if (value == null || Double.isNaN(value.doubleValue())) return "MISSING_INPUT_OR_UNCOMPUTED";
        double v = value.doubleValue();
        if (!Double.isFinite(v) || v < 0) return "INVALID_PHYSICAL_VALUE";
        // Rounding to the nearest whole unit decides whether a value is representable. For column
        // 19, 9998.6 rounds to 9999 and is unrepresentable, while 9998.4 stays valid.
        double rounded = Double.parseDouble(String.format(Locale.ROOT, "%.0f", v));
        return rounded >= missingThreshold(column) ? "UNREPRESENTABLE_CALCULATED_VALUE" : "VALID";
    }
}
