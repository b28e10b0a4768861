/*
 * Computes, for one UTC instant and site, the zenith cosine and angle, apparent solar time,
 * extraterrestrial horizontal irradiance and a clear-sky GHI estimate for the Engerer2 hourly
 * model. atUtc derives the equation of time, hour angle and declination from day of year and
 * fractional hour. It then projects the irradiance terms by the zenith cosine. Out-of-range
 * coordinates, offsets or a null interval or instant give null rather than throwing.
 */
package fenravo.solarqc.decomposition;

import fenravo.epw.EpwInterval;

import java.time.LocalDateTime;

/// Engerer2 reference predictors at an interval midpoint, evaluated in UTC. EPW solar midpoints are local
/// standard time, so [#calculate] first subtracts the site offset before passing the UTC instant to [#atUtc].
public record Engerer2ReferencePredictors(LocalDateTime utcMidpoint, double cosZenith, double zenithDegrees,
        double apparentSolarTimeHours, double extraterrestrialHorizontalWm2, double clearSkyGhiWm2) {
    public static final String REFERENCE_REVISION = "bf2ab60f5dbf39c8fb1a8b03aca62264815eb35c";
    /**
     * Solar constant in W/m2 that scales the extraterrestrial irradiance.
     */
    private static final double SOLAR_CONSTANT_WM2 = 1366.1;

    public static Engerer2ReferencePredictors calculate(EpwInterval interval, double latitudeDegrees,
            double longitudeDegrees, double utcOffsetHours) {
        // UTC offsets are accepted only from -12 to +14 hours.
        if (interval == null || !Double.isFinite(latitudeDegrees) || !Double.isFinite(longitudeDegrees)
                || !Double.isFinite(utcOffsetHours)
                || Math.abs(latitudeDegrees) > 90.0
                || Math.abs(longitudeDegrees) > 180.0
                || utcOffsetHours < -12.0 || utcOffsetHours > 14.0) return null;
        LocalDateTime utc = interval.solarMidpointLST()
                .minusNanos(Math.round(utcOffsetHours * 3_600_000_000_000.0));
        return atUtc(utc, latitudeDegrees, longitudeDegrees);
    }

    public static Engerer2ReferencePredictors atUtc(LocalDateTime utc, double latitudeDegrees, double longitudeDegrees) {
        if (utc == null || !Double.isFinite(latitudeDegrees) || !Double.isFinite(longitudeDegrees)
                || Math.abs(latitudeDegrees) > 90.0 || Math.abs(longitudeDegrees) > 180.0) return null;
        int day = utc.getDayOfYear();
        // Fractional UTC hour including seconds and nanoseconds, so 07:30:00 gives 7.5.
        double hour = utc.getHour() + utc.getMinute() / 60.0 + utc.getSecond() / 3600.0 + utc.getNano() / 3_600_000_000_000.0;
        double beta = Math.toRadians(360.0 * (day - 1) / 365.242);
        double equationOfTimeMinutes = 0.258 * Math.cos(beta) - 7.416 * Math.sin(beta)
                - 3.648 * Math.cos(2.0 * beta) - 9.228 * Math.sin(2.0 * beta);
        // Solar noon in UTC hours: at longitude 15° east with zero equation of time it falls at
        // 11:00.
        double solarNoonUtc = 12.0 - longitudeDegrees / 15.0 - (equationOfTimeMinutes / 60.0);
        double hourAngle = 15.0 * (hour - solarNoonUtc);
        // An hour angle pushed past ±180° by a UTC day boundary is shifted one full turn, keeping
        // apparent solar time near 0 to 24 hours.
        if (hourAngle >= 180.0) hourAngle -= 360.0;
        if (hourAngle <= -180.0) hourAngle += 360.0;

        double phase = 2.0 * Math.PI / 365.0 * (day + hour / 24.0 - 1.0);
        // Declination in radians from a Fourier series in the yearly phase.
        double declination = 0.006918
                - 0.399912 * Math.cos(phase) + 0.070257 * Math.sin(phase)
                - 0.006758 * Math.cos(2.0 * phase) + 0.000907 * Math.sin(2.0 * phase)
                - 0.002697 * Math.cos(3.0 * phase) + 0.00148 * Math.sin(3.0 * phase);
        double latitude = Math.toRadians(latitudeDegrees);
        double cosine = Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.cos(Math.toRadians(hourAngle));
        // Clamping removes rounding excess so acos never returns NaN.
        cosine = Math.max(-1.0, Math.min(1.0, cosine));
        double zenith = Math.toDegrees(Math.acos(cosine));
        // Hour angle 0 maps to 12.0 and -15° to 11.0.
        double apparentSolarTime = hourAngle / 15.0 + 12.0;
        // At or below the horizon both irradiance predictors are zero, which the hourly model
        // turns into a fraction of 1.
        if (cosine <= 0.0) {
            return new Engerer2ReferencePredictors(utc, cosine, zenith, apparentSolarTime, 0.0, 0.0);
        }

        double orbit = 2.0 * Math.PI * day / 365.0;
        // Solar constant times a yearly earth–sun distance correction, projected onto the
        // horizontal by the zenith cosine.
        double extraterrestrial = cosine * SOLAR_CONSTANT_WM2
                * (1.00011 + 0.034221 * Math.cos(orbit) + 0.00128 * Math.sin(orbit)
                + 0.000719 * Math.cos(2.0 * orbit) + 0.000077 * Math.sin(2.0 * orbit));
        double dniScale = 1160.0 + 75.0 * Math.sin(Math.toRadians(360.0 * (day - 275) / 365.0));
        double attenuation = 0.174 + 0.035 * Math.sin(Math.toRadians(360.0 * (day - 100) / 365.0));
        double diffuseOffset = 0.095 + 0.04 * Math.sin(Math.toRadians(360.0 * (day - 100) / 365.0));
        // Clear-sky DNI falls as 1/cosine grows toward the horizon; clear-sky GHI multiplies it by
        // the cosine plus a seasonal diffuse offset.
        double clearSkyDni = dniScale * Math.exp(-attenuation / cosine);
        return new Engerer2ReferencePredictors(utc, cosine, zenith, apparentSolarTime, extraterrestrial,
                clearSkyDni * (cosine + diffuseOffset));
    }
}
