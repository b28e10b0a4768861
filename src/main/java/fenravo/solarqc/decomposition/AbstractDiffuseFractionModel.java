/*
 * Lets a model supply only a diffuse fraction: decompose is final, so every subclass splits GHI
 * into diffuse and direct parts through the same shared step.
 */
package fenravo.solarqc.decomposition;

/// Shared final assembly for algorithms that specify only a diffuse fraction; the split of GHI into
/// diffuse and direct components is done by [RawSolarDecomposition#fromDiffuseFraction].
abstract class AbstractDiffuseFractionModel implements SolarDecompositionAlgorithm {
    protected abstract double diffuseFraction(SolarDecompositionInput input);

    @Override
    public final RawSolarDecomposition decompose(SolarDecompositionInput input) {
        // model() and the subclass fraction are computed first, then the split clamps the fraction
        // to [0, 1].
        return RawSolarDecomposition.fromDiffuseFraction(model(), diffuseFraction(input), input);
    }
}
