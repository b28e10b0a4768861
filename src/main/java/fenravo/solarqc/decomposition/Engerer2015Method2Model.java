/*
 * Computes a diffuse fraction from hourly clearness index, GHI, extraterrestrial horizontal
 * irradiation, solar altitude and apparent solar time. The result is a logistic term plus a
 * cloud-enhancement term that grows when GHI exceeds a fixed clear-sky estimate. The raw value can
 * leave [0, 1]; diffuseFraction clamps it before the shared split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Method 2 represents cloud enhancement with an additional diffuse predictor.
public final class Engerer2015Method2Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.ENGERER_2015_METHOD_2;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        // The clear-sky estimate is a mean irradiance in W/m2, so the interval totals are turned
        // into means first; for a one-hour interval they are the same numbers.
        return diffuseFraction(input.hourlyClearnessIndex(), input.ghiWhM2() / input.intervalDurationHours(),
                input.extraterrestrialHorizontalWhM2() / input.intervalDurationHours(),
                input.midpointElevationDegrees(), input.apparentSolarTimeHours());
    }

    public static double diffuseFraction(double hourlyClearnessIndex, double ghiWhM2,
            double extraterrestrialHorizontalWhM2, double solarAltitudeDegrees, double apparentSolarTimeHours) {
        return ModelMath.clamp(rawDiffuseFraction(hourlyClearnessIndex, ghiWhM2,
                extraterrestrialHorizontalWhM2, solarAltitudeDegrees, apparentSolarTimeHours), 0.0, 1.0);
    }

    public static double rawDiffuseFraction(double hourlyClearnessIndex, double ghiWhM2,
            double extraterrestrialHorizontalWhM2, double solarAltitudeDegrees, double apparentSolarTimeHours) {
        double kt = ModelMath.clamp(hourlyClearnessIndex, 0.0, 1.0);
        double altitude = ModelMath.clamp(solarAltitudeDegrees, 0.0, 90.0);
        double zenithDegrees = 90.0 - altitude;
        double cosine = Math.max(0.0, Math.cos(Math.toRadians(zenithDegrees)));
        // Clear-sky GHI depends only on the zenith cosine; at altitude 30° the cosine is 0.5,
        // giving 926·0.409 + 131·0.660 ≈ 379 + 86 = 465.
        double clearSkyGhi = 926.0 * Math.pow(cosine, 1.29) + 131.0 * Math.pow(cosine, 0.6);
        // Only GHI above the clear-sky estimate counts: GHI 600 against 465 gives 1 - 465/600 =
        // 0.225, and zero GHI leaves the term at 0 instead of dividing by zero.
        double cloudEnhancement = ghiWhM2 > 0.0 ? Math.max(0.0, 1.0 - clearSkyGhi / ghiWhM2) : 0.0;
        // Gap between clear-sky and measured clearness; set to zero when no positive
        // extraterrestrial value exists.
        double deltaKt = extraterrestrialHorizontalWhM2 > 0.0
                ? clearSkyGhi / extraterrestrialHorizontalWhM2 - kt
                : 0.0;
        // A non-finite solar time falls back to noon so the exponent stays finite.
        double solarTime = Double.isFinite(apparentSolarTimeHours) ? apparentSolarTimeHours : 12.0;
        return 0.042336 + 0.957664 / (1.0 + Math.exp(
                -3.7912
                        + 7.5479 * kt
                        - 0.010036 * solarTime
                        + 0.003148 * zenithDegrees
                        - 5.3146 * deltaKt)) + 1.7073 * cloudEnhancement;
    }
}
