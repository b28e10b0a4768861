/*
 * Converts solar altitude to relative optical air mass with a closed-form fit; PerezFunctions and
 * PerezSkyCalculator both call it.
 */
package fenravo.functions.solar;

import fenravo.Constants;

public final class OpticalAirMass {

    private OpticalAirMass() {
    }

    /**
     * Relative optical air mass for a solar altitude in degrees; 1 at the zenith and 38 at the horizon.
     */
    public static float relativeFromSolarAltitude(final float solarAltitudeDegrees) {
        if (solarAltitudeDegrees < 0.0f || solarAltitudeDegrees > 90.0f) {
            throw new IllegalArgumentException("Solar altitude angle must be between 0.0 and 90.0 degrees, got: " + solarAltitudeDegrees);
        }
        if (solarAltitudeDegrees == 90.0f) {
            return 1.0f;
        }
        // Only an altitude of exactly 0 reaches here; the formula would give about 37.9, so 38 is
        // returned directly.
        if (solarAltitudeDegrees <= 0.0f) {
            return 38.0f;
        }
        final double angleRad = Math.toRadians(solarAltitudeDegrees);
        final double sinAngle = Math.sin(angleRad);
        final double am = 1.0 / (sinAngle + Constants.AIR_MASS_COEFFICIENT
                * Math.pow(solarAltitudeDegrees + Constants.AIR_MASS_OFFSET, Constants.AIR_MASS_EXPONENT));
        return (float) am;
    }
}
