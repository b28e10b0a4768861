/*
 * Holds the uncertainty variant and sigma multiplier, replacing a null variant with CENTRAL and
 * rejecting a NaN, infinite or negative multiplier at construction.
 */
package fenravo.uncertainty;

public record ScenarioUncertaintyConfiguration(UncertaintyVariant variant, double sigmaMultiplier) {
    public ScenarioUncertaintyConfiguration {
        variant = variant == null ? UncertaintyVariant.CENTRAL : variant;
        // Zero passes this check and is accepted.
        if (!Double.isFinite(sigmaMultiplier) || sigmaMultiplier < 0.0) {
            throw new IllegalArgumentException("sigmaMultiplier must be finite and nonnegative");
        }
    }
    /**
     * The default configuration: the central variant with an unscaled multiplier of 1.0.
     */
    public static ScenarioUncertaintyConfiguration central() {
        return new ScenarioUncertaintyConfiguration(UncertaintyVariant.CENTRAL, 1.0);
    }
}
