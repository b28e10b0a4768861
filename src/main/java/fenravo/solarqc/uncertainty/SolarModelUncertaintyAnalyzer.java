/*
 * Measures how far the solar decomposition models disagree on each EPW interval, and returns the
 * averages as one metrics record. analyze first builds a SolarSeriesPredictors from the records
 * and the time axis. It then walks every interval of the axis and keeps only intervals where
 * global horizontal irradiance is usable, the sun is above the horizon and every model returns a
 * finite valid result. For each kept interval it updates running sums and range lists, and after
 * the loop turns them into averages, 95th percentiles and per-model summaries. percentile expects
 * its list to be sorted already, so every list is sorted before it is read.
 */
package fenravo.solarqc.uncertainty;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.functions.solar.SolarIntervalGeometry;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarDecompositionResult;
import fenravo.solarqc.SolarSeriesPredictors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summarizes how much the deterministic decomposition candidates disagree on a common valid-record mask.
 */
public final class SolarModelUncertaintyAnalyzer {
    private SolarModelUncertaintyAnalyzer() {}

    /**
     * Every average is divided by count, the number of intervals that passed all filters. When
     * count is zero each average becomes NaN instead of dividing by zero.
     */
    public static SolarModelUncertaintyMetrics analyze(List<EPW_Data_Fields> records, EpwTimeAxis axis,
                                                       double latitude, double longitude, double timezone) {
        List<Double> dniRanges = new ArrayList<>();
        List<Double> dhiRanges = new ArrayList<>();
        double iqrDni = 0.0;
        double iqrDhi = 0.0;
        double relativeDni = 0.0;
        double relativeDhi = 0.0;
        int count = 0;
        double[] dniSum = new double[SolarDecompositionModel.values().length];
        double[] dhiSum = new double[dniSum.length];
        int[] diffuseOnly = new int[dniSum.length];
        // One predictor object is built up front so that geometry and every model read the same
        // inputs for a record index.
        SolarSeriesPredictors predictors = new SolarSeriesPredictors(records, axis, latitude, longitude, timezone);
        for (EpwInterval interval : axis.intervals()) {
            EPW_Data_Fields record = records.get(interval.recordIndex());
            double ghi = finite(record.getN13_global_horizontal_radiation());
            // Missing (NaN), too small or sentinel values are skipped.
            if (!(ghi >= 20.0) || ghi >= 9999.0) continue;
            SolarIntervalGeometry geometry = predictors.geometry(interval.recordIndex());
            // Intervals whose mean positive cosine of zenith is zero or NaN are skipped, because
            // decomposition has nothing to split without sun.
            if (!(geometry.meanPositiveCosZenith() > 0.0)) continue;
            List<Double> dni = new ArrayList<>();
            List<Double> dhi = new ArrayList<>();
            List<SolarDecompositionResult> results = new ArrayList<>();
            for (SolarDecompositionModel model : SolarDecompositionModel.values()) {
                SolarDecompositionResult result = predictors.decompose(model, interval.recordIndex());
                // The ensemble result is kept in results so its sums and counts are recorded. Only
                // the individual models go into the dni and dhi lists used for spread.
                if (result.valid() && Double.isFinite(result.dniWhM2()) && Double.isFinite(result.dhiWhM2())) {
                    results.add(result);
                    if (model != SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE) {
                        dni.add(result.dniWhM2());
                        dhi.add(result.dhiWhM2());
                    }
                }
            }
            // An interval counts only if every model, the ensemble included, gave a valid finite
            // result. This keeps all per-model sums on one common mask, so each model's mean is
            // divided by the same count.
            if (results.size() != SolarDecompositionModel.values().length) continue;
            for (SolarDecompositionResult result : results) {
                int modelIndex = result.model().ordinal();
                dniSum[modelIndex] += result.dniWhM2();
                dhiSum[modelIndex] += result.dhiWhM2();
                if ("low-sun-diffuse-only".equals(result.reason())) diffuseOnly[modelIndex]++;
            }
            Collections.sort(dni);
            Collections.sort(dhi);
            // After sorting, the range is the largest value minus the smallest. For example, DNI
            // values of 100, 200, 400 and 800 give a range of 700.
            double dniRange = dni.get(dni.size() - 1) - dni.get(0);
            double dhiRange = dhi.get(dhi.size() - 1) - dhi.get(0);
            dniRanges.add(dniRange);
            dhiRanges.add(dhiRange);
            iqrDni += percentile(dni, 0.75) - percentile(dni, 0.25);
            iqrDhi += percentile(dhi, 0.75) - percentile(dhi, 0.25);
            // The median is floored at 1.0 so that a median near zero cannot blow up or divide the
            // ratio by zero. Continuing the example, the median is 300, so the relative range is
            // 700/300 ≈ 2.33.
            relativeDni += dniRange / Math.max(1.0, percentile(dni, 0.50));
            relativeDhi += dhiRange / Math.max(1.0, percentile(dhi, 0.50));
            count++;
        }
        // The ranges are sorted so that percentile can read the 95th percentile. If no interval
        // qualified, the lists are empty and percentile returns NaN without a separate count
        // check.
        Collections.sort(dniRanges);
        Collections.sort(dhiRanges);
        List<SolarModelUncertaintyMetrics.ModelSummary> summaries = new ArrayList<>();
        // Summaries follow userInterfaceOrder, but the sums are looked up by ordinal, so the
        // output order can differ from the enum order.
        for (SolarDecompositionModel model : SolarDecompositionModel.userInterfaceOrder()) {
            int index = model.ordinal();
            summaries.add(new SolarModelUncertaintyMetrics.ModelSummary(model.name(), count,
                    count == 0 ? Double.NaN : dniSum[index] / count,
                    count == 0 ? Double.NaN : dhiSum[index] / count,
                    diffuseOnly[index]));
        }
        return new SolarModelUncertaintyMetrics(count,
                count == 0 ? Double.NaN : iqrDni / count,
                count == 0 ? Double.NaN : iqrDhi / count,
                percentile(dniRanges, 0.95), percentile(dhiRanges, 0.95),
                count == 0 ? Double.NaN : relativeDni / count,
                count == 0 ? Double.NaN : relativeDhi / count,
                summaries);
    }

    /**
     * Interpolates linearly between the two nearest ranks of an already sorted list. For [100,
     * 200, 400, 800] at 0.75, the position is 2.25, so the result is 400·0.75 + 800·0.25 = 500. An
     * empty list gives NaN.
     */
    private static double percentile(List<Double> sorted, double probability) {
        if (sorted.isEmpty()) return Double.NaN;
        double position = probability * (sorted.size() - 1);
        int lower = (int) Math.floor(position);
        int upper = (int) Math.ceil(position);
        if (lower == upper) return sorted.get(lower);
        double weight = position - lower;
        return sorted.get(lower) * (1.0 - weight) + sorted.get(upper) * weight;
    }

    /**
     * A null field becomes NaN. The ghi >= 20.0 test then rejects NaN, because every comparison
     * with NaN is false.
     */
    private static double finite(Number value) { return value == null ? Double.NaN : value.doubleValue(); }
    private static double finiteOr(Number value, double fallback) {
        double parsed = finite(value); return Double.isFinite(parsed) && parsed > 0.0 ? parsed : fallback; }
}
