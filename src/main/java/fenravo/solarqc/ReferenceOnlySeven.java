/*
 * Decides whether a failed GHI alignment fits one narrow seven-month pattern, and labels how a
 * file declares its DNI and DHI. eligible checks four things in order and returns false at the
 * first mismatch: the monthly support counts, the alignment's per-check map, the twelve component
 * timing months and the stable GHI fits. componentOrigin reads only two header lines.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.N13Monthly;
import fenravo.solarqc.retained.RetainedData;
import fenravo.solarqc.retained.RetainedGhiAlignment;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Exact support envelope for a simplified seven-month QC variant. */
final class ReferenceOnlySeven {
    private ReferenceOnlySeven() {
    }

    static boolean eligible(N13Monthly.Support support, RetainedGhiAlignment.Result alignment,
            List<SourceComponentTiming.Month> components, List<MonthlyGhiTiming.Month> ghi) {
        // An alignment that already passed never qualifies, because this variant covers failures
        // only.
        if (alignment.pass()) {
            return false;
        }
        // Requires exactly seven informative, unassessed months with no material months or seams.
        // The checks map must hold monthlyTiming as a literal FALSE and every other entry as a
        // literal TRUE, so a missing or non-boolean value fails.
        if (support.assessed()
                || support.informativeMonths() != 7
                || support.materialMonths() != 0
                || support.materialSeams() != 0
                || !(alignment.evidence().get("checks") instanceof Map<?, ?> rawChecks)
                || !Boolean.FALSE.equals(rawChecks.get("monthlyTiming"))
                || rawChecks.entrySet().stream()
                        .anyMatch(entry -> !entry.getKey().equals("monthlyTiming")
                                && !Boolean.TRUE.equals(entry.getValue()))) {
            return false;
        }
        if (components.size() != 12
                || components.stream().anyMatch(component ->
                        !component.stable() || component.hours() == 0 || component.offset() != 0)) {
            return false;
        }
        // Needs at least eight stable fits, each within 15 of zero. For example, nine stable
        // months where one has an estimate of -16 return false.
        var stable = ghi.stream().filter(MonthlyGhiTiming.Month::stableFit).toList();
        return stable.size() >= 8 && stable.stream().allMatch(month -> Math.abs(month.estimate()) <= 15);
    }

    /** Coarse interpretation-level declaration text; never an integrity claim. */
    static String componentOrigin(RetainedData data) {
        // Joins the headers at indexes 5 and 6 only, so fewer than seven headers throws. The
        // modeled phrases are tested first, so text naming both origins yields "modeled from GHI".
        var headers = String.join(" ", data.headers.subList(5, 7)).toLowerCase(Locale.ROOT);
        if (headers.contains("fwg130[") || headers.contains("dni and dhi derived from ghi")
                || headers.contains("dni and dhi modeled from ghi")) {
            return "modeled from GHI";
        }
        if (headers.contains("measured dni and dhi")
                || headers.contains("measured direct and diffuse radiation")) {
            return "declared measured";
        }
        return "unknown";
    }
}
