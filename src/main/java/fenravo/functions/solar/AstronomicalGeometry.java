/*
 * Computes the sun's position for one site with a fixed UTC offset, and integrates
 * extraterrestrial solar quantities over time intervals. Callers pass seconds in local standard
 * time. position turns them into a Julian date, derives declination, equation of time and hour
 * angle, and returns the zenith cosine and the distance-corrected normal irradiance. integrate
 * scans an interval for sunlit segments, meaning the cosine is above zero, and finds horizon
 * crossings by bisection. It then applies Gauss–Legendre quadrature over each segment to form
 * horizontal, normal and cosine means, plus rise- and fall-weighted means. Instances hold only
 * final site values, so calls may come in any order.
 */
package fenravo.functions.solar;

import java.util.ArrayList;
import java.util.List;

/**
 * Solar position and sunlit-interval integration for a fixed location and UTC offset.
 */
public final class AstronomicalGeometry {

    /**
     * Extraterrestrial normal irradiance at one astronomical unit; position scales it by the
     * inverse square of the sun–earth distance.
     */
    public static final double SOLAR_CONSTANT_W_M2 = 1367d;
    public static final String METHOD = "fwg-shared-meeus-horizon-gauss8-v1";

    /**
     * Degrees-to-radians factor: degree values are multiplied by it before trigonometric calls,
     * and results are divided by it to convert back.
     */
    private static final double D = Math.PI / 180d;
    /**
     * Four-point Gauss–Legendre nodes and weights on [-1, 1], used for screening runs; the weights
     * sum to 2, so each segment's weighted sum is scaled by its half-width.
     */
    private static final double[] X4 = {-0.8611363115940526, -0.3399810435848563,
            0.3399810435848563, 0.8611363115940526};
    private static final double[] W4 = {0.3478548451374539, 0.6521451548625461,
            0.6521451548625461, 0.3478548451374539};
    /**
     * Eight-point nodes and weights on [-1, 1] for full-accuracy runs, scaled by half-width in the
     * same way.
     */
    private static final double[] X8 = {-0.9602898564975363, -0.7966664774136267,
            -0.5255324099163290, -0.1834346424956498, 0.1834346424956498,
            0.5255324099163290, 0.7966664774136267, 0.9602898564975363};
    private static final double[] W8 = {0.1012285362903763, 0.2223810344533745,
            0.3137066458778873, 0.3626837833783620, 0.3626837833783620,
            0.3137066458778873, 0.2223810344533745, 0.1012285362903763};

    private final double latitude;
    private final double longitude;
    private final double timeZone;
    /**
     * Cached sine and cosine of latitude, reused by every zenith and azimuth evaluation.
     */
    private final double sinLatitude;
    private final double cosLatitude;

    public AstronomicalGeometry(final double latitude, final double longitude, final double timeZone) {
        // Rejects non-finite values, latitudes beyond ±90°, longitudes beyond ±180° and offsets
        // beyond ±14 h; longitude counts east as positive, since the hour-angle step adds 4
        // minutes per degree.
        if (!Double.isFinite(latitude) || Math.abs(latitude) > 90d || !Double.isFinite(longitude)
                || Math.abs(longitude) > 180d || !Double.isFinite(timeZone) || Math.abs(timeZone) > 14d) {
            throw new IllegalArgumentException("Invalid EPW location or fixed UTC offset");
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
        this.sinLatitude = Math.sin(latitude * D);
        this.cosLatitude = Math.cos(latitude * D);
    }

    /**
     * cosine is the clamped zenith cosine, normal is the extraterrestrial normal irradiance in
     * W/m², and hourAngle is in degrees within (-180, 180], negative before solar noon.
     */
    public record Position(double cosine, double normal, double hourAngle) {}

    /**
     * Solar zenith cosine, azimuth in degrees and hour angle.
     */
    public record SolarDirection(double cosine, double azimuth, double hourAngle) {}

    public record Interval(
            double n10,
            double n11,
            double projection,
            double midpoint,
            double sunlitMean,
            double rising,
            double falling,
            double hourAngle,
            double sunlitFraction,
            double meanSunlitNormal
    ) {}

    public Position position(final double seconds) {
        // Shifts local seconds to UTC by the fixed offset and converts them to a Julian date,
        // where epoch second 0 is Julian date 2440587.5, then to Julian centuries from J2000.0.
        final double jd = 2_440_587.5d + (seconds - timeZone * 3_600d) / 86_400d;
        final double t = (jd - 2_451_545d) / 36_525d;
        final double l = mod(280.46646d + t * (36_000.76983d + t * 0.0003032d), 360d);
        final double m = mod(357.52911d + t * (35_999.05029d - 0.0001537d * t), 360d);
        final double e = 0.016708634d - t * (4.2037e-5d + 1.267e-7d * t);
        final double mr = m * D;
        // Equation of centre: added to the mean longitude it gives the true longitude, and added
        // to the mean anomaly (m + c) it gives the true anomaly used for distance.
        final double c = Math.sin(mr) * (1.914602d - t * (0.004817d + 1.4e-5d * t))
                + Math.sin(2d * mr) * (0.019993d - 0.000101d * t)
                + Math.sin(3d * mr) * 0.000289d;
        final double omega = 125.04d - 1_934.136d * t;
        final double apparent = l + c - 0.00569d - 0.00478d * Math.sin(omega * D);
        final double obliquity = (23 + (26 + (21.448d - t * (46.815d + t * (0.00059d - t * 0.001813d))) / 60d) / 60d
                + 0.00256d * Math.cos(omega * D)) * D;
        final double dec = Math.asin(Math.sin(obliquity) * Math.sin(apparent * D));
        final double y = Math.pow(Math.tan(obliquity / 2d), 2d);
        final double lr = l * D;
        // Equation of time in minutes; 229.18… is 4 minutes per degree times 180/π, which turns
        // the radian series into minutes of time.
        final double eq = 229.18311805232930d * (y * Math.sin(2d * lr)
                - 2d * e * Math.sin(mr) + 4d * e * y * Math.sin(mr) * Math.cos(2d * lr)
                - 0.5d * y * y * Math.sin(4d * lr) - 1.25d * e * e * Math.sin(2d * mr));
        // True solar time in minutes is clock minutes of the day plus eq, plus 4 per degree of
        // longitude, minus the offset's minutes; dividing by 4 and subtracting 180 gives the hour
        // angle. Example: seconds 43200, eq 0, longitude 15 and offset 1 give 720 + 60 − 60 = 720
        // minutes, so the hour angle is 0.
        double hour = mod(mod(mod(seconds, 86_400d) / 60d + eq + 4d * longitude - 60d * timeZone, 1_440d) / 4d - 180d, 360d);
        if (hour > 180d) {
            hour -= 360d;
        }
        // Clamped so rounding cannot push the cosine outside [-1, 1]; a value at or below zero
        // means the sun is at or below the horizon.
        final double cosine = Math.max(-1d, Math.min(1d, sinLatitude * Math.sin(dec)
                + cosLatitude * Math.cos(dec) * Math.cos(hour * D)));
        // Sun–earth radius vector in astronomical units, from the eccentricity and the true
        // anomaly m + c.
        final double distance = 1.000001018d * (1d - e * e) / (1d + e * Math.cos((m + c) * D));
        return new Position(cosine, SOLAR_CONSTANT_W_M2 / (distance * distance), hour);
    }

    public SolarDirection direction(final double seconds) {
        final Coordinates coordinates = coordinates(seconds);
        // Azimuth runs clockwise from north: the atan2 term is measured from south, so 180 is
        // added. Example: latitude 40°, declination 0 and hour angle 0 give atan2(0, positive) =
        // 0, so the azimuth is 180 (due south); afternoon hour angles give values above 180.
        final double azimuth = mod(Math.atan2(Math.sin(coordinates.hourAngle * D),
                Math.cos(coordinates.hourAngle * D) * sinLatitude
                        - Math.tan(coordinates.declinationRadians) * cosLatitude) / D + 180d, 360d);
        return new SolarDirection(coordinates.cosine, azimuth, coordinates.hourAngle);
    }

    private record Coordinates(double cosine, double normal, double hourAngle, double declinationRadians) {}

    /**
     * Floored modulo: the result lies in [0, m) even for negative x, e.g. mod(-30, 360) = 330
     * where Java's % alone gives -30.
     */
    private static double mod(final double x, final double m) {
        return ((x % m) + m) % m;
    }

    /**
     * Repeats position step for step, so both return the same cosine, normal and hour angle, and
     * also keeps the declination that direction needs; a change to one must be mirrored in the
     * other.
     */
    private Coordinates coordinates(final double seconds) {
        final double jd = 2_440_587.5d + (seconds - timeZone * 3_600d) / 86_400d;
        final double t = (jd - 2_451_545d) / 36_525d;
        final double l = mod(280.46646d + t * (36_000.76983d + t * 0.0003032d), 360d);
        final double m = mod(357.52911d + t * (35_999.05029d - 0.0001537d * t), 360d);
        final double e = 0.016708634d - t * (4.2037e-5d + 1.267e-7d * t);
        final double mr = m * D;
        final double c = Math.sin(mr) * (1.914602d - t * (0.004817d + 1.4e-5d * t))
                + Math.sin(2d * mr) * (0.019993d - 0.000101d * t)
                + Math.sin(3d * mr) * 0.000289d;
        final double omega = 125.04d - 1_934.136d * t;
        final double apparent = l + c - 0.00569d - 0.00478d * Math.sin(omega * D);
        final double obliquity = (23 + (26 + (21.448d - t * (46.815d + t * (0.00059d - t * 0.001813d))) / 60d) / 60d
                + 0.00256d * Math.cos(omega * D)) * D;
        final double dec = Math.asin(Math.sin(obliquity) * Math.sin(apparent * D));
        final double y = Math.pow(Math.tan(obliquity / 2d), 2d);
        final double lr = l * D;
        final double eq = 229.18311805232930d * (y * Math.sin(2d * lr)
                - 2d * e * Math.sin(mr) + 4d * e * y * Math.sin(mr) * Math.cos(2d * lr)
                - 0.5d * y * y * Math.sin(4d * lr) - 1.25d * e * e * Math.sin(2d * mr));
        double hour = mod(mod(mod(seconds, 86_400d) / 60d + eq + 4d * longitude - 60d * timeZone, 1_440d) / 4d - 180d, 360d);
        if (hour > 180d) hour -= 360d;
        final double cosine = Math.max(-1d, Math.min(1d, sinLatitude * Math.sin(dec)
                + cosLatitude * Math.cos(dec) * Math.cos(hour * D)));
        final double distance = 1.000001018d * (1d - e * e) / (1d + e * Math.cos((m + c) * D));
        return new Coordinates(cosine, SOLAR_CONSTANT_W_M2 / (distance * distance), hour, dec);
    }

    /**
     * Bisects [a, b] down to 0.05 s to find where the sun crosses the horizon.
     */
    private double horizon(double a, double b, double sign) {
        // Precondition: the cosine at a has the sign of sign, and the cosine at b has the other
        // sign. Each pass keeps the half whose ends still differ, so the crossing stays bracketed;
        // a 300 s bracket takes 13 halvings to get below 0.05 s.
        while (b - a > 0.05d) {
            final double mid = (a + b) / 2d;
            final double v = position(mid).cosine;
            if ((sign > 0d) == (v > 0d)) {
                a = mid;
                sign = v;
            } else {
                b = mid;
            }
        }
        return (a + b) / 2d;
    }

    /**
     * Sunlit sub-intervals of [start, end], scanned in steps of at most {@code scan} seconds.
     */
    private List<double[]> segments(final double start, final double end, final int scan) {
        final List<double[]> out = new ArrayList<>();
        // Splits the range into n equal steps no longer than scan; e.g. 3600 s gives 12 steps with
        // scan 300 and six with scan 600. A positive range always gives n ≥ 1.
        final int n = (int) Math.ceil((end - start) / scan);
        final double step = (end - start) / n;
        double previous = position(start).cosine;
        for (int i = 0; i < n; i++) {
            final double a = start + i * step;
            // The final step ends exactly at end, so rounding in i * step leaves no gap and no
            // overshoot.
            final double b = i == n - 1 ? end : start + (i + 1) * step;
            final double fa = previous;
            final double fb = position(b).cosine;
            previous = fb;
            // Both ends sunlit keeps the whole step; exactly one sunlit end bisects the single
            // crossing and keeps the sunlit side.
            if (fa > 0 && fb > 0) add(out, a, b);
            else if ((fa > 0) != (fb > 0)) {
                final double root = horizon(a, b, fa);
                add(out, fa > 0 ? a : root, fa > 0 ? root : b);
            } else {
                // Both ends are dark, so the midpoint is checked to catch a short sunlit window
                // wholly inside the step; each flank is then bisected for its crossing.
                final double mid = (a + b) / 2d;
                final double fm = position(mid).cosine;
                if (fm > 0) {
                    add(out, horizon(a, mid, fa), horizon(mid, b, fm));
                }
            }
        }
        return out;
    }

    /**
     * Appends a segment, skipping very short ones and merging with the previous segment when they touch.
     */
    private static void add(final List<double[]> out, final double a, final double b) {
        // Segments of 0.05 s or less, the bisection tolerance, are dropped.
        if (b - a <= 0.05d) {
            return;
        }
        // Segments arrive in time order, so only the last one can touch the new start; e.g. [0,
        // 300] followed by [300, 600] becomes [0, 600].
        if (!out.isEmpty() && Math.abs(out.get(out.size() - 1)[1] - a) <= 0.05d) {
            out.get(out.size() - 1)[1] = b;
        } else {
            out.add(new double[]{a, b});
        }
    }

    /**
     * Integrates the one-hour interval {@code [start, start + 3600)}.
     */
    public Interval integrate(final double start, final boolean screening) {
        return integrate(start, 3_600d, screening);
    }

    /**
     * Integrates one explicit contiguous interval with Gauss quadrature over its sunlit segments.
     */
    public Interval integrate(final double start, final double duration, final boolean screening) {
        if (!Double.isFinite(start) || !Double.isFinite(duration) || duration <= 0d) {
            throw new IllegalArgumentException("Finite positive interval required");
        }
        // Screening uses a 600 s scan with four nodes instead of a 300 s scan with eight.
        final List<double[]> segments = segments(start, start + duration, screening ? 600 : 300);
        final double[] nodes = screening ? X4 : X8;
        final double[] weights = screening ? W4 : W8;
        double n10 = 0d;
        double n11 = 0d;
        double cos = 0d;
        double rise = 0d;
        double fall = 0d;
        double rw = 0d;
        double fw = 0d;
        double sun = 0d;
        // The ramp weights cover the span from the first sunlit instant to the last, or the whole
        // interval when there is no sun; span is at least 1 s, so the divisions below never divide
        // by zero.
        final double sunStart = segments.isEmpty() ? start : segments.get(0)[0];
        final double sunEnd = segments.isEmpty() ? start + duration : segments.get(segments.size() - 1)[1];
        final double span = Math.max(1d, sunEnd - sunStart);
        for (final double[] seg : segments) {
            final double mid = (seg[0] + seg[1]) / 2d;
            final double half = (seg[1] - seg[0]) / 2d;
            sun += seg[1] - seg[0];
            double h = 0d;
            double n = 0d;
            double p = 0d;
            double r = 0d;
            double f = 0d;
            double wr = 0d;
            double wf = 0d;
            for (int j = 0; j < nodes.length; j++) {
                // Maps node x in [-1, 1] to a time within the segment; half times the weighted sum
                // approximates the segment integral.
                final double epoch = mid + half * nodes[j];
                final Position s = position(epoch);
                final double pc = Math.max(0d, s.cosine);
                // up rises linearly from 0 at sunStart to 2 at sunEnd and down falls from 2 to 0,
                // so both average 1; at the middle of the span each equals 1.
                final double up = 2d * (epoch - sunStart) / span;
                final double down = 2d * (1d - (epoch - sunStart) / span);
                // h integrates horizontal irradiance (normal times cosine, floored at 0), n the
                // normal irradiance and p the clamped cosine; r and f weight the cosine by the
                // ramps, and wr and wf sum the ramps for normalising.
                h += weights[j] * Math.max(0d, s.normal * s.cosine);
                n += weights[j] * s.normal;
                p += weights[j] * pc;
                r += weights[j] * up * pc;
                f += weights[j] * down * pc;
                wr += weights[j] * up;
                wf += weights[j] * down;
            }
            n10 += half * h;
            n11 += half * n;
            cos += half * p;
            rise += half * r;
            fall += half * f;
            rw += half * wr;
            fw += half * wf;
        }
        final Position mid = position(start + duration / 2d);
        final double sm = sun > 0d ? cos / sun : 0d;
        // n10 and n11 turn J/m² integrals into Wh/m². projection averages the cosine over the
        // whole duration, with dark time counted as zero; sunlitMean averages it over sunlit time
        // only. rising and falling fall back to sunlitMean when there are no segments.
        // sunlitFraction is, e.g., 1800 of 3600 s = 0.5. meanSunlitNormal is 0 when there is no
        // sun.
        return new Interval(n10 / 3_600d, n11 / 3_600d, cos / duration, Math.max(0d, mid.cosine),
                sm,
                rw > 0 ? rise / rw : sm, fw > 0 ? fall / fw : sm, mid.hourAngle,
                sun / duration, sun > 0d ? n11 / sun : 0d);
    }
}
