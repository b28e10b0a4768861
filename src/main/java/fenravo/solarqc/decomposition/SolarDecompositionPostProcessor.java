/*
 * Turns a model's raw DNI proposal into a bounded component pair that sums to observed GHI.
 * constrain floors and tapers DNI, derives a DHI that matches it, and works out an optional
 * extraterrestrial cap. It then passes these to solveConstrained, which projects the pair onto GHI
 * = DHI + projection × DNI and clamps DNI. The class keeps no state, so its methods can be called
 * in any order.
 */
package fenravo.solarqc.decomposition;

/**
 * Applies low-sun tapering and the shared physical DNI/DHI closure.
 */
public final class SolarDecompositionPostProcessor {

    /**
     * Applies model-specific tapering, a physical upper bound, closure, and finiteness guards.
     *
     * @param candidate raw model output
     * @param input physical interval inputs
     * @param lowSunWeight model-specific low-sun tapering weight
     * @param maximumDniFractionOfExtraterrestrial upper fraction of extraterrestrial normal energy
     * @return constrained paired components and cap/reference diagnostics
     */
    public ConstrainedSolarCandidate constrain(RawSolarDecomposition candidate,
                                               SolarDecompositionInput input,
                                               double lowSunWeight,
                                               double maximumDniFractionOfExtraterrestrial) {
        // A negative proposal is floored to zero before tapering. This floored value, not the
        // closure's own unconstrained DNI, is what the result reports as unconstrained.
        double unconstrainedDni = Math.max(0.0, candidate.dniWhM2());
        double taperedDni = unconstrainedDni * lowSunWeight;
        // DHI comes from closure against the tapered DNI, so the pair already sums to GHI unless
        // this floor engages.
        double taperedDhi = Math.max(0.0,
                input.ghiWhM2() - taperedDni * input.projectionFactor());
        // A non-finite extraterrestrial value means no cap. A negative fraction is read as zero,
        // which gives a zero cap and forces DNI to zero.
        double maximumDni = Double.isFinite(input.extraterrestrialDirectNormalWhM2())
                ? Math.max(0.0, input.extraterrestrialDirectNormalWhM2()
                * Math.max(0.0, maximumDniFractionOfExtraterrestrial))
                : Double.POSITIVE_INFINITY;
        SolarClosureSolution solved = solveConstrained(
                input.ghiWhM2(),
                taperedDni,
                taperedDhi,
                input.projectionFactor(),
                maximumDni);
        // The 1e-9 tolerance keeps rounding noise from marking a DNI as capped when it equals the
        // cap.
        boolean capped = Double.isFinite(maximumDni) && taperedDni > maximumDni + 1.0e-9;
        return new ConstrainedSolarCandidate(
                candidate.model(),
                solved.dniWhM2(),
                solved.dhiWhM2(),
                solved.directHorizontalWhM2(),
                capped,
                unconstrainedDni);
    }

    /**
     * Solves the single-equation closure shared by all physical DNI/DHI models.
     *
     * <p>The two components are coupled by {@code GHI = DHI + projection * DNI}. Minimizing the
     * squared distance to the proposed pair yields DNI directly and DHI by closure;
     * the zero/closure/maximum bounds keep the result physically valid.</p>
     */
    public SolarClosureSolution solveConstrained(double ghiWhM2,
                                                 double proposedDniWhM2,
                                                 double proposedDhiWhM2,
                                                 double projectionFactor,
                                                 double maximumDniWhM2) {
        // The negated test also sends a NaN GHI, not just zero or negative GHI, to the all-zero
        // result.
        if (!(ghiWhM2 > 0.0)) {
            return new SolarClosureSolution(0.0, 0.0, 0.0, 0.0, 0.0);
        }
        double projection = Math.max(0.0, projectionFactor);
        // With no horizontal projection, direct energy cannot reach the surface, so all of GHI
        // becomes diffuse.
        if (!(projection > 0.0)) {
            return new SolarClosureSolution(0.0, ghiWhM2, 0.0, 0.0, 0.0);
        }
        double d0 = Double.isFinite(proposedDniWhM2) ? Math.max(0.0, proposedDniWhM2) : 0.0;
        double h0 = Double.isFinite(proposedDhiWhM2)
                ? Math.max(0.0, proposedDhiWhM2)
                : Math.max(0.0, ghiWhM2 - projection * d0);
        // Least-squares point on the closure line: minimising (d−d0)²+(h−h0)² with h = G−p·d gives
        // d = (d0 + p(G−h0))/(1+p²). For example, G=500, p=0.5, d0=600 and h0=250 give 725/1.25 =
        // 580.
        double unconstrainedDni = (d0 + projection * (ghiWhM2 - h0))
                / (1.0 + projection * projection);
        // Any DNI above GHI/projection would need negative DHI; with G=500 and p=0.5 the limit is
        // 1000.
        double closureMaximumDni = ghiWhM2 / projection;
        double physicalMaximumDni = Math.max(0.0, Math.min(
                Double.isFinite(maximumDniWhM2) ? maximumDniWhM2 : Double.POSITIVE_INFINITY,
                closureMaximumDni));
        double dni = ModelMath.clamp(unconstrainedDni, 0.0, physicalMaximumDni);
        double directHorizontal = dni * projection;
        // DNI never exceeds GHI/projection, so the residual only picks up floating-point rounding.
        double dhi = Math.max(0.0, ghiWhM2 - directHorizontal);
        return new SolarClosureSolution(dni, dhi, directHorizontal, unconstrainedDni,
                ghiWhM2 - (dhi + directHorizontal));
    }
}
