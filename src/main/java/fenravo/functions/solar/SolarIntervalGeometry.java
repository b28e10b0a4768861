/*
 * Carries the solar geometry of one EPW interval as the rest of the program reads it: the
 * extraterrestrial horizontal and direct-normal exposures in Wh/m², the cosine of the zenith
 * averaged over the whole interval and taken at its midpoint, the sunlit share of the interval,
 * apparent solar time at the midpoint, a representative zenith for the sunlit part, and the mean
 * extraterrestrial normal irradiance while the sun is up. from copies these out of one
 * AstronomicalGeometry.Interval, so every value comes from that shared integration.
 */
package fenravo.functions.solar;

/**
 * Interval-integrated solar geometry for one EPW record.
 */
public record SolarIntervalGeometry(
        double extraterrestrialHorizontalIrradiationWhM2,
        double extraterrestrialDirectNormalIrradiationWhM2,
        double meanPositiveCosZenith,
        double midpointCosZenith,
        double sunlitFraction,
        double apparentSolarTimeAtMidpointHours,
        double representativeSolarZenithRadians,
        double meanSunlitExtraterrestrialDirectNormalWm2
) {

    /**
     * The representative zenith is the arc cosine of the cosine averaged over sunlit time only,
     * so a half-sunlit sunrise hour is judged by its sunlit minutes rather than by a mean pulled
     * down by darkness; a dark interval gives π/2, the horizon. Apparent solar time is 12 at an
     * hour angle of 0 and 11 at −15°.
     */
    static SolarIntervalGeometry from(final AstronomicalGeometry.Interval interval) {
        final double sunlitMean = Math.max(0d, Math.min(1d, interval.sunlitMean()));
        return new SolarIntervalGeometry(interval.n10(), interval.n11(), interval.projection(),
                interval.midpoint(), interval.sunlitFraction(), 12d + interval.hourAngle() / 15d,
                Math.acos(sunlitMean), interval.meanSunlitNormal());
    }

    /**
     * True when any part of the interval has the sun above the horizon.
     */
    public boolean isSunlit() {
        return sunlitFraction > 0d;
    }

    /**
     * 90° minus the representative zenith, so it stays within 0° to 90°.
     */
    public double representativeSolarAltitudeDegrees() {
        return Math.max(0d, Math.min(90d, 90d - Math.toDegrees(representativeSolarZenithRadians)));
    }
}
