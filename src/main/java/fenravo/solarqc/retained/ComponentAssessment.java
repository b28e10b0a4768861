/*
 * Checks whether each retained row's GHI, DHI and DNI agree through a closure residual, over the
 * whole record and per calendar month, and measures how much modeled DNI moves under an extra time
 * offset. assess makes one pass over the rows. Each row, with its geometry integrated at the basis
 * offset, goes into a whole-record Accumulator and into its month's Accumulator, and each
 * Accumulator is then turned into a Closure by finish. Adjacent months are then compared, wrapping
 * December to January, to flag seams where closure bias or relative DNI impact jumps.
 */
package fenravo.solarqc.retained;

import fenravo.solarqc.SolarDecompositionEngine;
import fenravo.solarqc.SolarDecompositionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ComponentAssessment {
    private ComponentAssessment() {}

    /**
     * Fractions are relative to the valid-triplet count, not to all rows. rmse and bias are NaN
     * when no valid triplet was seen, and normalizedRmse is also NaN when summed GHI is not
     * positive.
     */
    public record Closure(boolean informative, String physicalQuality, int count, int failures,
                          int invalid, double rmse, double normalizedRmse, double bias,
                          double failureFraction, double uncertainFraction, double dhiAboveFraction) {
        public Map<String, Object> toMap() {
            return Evidence.map("informative", informative, "physicalQuality", physicalQuality,
                    "validTripletCount", count, "closureFailureCount", failures,
                    "invalidTripletCount", invalid, "rmse", rmse,
                    "normalizedRmse", normalizedRmse, "bias", bias,
                    "failureFraction", failureFraction,
                    "uncertainFraction", uncertainFraction,
                    "dhiAboveGhiFraction", dhiAboveFraction);
        }
    }

    /**
     * months always holds twelve entries, January first, and seams holds only transitions between
     * two informative months.
     */
    public record Result(Closure closure, List<Closure> months, int severeMonths,
                         int materialSeams, List<Map<String, Object>> seams) {
        public Map<String, Object> toMap() {
            return Evidence.map("originalClosure", closure.toMap(), "months",
                    months.stream().map(Closure::toMap).toList(), "severeMonthCount",
                    severeMonths, "materialSeamCount", materialSeams, "seams", seams);
        }
    }

    /**
     * Running tallies filled by add and read once by finish. negative counts DNI and DHI
     * separately, even for rows later rejected as invalid, so one row can add two.
     */
    private static final class Accumulator {
        int count, fail, uncertain, above, negative, invalid;
        double square, sum, energy, nightDni, totalDni;

        void add(RetainedData.Row row, ReferenceGeometry.Interval g) {
            if (Double.isFinite(row.dni()) && row.dni() < 0) negative++;
            if (Double.isFinite(row.dhi()) && row.dhi() < 0) negative++;
            // A row with any invalid component stops here, so it never reaches the residual,
            // energy or DNI tallies.
            if (!RetainedData.valid(row.ghi()) || !RetainedData.valid(row.dni()) || !RetainedData.valid(row.dhi())) {
                invalid++;
                return;
            }
            // Closure residual GHI - DHI - DNI * projection, bounded by the extreme projections within the interval
            double min = Math.min(g.projection(), Math.min(g.midpoint(),
                    Math.min(g.sunlitMean(), Math.min(g.rising(), g.falling()))));
            double max = Math.max(g.projection(), Math.max(g.midpoint(),
                    Math.max(g.sunlitMean(), Math.max(g.rising(), g.falling()))));
            double residual = row.ghi() - row.dhi() - row.dni() * g.projection();
            // For nonnegative DNI, the largest projection gives the lowest residual and the
            // smallest gives the highest, so low and high bracket the residual over the
            // projections the interval allows.
            double low = row.ghi() - row.dhi() - row.dni() * max;
            double high = row.ghi() - row.dhi() - row.dni() * min;
            // Tolerance grows with GHI. At GHI 400 it is 17, so a bracket of −30..−20 fails,
            // −20..10 is uncertain and −10..10 passes.
            double tolerance = 5.0 + 0.03 * Math.max(0.0, row.ghi());
            // A failure means the whole bracket lies beyond the band, while uncertain means it
            // straddles a band edge; a row is never counted as both.
            if (low > tolerance || high < -tolerance) fail++;
            else if (low < -tolerance || high > tolerance) uncertain++;
            if (row.dhi() > row.ghi() + 5.0) above++;
            // DNI above 1 while the projection is essentially zero is collected as night DNI, and
            // finish compares it to all DNI.
            if (g.projection() <= 1.0e-6 && row.dni() > 1.0) nightDni += row.dni();
            totalDni += row.dni();
            count++;
            // The RMSE and bias use the residual at the interval's own projection, not the
            // bracket.
            square += residual * residual;
            sum += residual;
            energy += row.ghi();
        }

        Closure finish(int minimum, int records) {
            // A scope needs at least the minimum number of valid rows, or all its rows if it has
            // fewer. A month of 20 rows, all valid, is informative under a minimum of 30, but an
            // empty month never is.
            boolean informative = count >= Math.min(minimum, records) && count > 0;
            double rmse = count > 0 ? Math.sqrt(square / count) : Double.NaN;
            // rmse is normalized by mean GHI, so an rmse of 20 over a mean of 250 gives 0.08.
            double nrmse = energy > 0.0 ? rmse / (energy / count) : Double.NaN;
            double ff = N13Metrics.ratio(fail, count);
            double uf = N13Metrics.ratio(uncertain, count);
            double af = N13Metrics.ratio(above, count);
            // Any negative component or a strong breach gives severe-warning, and milder breaches
            // or night DNI above 0.1% of total DNI give warning. A NaN nrmse fails every
            // comparison, so it raises neither grade.
            String quality = !informative ? "indeterminate"
                    : negative <= 0 && !(nrmse > 0.20 || ff > 0.25 || uf > 0.35 || af > 0.02)
                    ? ((nrmse > 0.10 || ff > 0.10 || uf > 0.10 || af > 0.005
                    || N13Metrics.ratio(nightDni, totalDni) > 0.001)
                    ? "warning" : "plausible") : "severe-warning";
            return new Closure(informative, quality, count, fail, invalid, rmse, nrmse,
                    count > 0 ? sum / count : Double.NaN, ff, uf, af);
        }
    }

    /**
     * Runs the constrained ensemble decomposition on this row's GHI, its interval geometry and raw
     * field 9, and keeps only the DNI it returns.
     */
    private static double modeledDni(RetainedData.Row row, ReferenceGeometry.Interval g) {
        return SolarDecompositionEngine.decompose(SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE,
                row.ghi(), g.n10(), g.projection(), g.midpoint(), g.n11(),
                RetainedData.number(row.fields()[9]), 1.0,
                g.projection() > 0.0 && g.sunlitMean() > g.projection() + 1.0e-8).dniWhM2();
    }

    public static Result assess(RetainedData data, double basis, double optimum) {
        Accumulator all = new Accumulator();
        List<Accumulator> months = new ArrayList<>();
        for (int i = 0; i < 12; i++) months.add(new Accumulator());
        double[] impactAbsolute = new double[12];
        double[] impactEnergy = new double[12];
        int[] monthRows = new int[12];
        // Cancellation is polled every 128 rows rather than on every row.
        for (int i = 0; i < data.rows.size(); i++) {
            if (i % 128 == 0) RetainedData.checkCancelled();
            RetainedData.Row row = data.rows.get(i);
            // month() must lie in 1..12, or the monthly arrays are indexed out of range.
            int month = row.month() - 1;
            monthRows[month]++;
            ReferenceGeometry.Interval g = data.geometry.integrate(
                    row.start() + basis * 60.0, false);
            all.add(row, g);
            months.get(month).add(row, g);
            // Impact is taken only when an optimum is given and GHI is valid. It sums, per month,
            // the absolute DNI change from shifting by the optimum, together with the base DNI as
            // the normalizer.
            if (Double.isFinite(optimum) && RetainedData.valid(row.ghi())) {
                ReferenceGeometry.Interval alt = data.geometry.integrate(
                        row.start() + (basis + optimum) * 60.0, false);
                double baseDni = modeledDni(row, g);
                double altDni = modeledDni(row, alt);
                if (Double.isFinite(baseDni) && Double.isFinite(altDni)) {
                    impactAbsolute[month] += Math.abs(altDni - baseDni);
                    impactEnergy[month] += baseDni;
                }
            }
        }
        List<Closure> results = new ArrayList<>();
        // Months need 30 valid rows, or their full row count if smaller, while the whole record
        // below needs 300.
        for (int i = 0; i < 12; i++) results.add(months.get(i).finish(30, monthRows[i]));
        List<Map<String, Object>> seams = new ArrayList<>();
        int material = 0;
        for (int i = 0; i < 12; i++) {
            // The modulo wraps December to January, so up to twelve seams are possible.
            int next = (i + 1) % 12;
            Closure a = results.get(i), b = results.get(next);
            if (!a.informative || !b.informative) continue;
            double bias = b.bias - a.bias;
            // A jump is the next month's relative impact minus this month's. Relative impacts of
            // 0.05 and then 0.12 give 0.07, which is material.
            double impact = N13Metrics.ratio(impactAbsolute[next], impactEnergy[next])
                    - N13Metrics.ratio(impactAbsolute[i], impactEnergy[i]);
            boolean bad = Math.abs(bias) >= 10.0 || Math.abs(impact) >= 0.05;
            if (bad) material++;
            seams.add(Evidence.map("fromMonth", i + 1, "toMonth", next + 1,
                    "closureBiasJumpWhM2", bias, "dniImpactJump", impact,
                    "material", bad));
        }
        // severeMonths counts months graded severe-warning, and the lists are returned as
        // unmodifiable copies.
        return new Result(all.finish(300, data.rows.size()), List.copyOf(results),
                (int) results.stream().filter(c -> "severe-warning".equals(c.physicalQuality)).count(),
                material, List.copyOf(seams));
    }
}
