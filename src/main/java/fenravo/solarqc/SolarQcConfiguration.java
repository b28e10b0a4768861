/*
 * Holds the immutable settings for the solar quality-control step: which decomposition and
 * illuminance models to use, whether timestamp, radiation and illuminance corrections are enabled,
 * the closure tolerances, the policy and the baseline infrared choice. The shorter constructors
 * chain down to the full canonical one, so every instance passes the same validation and model
 * fallbacks. The with methods return changed copies instead of mutating.
 */
package fenravo.solarqc;

import java.util.Objects;

public record SolarQcConfiguration(
        SolarDecompositionModel decompositionModel,
        IlluminanceModel illuminanceModel,
        boolean correctTimestamp,
        boolean correctRadiation,
        boolean correctIlluminance,
        double maximumClosureFailureFraction,
        double closureAbsoluteToleranceWhM2,
        double closureRelativeTolerance,
        SolarQcPolicy policy,
        BaselineInfraredModel baselineInfrared) {
    /**
     * Chains to the canonical constructor with BaselineInfraredModel.RETAIN_SOURCE as the baseline
     * infrared choice.
     */
    public SolarQcConfiguration(SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel,
            boolean correctTimestamp,
            boolean correctRadiation,
            boolean correctIlluminance,
            double maximumClosureFailureFraction,
            double closureAbsoluteToleranceWhM2,
            double closureRelativeTolerance,
            SolarQcPolicy policy) {
        this(decompositionModel, illuminanceModel, correctTimestamp, correctRadiation, correctIlluminance,
                maximumClosureFailureFraction, closureAbsoluteToleranceWhM2, closureRelativeTolerance, policy,
                BaselineInfraredModel.RETAIN_SOURCE);
    }

    /**
     * Chains through the nine-argument constructor, so it gets both SolarQcPolicy.AUTOMATIC and
     * RETAIN_SOURCE.
     */
    public SolarQcConfiguration(SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel,
            boolean correctTimestamp,
            boolean correctRadiation,
            boolean correctIlluminance,
            double maximumClosureFailureFraction,
            double closureAbsoluteToleranceWhM2,
            double closureRelativeTolerance) {
        this(decompositionModel, illuminanceModel, correctTimestamp, correctRadiation, correctIlluminance,
                maximumClosureFailureFraction, closureAbsoluteToleranceWhM2, closureRelativeTolerance,
                SolarQcPolicy.AUTOMATIC);
    }

    /**
     * A null policy or baseline infrared throws NullPointerException before any range check, while
     * null models are replaced rather than rejected.
     */
    public SolarQcConfiguration {
        Objects.requireNonNull(policy, "SolarQC policy is required");
        Objects.requireNonNull(baselineInfrared, "Baseline infrared selection is required");
        // isFinite rejects NaN and infinities, which ordinary comparisons would let through. The
        // failure fraction must lie in 0 to 1 inclusive, and both tolerances must be zero or more.
        if (!Double.isFinite(maximumClosureFailureFraction)
                || maximumClosureFailureFraction < 0.0
                || maximumClosureFailureFraction > 1.0
                || !Double.isFinite(closureAbsoluteToleranceWhM2)
                || closureAbsoluteToleranceWhM2 < 0.0
                || !Double.isFinite(closureRelativeTolerance)
                || closureRelativeTolerance < 0.0) {
            throw new IllegalArgumentException("Invalid SolarQC closure tolerances");
        }
        // Missing models fall back to the default decomposition and illuminance models.
        decompositionModel = decompositionModel != null
                ? decompositionModel : SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE;
        illuminanceModel = illuminanceModel != null ? illuminanceModel : IlluminanceModel.PEREZ_1990;
    }

    public SolarQcConfiguration withPolicy(SolarQcPolicy selected) {
        // A non-automatic mode switches all three correction flags off. An automatic mode keeps
        // the current flags, so a flag that is already false stays false. A null selection throws
        // at selected.mode().
        boolean automatic = selected.mode() == SolarQcMode.AUTOMATIC;
        return new SolarQcConfiguration(decompositionModel, illuminanceModel,
                automatic && correctTimestamp, automatic && correctRadiation, automatic && correctIlluminance,
                maximumClosureFailureFraction, closureAbsoluteToleranceWhM2, closureRelativeTolerance, selected,
                baselineInfrared);
    }

    /**
     * Only the baseline infrared choice changes. A null selection fails the constructor's null
     * check.
     */
    public SolarQcConfiguration withBaselineInfrared(BaselineInfraredModel selected) {
        return new SolarQcConfiguration(decompositionModel, illuminanceModel, correctTimestamp, correctRadiation,
                correctIlluminance, maximumClosureFailureFraction, closureAbsoluteToleranceWhM2,
                closureRelativeTolerance, policy, selected);
    }

    /**
     * Turns on all three corrections with a 0.01 failure fraction, a 5.0 Wh/m2 absolute tolerance
     * and a 0.03 relative tolerance. Null models fall back in the canonical constructor.
     */
    public static SolarQcConfiguration defaults(SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel) {
        return new SolarQcConfiguration(decompositionModel, illuminanceModel, true, true, true, 0.01,
                5.0, 0.03);
    }
}
