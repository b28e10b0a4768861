/*
 * Turns the recorded evidence of a solar timing check into a short, customer-facing explanation:
 * an outcome line, a heading, an ordered list of reasons and a list of other considerations.
 * `explain` is the entry point. It has `describe` build a base decision from normalized review
 * evidence, then layers on the reference-only and timing-comparison results and the donor-month
 * clock assessment. `describe` sorts the evidence into rejection, assess-only, corrected,
 * unchanged or unrecognized cases. It delegates rejection wording to `describeAlignment`,
 * `describeGeneral`, `addRemainingChecks` and `ordinaryReason`. The month-naming helpers `names`,
 * `when` and `matching` produce phrases such as "in January and March" from month numbers 1 to 12.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Customer-facing explanation of a SolarQC decision, derived from the recorded evidence fields. */
public record SolarQcDecision(
        String policy,
        String outcome,
        String heading,
        List<String> reasons,
        List<String> other) {
    /**
     * Both lists are copied with `List.copyOf`, so every decision holds unmodifiable lists; a null
     * list or a null element throws `NullPointerException` here.
     */
    public SolarQcDecision {
        reasons = List.copyOf(reasons);
        other = List.copyOf(other);
    }

    /**
     * Builds the final explanation in three layers: the base decision from `describe`, then extra
     * reasons from the two R010 audit entries, then the clock assessment, which can reorder
     * reasons and adds a summary to the other considerations.
     */
    public static SolarQcDecision explain(SolarQcMode configuredPolicy, SolarQcStatus status, boolean usable,
            String reason, Map<String, Object> audit) {
        // The audit is first normalized through `ReviewEvidence.fromAudit`, and `describe` works
        // only from that normalized map, while the later steps here read the raw audit directly.
        SolarQcDecision base = describe(ReviewEvidence.fromAudit(configuredPolicy, status, usable, reason, audit));
        Map<String, Object> r010 = ReviewEvidence.object(audit.get("r010TimingComparison"));
        Map<String, Object> reference = ReviewEvidence.object(audit.get("r010ReferenceOnly"));
        // The R010 sentences go after the base reasons, so the primary decision text keeps first
        // place.
        if (!r010.isEmpty() || !reference.isEmpty()) {
            ArrayList<String> reasons = new ArrayList<>(base.reasons());
            if (!reference.isEmpty()) {
                reasons.add("Seven informative months met the additional reference-only checks. "
                        + "Original GHI, DNI and DHI were retained.");
            }
            if (!r010.isEmpty()) {
                reasons.add("Original, monthly and common solar timing were compared on held-out donor dates. "
                        + "Result: " + r010.get("choice") + ". " + r010.get("reason"));
            }
            // Records are immutable, so a new decision is built that keeps the base policy,
            // outcome, heading and other considerations.
            base = new SolarQcDecision(base.policy(), base.outcome(), base.heading(), reasons, base.other());
        }
        Map<String, Object> clock = ReviewEvidence.object(audit.get("timeZoneAssessment"));
        // Without a clock assessment the base is returned unchanged unless the audit carries one
        // of the three marker keys; with any of them, a note records that donor-month clock
        // evidence is absent.
        if (clock.isEmpty()) {
            if (!audit.containsKey("geographicTimezoneAdvisory")
                    && !audit.containsKey("packageRevision") && !audit.containsKey("schema")) {
                return base;
            }
            ArrayList<String> other = new ArrayList<>(base.other());
            // The legacy annual geographic screen gets its own wording; the other markers share
            // the generic note.
            other.add(audit.containsKey("geographicTimezoneAdvisory")
                    ? "This report contains the legacy annual geographic screen. Donor-month clock evidence was not recorded."
                    : "Donor-month clock evidence was not recorded in this report.");
            return new SolarQcDecision(base.policy(), base.outcome(), base.heading(), base.reasons(), other);
        }
        String action = ReviewEvidence.string(clock.get("action"));
        String clockReason = ReviewEvidence.string(clock.get("reason"));
        // Both offsets are rendered with `utc`, so a missing or non-numeric offset reads
        // "unavailable" in the sentences below instead of failing.
        String declared = utc(clock.get("declaredOffsetHours"));
        String assessment = utc(clock.get("assessmentOffsetHours"));
        // `LinkedHashSet` keeps first-insertion order and drops repeated sentences, so a clock
        // reason identical to a base reason appears only once, in its earlier position.
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        LinkedHashSet<String> other = new LinkedHashSet<>(base.other());
        // For these three actions the clock finding itself explains the outcome, so its reason is
        // placed ahead of every base reason.
        if (Set.of("INVALID", "WITHHELD", "CANDIDATE_REJECTED").contains(action)) {
            reasons.add(clockReason);
        }
        if ("CORRECTED".equals(action)) {
            reasons.add("FWG verified the header correction from " + declared + " to " + assessment
                    + ". Every hourly record was preserved in that step.");
        }
        // A corrected header whose solar disposition is `VALID_UNCHANGED` or `CAUTION` means only
        // the header offset changed. In that one case the base reasons are left out and the
        // header-correction sentence stands alone.
        boolean headerOnly = "VALID_UNCHANGED".equals(clock.get("solarDisposition"))
                || "CAUTION".equals(clock.get("solarDisposition"));
        if (!"CORRECTED".equals(action) || !headerOnly) {
            reasons.addAll(base.reasons());
        }
        // Every action except `INVALID` adds one combined clock summary to the other
        // considerations; an `INVALID` clock is already explained in the reasons.
        if (!"INVALID".equals(action)) {
            String clockSummary = "Assessment used " + assessment + ".";
            if ("REVIEWED_ALTERNATIVE".equals(action)) {
                clockSummary += " An edition-specific review establishes "
                        + utc(clock.get("reviewedOffsetHours")) + " for the hourly rows.";
            }
            if ("CLOCK_SENSITIVE".equals(action)) {
                clockSummary += " " + clockReason;
            }
            if ("DOCUMENTED_CLOCK".equals(action)) {
                clockSummary += " The source documents this fixed clock.";
            }
            // The geography counts are added only when that sub-object is present, and each count
            // goes through `ReviewEvidence.number` before being written into the summary.
            Map<String, Object> clockGeography = ReviewEvidence.object(clock.get("geography"));
            if (!clockGeography.isEmpty()) {
                clockSummary += " Historical local standard time across the donor months: "
                        + ReviewEvidence.number(clockGeography.get("matchedMonths")) + " matched, "
                        + ReviewEvidence.number(clockGeography.get("differingMonths")) + " differed, "
                        + ReviewEvidence.number(clockGeography.get("unresolvedMonths")) + " unresolved.";
            }
            other.add(clockSummary);
        }
        // The sets are copied into lists, keeping insertion order; the compact constructor then
        // copies them once more.
        return new SolarQcDecision(base.policy(), base.outcome(), base.heading(), List.copyOf(reasons),
                List.copyOf(other));
    }

    /**
     * Writes the decision under a fixed schema tag; the `other` list is written under the key
     * "otherConsiderations", not under its component name.
     */
    public Map<String, Object> toMap() {
        return Evidence.map("schema", "fwg-solarqc-decision-v1", "policy", policy, "outcome", outcome,
                "heading", heading, "reasons", reasons, "otherConsiderations", other);
    }

    /**
     * Produces plain text with one entry per line: outcome, heading, the reasons, then an "Other
     * considerations" title and its entries only when that list is non-empty. Lines are joined
     * with the platform line separator.
     */
    public String text() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(outcome);
        lines.add(heading);
        lines.addAll(reasons);
        if (!other.isEmpty()) {
            lines.add("Other considerations");
            lines.addAll(other);
        }
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * Formats a UTC offset given in hours. Anything that is not a finite `Number` yields
     * "unavailable".
     */
    static String utc(Object value) {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            return "unavailable";
        }
        // The absolute offset is rounded to whole seconds before it is split, e.g. -3.5 gives
        // 12600 s, that is 3 h 30 min, shown as "UTC−03:30"; 5.75 gives 20700 s, shown as
        // "UTC+05:45".
        long totalSeconds = Math.round(Math.abs(number.doubleValue()) * 3600.0);
        String formatted = String.format(Locale.ROOT, "UTC%s%02d:%02d", number.doubleValue() < 0.0 ? "−" : "+",
                totalSeconds / 3600L, (totalSeconds % 3600L) / 60L);
        // A seconds field is appended only when the rounded offset has leftover seconds, e.g.
        // 1.0125 h is 3645 s and is shown as "UTC+01:00:45".
        return totalSeconds % 60L == 0L ? formatted : formatted + String.format(Locale.ROOT, ":%02d", totalSeconds % 60L);
    }

    /**
     * Month numbers outside 1 to 12 give an empty string instead of the exception `Month.of` would
     * throw; `names` relies on this to drop them.
     */
    static String monthName(int month) {
        return month < 1 || month > 12 ? "" : Month.of(month).getDisplayName(TextStyle.FULL, Locale.US);
    }

    /**
     * Joins month names in calendar order after removing duplicates and invalid numbers; an empty
     * or fully invalid input gives an empty string.
     */
    static String names(Collection<Integer> months) {
        List<String> names = months.stream().distinct().sorted().map(SolarQcDecision::monthName)
                .filter(name -> !name.isEmpty()).toList();
        if (names.isEmpty()) {
            return "";
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        // Two names are joined with " and "; three or more use a serial comma, e.g. [3, 1, 2, 1]
        // gives "January, February, and March".
        return String.join(", ", names.subList(0, names.size() - 1)) + (names.size() > 2 ? ", and " : " and ")
                + names.get(names.size() - 1);
    }

    /**
     * Collects the month numbers of rows whose field equals the expected string exactly. The
     * months are limited to 1 to 12, with no duplicates and in ascending order, so a repeated or
     * invalid month row never inflates a count.
     */
    private static List<Integer> matching(List<Map<String, Object>> rows, String field, String expected) {
        return rows.stream().filter(row -> Objects.equals(row.get(field), expected))
                .map(row -> ReviewEvidence.number(row.get("month"))).filter(month -> month >= 1 && month <= 12)
                .distinct().sorted().toList();
    }

    /**
     * Callers only pass non-empty lists; an empty list would produce the bare text "in ".
     */
    private static String when(List<Integer> months) {
        return months.size() == 12 ? "throughout the year" : "in " + names(months);
    }

    /** Builds the decision text from the normalized review evidence. */
    static SolarQcDecision describe(Map<String, Object> c) {
        // Ordered sets keep reasons in the order the checks are considered and collapse identical
        // sentences that different branches may add.
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        LinkedHashSet<String> other = new LinkedHashSet<>();
        String status = ReviewEvidence.string(c.get("status"));
        // Assess-only applies when the policy says so or the status has the `ASSESSED_` prefix, so
        // either source alone is enough.
        boolean assessOnly = "ASSESS_ONLY".equals(c.get("policy")) || status.startsWith("ASSESSED_");
        String policy = assessOnly ? "Assess only" : "Automatic SolarQC";
        String heading = "Why this file can be used";
        List<Map<String, Object>> months = ReviewEvidence.rows(c.get("months"));
        // Months are grouped by their reference classification. Only the count of `CANONICAL`
        // months is kept, because it is used only in "N of 12 months" wording.
        List<Integer> material = matching(months, "reference", "MATERIAL");
        List<Integer> unresolved = matching(months, "reference", "UNRESOLVED");
        int supported = matching(months, "reference", "CANONICAL").size();
        LinkedHashSet<String> failedChecks = new LinkedHashSet<>();
        // Only an explicit `false` marks a check as failed; a check with a missing or non-Boolean
        // pass value is not counted.
        for (Map<String, Object> check : ReviewEvidence.rows(c.get("checks"))) {
            if (Boolean.FALSE.equals(check.get("pass"))) {
                failedChecks.add(ReviewEvidence.string(check.get("id")));
            }
        }

        boolean accepted = ReviewEvidence.yes(c.get("accepted"));
        String outcome;
        // Rejections pick exactly one main explanation, in this priority: assess-only,
        // source-basis failure, alignment failure, then general global or monthly reasons.
        if (!accepted) {
            outcome = "FWG will skip this weather file";
            if (assessOnly) {
                reasons.add(ordinaryReason(ReviewEvidence.string(c.get("reason")),
                        "FWG could not prepare the original weather file for generation. Assess only still requires usable location, time and weather data."));
            } else if (failedChecks.contains("n13-source-basis")) {
                // A numeric source offset combined with a boundary hit, several fitting shifts or
                // indeterminate confidence means a direction was found but its size was not, which
                // gets its own sentence.
                if (c.get("sourceOffset") instanceof Number && (ReviewEvidence.yes(c.get("sourceAtBoundary"))
                        || ReviewEvidence.yes(c.get("sourceMultimodal"))
                        || "indeterminate".equals(c.get("sourceConfidence")))) {
                    reasons.add("The sunlight pattern fits a different hour better, but the file does not establish the size of the shift. Changing only the time labels would leave that timing uncertainty in place.");
                } else {
                    // With a numeric offset and a clear fit, the text says that relabelling alone
                    // would leave the sunlight at the same hours; with no numeric offset, it says
                    // the evidence is too weak to confirm the recorded hour.
                    reasons.add(c.get("sourceOffset") instanceof Number
                            ? "The daily sunlight pattern fits a different time of day better than the hour on the weather records. Correcting the time labels and calculated reference values alone would leave the sunlight at those same hours."
                            : "The sunlight in the original file provides too little evidence to confirm its recorded hour. FWG cannot verify a correction that would keep the surface sunlight at those hours.");
                }
            } else if (failedChecks.contains("n13-alignment")) {
                // `describeAlignment` can add `component-closure` and `n13-physical` to
                // `failedChecks`, so it must run before `addRemainingChecks` reads that set.
                describeAlignment(c, months, reasons, failedChecks);
            } else if (!ReviewEvidence.list(c.get("globalReasons")).isEmpty()
                    || !ReviewEvidence.list(c.get("failingMonths")).isEmpty()) {
                describeGeneral(c, reasons);
            }
            // Further failed checks are added as extra reasons only under automatic SolarQC;
            // assess-only rejections rely on `ordinaryReason`.
            if (!assessOnly) {
                addRemainingChecks(failedChecks, reasons);
            }
            // The generic fallback applies only when no branch produced a sentence, which keeps
            // every rejection from ending with an empty reason list.
            if (reasons.isEmpty()) {
                reasons.add(ordinaryReason(ReviewEvidence.string(c.get("reason")),
                        "FWG could not verify a weather file suitable for future weather generation. The original assessment is available under Validation checks."));
            }
            // The heading's number follows the final reason count, e.g. two reasons give "Main
            // reasons for rejection".
            heading = reasons.size() > 1 ? "Main reasons for rejection" : "Main reason for rejection";
        } else if (assessOnly) {
            outcome = "FWG will use the original weather file";
            heading = "What the assessment found";
            // Under assess-only, an accepted file always uses the supplied data; only the
            // `ASSESSED_WITH_FINDINGS` status changes the wording.
            reasons.add("ASSESSED_WITH_FINDINGS".equals(status)
                    ? "FWG recorded concerns for review. Under Assess only, generation uses the supplied weather data without applying a solar correction."
                    : "The assessment recorded no solar concerns. Generation uses the supplied weather data.");
        } else if ("CORRECTED".equals(status)) {
            outcome = "FWG will use a corrected weather file";
            // A retained correction has one fixed sentence; otherwise the sentence lists the
            // change flags that are set.
            if (ReviewEvidence.yes(c.get("retained"))) {
                reasons.add("FWG corrected the hourly time label and the two calculated radiation values above the atmosphere. It preserved the hourly surface sunlight used in building simulations.");
            } else {
                Map<String, Object> changes = ReviewEvidence.object(c.get("changes"));
                ArrayList<String> actions = new ArrayList<>();
                if (ReviewEvidence.yes(changes.get("timestampCorrected"))) {
                    actions.add("corrected the hourly time labels");
                }
                if (ReviewEvidence.yes(changes.get("solarPackageRemapped"))) {
                    actions.add("adjusted the timing of surface sunlight");
                }
                if (ReviewEvidence.yes(changes.get("radiationCorrected"))) {
                    actions.add("rebuilt the direct and diffuse sunlight values");
                }
                if (ReviewEvidence.yes(changes.get("illuminanceCorrected"))) {
                    actions.add("recalculated the daylight values");
                }
                // The actions are joined with commas in flag order, e.g. time labels and radiation
                // set gives "FWG corrected the hourly time labels, rebuilt the direct and diffuse
                // sunlight values."
                String prefix = actions.isEmpty() ? "FWG prepared a corrected file."
                        : "FWG " + String.join(", ", actions) + ".";
                reasons.add(prefix + " The saved hourly file passed the checks for future weather generation.");
            }
        } else if ("VALID_UNCHANGED".equals(status) || "CAUTION".equals(status)) {
            outcome = "FWG will use this weather file as supplied";
            reasons.add("The hourly file passed the checks for generation. A further correction is unnecessary.");
        } else {
            // An unrecognized status returns at once with neutral wording, so none of the other
            // considerations below are added for it.
            return new SolarQcDecision(policy, "Review the recorded outcome", "Available information",
                    List.of("The assessment does not identify a recognized outcome. See the original record under Validation checks."),
                    List.of());
        }
        if (accepted && ReviewEvidence.yes(c.get("timingCaution"))) {
            other.add("The annual sunlight pattern fits a slightly different time. The monthly checks support keeping the surface sunlight at its recorded hours.");
        }
        // When source basis and candidate evidence both fail, the candidate result is described
        // here instead of among the reasons; `addRemainingChecks` skips it in that case.
        if (failedChecks.contains("n13-source-basis") && failedChecks.contains("candidate-evidence")) {
            // The note is "severe" only if some candidate-evidence row has a detail string
            // containing "severe-warning".
            boolean severe = ReviewEvidence.rows(c.get("checks")).stream()
                    .anyMatch(row -> "candidate-evidence".equals(row.get("id"))
                            && ReviewEvidence.string(row.get("detail")).contains("severe-warning"));
            other.add(severe
                    ? "Sunlight at the proposed hour also showed a poor match with the sun’s position."
                    : "The physical check also gave too little support for sunlight at the proposed hour.");
        }
        // A physical warning takes precedence over the caution note, so a `CAUTION` status with a
        // physical warning gets only the physical sentence.
        if ("warning".equals(c.get("physical")) || "severe-warning".equals(c.get("physical"))) {
            other.add("The physical check flagged some sunlight values as unusual for the sun’s position. "
                    + (accepted ? "The file still met the conditions for use."
                            : "The timing and radiation evidence is available in Validation checks."));
        } else if ("CAUTION".equals(status)) {
            other.add("FWG recorded a caution with this file. The original assessment gives the details.");
        }
        if (!material.isEmpty()) {
            // Period wording depends on the count: 12 months gives "in all 12 months", 6 to 11
            // give "in N of 12 months", and 1 to 5 are named, e.g. [1, 2] gives "in January and
            // February".
            String period = material.size() == 12 ? "in all 12 months"
                    : material.size() > 5 ? "in " + material.size() + " of 12 months" : when(material);
            // Magnitudes come from every `MATERIAL` row's `forward` value, without the month-range
            // filter that `matching` applies.
            List<Object> magnitudes = months.stream().filter(row -> "MATERIAL".equals(row.get("reference")))
                    .map(row -> row.get("forward")).toList();
            String range = "";
            // A range is reported only when every magnitude is numeric. Values are truncated to
            // whole numbers and sorted, and the range is reported only if the smallest and largest
            // share a sign.
            if (!magnitudes.isEmpty() && magnitudes.stream().allMatch(value -> value instanceof Number)) {
                List<Integer> values = magnitudes.stream().map(value -> ((Number) value).intValue()).sorted().toList();
                int first = values.get(0);
                int last = values.get(values.size() - 1);
                // Example: forward values -20 and -10 share a sign and read "ranged from 10 to 20
                // minutes"; -5 and 5, or 0 and 5, have different signs, so no range sentence is
                // added.
                if (Integer.signum(first) == Integer.signum(last)) {
                    int low = Math.min(Math.abs(first), Math.abs(last));
                    int high = Math.max(Math.abs(first), Math.abs(last));
                    range = low == high ? " The estimated difference was " + low + " minutes."
                            : " The monthly estimates ranged from " + low + " to " + high + " minutes.";
                }
            }
            other.add("A separate comparison of the original sunlight with the reference found a timing difference "
                    + period + "." + range);
        } else if (supported == 12) {
            other.add("A separate comparison supports the original timing in all 12 months."
                    + (assessOnly ? "" : " FWG reached the decision above using its checks on the weather file."));
        }
        if (!unresolved.isEmpty()) {
            // The supported-month count is stated only when no month was material and at least one
            // was supported, so it cannot contradict the material-difference sentence.
            String lead = material.isEmpty() && supported > 0
                    ? "The reference supports the recorded hour in " + supported + " of 12 months. " : "";
            other.add(lead + "The reference comparison could not confirm the hour "
                    + when(unresolved) + ".");
        }
        return new SolarQcDecision(policy, outcome, heading, new ArrayList<>(reasons), new ArrayList<>(other));
    }

    /**
     * Explains an alignment failure from the predicate flags. Like `failedChecks`, a predicate
     * counts as failing only when it is explicitly `false`. It also adds check ids to the caller's
     * failed set for `addRemainingChecks`.
     */
    private static void describeAlignment(Map<String, Object> c, List<Map<String, Object>> months, Set<String> reasons,
            Set<String> failed) {
        Map<String, Object> predicates = ReviewEvidence.object(c.get("predicates"));
        List<Integer> conflicts = matching(months, "internalResult", "materially-different");
        boolean noStableTiming = Boolean.FALSE.equals(predicates.get("resolvedTiming"));
        boolean noReliableMonth = Boolean.FALSE.equals(predicates.get("monthlyTiming"));
        // Coverage wording needs three things together: no reliable month, coverage explicitly not
        // assessed, and a numeric supported count.
        if (noReliableMonth && Boolean.FALSE.equals(c.get("coverageAssessed"))
                && c.get("supported") instanceof Number supported) {
            // The verb agrees with the count: 0 gives "None of the 12 months provides", 1 gives
            // "Only 1 of 12 months provides", 3 gives "Only 3 of 12 months provide".
            String prefix = supported.intValue() == 0 ? "None of the 12 months provides"
                    : "Only " + supported.intValue() + " of 12 months "
                            + (supported.intValue() == 1 ? "provides" : "provide");
            reasons.add(prefix + " clear timing evidence in the weather file itself. FWG cannot verify that changing the time labels would keep sunlight at the correct hour throughout the year.");
        } else if (!conflicts.isEmpty() && noReliableMonth) {
            // Annual disagreement holds only if every conflicting month has a row whose
            // `differenceFromYear` is numeric with absolute value of at least 30; one month
            // without such a row selects the milder wording.
            boolean annualDisagreement = conflicts.stream().allMatch(month -> months.stream().anyMatch(row ->
                    ReviewEvidence.number(row.get("month")) == month.intValue()
                            && row.get("differenceFromYear") instanceof Number gap
                            && Math.abs(gap.doubleValue()) >= 30.0));
            reasons.add("The sunlight pattern " + when(conflicts)
                    + (annualDisagreement ? " points to a different time from the year as a whole."
                    : " shows a timing difference in the hourly weather data.")
                    + " A single correction to the time labels would leave that difference in place.");
        } else if (noReliableMonth && !noStableTiming) {
            reasons.add("The monthly sunlight patterns provide too little consistent evidence to verify the proposed correction across the year.");
        }
        // A missing stable timing gets its own sentence here; the monthly-evidence branch above
        // excludes this case so the two sentences do not overlap.
        if (noStableTiming) {
            reasons.add("The year’s sunlight pattern does not identify a clear hour for the records. FWG cannot verify that the proposed correction puts the sunlight at the right time.");
        }
        // The wording depends on whether an annual offset was measured as a number.
        if (Boolean.FALSE.equals(predicates.get("nonmaterialResidual"))) {
            reasons.add(c.get("annualOffset") instanceof Number
                    ? "A timing difference remains after the proposed correction."
                    : "FWG could not measure the remaining difference in timing after the proposed correction.");
        }
        if (Boolean.FALSE.equals(predicates.get("informative"))) {
            reasons.add("There are too few informative sunlight readings to establish their timing.");
        }
        // These two predicates produce no sentence here; they mark checks so that
        // `addRemainingChecks` writes the matching reasons.
        if (Boolean.FALSE.equals(predicates.get("componentClosure"))) {
            failed.add("component-closure");
        }
        if (Boolean.FALSE.equals(predicates.get("physicalPlausibility"))) {
            failed.add("n13-physical");
        }
    }

    /**
     * Builds rejection reasons from per-month failure codes and year-wide reason codes. Each code
     * found adds one sentence, and the month lists are named with `when`.
     */
    private static void describeGeneral(Map<String, Object> c, Set<String> reasons) {
        List<?> global = ReviewEvidence.list(c.get("globalReasons"));
        List<Map<String, Object>> months = ReviewEvidence.rows(c.get("failingMonths"));
        List<Integer> insufficient = matching(months, "reason", "UNSUPPORTED_MONTH");
        List<Integer> residual = matching(months, "reason", "MATERIAL_MONTHLY_RESIDUAL");
        if (!insufficient.isEmpty()) {
            reasons.add("The full year suggests a timing shift, but the sunlight data " + when(insufficient)
                    + " do not establish how much to shift those months. FWG cannot verify a correction for the whole year.");
        }
        if (!residual.isEmpty()) {
            reasons.add("After FWG tested a correction, the sunlight still lined up with a different time "
                    + when(residual) + ". FWG therefore withheld the corrected file.");
        }
        // A boundary result and several fitting shifts share one sentence. If both codes are
        // present, the boundary explanation is the one given.
        if (global.contains("MATERIAL_SEARCH_BOUNDARY") || global.contains("MATERIAL_MULTIMODAL_SEARCH")) {
            reasons.add("FWG could not determine a reliable shift for the year. "
                    + (global.contains("MATERIAL_SEARCH_BOUNDARY")
                    ? "The closest timing match occurred at the limit of the times tested." : "Several different shifts fit the sunlight pattern."));
        }
        if (global.contains("MATERIAL_GLOBAL_RESIDUAL")) {
            reasons.add("A timing difference remained across the year after FWG tested the proposed correction.");
        }
    }

    /**
     * Maps leftover failed check ids to reason sentences. Several ids can map to one sentence, and
     * the `Set` keeps each sentence once.
     */
    private static void addRemainingChecks(Set<String> failed, Set<String> reasons) {
        if (failed.contains("component-closure")) {
            reasons.add("FWG could not verify that direct and diffuse sunlight add up to the reported total on a horizontal surface. Changing the time labels would leave this problem unresolved.");
        }
        // Candidate evidence counts here only when source basis has not failed; otherwise
        // `describe` already reports it under other considerations.
        if (failed.contains("n13-physical")
                || (failed.contains("candidate-evidence") && !failed.contains("n13-source-basis"))) {
            reasons.add("The sunlight values at the proposed hours could not be verified against the sun’s position.");
        }
        // Objective improvement is suppressed for the same source-basis case, because the
        // source-basis reason already explains the rejection.
        if (failed.contains("objective-improvement") && !failed.contains("n13-source-basis")) {
            reasons.add("The proposed timing change did too little to improve agreement between sunlight and the sun’s position.");
        }
        if (failed.contains("n10-source-basis")) {
            reasons.add("The file’s calculated sunlight above the atmosphere does not establish the time convention needed for this repair.");
        }
        if (failed.contains("scientific-domain") || failed.contains("record-count")) {
            reasons.add("FWG needs a complete year with one weather record for each hour in order.");
        }
        if (failed.contains("leap-calendar-consistency") || failed.contains("daylight-saving-header")
                || failed.contains("supported-calendar-years")) {
            reasons.add("FWG could not reconcile the dates or clock information in the file with the calendar needed for this correction.");
        }
        if (failed.contains("timestamp-policy")) {
            reasons.add("This correction requires permission to normalize the hourly time labels under the selected settings.");
        }
        // Any one of these record-level check ids produces the single shared sentence about the
        // written weather records.
        if (failed.stream().anyMatch(Set.of("field-scope", "retained-solar-tokens", "n5-standard-end", "n10-exact",
                "n11-exact", "reference-integer-precision", "n10-standard-basis", "monthly-stability",
                "canonical-idempotence")::contains)) {
            reasons.add("The check on the written weather records found a difference this repair cannot accept.");
        }
    }

    /**
     * Translates a raw reason message into plain wording by case-insensitive substring matching.
     * The tests run in order and the first match wins, so a message containing both "nighttime
     * ghi" and "location missing" gets the nighttime sentence.
     */
    private static String ordinaryReason(String value, String fallback) {
        String message = value.toLowerCase(Locale.ROOT);
        if (message.contains("astronomical night") || message.contains("nighttime energy")
                || message.contains("nighttime ghi") || message.contains("nighttime fraction")) {
            return "The file places too much of its sunlight in hours when the sun is below the horizon. "
                    + "FWG cannot verify those hourly values for a building simulation.";
        }
        if (message.contains("severe extraterrestrial-envelope") || message.contains("severe daylight exceedance")
                || message.contains("severe daylight bound")) {
            return "Too many daylight hours contain more sunlight than the solar-position check can support.";
        }
        if (message.contains("positive daylight") || message.contains("positive ghi")) {
            return "Too few daylight hours contain usable sunlight values for FWG to verify the file.";
        }
        if (message.contains("essential n13") || message.contains("missing or invalid ghi")) {
            return "Required hourly values for total sunlight on a horizontal surface are missing or invalid.";
        }
        if (message.contains("moisture input invalid") || message.contains("moisture reconciliation")) {
            return "FWG could not establish a usable combination of temperature, humidity and pressure for the hourly weather records.";
        }
        if (message.contains("normalize the n5=30 source first")) {
            return "The file uses half-hour time labels. FWG needs a verified hourly baseline before applying the selected baseline infrared method.";
        }
        // "location" alone is not enough; the message must also contain "missing", "invalid" or
        // "requires".
        if (message.contains("location") && (message.contains("missing") || message.contains("invalid")
                || message.contains("requires"))) {
            return "FWG could not verify the station location needed to calculate the sun’s position.";
        }
        if (message.contains("pattern is irregular")) {
            return "The minute labels vary between hourly records in a pattern FWG cannot safely correct. The hour each record represents is unclear.";
        }
        if (message.contains("one complete hourly annual period") || message.contains("complete regular hourly epw")
                || message.contains("incomplete days")) {
            return "FWG needs one complete year of weather data with one record for each hour. This file has a different time sequence.";
        }
        if (message.contains("no normalized time axis") || message.contains("valid epw local standard time axis")
                || message.contains("parsing/time-axis")) {
            return "FWG could not establish a consistent sequence of hours in local standard time from the file.";
        }
        if (message.contains("timestamp correction is disabled") || message.contains("temporal correction is disabled")) {
            return "The file needs a timing correction that is disabled by the selected settings.";
        }
        if (message.contains("closure but component correction is disabled")
                || message.contains("timing remapping requires component reconstruction")) {
            return "Correcting this file also requires rebuilding the direct and diffuse sunlight values. The selected settings do not permit that correction.";
        }
        if (message.contains("component-closure gate") || message.contains("severe component-closure")) {
            return "The direct and diffuse sunlight could not be reconciled with the total sunlight on a horizontal surface.";
        }
        if (message.contains("saved corrected epw failed post-write")
                || message.contains("working epw did not pass strict validation")) {
            return "FWG checked the proposed weather file again after writing it. The saved data failed that check, so FWG withheld the correction.";
        }
        if (message.contains("previously verified baseline still shows a timing residual")) {
            return "Sunlight in this previously corrected file still appears at a different hour. FWG could not verify a second timing correction.";
        }
        if (message.contains("requires a generative photometry model")) {
            return "Changing the recorded hours would also require recalculating the daylight values. The selected daylight method cannot verify that change.";
        }
        // A message matching none of the patterns, including an empty one, returns the caller's
        // fallback, so the raw message text is never shown.
        return fallback;
    }
}
