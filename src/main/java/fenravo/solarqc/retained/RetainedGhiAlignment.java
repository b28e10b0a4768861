/*
 * Decides whether retained hourly GHI timing is aligned, accepted with caution or rejected, using
 * only an Input of already computed timing, quality, closure and monthly evidence. assess turns
 * the Input into six named boolean checks, collects a reason for each failed one, and derives the
 * status from the checks and the strict tolerance. It then packs the outcome, the inputs and the
 * policy ID and VERSION into an evidence map. Result carries that outcome, and
 * passExceptComponentClosure re-reads the checks from the evidence so that only componentClosure
 * is ignored.
 */
package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Versioned pure alignment policy for retained hourly GHI.
 *
 * <p>The strict tolerance is advisory: a residual outside it but below the material threshold is accepted with caution when every other check passes.
 */
public final class RetainedGhiAlignment {
    /**
     * Policy identifier.
     */
    public static final String ID = "retained-hourly-ghi-alignment-v1";
    /**
     * Policy version written next to ID in every evidence map.
     */
    public static final String VERSION = "1.0.0";
    private RetainedGhiAlignment() {}

    /**
     * Pure evidence needed to assess retained hourly GHI timing.
     *
     * @param residual final workflow timing estimate, in minutes
     * @param confidence timing confidence label used in evidence
     * @param informative whether enough informative records exist
     * @param multimodal whether the timing search is multimodal
     * @param bootstrapMultimodal whether the bootstrap timing estimate is multimodal
     * @param atBoundary whether the timing estimate lies at the search boundary
     * @param physicalQuality exact GHI quality label
     * @param closureInformative whether solar-component closure is informative
     * @param closureQuality closure-quality label
     * @param severeComponentMonths number of months with severe closure faults
     * @param componentSeams number of seam closure faults
     * @param monthly monthly timing evidence record
     * @param uncertainty timing uncertainty evidence
     */
    public record Input(Double residual, String confidence,
                        boolean informative, boolean multimodal,
                        boolean bootstrapMultimodal, boolean atBoundary,
                        String physicalQuality,
                        boolean closureInformative, String closureQuality, int severeComponentMonths,
                        int componentSeams, N13Monthly.Support monthly,
                        N13Search.Uncertainty uncertainty) {}

    /** Immutable assessment. */
    public record Result(boolean pass, String status, Map<String, Object> evidence, List<String> reasons, List<String> cautions) {
        /** True only when every independent invariant other than solar-component closure passes. */
        public boolean passExceptComponentClosure() {
            // The checks map is fetched from evidence and must hold exactly the six checks assess
            // writes; a Result without that map yields false.
            return evidence.get("checks") instanceof Map<?, ?> checks && checks.size() == 6
                    && checks.entrySet().stream().filter(e -> !e.getKey().equals("componentClosure")).allMatch(e -> Boolean.TRUE.equals(e.getValue()));
        }
    }

    /** Uses the policy's default strict tolerance and material boundary. */
    public static Result assess(Input input) { return assess(input, 5, 20); }

    /** Assesses the integrated evidence and records the aligned/caution/rejection outcome. */
    public static Result assess(Input input, double consistencyTolerance, double materialThreshold) {
        // A missing or non-finite residual becomes positive infinity, so it fails both the strict
        // tolerance and the material threshold.
        double absolute = input.residual != null && Double.isFinite(input.residual) ? Math.abs(input.residual) : Double.POSITIVE_INFINITY;
        // The strict tolerance never drops below 5 minutes: a requested 3 still yields 5, while 8
        // is used as given.
        double strictTolerance = Math.max(5, consistencyTolerance);
        // The strict test is inclusive, so a residual of -5 is strict under the defaults.
        boolean strict = absolute <= strictTolerance; N13Monthly.Support m = input.monthly;
        // monthlyTiming falls back to the strict residual test when monthly support is null or
        // unassessed; otherwise it needs a positive-rank level and no material months or seams.
        // With defaults, residual 12 passes nonmaterialResidual (12 < 20) but without assessed
        // monthly support fails monthlyTiming, and with it the whole assessment.
        Map<String, Object> checks = Evidence.map("informative", input.informative,
                "resolvedTiming", N13Monthly.rank(input.confidence) > 0 && !input.multimodal && !input.bootstrapMultimodal && !input.atBoundary,
                "nonmaterialResidual", Double.isFinite(materialThreshold) && absolute < materialThreshold, "physicalPlausibility", acceptable(input.physicalQuality),
                "componentClosure", input.closureInformative && acceptable(input.closureQuality) && input.severeComponentMonths == 0 && input.componentSeams == 0,
                "monthlyTiming", (m == null || !m.assessed()) && strict || m != null && m.assessed() && N13Monthly.rank(m.level()) > 0 && m.materialMonths() == 0 && m.materialSeams() == 0);
        // Reasons follow the check order, one per failed check, except monthlyTiming, which may
        // add several.
        List<String> reasons = new ArrayList<>();
        if (!Boolean.TRUE.equals(checks.get("informative"))) reasons.add("Retained GHI has insufficient informative records.");
        if (!Boolean.TRUE.equals(checks.get("resolvedTiming"))) reasons.add("The GHI timing estimate is unresolved, multimodal or at the search boundary.");
        // The material comparison is strict, so a displacement of exactly 20 minutes fails under
        // the default threshold.
        if (!Boolean.TRUE.equals(checks.get("nonmaterialResidual"))) reasons.add("The retained GHI displacement is unavailable or reaches the " + materialThreshold + "-minute material threshold.");
        if (!Boolean.TRUE.equals(checks.get("physicalPlausibility"))) reasons.add("Retained GHI fails physical plausibility checks.");
        if (!Boolean.TRUE.equals(checks.get("componentClosure"))) reasons.add("Solar-component closure is unavailable or has severe monthly or seam faults.");
        // The monthly support's own reasons are used when it has any; the generic reason appears
        // only when support is null or its list is empty.
        if (!Boolean.TRUE.equals(checks.get("monthlyTiming"))) reasons.addAll(m != null && !m.reasons().isEmpty() ? m.reasons()
                : List.of("Monthly GHI timing is insufficiently supported or has material month/seam faults."));
        // Every check, componentClosure included, must be TRUE; passExceptComponentClosure is the
        // only view that relaxes one.
        boolean pass = checks.values().stream().allMatch(Boolean.TRUE::equals);
        // A pass is aligned within the strict tolerance and otherwise accepted-with-caution: with
        // defaults, residual 12, assessed monthly support and all other checks true give
        // accepted-with-caution.
        String status = !pass ? "rejected" : strict ? "aligned" : "accepted-with-caution";
        // Only the caution status produces a caution; aligned and rejected results carry an empty
        // list.
        List<String> cautions = status.equals("accepted-with-caution")
                ? List.of("Retained GHI timing estimate " + input.residual + " min (" + input.confidence + " confidence) is outside the " +
                strictTolerance + "-minute strict tolerance and below the " + materialThreshold + "-minute material threshold. Physical, closure and monthly checks pass; GHI is retained without a shift.")
                : List.of();
        // The evidence repeats inputs and outcome for audit; absent uncertainty or monthly support
        // is passed in as null.
        Map<String, Object> evidence = Evidence.map("policy", Evidence.map("id", ID, "version", VERSION,
                "scope", "Uniform hourly N5=30 reference-only repair and exact verified reanalysis"), "pass", pass, "status", status,
                "deltaMinutes", input.residual, "confidence", input.confidence, "strictToleranceMinutes", strictTolerance,
                "materialDifferenceMinutes", materialThreshold, "checks", checks, "reasons", List.copyOf(reasons), "cautions", cautions,
                "uncertainty", input.uncertainty == null ? null : input.uncertainty.toMap(), "monthlySupport", m == null ? null : m.toMap());
        // Reasons are copied into an unmodifiable list, so later changes to the local list cannot
        // reach the Result.
        return new Result(pass, status, evidence, List.copyOf(reasons), cautions);
    }

    /** True for a "plausible" or "warning" quality label. */
    public static boolean acceptable(String quality) { return "plausible".equals(quality) || "warning".equals(quality); }
}
