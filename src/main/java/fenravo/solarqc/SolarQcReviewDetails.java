/*
 * Turns a SolarQcAssessmentReview.Assessment and its loosely typed report map into display data: a
 * sorted list of Check rows, a list of MonthRow rows and a calendar advisory sentence. The
 * constructor splits the report into a few sub-maps once (sourceDiagnosis, exportAssurance and the
 * source and residual timing blocks), and the add methods and monthRows then read those fields.
 * Under the assess-only policy the report's findings become observation rows; under other policies
 * the assurance checks, global and monthly timing failures and export checks are translated
 * instead. Every report read goes through the map, list, rows and at helpers, which turn missing
 * or mistyped values into empty collections, so absent keys yield fewer rows rather than
 * exceptions.
 */
package fenravo.solarqc;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Maps the engine's audit report into client-facing presentation rows.
 */
public class SolarQcReviewDetails {
    /**
     * One display row; state is a free string that rank orders, using "Failed", "Inconclusive",
     * "Finding", "Unavailable", "Passed" or "Supporting evidence" as written by this class.
     */
    public record Check(String state, String label, String measured, String requirement, String why) {}
    /**
     * One month's timing summary; source and after are minute strings from minutes(), detail
     * gathers every explanatory sentence for the month, and attention marks months that need a
     * closer look.
     */
    public record MonthRow(String month, String source, String after, String evidence, String reference, String detail, boolean attention) {}

    /**
     * Set last in the constructor, from the same policy, status, usability, message and report
     * that the rows are built from.
     */
    public final SolarQcDecision decision;
    public final boolean assessOnly;
    public final List<Check> checks;
    public final List<MonthRow> months;
    /**
     * Empty when the report has no donor-calendar months and no unresolved months.
     */
    public final String calendarAdvisory;

    private final SolarQcAssessmentReview.Assessment assessment;
    /**
     * Raw engine report; the maps below are views into it and are never modified here.
     */
    private final Map<?, ?> report;
    /**
     * The sourceDiagnosis block; its presence per month decides the legacy path in monthRows.
     */
    private final Map<?, ?> retained;
    private final Map<?, ?> export;
    /**
     * Source-timing and residual-timing blocks, each the first non-empty of several report
     * locations, or an empty map.
     */
    private final Map<?, ?> sourceTiming;
    private final Map<?, ?> afterTiming;

    public SolarQcReviewDetails(SolarQcAssessmentReview.Assessment value) {
        assessment = value;
        report = value.report();
        // Depends only on the report, so it can be computed before the other blocks are extracted.
        calendarAdvisory = calendarAdvisory(map(report.get("leapDonorCalendar")));
        assessOnly = value.policy() == SolarQcMode.ASSESS_ONLY;
        retained = map(report.get("sourceDiagnosis"));
        export = map(report.get("exportAssurance"));
        // Looks in the top-level sourceTiming first, then in the export block's copy; only in
        // assess-only mode does the general timing block serve as a last resort, since a null
        // option becomes an empty map.
        sourceTiming = first(report.get("sourceTiming"), export.get("sourceTiming"),
                assessOnly ? report.get("timingAndMonthlyEvidence") : null);
        // Residual timing has no assess-only fallback, so it stays empty when neither location
        // holds a map.
        afterTiming = first(report.get("residualTiming"), export.get("residualTiming"));
        List<Check> rows = new ArrayList<>();
        // Rows are gathered unsorted; assess-only uses observations, while other policies add
        // assurance checks, then timing failures, then export checks, whose fallback row depends
        // on the list still being empty at that point.
        if (assessOnly) addObservations(rows); else {
            // Each entry of assurance.checks that is a map becomes one row; non-map entries are
            // dropped by rows().
            for (Map<?, ?> check : rows(map(report.get("assurance")).get("checks"))) rows.add(retainedCheck(check));
            addTimingChecks(rows);
            addExportChecks(rows);
        }
        // Supporting evidence is added in both modes and after the export checks, so it never
        // counts toward their empty-list test.
        addSupportingChecks(rows);
        // Guarantees that an unusable assessment shows at least one failure, but adds this generic
        // row only when no specific check has failed already, to avoid a duplicate cause.
        if (!value.usable() && rows.stream().noneMatch(check -> check.state.equals("Failed"))) {
            // Shows only the part of the message after "Reason: ", with field codes replaced by
            // names.
            String detail = diagnostic(value.message());
            rows.add(new Check("Failed", assessOnly ? "Essential input" : "Baseline preparation",
                    detail, assessOnly ? "Usable hourly input" : "Usable baseline",
                    "FWG needs a usable hourly file to begin generation."));
        }
        // Keeps checks from ever being empty, so the view always has at least one row to show.
        if (rows.isEmpty()) rows.add(new Check("Unavailable", "Detailed checks", "—", "—",
                "This assessment did not record an individual validation check."));
        // List.sort is stable, so rows of equal rank keep their insertion order; Failed sorts
        // first, then Inconclusive and Finding, then Unavailable, then everything else, such as
        // Passed and Supporting evidence.
        rows.sort(Comparator.comparingInt(row -> rank(row.state)));
        // checks and months are exposed as unmodifiable copies, so callers cannot alter the
        // result.
        checks = List.copyOf(rows);
        months = List.copyOf(monthRows());
        decision = SolarQcDecision.explain(value.policy(), value.status(), value.usable(), value.message(), value.report());
    }

    /**
     * Adds context rows from optional report sections; each section adds rows only when it is
     * present as a non-empty map, so an older report simply yields fewer rows.
     */
    private void addSupportingChecks(List<Check> rows) {
        Map<?, ?> r010 = map(report.get("r010ReferenceOnly"));
        // All wording is fixed except the component origin, which is read straight from the
        // section.
        if (!r010.isEmpty()) rows.add(new Check("Passed", "Seven-month reference-only qualification",
                "7 informative months; protected hourly fields verified",
                "Twelve valid zero component estimates and at least eight stable near-zero GHI fits",
                "Only N5, N10 and N11 can change. Component origin: " + r010.get("componentOrigin") + "."));
        Map<?, ?> comparison = map(report.get("r010TimingComparison"));
        if (!comparison.isEmpty()) {
            // Only the exact choice "UNRESOLVED" makes the row Inconclusive; any other choice
            // ranks with the passing rows.
            boolean unresolved = "UNRESOLVED".equals(comparison.get("choice"));
            rows.add(new Check(unresolved ? "Inconclusive" : "Supporting evidence",
                    "Held-out timing comparison", str(comparison.get("choice")),
                    "Consistent support on both date splits",
                    str(comparison.get("reason")) + " Component origin: "
                            + comparison.get("componentOrigin") + "."));
        }
        Map<?, ?> time = map(report.get("timeZoneAssessment"));
        if (!time.isEmpty()) {
            // Only action "INVALID" fails the row; any other action, including a missing one,
            // counts as passed.
            boolean blocking = "INVALID".equals(time.get("action"));
            // The raw offset is shown in quotes so its exact text, blanks included, is visible; a
            // null value shows as the word missing.
            String offset = time.get("rawOffset") == null ? "missing" : "'" + time.get("rawOffset") + "'";
            rows.add(new Check(blocking ? "Failed" : "Passed", "LOCATION time-zone field", offset,
                    "Finite fixed UTC offset from −12 through +14 hours",
                    str(time.get("reason"))));
            Map<?, ?> geography = map(time.get("geography"));
            // Geography adds a row only when its own nested map is non-empty.
            if (!geography.isEmpty()) rows.add(new Check("Supporting evidence","Historical station time zone",
                    str(geography.get("status")), str(geography.get("estimatedZone")),
                    "Coordinate map "+geography.get("mapVersion")+", time-zone rules "+geography.get("tzdbVersions")+"."));
            // The receipt and header-correction rows appear only when their hash values are
            // present as strings.
            if (time.get("receiptSha256") instanceof String receipt) rows.add(new Check("Supporting evidence",
                    "Edition-specific clock review",receipt,
                    "Verified receipt for the exact original","Original SHA-256 "+time.get("sourceSha256")+
                    ". Reviewed clock "+SolarQcDecision.utc(time.get("reviewedOffsetHours"))+"."));
            if (time.get("headerIntermediateSha256") instanceof String hash) rows.add(new Check("Passed",
                    "Serialized header-only correction",hash,
                    "Verified single-field edit","All other bytes were preserved. The final solar disposition was "+
                    time.get("solarDisposition")+"."));
            // One row per clock alternative; a month whose decision depends on the chosen clock
            // becomes Inconclusive, and others rank as supporting evidence.
            for (Map<?,?> alternative:rows(time.get("clockAlternatives"))){
                // Only a Boolean true counts; a missing flag or any other value is treated as not
                // dependent.
                boolean dependent=Boolean.TRUE.equals(alternative.get("decisionDependsOnClock"));
                rows.add(new Check(dependent?"Inconclusive":"Supporting evidence",
                        monthName(alternative.get("month"))+" competing file clocks",
                        SolarQcDecision.utc(alternative.get("declaredOffsetHours"))+" and "+
                        SolarQcDecision.utc(alternative.get("alternativeOffsetHours")),
                        str(alternative.get("method")),
                        "Proposed surface solar displacement "+minutes(alternative.get("proposedSolarMinutes"))+"."));
            }
        }
        // at walks the nested keys and returns null at the first missing level, so all three maps
        // may be empty here.
        Map<?, ?> alignment = map(at(report, "assurance", "retainedGhiAlignment"));
        Map<?, ?> support = map(alignment.get("monthlySupport"));
        Map<?, ?> checks = map(alignment.get("checks"));
        // Both alignment rows are added only when informativeMonthCount is a Number; their states
        // fall back to Unavailable when the check flags are missing.
        if (support.get("informativeMonthCount") instanceof Number n) {
            // minutes() writes a plus sign for positive values, which is removed for the tolerance
            // and materiality bounds, so 10 becomes "10 min"; a negative value keeps its Unicode
            // minus sign.
            String tolerance = minutes(alignment.get("strictToleranceMinutes")).replace("+", "");
            String annual = minutes(alignment.get("deltaMinutes"));
            String materiality = minutes(alignment.get("materialDifferenceMinutes")).replace("+", "");
            rows.add(new Check(checkState(checks.get("monthlyTiming")),
                    "Monthly timing in the weather file", n.intValue()+" of 12 months with clear evidence",
                    "8 months for the monthly test, or an annual difference within "+tolerance+
                    " when coverage is limited","The annual estimate was "+annual+
                    ". With adequate coverage, the individual months and their transitions must also agree."));
            rows.add(new Check(checkState(checks.get("nonmaterialResidual")),
                    "Remaining annual difference", annual, "Magnitude below "+materiality,
                    "This measures the timing remaining in the proposed file."));
        }
        Map<?, ?> timing = map(report.get("referenceTiming"));
        if (!timing.isEmpty()) {
            // Months labelled MATERIAL count as shifted and CANONICAL as aligned, and every other
            // label counts as inconclusive; for example, 12 months with 7 canonical and 3 material
            // read "7 aligned, 3 shifted, 2 inconclusive".
            List<Map<?, ?>> timingMonths = rows(timing.get("months")); long displaced=timingMonths.stream().filter(row->"MATERIAL".equals(row.get("label"))).count();
            long aligned=timingMonths.stream().filter(row->"CANONICAL".equals(row.get("label"))).count();
            rows.add(new Check("Supporting evidence","ERA5 donor-month timing",timingMonths.isEmpty()?"Unavailable":aligned+" aligned, "+displaced+" shifted, "+(timingMonths.size()-aligned-displaced)+" inconclusive","Context for the recorded decision","The comparison uses the original monthly sunlight from this exact EPW and ERA5 for its donor years. "+str(timing.get("reason"))));
        }
    }

    /**
     * Maps a Boolean flag to Passed or Failed; a missing or non-Boolean value becomes Unavailable
     * rather than a failure.
     */
    private static String checkState(Object value) {
        if (value instanceof Boolean pass) return pass ? "Passed" : "Failed";
        return "Unavailable";
    }

    /**
     * Translates one assurance check into a row; four ids get measured values from the
     * sourceDiagnosis block, and all others get a label, requirement and measured text from
     * lookups by id.
     */
    private Check retainedCheck(Map<?, ?> row) {
        String id = str(row.get("id")), detail = str(row.get("detail"));
        // Only a Boolean true passes; a missing flag or a string "true" counts as failed.
        boolean pass = Boolean.TRUE.equals(row.get("pass"));
        String state = pass ? "Passed" : "Failed";
        Map<?, ?> n10 = map(retained.get("n10"));
        // Best annual offset from the surface-timing search; null when any level is missing, and
        // minutes() then shows "—".
        Object delta = at(retained, "n13Search", "best", "offsetMinutes");
        return switch (id) {
            case "n13-source-basis" -> new Check(state, "Annual surface solar timing", minutes(delta), "−10 to +10 min",
                    "Keeping the source radiation in its original hours requires its annual timing to agree with the numbered EPW hours.");
            case "n10-source-basis" -> new Check(state, "Source solar reference timing",
                    minutes(n10.get("offsetFromNumberedHourMinutes")),
                    retained.containsKey("sourceReferenceOffsetMinutes") ? "+30 ±2 min, resolved" : "0 ±2 min, resolved",
                    "The extraterrestrial reference identifies which hourly interval the file describes.");
            case "objective-improvement" -> new Check(state, "Improvement in reference fit",
                    percent(retained.get("objectiveImprovementFraction")), "At least 25%",
                    "The proposed reference timing must give a substantially better fit to the source radiation.");
            case "candidate-evidence" -> new Check(state, "Radiation at the proposed reference time",
                    words(at(retained, "repairCandidate", "metrics", "physicalQuality")),
                    "Informative and physically plausible or within warning range",
                    "The proposed reference time must give a physically usable radiation profile.");
            // Ids without a custom measurement share this branch and differ only in label,
            // requirement and measured text.
            default -> {
                String label = switch (id) {
                    case "scientific-domain" -> "Complete hourly year";
                    case "supported-calendar-years" -> "Years covered by the solar model";
                    case "daylight-saving-header" -> "Daylight-saving dates";
                    case "leap-calendar-consistency" -> "Leap-day declaration";
                    case "timestamp-policy" -> "Hourly label correction permitted";
                    case "record-count" -> "Hourly record count and order";
                    case "n5-standard-end" -> "Hourly interval ends";
                    case "field-scope" -> "Fields outside the correction";
                    case "n10-exact" -> "Horizontal extraterrestrial reference";
                    case "n11-exact" -> "Direct extraterrestrial reference";
                    case "retained-solar-tokens" -> "Original radiation and light fields preserved";
                    case "reference-integer-precision" -> "Precision of reference radiation";
                    case "n10-standard-basis" -> "Reference timing after correction";
                    case "monthly-stability" -> "Reference agreement throughout the year";
                    case "canonical-idempotence" -> "Repeatability of the corrected file";
                    case "n13-alignment" -> "Surface solar timing after correction";
                    case "n13-physical" -> "Physical plausibility of surface radiation";
                    case "component-closure" -> "Agreement among radiation components";
                    // Unknown ids are still shown, with underscores and hyphens turned into spaces
                    // and the text lower-cased, so "foo-bar_baz" reads "foo bar baz".
                    default -> words(id);
                };
                String requirement = switch (id) {
                    case "supported-calendar-years" -> "1800 to 2100";
                    case "n5-standard-end" -> "60 min at each interval end";
                    case "n10-exact", "n11-exact", "retained-solar-tokens", "field-scope", "reference-integer-precision" -> "0 discrepancies";
                    case "record-count" -> "Same count and order";
                    default -> "See detail";
                };
                String measured = switch (id) {
                    // For count-style checks, the first standalone number in the detail text
                    // becomes the measured value; for example, "4 mismatched records" shows "4",
                    // and text with no number falls back to Verified or Discrepancy.
                    case "n10-exact", "n11-exact", "retained-solar-tokens", "field-scope", "reference-integer-precision", "record-count" -> firstCount(detail, pass ? "Verified" : "Discrepancy");
                    default -> pass ? "Verified" : "Outside requirement";
                };
                // The explanation is the engine's own detail with field codes replaced by their
                // names.
                yield new Check(state, label, measured, requirement, plain(detail));
            }
        };
    }

    /**
     * Emits one Failed row per global failure reason, all showing the same annual best offset,
     * then one row per failing month.
     */
    private void addTimingChecks(List<Check> rows) {
        Map<?, ?> timing = map(report.get("timingAndMonthlyEvidence"));
        Object global = at(timing, "n13", "best", "offsetMinutes");
        for (Object reason : list(report.get("globalFailureReasons"))) {
            String value = str(reason);
            Check check = switch (value) {
                case "MATERIAL_GLOBAL_RESIDUAL" -> new Check("Failed", "Remaining timing offset (the annual profile)",
                        minutes(global), "Magnitude below 30 min if supported",
                        "A substantial annual timing shift remained in the candidate after correction.");
                case "MATERIAL_SEARCH_BOUNDARY" -> new Check("Failed", "Annual timing search range",
                        minutes(global), "Interior timing estimate",
                        "The best estimate lies at the edge of the search, so the actual displacement is unresolved.");
                case "MATERIAL_MULTIMODAL_SEARCH" -> new Check("Failed", "Competing annual timing estimates",
                        minutes(global), "One resolved timing estimate",
                        "Multiple plausible shifts prevent the engine from choosing one correction.");
                // Any reason code not matched above is reported as a lack of monthly support.
                default -> new Check("Failed", "Monthly support for the annual shift",
                        minutes(global), "Monthly support across the year",
                        "At least one month lacks evidence to support the annual correction.");
            };
            rows.add(check);
        }
        for (Map<?, ?> failure : rows(report.get("failingMonths"))) {
            String month = monthName(failure.get("month"));
            // Only a monthly residual failure is shown as Failed with that month's offset; any
            // other reason becomes an Inconclusive row showing the month's confidence.
            if ("MATERIAL_MONTHLY_RESIDUAL".equals(failure.get("reason"))) {
                rows.add(new Check("Failed", "Remaining timing offset (" + month + ")",
                        minutes(failure.get("offsetMinutes")), "Magnitude below 30 min if supported",
                        "The corrected file still places surface radiation in different intervals from the solar reference in " + month + "."));
            } else rows.add(new Check("Inconclusive", month + " timing support", words(failure.get("confidence")),
                    "Sufficient independent timing evidence",
                    "The engine could not establish that this month follows the proposed annual shift."));
        }
    }

    private void addExportChecks(List<Check> rows) {
        // Each definition is the export key, the row label and the explanation; a row is added
        // only when the export block holds a Boolean under that key, so absent checks are skipped.
        for (List<String> definition : List.of(
                List.of("canonicalTimeAxis", "Hourly time axis", "Each record must describe a valid hourly interval."),
                List.of("exactRoundedN10N11", "Extraterrestrial references", "The written reference fields must match independently calculated values."),
                List.of("protectedTokensVerified", "Preservation of other weather fields", "The correction must preserve fields beyond its authorized scope."),
                List.of("sourceFlagLineageVerified", "Source data flags", "Flags identifying the origin of preserved weather data must remain traceable."))) {
            if (export.get(definition.get(0)) instanceof Boolean pass) rows.add(new Check(pass ? "Passed" : "Failed", definition.get(1),
                    pass ? "Verified" : "Mismatch", "Agreement required", definition.get(2)));
        }
        // Added only when reusedEncodedBaseline is exactly true.
        if (export.get("reusedEncodedBaseline") instanceof Boolean reused && reused) rows.add(new Check("Passed",
                "Previously corrected baseline",
                "Identity verified", "Matching file content and settings",
                "The supplied file matches the previously validated baseline under these settings."));
        // rows.isEmpty() covers every row added so far, including assurance and timing rows, so
        // this generic acceptance row appears only when nothing else was recorded, the assessment
        // is usable, and the export either took the unchanged-source branch or passed.
        if (assessment.usable() && ("unchanged-source".equals(export.get("branch")) || Boolean.TRUE.equals(export.get("pass"))) && rows.isEmpty()) rows.add(new Check("Passed",
                "Baseline validation", "Source accepted", "Accepted under the selected settings",
                "SolarQC completed its checks on the original file and found that it could be used as supplied."));
        Map<?, ?> tolerance = map(export.get("ghiAssessment"));
        // Both fractions must be numbers; the row passes when the severe fraction is at most the
        // limit, so 0.012 against 0.02 shows "1.2%" and "At most 2%" and passes.
        if (tolerance.get("severeFraction") instanceof Number severe && tolerance.get("maximumSevereFraction") instanceof Number limit) rows.add(new Check(
                severe.doubleValue() <= limit.doubleValue() ? "Passed" : "Failed",
                "Severe surface radiation exceedances", pct(severe.doubleValue()), "At most " + pct(limit.doubleValue()),
                "The engine checks the fraction of daylight hours with severe exceedances after rereading the saved file."));
    }

    /**
     * Classifies each finding string by its text; tests run in order, so a finding that contains
     * "Uniform hourly" is always labelled as minute labels, whatever it starts with.
     */
    private void addObservations(List<Check> rows) {
        for (Object item : list(report.get("findings"))) {
            String finding = str(item);
            String label;
            String measured = "Recorded";
            String requirement = "Informational";
            // These defaults apply to any finding that none of the specific branches rewrites.
            String detail = plain(finding);
            if (finding.contains("Uniform hourly")) {
                label = "Hourly minute labels";
                measured = "30 min";
                detail = "The working view uses numbered-hour ends. The source radiation stays in its supplied hours.";
            } else if (finding.startsWith("N10") || finding.startsWith("N13")) {
                boolean surface = finding.startsWith("N13");
                label = surface ? "Annual surface solar timing" : "Solar reference timing";
                // The finding's prefix decides whether the surface (N13) or reference (N10) offset
                // and confidence keys are read.
                measured = minutes(report.get(surface ? "detectedN13OffsetMinutes" : "detectedN10OffsetMinutes"));
                detail = "The source timing is displaced or uncertain. The reported confidence is "
                        + str(report.get(surface ? "n13OffsetConfidence" : "n10OffsetConfidence")) + ".";
            } else if (finding.startsWith("Radiation-component") || finding.startsWith("Photometry")) {
                boolean radiation = finding.startsWith("Radiation-component");
                label = radiation ? "Agreement among radiation components" : "Agreement among illuminance values";
                measured = percent(report.get(radiation ? "closureFailureFraction" : "photometricFailureFraction"));
                // Both comparisons report against the same assessment closure limit.
                requirement = "Fraction limit " + percent(assessment.closureLimit());
                detail = "The value is the fraction of informative records failing this comparison. Missing or invalid values can also raise this finding.";
            } else if (finding.startsWith("Extraterrestrial")) label = "Extraterrestrial radiation references";
            else if (finding.contains("record-level")) {
                label = "Hourly findings";
                // Record-level findings show the first standalone number in their text, or
                // Recorded when there is none.
                measured = firstCount(finding, "Recorded");
            } else label = plain(finding);
            rows.add(new Check("Finding", label, measured, requirement, detail));
        }
        // A usable assessment adds a passing inputs row; an unusable one instead gets the
        // constructor's Failed Essential input row.
        if (assessment.usable()) rows.add(new Check("Passed", "Essential inputs", "Usable hourly EPW",
                "Usable source and selected method inputs", "FWG can use the original weather file under Assess only. SolarQC findings are reported separately."));
    }

    /**
     * Builds the advisory from donor months and unresolved months; for example, a month entry of 3
     * with donor year 2000 lists "March 2000", and the result is an empty string when both lists
     * are empty.
     */
    private static String calendarAdvisory(Map<?, ?> calendar) {
        List<String> donors = rows(calendar.get("months")).stream()
                .map(row -> monthName(row.get("month")) + " " + integer(row.get("donorYear"))).toList();
        List<String> unresolved = list(calendar.get("unresolvedMonths")).stream()
                .map(SolarQcReviewDetails::monthName).toList();
        String value = donors.isEmpty() ? "" : "Donor-calendar advisory. N1 identifies a leap-year donor after February for "
                + String.join(", ", donors) + ". The EPW alone cannot establish a one-day displacement. FWG uses the recorded dates. This advisory does not affect generation.";
        // When only unresolved months exist, the advisory heading is added here, so the text still
        // starts with "Donor-calendar advisory.".
        if (!unresolved.isEmpty()) value += (value.isEmpty() ? "Donor-calendar advisory. " : " ")
                + "N1 does not establish a donor year for " + String.join(", ", unresolved) + ".";
        return value;
    }

    /**
     * Produces one row per month in the chosen month list, merging the source and post-correction
     * monthly estimates, failing months, reference timing, time-zone geography and the held-out
     * comparison into each row's detail text and attention flag.
     */
    private List<MonthRow> monthRows() {
        Map<?, ?> observations = map(report.get("monthlyTimingAudit"));
        // Source monthly estimates come from sourceDiagnosis.monthly when present, otherwise from
        // the source timing block.
        Map<?, ?> source = first(retained.get("monthly"), sourceTiming.get("n13Monthly"));
        // Post-correction estimates come from residual timing first, then from
        // n13Validation.monthly.
        Map<?, ?> after = first(afterTiming.get("n13Monthly"), at(report, "n13Validation", "monthly"));
        List<MonthRow> rows = new ArrayList<>();
        List<Map<?, ?>> referenceMonths = rows(map(report.get("referenceTiming")).get("months"));
        List<Map<?, ?>> observed = rows(observations.get("months"));
        List<Map<?, ?>> tzAlternatives = rows(at(report,"timeZoneAssessment","geography","months"));
        // Month list falls back from the audit to the reference timing, then to the geographic months.
        List<Map<?, ?>> sourceRows = observed.isEmpty() ? referenceMonths : observed;
        if (sourceRows.isEmpty()) sourceRows = tzAlternatives;
        for (Map<?, ?> observation : sourceRows) {
            Object month = observation.get("month");
            // month() returns the first entry whose month number matches, or an empty map, so each
            // later lookup is safe when a month is missing.
            Map<?, ?> before = month(source.get("months"), month);
            Map<?, ?> monthAfter = month(after.get("months"), month);
            Map<?, ?> failure = month(report.get("failingMonths"), month);
            Map<?, ?> supplementary = map(observation.get("sourceGhi"));
            // legacy means the month was found in the source monthly estimates; it decides whether
            // offset and state come from that entry or from the observation's sourceGhi block.
            boolean legacy = !before.isEmpty();
            Object offset = legacy ? before.get("optimumEffectiveOffsetMinutes") : supplementary.get("fitMinutes");
            String state = legacy ? str(before.get("status")) : str(supplementary.get("state"));
            // Months are compared as ints through number(), so an Integer 3 and a Double 3.0
            // match.
            boolean contradictory = list(report.get("contradictoryNativeGhiMonths")).stream().anyMatch(value -> number(value) == number(month));
            // A month counts as materially different from the annual estimate when its delta is at
            // least 30 minutes in either direction, so −30 qualifies but 29.9 does not.
            boolean material = before.get("deltaFromGlobalN13Minutes") instanceof Number value && Math.abs(value.doubleValue()) >= 30;
            // On the sourceGhi path an insufficient state hides the fitted offset, so the Source
            // column shows "—".
            if (!legacy && "INSUFFICIENT".equals(state)) offset = null;
            // Upper-case states come from one vocabulary and lower-case states from the other; any
            // state not listed is shown through words().
            String label = switch (state) {
                case "CANONICAL" -> "Close to the EPW hour";
                case "MATERIAL" -> "Timing shift indicated";
                case "CONFLICTING" -> "Mixed evidence";
                case "INSUFFICIENT", "UNRESOLVED", "INSUFFICIENT_DATA" -> "Limited evidence";
                case "consistent", "near-consistent" -> "Near expected timing";
                case "materially-different" -> material ? "Differs from annual estimate" : "Offset from EPW hour";
                case "indeterminate", "weak-evidence" -> "Limited evidence";
                default -> words(state);
            };
            // A month needs attention if it failed a decision check, is disputed, or has a weak or
            // conflicting state; later steps can only set the flag further, never clear it.
            boolean attention = !failure.isEmpty() || contradictory || List.of("CONFLICTING", "MATERIAL", "INSUFFICIENT", "UNRESOLVED", "INSUFFICIENT_DATA", "indeterminate", "weak-evidence", "materially-different").contains(state);
            // A failure takes precedence over a dispute, and a dispute over the timing label.
            String evidence = !failure.isEmpty() ? "Decision check" : contradictory ? "Disputed source timing" : label;
            String sourceNote = legacy ? "Source timing estimate from the monthly solar profile. Confidence: "
                    + words(at(before, "confidence", "level")) + "."
                    : "Source timing estimated from the morning and evening radiation profile.";
            if (legacy && state.equals("materially-different") && failure.isEmpty())
                sourceNote += material ? " This month differs from the annual source estimate." : " This month shows a displacement from the EPW hour.";
            // The withheld sentence appears only for failing months when a residual timing block
            // exists.
            if (!failure.isEmpty() && !map(report.get("residualTiming")).isEmpty()) sourceNote += " The candidate was withheld.";
            if (!failure.isEmpty()) sourceNote += " " + ("MATERIAL_MONTHLY_RESIDUAL".equals(failure.get("reason"))
                    ? "The residual relative to the reference is " + minutes(failure.get("offsetMinutes")) + ". This check contributed to the block."
                    : "This month lacks the timing support required for the proposed annual shift.");
            if (contradictory) sourceNote += " The source checks disagree about applying one shift to the whole year.";
            if (observation.get("donorYears") instanceof List<?> donors && !donors.isEmpty()) sourceNote += " Source year: "
                    + donors.stream().map(SolarQcReviewDetails::integer).collect(Collectors.joining(", ")) + ".";
            Object afterOffset = monthAfter.get("optimumEffectiveOffsetMinutes");
            // On the sourceGhi path, a corrected file with no post-correction estimate uses the
            // saved file's fit as the After value.
            if (afterOffset == null && !legacy && assessment.status() == SolarQcStatus.CORRECTED) afterOffset = map(observation.get("savedGhi")).get("fitMinutes");
            if (observation.get("changedGhiTokens") instanceof Number changed && assessment.status() == SolarQcStatus.CORRECTED) sourceNote += " Hourly global radiation entries changed in the accepted file: " + changed.intValue() + ".";
            // Reference timing rows are matched by month; an absent entry leaves the Reference
            // column as "—".
            Map<?, ?> referenceMonth = month(referenceMonths, month);
            String reference = "—";
            if (!referenceMonth.isEmpty()) {
                String value = str(referenceMonth.get("label"));
                reference = switch (value) {
                    case "CANONICAL" -> "Agrees with EPW hour";
                    case "MATERIAL" -> "Different hour";
                    default -> "Inconclusive";
                };
                // Inconclusive references carry no offset; the others add the forward fit, for
                // example "Different hour (+45 min)".
                if (!reference.equals("Inconclusive")) reference += " (" + minutes(referenceMonth.get("forward_minutes")) + ")";
                // Any reference label other than CANONICAL, including a missing one, flags the
                // month.
                if (!value.equals("CANONICAL")) attention = true;
                sourceNote += (referenceMonth.get("donor_year") instanceof Number year ? " ERA5 donor year " + year.intValue() + "." : " ERA5 donor year unavailable.")
                        + " Forward fit " + minutes(referenceMonth.get("forward_minutes")) + ", converse fit " + minutes(referenceMonth.get("converse_minutes")) + ", odd and even days "
                        + minutes(referenceMonth.get("odd_minutes")) + " and " + minutes(referenceMonth.get("even_minutes")) + ".";
                // The correlation is always printed with three decimals and a dot separator,
                // whatever the default locale.
                if (referenceMonth.get("correlation") instanceof Number correlation) sourceNote += " Correlation " + String.format(Locale.US,"%.3f",correlation.doubleValue())+" (minimum 0.850).";
                if (!value.equals("CANONICAL")) sourceNote += " " + str(referenceMonth.get("reason"));
            }
            // When the time-zone geography has this month, its donor year, historical offsets and
            // status are appended.
            Map<?,?> timeZone=month(tzAlternatives,month); if(!timeZone.isEmpty()){
                List<String> offsets=list(timeZone.get("standardOffsetsHours")).stream().map(SolarQcDecision::utc).toList();
                sourceNote+=" Donor year "+(timeZone.get("donorYear")instanceof Number donor?donor.intValue():"unverified")+
                    ". Historical standard time "+(offsets.isEmpty()?"unavailable":String.join(" / ",offsets))+
                    ". Geographic result "+str(timeZone.get("status"))+".";
                if(timeZone.get("reason")instanceof String)sourceNote+=" "+timeZone.get("reason")+".";
                if(timeZone.get("standardConventionAlternativesHours")instanceof List<?>dst)sourceNote+=" Local standard-time conventions include "+String.join(" and ",dst.stream().map(SolarQcDecision::utc).toList())+".";
                if(Boolean.TRUE.equals(timeZone.get("pre1970")))sourceNote+=" Historical coverage before 1970 is limited.";
                // A geographic status of DIFFERS flags the month; |= keeps any earlier flag.
                attention|="DIFFERS".equals(timeZone.get("status"));
            }
            // The held-out comparison is read again for each month; it adds to the row only when
            // the month is listed as disputed.
            Map<?,?> comparison=map(report.get("r010TimingComparison"));
            Map<?,?> modelRows=map(comparison.get("candidateMonthlyMinutes"));
            if(!modelRows.isEmpty()&&list(comparison.get("disputedMonths")).stream().anyMatch(value->number(value)==number(month))){
                // Each model's values are a per-month list indexed from zero, so March reads index
                // 2; a non-numeric month gives index −2 and is skipped by the bounds check.
                int index=number(month)-1; for(Map.Entry<?,?> entry:modelRows.entrySet()){List<?>values=list(entry.getValue());
                if(index>=0&&index<values.size()) sourceNote+=" "+entry.getKey()+" "+minutes(values.get(index))+'.';}
                sourceNote+=" Held-out choice: "+comparison.get("choice")+'.'; attention=true;
            }
            // In assess-only mode there is no corrected file, so the After column is always a
            // dash.
            rows.add(new MonthRow(monthName(month), minutes(offset), assessOnly ? "—" : minutes(afterOffset), evidence, reference, sourceNote, attention));
        }
        return rows;
    }

    /**
     * Lower ranks sort first; any state not listed, such as Passed or Supporting evidence, ranks
     * last.
     */
    static int rank(String state) { return switch(state){case "Failed"->0;case "Inconclusive","Finding"->1;case "Unavailable"->2;default->3;}; }
    /**
     * Non-numbers and values outside 1 to 12 show the placeholder "Month"; valid months use US
     * English full names.
     */
    static String monthName(Object value){int m=number(value);return m>=1&&m<=12?Month.of(m).getDisplayName(TextStyle.FULL,Locale.US):"Month";}
    /**
     * Searches a list of maps for a month number, returning an empty map when there is no match.
     */
    private static Map<?,?> month(Object rows,Object month){return rows(rows).stream().filter(row->number(row.get("month"))==number(month)).findFirst().orElse(Map.of());}
    /**
     * Follows nested keys; a missing or non-map level makes every later lookup read an empty map,
     * so the result is null.
     */
    private static Object at(Map<?,?> root,String... path){Object value=root;for(String key:path)value=map(value).get(key);return value;}
    // Returns the first of the options that is a non-empty map.
    private static Map<?,?> first(Object... values){for(Object value:values)if(!map(value).isEmpty())return map(value);return Map.of();}
    /**
     * The helpers from here on never return null collections; mistyped input becomes Map.of() or
     * List.of().
     */
    private static Map<?,?> map(Object value){return value instanceof Map<?,?> map?map:Map.of();}
    private static List<?> list(Object value){return value instanceof List<?> list?list:List.of();}
    /**
     * Keeps only the list entries that are maps, in order.
     */
    private static List<Map<?,?>> rows(Object value){List<Map<?,?>>result=new ArrayList<>();for(Object row:list(value))if(row instanceof Map<?,?>map)result.add(map);return result;}
    /**
     * Truncates toward zero, and returns −1 for anything that is not a Number.
     */
    private static int number(Object value){return value instanceof Number n?n.intValue():-1;}
    /**
     * Numbers print without decimals, so 2000.0 prints as 2000; other values print as text.
     */
    private static String integer(Object value){return value instanceof Number n?Integer.toString(n.intValue()):str(value);}
    /**
     * Converts a fraction to a percentage with one decimal and drops a trailing ".0", so 0.25
     * gives "25%" and 0.125 gives "12.5%".
     */
    private static String pct(double value){return String.format(Locale.US,"%.1f%%",100*value).replace(".0%","%");}
    private static String percent(Object value){return value instanceof Number n?pct(n.doubleValue()):"—";}
    /**
     * Rounds to whole minutes and prefixes a Unicode minus or an ASCII plus, so −7.6 gives "−8
     * min" and 0 gives "0 min"; null, non-numbers, NaN and infinities show "—".
     */
    private static String minutes(Object value){if(!(value instanceof Number n)||!Double.isFinite(n.doubleValue()))return "—";long m=Math.round(n.doubleValue());return (m<0?"−":m>0?"+":"")+Math.abs(m)+" min";}
    /**
     * Word boundaries skip digits that are glued to letters, so "N10 had 4 errors" yields "4"
     * rather than "10".
     */
    private static String firstCount(String value,String fallback){Matcher m=Pattern.compile("\\b[0-9]+\\b").matcher(value);return m.find()?m.group():fallback;}
    private static String str(Object value){return value==null?"":value.toString();}
    /**
     * Empty or null input shows as "—" rather than a blank cell.
     */
    private static String words(Object value){String s=str(value).replace('_',' ').replace('-',' ').trim().toLowerCase(Locale.US);return s.isEmpty()?"—":s;}
    /**
     * Rewrites field codes as readable names in engine text; the input must not be null.
     */
    private static String plain(String value){return value.trim().replace("N13","global horizontal radiation").replace("N10","horizontal extraterrestrial radiation").replace("N11","direct extraterrestrial radiation").replace("N5","minute label");}
    /**
     * A null or blank message gives a generic sentence; otherwise the text after the first
     * "Reason: " is kept, or the whole message if that marker is missing.
     */
    private static String diagnostic(String value){if(value==null||value.isBlank())return "The engine could not prepare a usable hourly baseline.";int reason=value.indexOf("Reason: ");return plain(reason<0?value:value.substring(reason+8));}
}
