/*
 * Turns the timing assessment of a source EPW, and of its residual after a monthly remapping, into
 * a readable explanation and into structured rejection evidence. Each method decides by the
 * residual when one is given, and by the source otherwise. All of them apply the same monthly
 * rule: at source stage a month fails when the annual offset is material and the month lacks
 * support; after remapping, a month fails when it is supported yet still at least 30 minutes off.
 * explanation gives the sentence form, decisionReasons gives the codes, and rejection wraps those
 * codes with the full source and residual timing maps.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N13Monthly;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

final class SolarQcTimingDiagnostics {
    private SolarQcTimingDiagnostics() {
    }

    static String explanation(GeneralSolarAssessment source, GeneralSolarAssessment residual) {
        GeneralSolarAssessment decision = residual == null ? source : residual;
        List<String> details = new ArrayList<>();
        // %+.0f prints the signed offset in whole minutes, so -44.6 becomes "-45 min" and 30
        // becomes "+30 min".
        details.add(String.format(Locale.ROOT,
                "%s GHI timing estimate relative to standard hourly intervals: %+.0f min (%s confidence).",
                residual == null ? "Source" : "Post-correction", decision.offset(), decision.confidence()));
        if (decision.n13.atBoundary()) {
            details.add("The optimum reaches the search boundary.");
        }
        if (decision.n13.uncertainty().multimodal()) {
            details.add("The annual timing search has unresolved multiple modes.");
        }
        // Month numbers become short US-English names; for example, 3 gives "Mar". This filter
        // must match the failed test in decisionReasons so that the text and the codes name the
        // same months.
        String months = decision.monthly.months().stream()
                .filter(m -> residual == null
                        ? source.material() && !m.supported()
                        : m.supported() && Math.abs(m.deltaFromN10()) >= 30.0)
                .map(m -> Month.of(m.month()).getDisplayName(TextStyle.SHORT, Locale.US))
                .collect(java.util.stream.Collectors.joining(", "));
        if (!months.isEmpty()) {
            details.add((residual == null
                    ? "Insufficient independent monthly timing support: "
                    : "Supported material timing residuals remain in: ") + months + ".");
        }
        if (residual != null && residual.material()) {
            details.add("A supported material annual displacement remains after correction.");
        }
        return String.join(" ", details);
    }

    static Map<String, Object> decisionReasons(GeneralSolarAssessment source, GeneralSolarAssessment residual) {
        GeneralSolarAssessment decision = residual == null ? source : residual;
        List<String> globalReasons = new ArrayList<>();
        if (residual == null) {
            // The boundary and multimodal codes need an offset of at least 30 minutes in either
            // direction, whereas explanation mentions both conditions at any offset.
            if (Math.abs(source.offset()) >= 30.0 && source.n13.atBoundary()) {
                globalReasons.add("MATERIAL_SEARCH_BOUNDARY");
            }
            if (Math.abs(source.offset()) >= 30.0 && source.n13.uncertainty().multimodal()) {
                globalReasons.add("MATERIAL_MULTIMODAL_SEARCH");
            }
            if (source.material()
                    && source.monthly.months().stream().anyMatch(m -> !m.supported())) {
                globalReasons.add("MATERIAL_GLOBAL_WITH_UNSUPPORTED_MONTHS");
            }
        } else if (residual.material()) {
            globalReasons.add("MATERIAL_GLOBAL_RESIDUAL");
        }
        List<Map<String, Object>> failingMonths = new ArrayList<>();
        for (N13Monthly.Month month : decision.monthly.months()) {
            boolean failed = residual == null
                    ? source.material() && !month.supported()
                    : month.supported() && Math.abs(month.deltaFromN10()) >= 30.0;
            if (failed) {
                failingMonths.add(Evidence.map(
                        "month", month.month(),
                        "reason", residual == null ? "UNSUPPORTED_MONTH" : "MATERIAL_MONTHLY_RESIDUAL",
                        "offsetMinutes", month.deltaFromN10(),
                        "confidence", month.search().confidence()));
            }
        }
        return Evidence.map("globalFailureReasons", globalReasons, "failingMonths", failingMonths);
    }

    static Map<String, Object> rejection(
            GeneralSolarAssessment source, GeneralSolarAssessment residual, List<Map<String, Object>> appliedRemapping) {
        GeneralSolarAssessment decision = residual == null ? source : residual;
        // List.copyOf requires appliedRemapping to be non-null with no null entries, or it throws
        // NullPointerException.
        Map<String, Object> evidence = Evidence.map(
                "timingDiagnosticsSchema", "fwg-timing-rejection-v1",
                "rejectionStage", residual == null ? "SOURCE_ASSESSMENT" : "POST_REMAP_VALIDATION",
                "timingEvidenceRole", residual == null ? "SOURCE" : "RESIDUAL",
                "timingAndMonthlyEvidence", decision.toMap(),
                "sourceTiming", source.toMap(),
                "residualTiming", residual == null ? null : residual.toMap(),
                "appliedMonthlyRemapping", List.copyOf(appliedRemapping));
        // The decision codes are merged last, adding globalFailureReasons and failingMonths beside
        // the timing maps.
        evidence.putAll(decisionReasons(source, residual));
        return evidence;
    }
}
