/*
 * Holds one model's DNI, DHI and direct-horizontal values before constraints, and builds them from
 * a diffuse fraction by splitting GHI.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Model output before any constraint is applied.
public record RawSolarDecomposition(SolarDecompositionModel model, double dniWhM2, double dhiWhM2,
                                    double directHorizontalWhM2) {
    public static RawSolarDecomposition fromDiffuseFraction(SolarDecompositionModel model, double diffuseFraction,
                                                            SolarDecompositionInput input) {
        double kd = ModelMath.clamp(diffuseFraction, 0.0, 1.0);
        double dhi = input.ghiWhM2() * kd;
        double directHorizontal = Math.max(0.0, input.ghiWhM2() - dhi);
        // GHI 500 with fraction 0.4 gives DHI 200, direct horizontal 300 and DNI 600 at projection
        // factor 0.5; a non-positive factor yields zero DNI.
        double dni = input.projectionFactor() > 0.0 ? directHorizontal / input.projectionFactor() : 0.0;
        return new RawSolarDecomposition(model, dni, dhi, directHorizontal);
    }
}
