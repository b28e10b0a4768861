/*
 * Computes a diffuse fraction as a piecewise linear function of hourly and daily clearness index,
 * with slopes changing at fixed breakpoints. diffuseFraction clamps the raw value to [0, 1] before
 * decompose feeds it to the shared split.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Paulescu and Blaga's (2019) non-sigmoidal hourly model, piecewise linear in the hourly and daily clearness indices.
public final class PaulescuBlaga2019Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.PAULESCU_BLAGA_2019;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex(), input.dailyClearnessIndex());
    }

    public static double diffuseFraction(double hourlyClearnessIndex, double dailyClearnessIndex) {
        return ModelMath.clamp(rawDiffuseFraction(hourlyClearnessIndex, dailyClearnessIndex), 0.0, 1.0);
    }

    public static double rawDiffuseFraction(double hourlyClearnessIndex, double dailyClearnessIndex) {
        // Inputs are not clamped here, so out-of-range indices extend the lines.
        double kt = hourlyClearnessIndex;
        double ktd = dailyClearnessIndex;
        // Each indicator switches its hinge on once the index reaches its breakpoint: kt = 0.5,
        // ktd = 0.4 gives 1.0119 - 0.0158 - 0.0118 - 0.2203 ≈ 0.764.
        double iKt4 = kt >= 0.367 ? 1.0 : 0.0;
        double iKt6 = kt >= 0.734 ? 1.0 : 0.0;
        double iKtd8 = ktd >= 0.462 ? 1.0 : 0.0;
        return 1.01190 - 0.0316 * kt - 0.0294 * ktd
                - 1.6567 * (kt - 0.367) * iKt4
                + 1.8982 * (kt - 0.734) * iKt6
                - 0.8548 * (ktd - 0.462) * iKtd8;
    }
}
