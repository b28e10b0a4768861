/*
 * Reads a loosely typed audit map without throwing: wrong or missing values become empty maps,
 * empty lists, empty text, false or -1. fromAudit gathers top-level facts through path lookups and
 * flattens them into one review evidence map. It also builds a fixed twelve-row month table by
 * pairing internal rows with reference rows by month number.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Small safe dialect for decoding an untrusted evidence audit. */
final class ReviewEvidence {
    private ReviewEvidence() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        // Any non-map value, including null, becomes an empty immutable map. The cast is
        // unchecked, so keys are assumed to be strings.
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    static List<?> list(Object value) {
        return value instanceof List<?> rows ? rows : List.of();
    }

    static List<Map<String, Object>> rows(Object value) {
        // Elements that are not maps become empty maps, so the row count always equals the list
        // size.
        return list(value).stream().map(ReviewEvidence::object).toList();
    }

    static String string(Object value) {
        return value == null ? "" : value.toString();
    }

    static boolean yes(Object value) {
        return Boolean.TRUE.equals(value);
    }

    static Object path(Map<String, Object> row, String... keys) {
        // Each step goes through object, so a missing or non-map level makes the rest of the walk
        // yield null instead of throwing.
        Object value = row;
        for (var key : keys) {
            value = object(value).get(key);
        }
        return value;
    }

    static int number(Object value) {
        // The -1 default never equals a month from 1 to 12. Fractional numbers are truncated, so
        // 3.7 matches month 3.
        return value instanceof Number n ? n.intValue() : -1;
    }

    static Map<String, Object> fromAudit(SolarQcMode policy, SolarQcStatus status, boolean usable, String message,
            Map<String, Object> audit) {
        var reference = object(audit.get("referenceTiming"));
        var alignment = object(path(audit, "assurance", "retainedGhiAlignment"));
        var retainedMonths = rows(path(audit, "n13Validation", "monthly", "months"));
        var generalMonths = rows(path(audit, "timingAndMonthlyEvidence", "n13Monthly", "months"));
        // The retained n13Validation months are used whenever there is at least one. The general
        // timingAndMonthlyEvidence months are used only when that list is empty.
        var internal = retainedMonths.isEmpty() ? generalMonths : retainedMonths;
        var months = new ArrayList<Map<String, Object>>();
        var referenceMonths = rows(reference.get("months"));
        // Always produces twelve rows; a month absent from either source keeps its row, with null
        // values.
        for (var m = 1; m <= 12; m++) {
            var internalMonth = month(internal, m);
            var referenceMonth = month(referenceMonths, m);
            months.add(Evidence.map("month", m, "differenceFromYear",
                    internalMonth.get("deltaFromGlobalN13Minutes"), "internalResult", internalMonth.get("status"),
                    "reference", referenceMonth.get("label"), "forward", referenceMonth.get("forward_minutes")));
        }
        var checks = rows(path(audit, "assurance", "checks"));
        var physical = path(audit, "n13Validation", "selectedBasisMetrics", "physicalQuality");
        // The package counts as retained when it is flagged, or when any assurance check has the
        // id field-scope.
        var retained = yes(audit.get("retainedSolarPackage")) || hasCheck(checks, "field-scope");
        // timingCaution is true only for the exact status string accepted-with-caution. The whole
        // audit is also passed along under changes.
        return Evidence.map("policy", policy.name(), "status", status.name(), "accepted", usable,
                "reason", message, "retained", retained, "physical", physical, "changes", audit,
                "supported", path(alignment, "monthlySupport", "informativeMonthCount"), "coverageAssessed",
                path(alignment, "monthlySupport", "assessed"), "sourceConfidence",
                path(audit, "sourceDiagnosis", "n13Search", "confidence"), "sourceAtBoundary",
                path(audit, "sourceDiagnosis", "n13Search", "atBoundary"), "sourceMultimodal",
                path(audit, "sourceDiagnosis", "n13Search", "uncertainty", "multimodal"), "sourceOffset",
                path(audit, "sourceDiagnosis", "n13Search", "best", "offsetMinutes"), "predicates",
                object(alignment.get("checks")), "timingCaution",
                "accepted-with-caution".equals(alignment.get("status")), "annualOffset",
                alignment.get("deltaMinutes"), "checks", checks, "months", months,
                "globalReasons", list(audit.get("globalFailureReasons")), "failingMonths",
                list(audit.get("failingMonths")));
    }

    private static Map<String, Object> month(List<Map<String, Object>> data, int month) {
        // When month numbers repeat, the first matching row wins; no match gives an empty map.
        return data.stream().filter(v -> number(v.get("month")) == month).findFirst().orElse(Map.of());
    }

    static boolean hasCheck(List<Map<String, Object>> checks, String id) {
        return checks.stream().anyMatch(c -> Objects.equals(id, c.get("id")));
    }
}
