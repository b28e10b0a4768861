/*
 * Holds four illuminance values plus a state string. The four-value constructor derives the state
 * itself, and unavailable() builds an all-NaN result carrying a reason supplied by the caller.
 */
package fenravo.solarqc.illuminance;

/**
 * Physical illuminance outputs and machine-readable validity state.
 */
public record IlluminanceResult(double globalHorizontalIlluminanceLux,
                                double directNormalIlluminanceLux,
                                double diffuseHorizontalIlluminanceLux,
                                double zenithLuminanceCdM2,
                                String calculationState) {

    public IlluminanceResult(double globalHorizontalIlluminanceLux,
                             double directNormalIlluminanceLux,
                             double diffuseHorizontalIlluminanceLux,
                             double zenithLuminanceCdM2) {
        // The state is VALID only when all four values are finite. A single NaN, such as the
        // zenith value alone, gives PARTIAL_MODEL_DOMAIN_FAILURE, and consumers then judge each
        // field separately.
        this(globalHorizontalIlluminanceLux, directNormalIlluminanceLux,
                diffuseHorizontalIlluminanceLux, zenithLuminanceCdM2,
                Double.isFinite(globalHorizontalIlluminanceLux)
                        && Double.isFinite(directNormalIlluminanceLux)
                        && Double.isFinite(diffuseHorizontalIlluminanceLux)
                        && Double.isFinite(zenithLuminanceCdM2)
                        ? "VALID" : "PARTIAL_MODEL_DOMAIN_FAILURE");
    }

    /**
     * NaN in every field keeps an uncomputed result from being mistaken for a real zero.
     */
    public static IlluminanceResult unavailable(String calculationState) {
        return new IlluminanceResult(Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, calculationState);
    }
}
