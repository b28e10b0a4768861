/*
 * Computes the Engerer2 diffuse fraction from mean GHI in W/m2 and precomputed reference
 * predictors. It combines a shifted logistic in clearness, solar time, zenith and clear-sky gap
 * with a cloud-enhancement term. decompose first turns the interval Wh/m2 into a mean; the raw
 * value may leave [0, 1], and diffuseFraction clamps it.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// Hourly Engerer2 variant of Bright and Engerer (2019).
/// GHI is converted to mean irradiance over the interval before it is combined with the reference predictors.
public final class Engerer2BrightEngerer2019HourlyModel extends AbstractDiffuseFractionModel {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY;
    }

    @Override
    protected double diffuseFraction(SolarDecompositionInput input) {
        // For a one-hour interval Wh/m2 already equals mean W/m2; a half-hour interval doubles it.
        return diffuseFraction(input.ghiWhM2() / input.intervalDurationHours(), input.engerer2Reference());
    }

    public static double rawDiffuseFraction(double ghiWm2, Engerer2ReferencePredictors reference) {
        // Bad GHI or missing predictors throw instead of yielding NaN, so callers must supply
        // both.
        if (reference == null || !Double.isFinite(ghiWm2) || ghiWm2 < 0.0) {
            throw new IllegalArgumentException("Valid Engerer2 GHI and reference predictors are required");
        }
        // No GHI, or a sun at or below the horizon, makes the interval fully diffuse; the negated
        // test also sends a NaN cosine here.
        if (ghiWm2 == 0.0 || !(reference.cosZenith() > 0.0)) {
            return 1.0;
        }
        double extraterrestrialHorizontal = reference.extraterrestrialHorizontalWm2();
        double clearSky = reference.clearSkyGhiWm2();
        if (extraterrestrialHorizontal <= 0.0
                || !Double.isFinite(extraterrestrialHorizontal)
                || !Double.isFinite(clearSky)
                || !Double.isFinite(reference.apparentSolarTimeHours())
                || !Double.isFinite(reference.zenithDegrees())) {
            throw new IllegalArgumentException("Invalid daylight Engerer2 reference predictors");
        }

        double kt = ghiWm2 / extraterrestrialHorizontal;
        double deltaKt = clearSky / extraterrestrialHorizontal - kt;
        double excess = ghiWm2 - clearSky;
        // Enhancement applies only when GHI exceeds clear sky by at least 0.015 W/m2 and is taken
        // as a share of GHI: 800 against 700 gives 0.125.
        double cloudEnhancement = excess < 0.015 ? 0.0 : excess / ghiWm2;
        double exponent = -5.3169
                + 8.5084 * kt
                + 0.013241 * reference.apparentSolarTimeHours()
                + 0.0074356 * reference.zenithDegrees()
                - 3.0329 * deltaKt;
        // Overflow-safe evaluation of 1 / (1 + exp(exponent)).
        double logistic;
        if (exponent >= 0.0) {
            double decay = Math.exp(-exponent);
            logistic = decay / (1.0 + decay);
        } else {
            logistic = 1.0 / (1.0 + Math.exp(exponent));
        }
        // With no enhancement the result runs from -0.0097539 to exactly 1.0 as the logistic goes
        // from 0 to 1.
        return -0.0097539 + 1.0097539 * logistic + 0.56403 * cloudEnhancement;
    }

    public static double diffuseFraction(double ghiWm2, Engerer2ReferencePredictors reference) {
        return ModelMath.clamp(rawDiffuseFraction(ghiWm2, reference), 0.0, 1.0);
    }
}
