/*
 * Computes a diffuse fraction from the hourly clearness index alone with one logistic curve, then
 * hands it to the shared split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Logistic diffuse-fraction model of Boland et al. (2008), driven by the hourly clearness index only.
public final class BolandLogistic2008Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.BOLAND_LOGISTIC_2008;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex());
    }

    public static double diffuseFraction(double clearnessIndex) {
        double kt = ModelMath.clamp(clearnessIndex, 0.0, 1.0);
        // For kt = 0.5 the exponent is -5.0033 + 4.30125 = -0.70205, so the fraction is 1/(1 +
        // 0.4956) ≈ 0.669; a clearer sky gives a smaller fraction.
        return ModelMath.clamp(1.0 / (1.0 + Math.exp(-5.0033 + 8.6025 * kt)), 0.0, 1.0);
    }
}
