/*
 * The reference solar position for one interval: declination, equation of time, zenith and
 * elevation.
 */
package fenravo.solarqc.validation;

public record SolarReferencePosition(
        double declinationRadians,
        double equationOfTimeMinutes,
        double solarZenithDegrees,
        double solarElevationDegrees
) {}
