/*
 * Fits a one-year sine-plus-cosine surface temperature wave to twelve monthly means, then predicts
 * ground temperature at depth from it. fit builds the Harmonic by day-weighted least squares
 * against month-averaged basis values from basis. temperature and monthlyMean carry that same wave
 * into the soil through lag, which both scales it by exp(-lag) and delays its phase by lag
 * radians. The Harmonic's year fixes the period (365 or 366 days) and the month boundaries, so a
 * fit and its later evaluations use the same calendar.
 */
package fenravo.functions.ground;

import java.time.LocalDate;

/** Kusuda-Achenbach annual harmonic ground-temperature model fitted to monthly means. */
public final class KusudaAchenbach
{
    public static final String REVISION = "kusuda-achenbach-1965-month-integral-v1";
    private KusudaAchenbach() {}

    /**
     * Holds the surface wave meanC + cosineC·cos(ωt) + sineC·sin(ωt), with t counted from 1
     * January of year, plus the day-weighted RMS misfit to the monthly data; the compact
     * constructor rejects any non-finite value.
     */
    public record Harmonic(int year, double meanC, double cosineC, double sineC, double residualRmsC)
    {
        public Harmonic
        {
            for (double v : new double[] {meanC, cosineC, sineC, residualRmsC})
                if (!Double.isFinite(v)) throw new IllegalArgumentException("Finite harmonic required");
        }

        public double periodSeconds()
        {
            // A 365-day year gives 31,536,000 s and a leap year gives 31,622,400 s.
            return LocalDate.of(year, 1, 1).lengthOfYear() * 86400.0;
        }

        public double amplitudeC()
        {
            return Math.hypot(cosineC, sineC);
        }

        public double minimumTimeSeconds()
        {
            // A flat wave has no distinct minimum, so zero is returned instead of an angle taken
            // from a near-zero pair.
            if (amplitudeC() < 1.0e-10) return 0.0;
            // The wave equals A·cos(ωt − θ) with θ = atan2(sineC, cosineC), so its minimum is at θ
            // + π, which atan2 of the negated pair gives directly; for cosineC = 0 and sineC = 5
            // this is −π/2, shifted to 3π/2, three quarters of the year.
            final double azimuth = Math.atan2(-sineC, -cosineC);
            final double radians = azimuth < 0.0 ? azimuth + 2.0 * Math.PI : azimuth;
            return radians * periodSeconds() / (2.0 * Math.PI);
        }
    }

    public static Harmonic fit(final int year, final double[] monthly, final double offsetC)
    {
        if (monthly.length != 12 || !Double.isFinite(offsetC))
            throw new IllegalArgumentException("Twelve finite monthly means and finite offset required");
        // Augmented normal equations for the unknowns mean, cosine and sine: columns 0 to 2 sum
        // w·x·xᵀ and column 3 sums w·x·y, where w is the month's day count and y is the
        // offset-shifted monthly value.
        final double[][] a = new double[3][4];
        for (int month = 1; month <= 12; month++)
        {
            if (!Double.isFinite(monthly[month - 1]))
                throw new IllegalArgumentException("Missing monthly surface proxy for month " + month);
            final double[] phi = basis(year, month);
            final double[] x = {1.0, phi[0], phi[1]};
            final double weight = LocalDate.of(year, month, 1).lengthOfMonth();
            for (int row = 0; row < 3; row++)
            {
                for (int column = 0; column < 3; column++) a[row][column] += weight * x[row] * x[column];
                a[row][3] += weight * x[row] * (monthly[month - 1] + offsetC);
            }
        }
        // Gauss–Jordan elimination with partial pivoting: each pass swaps up the row with the
        // largest entry in the pivot column, scales that row to a unit pivot and clears the column
        // in the other two rows, so column 3 ends holding mean, cosine and sine in row order.
        for (int pivot = 0; pivot < 3; pivot++)
        {
            int largest = pivot;
            for (int row = pivot + 1; row < 3; row++)
                if (Math.abs(a[row][pivot]) > Math.abs(a[largest][pivot])) largest = row;
            final double[] swap = a[pivot];
            a[pivot] = a[largest];
            a[largest] = swap;
            final double value = a[pivot][pivot];
            if (Math.abs(value) < 1.0e-12) throw new IllegalArgumentException("Singular seasonal fit");
            for (int column = pivot; column < 4; column++) a[pivot][column] /= value;
            for (int row = 0; row < 3; row++) if (row != pivot)
            {
                final double factor = a[row][pivot];
                for (int column = pivot; column < 4; column++) a[row][column] -= factor * a[pivot][column];
            }
        }
        double mean = a[0][3], cosine = a[1][3], sine = a[2][3];
        // A negligible amplitude is set to exactly zero, so later code sees a flat wave rather
        // than rounding noise.
        if (Math.hypot(cosine, sine) < 1.0e-10) { cosine = 0.0; sine = 0.0; }
        // Residuals use the same day weights as the fit; weightedDays sums to the year's length,
        // so the division never meets zero.
        double weightedResidualSquares = 0.0, weightedDays = 0.0;
        for (int month = 1; month <= 12; month++)
        {
            final double[] phi = basis(year, month);
            final double days = LocalDate.of(year, month, 1).lengthOfMonth();
            final double residual = monthly[month - 1] + offsetC - mean - cosine * phi[0] - sine * phi[1];
            weightedResidualSquares += days * residual * residual;
            weightedDays += days;
        }
        return new Harmonic(year, mean, cosine, sine, Math.sqrt(weightedResidualSquares / weightedDays));
    }

    /**
     * Returns the averages of cos(ωt) and sin(ωt) over the month rather than point values, because
     * the inputs are monthly means; for January of a 365-day year the interval runs from 0 to
     * 2π·31/365 ≈ 0.534 rad, giving about 0.953 and 0.261.
     */
    private static double[] basis(final int year, final int month)
    {
        final LocalDate date = LocalDate.of(year, month, 1);
        final double omega = 2.0 * Math.PI / date.lengthOfYear();
        final double start = omega * (date.getDayOfYear() - 1);
        final double end = start + omega * date.lengthOfMonth();
        return new double[] {(Math.sin(end) - Math.sin(start)) / (end - start),
                (Math.cos(start) - Math.cos(end)) / (end - start)};
    }

    /**
     * Depth times sqrt(π/(αP)) serves as both the attenuation exponent and the phase delay in
     * radians; with α = 1.0e-6 m²/s, a 365-day period and 1 m depth it is about 0.316, so the
     * amplitude drops to about 0.73 of the surface value, and zero depth reproduces the surface
     * wave.
     */
    private static double lag(final Harmonic harmonic, final double depth, final double diffusivity)
    {
        if (!Double.isFinite(depth) || depth < 0.0) throw new IllegalArgumentException("Finite nonnegative depth required");
        GroundOptions.requireDiffusivity(diffusivity);
        return depth * Math.sqrt(Math.PI / (diffusivity * harmonic.periodSeconds()));
    }

    public static double temperature(final Harmonic harmonic, final double depth,
                                     final double diffusivity, final double secondsSinceJan1)
    {
        if (!Double.isFinite(secondsSinceJan1)) throw new IllegalArgumentException("Finite time required");
        final double lag = lag(harmonic, depth, diffusivity);
        // Subtracting lag moves the wave later in time, so peaks and troughs arrive later at
        // depth.
        final double angle = 2.0 * Math.PI * secondsSinceJan1 / harmonic.periodSeconds() - lag;
        return harmonic.meanC() + Math.exp(-lag)
                * (harmonic.cosineC() * Math.cos(angle) + harmonic.sineC() * Math.sin(angle));
    }

    /** Exact analytic time average over a calendar month. */
    public static double monthlyMean(final Harmonic harmonic, final double depth,
                                     final double diffusivity, final int month)
    {
        // By the angle-difference identities, averaging cos(ωt − lag) and sin(ωt − lag) over the
        // month becomes the basis averages rotated by lag; at zero depth this returns the fitted
        // surface value for that month, and a month outside 1 to 12 makes LocalDate.of throw
        // DateTimeException.
        final double lag = lag(harmonic, depth, diffusivity), attenuation = Math.exp(-lag);
        final double[] phi = basis(harmonic.year(), month);
        final double cosineProjection = phi[0] * Math.cos(lag) + phi[1] * Math.sin(lag);
        final double sineProjection = phi[1] * Math.cos(lag) - phi[0] * Math.sin(lag);
        return harmonic.meanC() + attenuation
                * (harmonic.cosineC() * cosineProjection + harmonic.sineC() * sineProjection);
    }
}
