package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Piecewise hourly diffuse-fraction model of Erbs, Klein and Duffie (1982).
public final class Erbs1982Model extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.ERBS_1982;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        return diffuseFraction(input.hourlyClearnessIndex());
    }

    public static double diffuseFraction(double clearnessIndex) {
        double kt = ModelMath.clamp(clearnessIndex, 0.0, 1.0);
        if (kt <= 0.22) return 1.0 - 0.09 * kt;
        if (kt <= 0.8) return 0.9511 - 0.1604 * kt + 4.388 * kt * kt
                - 16.638 * Math.pow(kt, 3.0) + 12.336 * Math.pow(kt, 4.0);
        return 0.165;
    }
}
