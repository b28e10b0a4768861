/*
 * Computes a diffuse fraction from the hourly clearness index in three regimes, constant above
 * 0.75, and passes it to the shared split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Three-regime diffuse-fraction model of Orgill and Hollands (1977).
public final class OrgillHollands1977Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.ORGILL_HOLLANDS_1977;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex());
    }

    public static double diffuseFraction(double clearnessIndex) {
        double kt = ModelMath.clamp(clearnessIndex, 0.0, 1.0);
        if (kt < 0.35) return ModelMath.clamp(1.0 - 0.249 * kt, 0.0, 1.0);
        // Linear middle regime: kt = 0.5 gives 1.557 - 0.92 = 0.637, and at 0.75 it reaches 0.177,
        // matching the constant above.
        if (kt <= 0.75) return ModelMath.clamp(1.557 - 1.840 * kt, 0.0, 1.0);
        return 0.177;
    }
}
