/*
 * Small numeric helpers shared by the decomposition models. clamp bounds a value to a closed range;
 * a NaN value passes through unchanged, so callers replace missing inputs before clamping.
 */
package fenravo.solarqc.decomposition;

/// Numeric helpers for the solar decomposition models.
final class ModelMath {
    private ModelMath() {
    }

    static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
