/*
 * Checks whether one interval's GHI agrees with DHI plus DNI projected onto the horizontal, giving
 * PASS, FAIL, PROJECTION_UNCERTAIN or UNAVAILABLE with residual bounds; the short overload uses an
 * absolute tolerance of 5 per unit duration and a relative tolerance of 3%.
 */
package fenravo.solarqc;

import fenravo.functions.solar.AstronomicalGeometry;

/** Closure check of GHI against DHI plus DNI projected onto the horizontal. */
public final class ProjectionClosure {
    private ProjectionClosure() {}

    /** Closure state and residual bounds. */
    public record Result(String state, double residual, double lower,
                         double upper, double tolerance) {
        public boolean failed() { return state.equals("FAIL"); }
    }

    public static Result evaluate(double ghi, double dni, double dhi, double duration,
                                  AstronomicalGeometry.Interval geometry) {
        return evaluate(ghi, dni, dhi, duration, geometry, 5.0, 0.03);
    }

    public static Result evaluate(double ghi, double dni, double dhi, double duration,
                                  AstronomicalGeometry.Interval geometry, double absolute,
                                  double relative) {
        // Invalid tolerances throw, whereas invalid measurements, including values at or above
        // 9999, yield UNAVAILABLE with NaN fields.
        if (!Double.isFinite(absolute) || !Double.isFinite(relative)
                || absolute < 0.0 || relative < 0.0) throw new IllegalArgumentException(
                "Invalid closure tolerance");
        if (!Double.isFinite(ghi) || !Double.isFinite(dni) || !Double.isFinite(dhi)
                || ghi < 0.0 || dni < 0.0 || dhi < 0.0
                || ghi >= 9999.0 || dni >= 9999.0 || dhi >= 9999.0
                || !(duration > 0.0) || geometry == null) return new Result(
                "UNAVAILABLE", Double.NaN, Double.NaN, Double.NaN, Double.NaN);

        // Residual bounds span every projection estimate the interval geometry offers.
        double low = Math.min(geometry.projection(), Math.min(geometry.midpoint(),
                Math.min(geometry.sunlitMean(), Math.min(geometry.rising(), geometry.falling()))));
        double high = Math.max(geometry.projection(), Math.max(geometry.midpoint(),
                Math.max(geometry.sunlitMean(), Math.max(geometry.rising(), geometry.falling()))));
        double tolerance = absolute * duration + relative * Math.max(ghi, 0.0);
        double residual = ghi - dhi - dni * geometry.projection();
        // A larger projection lowers the residual, so the lower bound uses the highest estimate.
        // Example: GHI 500, DHI 100, DNI 500, duration 1, estimates 0.70 to 0.80 give tolerance 20
        // and bounds 0 and 50, hence PROJECTION_UNCERTAIN.
        double lowerResidual = ghi - dhi - dni * high;
        double upperResidual = ghi - dhi - dni * low;
        // FAIL needs the whole bound range beyond tolerance on one side, or DHI above GHI by more
        // than 5 per unit duration.
        String state = lowerResidual > tolerance || upperResidual < -tolerance
                || dhi > ghi + 5.0 * duration ? "FAIL"
                : lowerResidual < -tolerance || upperResidual > tolerance
                ? "PROJECTION_UNCERTAIN" : "PASS";
        return new Result(state, residual, lowerResidual, upperResidual, tolerance);
    }
}
