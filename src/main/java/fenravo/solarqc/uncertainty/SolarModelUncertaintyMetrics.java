/*
 * An immutable result of the decomposition spread analysis: the number of common-mask intervals,
 * the mean interquartile and relative ranges, the 95th-percentile ranges for DNI and DHI, and one
 * summary per model. The averaged fields are NaN when no interval qualified.
 */
package fenravo.solarqc.uncertainty;

import java.util.List;

/**
 * Model-form spread between deterministic decomposition candidates over the informative records.
 * These metrics are diagnostic dispersion, not calibrated probabilistic confidence intervals.
 */
public record SolarModelUncertaintyMetrics(
        int informativeRecords,
        double meanDniInterquartileRangeWhM2,
        double meanDhiInterquartileRangeWhM2,
        double p95DniRangeWhM2,
        double p95DhiRangeWhM2,
        double meanRelativeDniRange,
        double meanRelativeDhiRange,
        List<ModelSummary> modelComparisons
) {
    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not show
     * here. It throws on a null list or on null elements.
     */
    public SolarModelUncertaintyMetrics {
        modelComparisons = List.copyOf(modelComparisons);
    }

    /**
     * For callers without per-model data, this constructor passes an empty comparison list so the
     * canonical constructor's copy still succeeds.
     */
    public SolarModelUncertaintyMetrics(int informativeRecords,
                                        double meanDniInterquartileRangeWhM2,
                                        double meanDhiInterquartileRangeWhM2,
                                        double p95DniRangeWhM2,
                                        double p95DhiRangeWhM2,
                                        double meanRelativeDniRange,
                                        double meanRelativeDhiRange) {
        this(informativeRecords, meanDniInterquartileRangeWhM2, meanDhiInterquartileRangeWhM2,
                p95DniRangeWhM2, p95DhiRangeWhM2, meanRelativeDniRange, meanRelativeDhiRange, List.of());
    }

    /**
     * The analyzer gives commonMaskRecords the same shared interval count for every model, so the
     * means of different models are comparable.
     */
    public record ModelSummary(String model, int commonMaskRecords, double meanDniWhM2,
                               double meanDhiWhM2, int lowSunDiffuseOnlyRecords) {}
}
