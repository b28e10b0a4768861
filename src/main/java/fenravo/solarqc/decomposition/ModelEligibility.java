/*
 * Pairs an applicability flag with a reason; available() always leaves the reason null, so only
 * unavailable results carry text.
 */
package fenravo.solarqc.decomposition;

/// Whether a model may be applied to an input, with the reason when it may not.
public record ModelEligibility(boolean eligible, String reason) {
    public static ModelEligibility available() {
        return new ModelEligibility(true, null);
    }

    public static ModelEligibility unavailable(String reason) {
        return new ModelEligibility(false, reason);
    }
}
