/*
 * Static facade that passes each request to the class that does the work: PerezSkyClearness for
 * categories, Perez1990Coefficients for coefficient rows, OpticalAirMass for air mass and
 * PerezLegacyAirMassTable for the deprecated lookup. It holds no state and adds no checks of its
 * own, so any exception comes from the class it calls.
 */
package fenravo.functions.solar;

/**
 * Access to the Perez sky clearness categories, luminous efficacy coefficients and air mass.
 */
public class PerezFunctions {
    /**
     * Categories run from 1 to 8: a value below 1.065 gives 1, a value of 6.2 or more gives 8, and
     * a value equal to a threshold falls into the higher category.
     */
    public static int getDiscreteSkyClearnessCategory(final float skyClearness) {
        return PerezSkyClearness.category(skyClearness);
    }


    /**
     * Returns the global luminous efficacy coefficients for a given sky clearness category.
     *
     * @param category discrete sky clearness category with values in the range [1, 8].
     * @return float array of four coefficients.
     */
    public static float[] getGlobalLuminousEfficacy(final int category) {
        // Throws IllegalArgumentException for categories outside 1–8; the returned array is
        // shared, so callers should only read it.
        return Perez1990Coefficients.global(category);
    }

    /**
     * Returns the diffuse luminous efficacy coefficients for a given sky clearness category.
     *
     * @param category discrete sky clearness category with values in the range [1, 8].
     * @return float array of four coefficients.
     */
    public static float[] getDiffuseLuminousEfficacy(final int category) {
        return Perez1990Coefficients.diffuse(category);
    }

    /**
     * Returns the direct luminous efficacy coefficients for a given sky clearness category.
     *
     * @param category discrete sky clearness category with values in the range [1, 8].
     * @return float array of four coefficients.
     */
    public static float[] getDirectLuminousEfficacy(final int category) {
        return Perez1990Coefficients.direct(category);
    }

    /**
     * Returns the zenith luminance prediction coefficients for a given sky clearness category.
     *
     * @param category discrete sky clearness category with values in the range [1, 8].
     * @return float array of four coefficients.
     */
    public static float[] getZenithLuminancePrediction(final int category) {
        return Perez1990Coefficients.zenith(category);
    }

    /**
     * Calculates the relative air mass from the solar altitude angle [degree].
     *
     * @param solarAltitudeAngle altitude angle of the sun
     * @return relative airmass
     */
    public static float getRelativeOpticalAirMass(final float solarAltitudeAngle) {
        // Throws IllegalArgumentException for altitudes below 0 or above 90; an altitude of 90
        // gives exactly 1 and an altitude of 0 gives 38.
        return OpticalAirMass.relativeFromSolarAltitude(solarAltitudeAngle);

    }

    /**
     * Calculates the relative air mass from the solar altitude angle [degree] with a look-up table.
     *
     * @param solarAltitudeAngle altitude angle of the sun
     * @return relative airmass
     */
    @Deprecated
    public static float getRelativeOpticalAirMassLegacy(final float solarAltitudeAngle) {
        return PerezLegacyAirMassTable.lookup(solarAltitudeAngle);
    }

}
