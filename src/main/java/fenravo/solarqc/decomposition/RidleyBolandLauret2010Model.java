/*
 * Computes a diffuse fraction from one logistic in hourly and daily clearness index, solar
 * altitude, apparent solar time and a persistence clearness index, then passes it to the shared
 * split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Multi-predictor logistic diffuse-fraction model of Ridley, Boland and Lauret (2010).
public final class RidleyBolandLauret2010Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.RIDLEY_BOLAND_LAURET_2010;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex(), input.dailyClearnessIndex(),
                input.midpointElevationDegrees(), input.apparentSolarTimeHours(), input.persistenceClearnessIndex());
    }

    public static double diffuseFraction(double hourlyClearnessIndex, double dailyClearnessIndex,
                                         double solarAltitudeDegrees, double apparentSolarTimeHours,
                                         double persistenceClearnessIndex) {
        double kt = ModelMath.clamp(hourlyClearnessIndex, 0.0, 1.0);
        double ktd = ModelMath.clamp(dailyClearnessIndex, 0.0, 1.0);
        double altitude = ModelMath.clamp(solarAltitudeDegrees, 0.0, 90.0);
        // Only solar time has a fallback, to noon; the other predictors are clamped to their
        // ranges.
        double solarTime = Double.isFinite(apparentSolarTimeHours) ? apparentSolarTimeHours : 12.0;
        double persistence = ModelMath.clamp(persistenceClearnessIndex, 0.0, 1.0);
        // kt = 0.5, ktd = 0.5, noon, altitude 45° and persistence 0.5 give exponent -5.38 + 3.315
        // + 0.072 - 0.315 + 0.875 + 0.655 = -0.778, so the fraction is 1/(1 + 0.459) ≈ 0.685.
        return ModelMath.clamp(1.0 / (1.0 + Math.exp(
                -5.380 + 6.630 * kt + 0.006 * solarTime - 0.007 * altitude
                        + 1.750 * ktd + 1.310 * persistence)), 0.0, 1.0);
    }
}
