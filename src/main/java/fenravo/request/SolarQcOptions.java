/*
 * Holds the SolarQC choices for decomposition, illuminance, hour adjustment, policy and baseline
 * infrared as a record. Each shorter constructor fills in the trailing defaults and delegates down
 * to the canonical one. Its compact body rejects nulls for all five components.
 */
package fenravo.request;

import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.solarqc.BaselineInfraredModel;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcPolicy;

import java.util.Objects;

/** SolarQC method selections. */
public record SolarQcOptions(
        SolarDecompositionModel decompositionModel,
        IlluminanceModel illuminanceModel,
        SolarHourAdjustment legacyHourAdjustment,
        SolarQcPolicy policy,
        BaselineInfraredModel baselineInfrared) {
    /**
     * Sets the baseline infrared choice to RETAIN_SOURCE.
     */
    public SolarQcOptions(
            SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel,
            SolarHourAdjustment legacyHourAdjustment,
            SolarQcPolicy policy) {
        this(decompositionModel, illuminanceModel, legacyHourAdjustment,
                policy, BaselineInfraredModel.RETAIN_SOURCE);
    }

    /**
     * When several components are null, policy is checked first and so decides the message, even
     * though it is declared fourth.
     */
    public SolarQcOptions {
        policy = Objects.requireNonNull(policy, "SolarQC policy is required");
        baselineInfrared = Objects.requireNonNull(baselineInfrared,
                "Baseline infrared selection is required");
        decompositionModel = Objects.requireNonNull(decompositionModel,
                "Solar decomposition method is required");
        illuminanceModel = Objects.requireNonNull(illuminanceModel,
                "Illuminance method is required");
        legacyHourAdjustment = Objects.requireNonNull(
                legacyHourAdjustment, "Solar hour adjustment is required");
    }
    /**
     * Sets the policy to AUTOMATIC, then the four-argument constructor adds RETAIN_SOURCE.
     */
    public SolarQcOptions(
            SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel,
            SolarHourAdjustment legacyHourAdjustment) {
        this(decompositionModel, illuminanceModel, legacyHourAdjustment,
                SolarQcPolicy.AUTOMATIC);
    }
    /**
     * Sets the hour adjustment to None, so this form yields None, AUTOMATIC and RETAIN_SOURCE for
     * the last three components.
     */
    public SolarQcOptions(
            SolarDecompositionModel decompositionModel,
            IlluminanceModel illuminanceModel) {
        this(decompositionModel, illuminanceModel, SolarHourAdjustment.None);
    }
}
