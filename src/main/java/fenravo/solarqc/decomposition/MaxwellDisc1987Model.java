/*
 * Estimates DNI straight from GHI with the DISC method. A clearness index against extraterrestrial
 * normal irradiance and a pressure-corrected air mass give a direct-normal clearness index; DHI is
 * what remains of GHI after the direct part. Eligibility requires elevation of at least 10°, a
 * full-daylight interval and positive extraterrestrial DNI. decompose still returns NaN values
 * when geometry or extraterrestrial input is unusable.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/// DIScrete irradiance (DISC) model of Maxwell (1987).
public final class MaxwellDisc1987Model implements SolarDecompositionAlgorithm {
    @Override
    public SolarDecompositionModel model() {
        return SolarDecompositionModel.MAXWELL_DISC_1987;
    }

    @Override
    public ModelEligibility evaluateEligibility(SolarDecompositionInput input) {
        // Because the elevation test is negated, a NaN elevation passes it.
        return Double.isFinite(input.extraterrestrialDirectNormalWhM2()) && input.extraterrestrialDirectNormalWhM2() > 0.0
                && !(input.midpointElevationDegrees() < 10.0)
                && !input.partialDaylight()
                ? ModelEligibility.available()
                : ModelEligibility.unavailable("disc-outside-eligible-domain");
    }

    @Override
    public RawSolarDecomposition decompose(SolarDecompositionInput input) {
        // Zenith is recovered from the midpoint cosine, clamped so acos stays defined.
        double zenithDegrees = Math.toDegrees(Math.acos(ModelMath.clamp(input.midpointCosine(), 0.0, 1.0)));
        double relativeAirMass = relativeAirMassKasten1966(zenithDegrees);
        if (!Double.isFinite(relativeAirMass)
                || input.midpointCosine() <= 0.0
                || !Double.isFinite(input.extraterrestrialDirectNormalWhM2())
                || input.extraterrestrialDirectNormalWhM2() <= 0.0) {
            // All-NaN output marks an impossible decomposition instead of throwing.
            return new RawSolarDecomposition(model(), Double.NaN, Double.NaN, Double.NaN);
        }

        // Pressures outside 10 to 120 kPa fall back to standard sea-level pressure.
        double pressure = input.stationPressurePa() > 10000.0 && input.stationPressurePa() < 120000.0
                ? input.stationPressurePa()
                : 101_325.0;
        // Relative air mass 2 at 90 kPa gives 2 × 90000/101325 ≈ 1.78.
        double absoluteAirMass = relativeAirMass * pressure / 101_325.0;
        // Interval totals in Wh/m2 become mean W/m2 by dividing by the interval hours.
        double extraterrestrialNormalWm2 = input.extraterrestrialDirectNormalWhM2() / input.intervalDurationHours();
        double ghiWm2 = input.ghiWhM2() / input.intervalDurationHours();
        // The 0.065 cosine floor keeps the index bounded near the horizon; the upper bound comes
        // from the input.
        double discClearnessIndex = ModelMath.clamp(
                ghiWm2 / (extraterrestrialNormalWm2 * Math.max(input.midpointCosine(), 0.065)),
                0.0,
                input.maximumClearnessIndex());
        double directNormalClearnessIndex = directNormalClearnessIndex(discClearnessIndex, absoluteAirMass);
        // Converted back to an interval total in Wh/m2, with negatives dropped.
        double dni = Math.max(0.0, directNormalClearnessIndex * extraterrestrialNormalWm2 * input.intervalDurationHours());
        double directHorizontal = Math.max(0.0, dni * Math.max(0.0, input.projectionFactor()));
        // For non-negative GHI, DHI stays within [0, GHI] and the returned direct horizontal is
        // GHI minus DHI, so the two always sum to GHI.
        double dhi = Math.max(0.0, input.ghiWhM2() - Math.min(input.ghiWhM2(), directHorizontal));
        return new RawSolarDecomposition(model(), dni, dhi, Math.max(0.0, input.ghiWhM2() - dhi));
    }

    /// Kasten (1966) relative air mass; NaN for zenith angles outside [0, 90) degrees.
    public static double relativeAirMassKasten1966(double zenithDegrees) {
        if (!Double.isFinite(zenithDegrees) || zenithDegrees >= 90.0 || zenithDegrees < 0.0) return Double.NaN;
        double cosine = Math.cos(Math.toRadians(zenithDegrees));
        // At zenith 0 this gives about 0.9995; at 60° about 1.99.
        return 1.0 / (cosine + 0.15 * Math.pow(93.885 - zenithDegrees, -1.253));
    }

    /// Direct-normal clearness index k_n: the clear-sky k_n minus the DISC correction for the clearness regime.
    public static double directNormalClearnessIndex(double clearnessIndex, double absoluteAirMass) {
        double kt = ModelMath.clamp(clearnessIndex, 0.0, 1.0);
        // A non-finite air mass is treated as 12, the top of the clamped range.
        double am = ModelMath.clamp(Double.isFinite(absoluteAirMass) ? absoluteAirMass : 12.0, 0.0, 12.0);
        // Coefficients switch between two cubic regimes at kt = 0.6.
        boolean cloudy = kt <= 0.6;
        double a = cloudy
                ? 0.512 + kt * (-1.56 + kt * (2.286 - 2.222 * kt))
                : -5.743 + kt * (21.77 + kt * (-27.49 + 11.56 * kt));
        double b = cloudy
                ? 0.37 + 0.962 * kt
                : 41.4 + kt * (-118.5 + kt * (66.05 + 31.9 * kt));
        double c = cloudy
                ? -0.28 + kt * (0.932 - 2.048 * kt)
                : -47.01 + kt * (184.2 + kt * (-222.0 + 73.81 * kt));
        double deltaKn = a + b * Math.exp(c * am);
        // Quartic in air mass: at am = 1 it is 0.866 - 0.122 + 0.0121 - 0.000653 + 0.000014 ≈
        // 0.755.
        double clearSkyKn = 0.866 + am * (-0.122 + am * (0.0121 + am * (-0.000653 + 0.0000140 * am)));
        // A correction larger than the clear-sky value gives zero rather than negative DNI.
        return Math.max(0.0, clearSkyKn - deltaKn);
    }
}
