/*
 * Derives Perez sky parameters for one interval from its geometry, dew point, and direct and
 * diffuse irradiance. It returns an invalid context whenever an input or a result cannot support
 * the ratios.
 */
package fenravo.functions.solar;

public final class PerezSkyCalculator {

    private PerezSkyCalculator() {
    }

    public static PerezSkyContext calculate(
            final SolarIntervalGeometry geometry,
            final double dewPointCelsius,
            final double directNormalRadiation,
            final double diffuseHorizontalRadiation) {
        // Diffuse irradiance must be strictly positive because it divides the clearness ratio;
        // direct normal irradiance may be zero.
        if (!geometry.isSunlit()
                || !Double.isFinite(dewPointCelsius)
                || !Double.isFinite(directNormalRadiation)
                || !Double.isFinite(diffuseHorizontalRadiation)
                || directNormalRadiation < 0.0
                || diffuseHorizontalRadiation <= 0.0
                || geometry.meanSunlitExtraterrestrialDirectNormalWm2() <= 0.0) {
            return PerezSkyContext.invalid();
        }

        final double altitude = Math.max(0.0, geometry.representativeSolarAltitudeDegrees());
        final double zenith = geometry.representativeSolarZenithRadians();
        // Precipitable water from dew point, e.g. 10 °C gives exp(0.625) ≈ 1.87.
        final double precipitableWater = Math.exp(0.07 * dewPointCelsius - 0.075);
        final double airMass = OpticalAirMass.relativeFromSolarAltitude((float) altitude);
        final double brightness = diffuseHorizontalRadiation * airMass
                / geometry.meanSunlitExtraterrestrialDirectNormalWm2();
        // The zenith angle is in radians. With no direct irradiance the ratio is 1, so clearness
        // is (1 + zenithTerm)/(1 + zenithTerm) = 1, which is category 1.
        final double zenithTerm = 1.041 * Math.pow(zenith, 3.0);
        final double clearness = ((diffuseHorizontalRadiation + directNormalRadiation)
                / diffuseHorizontalRadiation + zenithTerm) / (1.0 + zenithTerm);
        if (!Double.isFinite(brightness) || brightness <= 0.0 || !Double.isFinite(clearness)) {
            return PerezSkyContext.invalid();
        }

        final int category = PerezSkyClearness.category((float) clearness);
        return new PerezSkyContext(true, altitude, zenith, precipitableWater,
                brightness, clearness, category);
    }
}
