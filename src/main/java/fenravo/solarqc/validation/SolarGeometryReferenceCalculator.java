/*
 * Independent solar position at the solar midpoint of an EPW interval, used only to check the
 * production geometry. It follows the low-precision Astronomical Almanac algorithm as given by
 * Michalsky (1988): ecliptic longitude from mean longitude and anomaly, right ascension and
 * declination from the obliquity, and the hour angle from Greenwich mean sidereal time rather
 * than from an equation of time, so it shares no step with AstronomicalGeometry. The equation of
 * time is reported as mean longitude minus right ascension. No refraction is applied, matching
 * the geometric zenith used in production.
 */
package fenravo.solarqc.validation;

import fenravo.epw.EpwInterval;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Reference solar position for validating the production solar geometry.
 */
public final class SolarGeometryReferenceCalculator {

    private SolarGeometryReferenceCalculator() {
    }

    public static SolarReferencePosition calculate(EpwInterval interval, double latitude,
                                                   double longitude, double timezone) {
        // The solar midpoint is local standard time, so the fixed offset is removed to reach UT.
        LocalDateTime utc = interval.solarMidpointLST()
                .minusNanos(Math.round(timezone * 3_600_000_000_000.0));
        double julianDate = 2_440_587.5 + (utc.toEpochSecond(ZoneOffset.UTC) + utc.getNano() / 1.0e9) / 86_400.0;
        // Days from J2000.0 (2000-01-01 12:00 UT), fractional day included.
        double n = julianDate - 2_451_545.0;
        double meanLongitude = mod(280.460 + 0.9856474 * n, 360.0);
        double meanAnomaly = Math.toRadians(mod(357.528 + 0.9856003 * n, 360.0));
        double eclipticLongitude = Math.toRadians(mod(meanLongitude + 1.915 * Math.sin(meanAnomaly)
                + 0.020 * Math.sin(2.0 * meanAnomaly), 360.0));
        double obliquity = Math.toRadians(23.439 - 0.0000004 * n);
        double rightAscension = Math.toDegrees(Math.atan2(Math.cos(obliquity) * Math.sin(eclipticLongitude),
                Math.cos(eclipticLongitude)));
        rightAscension = mod(rightAscension, 360.0);
        double declination = Math.asin(Math.sin(obliquity) * Math.sin(eclipticLongitude));
        // Greenwich mean sidereal time in hours; the 0.0657… term is the sidereal day's excess
        // over the solar day, and the UT hour supplies the rest. East longitude adds 1 h per 15°.
        double hour = utc.getHour() + utc.getMinute() / 60.0 + utc.getSecond() / 3600.0
                + utc.getNano() / 3_600_000_000_000.0;
        double greenwichSidereal = mod(6.697375 + 0.0657098242 * n + hour, 24.0);
        double localSidereal = mod(greenwichSidereal + longitude / 15.0, 24.0);
        double hourAngle = Math.toRadians(signed(localSidereal * 15.0 - rightAscension));
        double lat = Math.toRadians(latitude);
        double sine = Math.sin(declination) * Math.sin(lat)
                + Math.cos(declination) * Math.cos(lat) * Math.cos(hourAngle);
        double elevation = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, sine))));
        // Four minutes of time per degree; for example L − α = −0.5° gives −2 minutes.
        double equationOfTime = 4.0 * signed(meanLongitude - rightAscension);
        return new SolarReferencePosition(declination, equationOfTime, 90.0 - elevation, elevation);
    }

    private static double mod(double x, double m) {
        return ((x % m) + m) % m;
    }

    /**
     * Wraps an angle in degrees into [−180, 180).
     */
    private static double signed(double degrees) {
        return mod(degrees + 180.0, 360.0) - 180.0;
    }
}
