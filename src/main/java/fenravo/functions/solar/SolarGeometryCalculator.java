/*
 * Computes solar geometry for EPW intervals by handing their solar bounds to AstronomicalGeometry.
 * An interval is placed on the same local-standard-time epoch seconds that the retained SolarQC
 * data uses: its solar start read as if it were UTC. An optional shift in hours moves the whole
 * interval, which the offset searches use to try candidate clock errors. Integration always takes
 * the full-accuracy path (300 s scan, eight Gauss nodes). Invalid locations or offsets throw
 * IllegalArgumentException from AstronomicalGeometry.
 */
package fenravo.functions.solar;

import fenravo.epw.EpwInterval;

import java.time.ZoneOffset;

/**
 * Shared solar geometry for EPW intervals.
 */
public final class SolarGeometryCalculator {

    private SolarGeometryCalculator() {
    }

    public static SolarIntervalGeometry calculate(final EpwInterval interval, final double latitudeDegrees,
                                                  final double longitudeDegrees, final double utcOffsetHours) {
        return calculate(interval, latitudeDegrees, longitudeDegrees, utcOffsetHours, 0d);
    }

    /**
     * A shift of 0.5 evaluates the interval half an hour later than its label says.
     */
    public static SolarIntervalGeometry calculate(final EpwInterval interval, final double latitudeDegrees,
                                                  final double longitudeDegrees, final double utcOffsetHours,
                                                  final double shiftHours) {
        return SolarIntervalGeometry.from(projectionDetails(interval, latitudeDegrees, longitudeDegrees,
                utcOffsetHours, shiftHours));
    }

    /**
     * The raw integration result, including the rise- and fall-weighted cosines that the closure
     * envelope needs.
     */
    public static AstronomicalGeometry.Interval projectionDetails(final EpwInterval interval,
                                                                  final double latitudeDegrees,
                                                                  final double longitudeDegrees,
                                                                  final double utcOffsetHours,
                                                                  final double shiftHours) {
        return new AstronomicalGeometry(latitudeDegrees, longitudeDegrees, utcOffsetHours)
                .integrate(start(interval) + shiftHours * 3_600d, seconds(interval), false);
    }

    /**
     * Zenith cosine at the solar midpoint without the clamp at zero, so a sun below the horizon
     * gives a negative value; validation compares it with the independent reference.
     */
    public static double signedMidpointCosZenith(final EpwInterval interval, final double latitudeDegrees,
                                                 final double longitudeDegrees, final double utcOffsetHours) {
        return new AstronomicalGeometry(latitudeDegrees, longitudeDegrees, utcOffsetHours)
                .position(start(interval) + seconds(interval) / 2d).cosine();
    }

    private static double start(final EpwInterval interval) {
        return interval.solarStartLST().toEpochSecond(ZoneOffset.UTC)
                + interval.solarStartLST().getNano() / 1.0e9;
    }

    private static double seconds(final EpwInterval interval) {
        return interval.duration().toNanos() / 1.0e9;
    }
}
