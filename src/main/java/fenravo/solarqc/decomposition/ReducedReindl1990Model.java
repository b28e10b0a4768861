/*
 * Computes a diffuse fraction from hourly clearness index and the sine of solar elevation in three
 * regimes, each with its own bounds, then uses the shared split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Reduced form of the Reindl, Beckman and Duffie (1990) regression, using clearness index and solar elevation.
public final class ReducedReindl1990Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.REINDL_REDUCED_1990;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex(), input.midpointElevationDegrees());
    }

    public static double diffuseFraction(double clearnessIndex, double solarElevationDegrees) {
        double kt = ModelMath.clamp(clearnessIndex, 0.0, 1.0);
        // Elevation is clamped to 0 to 90 degrees, so the sine lies in [0, 1].
        double sineElevation = Math.sin(Math.toRadians(ModelMath.clamp(solarElevationDegrees, 0.0, 90.0)));
        if (kt <= 0.3) return ModelMath.clamp(1.020 - 0.254 * kt + 0.0123 * sineElevation, 0.0, 1.0);
        // Middle regime is bounded to 0.1 to 0.97: kt = 0.5 at 30° gives 1.4 - 0.8745 + 0.0885 =
        // 0.614.
        if (kt < 0.78) return ModelMath.clamp(1.400 - 1.749 * kt + 0.177 * sineElevation, 0.1, 0.97);
        return ModelMath.clamp(0.486 * kt - 0.182 * sineElevation, 0.1, 1.0);
    }
}
