/*
 * Decides whether an hourly EPW whose N5 minute is uniformly 30, or uniformly 60 with a recognized
 * canonicalization comment, can be handled by a reference-only path that rewrites only N5, N10 and
 * N11 and keeps every radiation token. tryPrepare returns null when the path does not apply, an
 * Attempt with no result but with evidence when general reconstruction should be tried, or a
 * completed SolarQcResult. Blocking checks collect in one list, and passes() over that whole list
 * gates each stage: domain checks, source-basis checks, then verification and retained-GHI
 * alignment of the candidate. For repairs, serialize writes a temporary candidate that is strictly
 * reparsed, baseline-verified and re-read before assessment. publish then stages every output in
 * one transaction, and the temporary file is deleted in a finally block.
 */
package fenravo.solarqc;

import fenravo.FenraVo;
import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.epw.EPW;
import fenravo.epw.EpwArtifactWriter;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.epw.ProtectedBaselineWriter;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.json.JsonOutput;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;
import fenravo.output.OutputRuntime;
import fenravo.solarqc.retained.ComponentAssessment;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N10ReferenceEvidence;
import fenravo.solarqc.retained.N13Metrics;
import fenravo.solarqc.retained.N13Monthly;
import fenravo.solarqc.retained.N13Search;
import fenravo.solarqc.retained.ReferenceGeometry;
import fenravo.solarqc.retained.RetainedData;
import fenravo.solarqc.retained.RetainedGhiAlignment;
import fenravo.solarqc.retained.SourceEvidence;
import fenravo.solarqc.validation.SolarQcScientificAssessmentWriter;
import fenravo.solarqc.validation.SolarQcScientificValidator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retained-GHI SolarQC workflow for hourly EPW files whose N5 minute is
 * uniformly 30, or that already carry a recognized canonical origin.
 *
 * This workflow verifies the temporal domain, including the absence of
 * daylight-saving timestamp ambiguity, independently estimates the source
 * reference basis from N10 and GHI, and corrects that basis to the standard
 * hourly EPW interval before serializing only the allowed fields.
 */
final class RetainedSolarQcWorkflow {
static final String METHOD =
        "uniform-hourly-n5-30-canonical-end-repair-v5-exact-candidate";
private static final String NOOP =
        "canonical-epw-no-correction-required-v1";

/**
 * Holds only static members and is never instantiated.
 */
private RetainedSolarQcWorkflow() {
}

/**
 * Admit only a resolved GHI source-timing offset that lies within the given
 * tolerance of the retained numbered-hour reference.
 */
static boolean admitsSourceBasis(Double resolvedOffsetMinutes,
        int searchRangeMinutes) {
    // A null offset means the search found no best candidate, which is rejected. The limit is
    // inclusive: with a range of 15, an offset of -12 or 15 is admitted and 20 is not.
    return resolvedOffsetMinutes != null
            && Math.abs(resolvedOffsetMinutes) <= searchRangeMinutes;
}

/**
 * Whether the second comment line records an earlier uniform hourly N5=30
 * canonicalization.
 */
static boolean recognizedOrigin(EpwReadResult read) {
    // The (?s) flag lets the marker sit anywhere in the comment, even across line breaks, and any
    // three-part version after "EPWSolarQC v" matches. The phrase matches the text that serialize
    // appends to header index 6.
    return read.getComments().stream()
            .anyMatch(comment -> comment.getID_value() == 2
                    && comment.getA1_comment() != null
                    && comment.getA1_comment().matches(
                            "(?s).*EPWSolarQC v\\d+\\.\\d+\\.\\d+ uniform hourly N5=30 canonicalization.*"));
}

/**
 * A null result with a non-empty evidence map tells the caller to go on to general reconstruction;
 * completed() wraps a finished result with an empty map.
 */
record Attempt(SolarQcResult result,
        Map<String, Object> reconstructionEvidence) {
    static Attempt completed(SolarQcResult value) {
        return new Attempt(value, Map.of());
    }
}

static Attempt tryPrepare(Path source, EpwReadResult read,
        SolarQcArtifactOptions artifacts, SolarQcConfiguration configuration,
        boolean acceptOutOfLimitValues, SolarQcProgressListener listener,
        List<SolarQcRecordFlag> sourceFlags,
        int sourceReferenceSearchRangeMinutes)
        throws IOException, EpwParseException {
    // allMatch is true on an empty record list, so an empty file counts as needing repair and is
    // then stopped by the domain checks.
    boolean requiresRepair = read.getDataFields().stream()
            .allMatch(record -> record.getN5_minute() == 30);
    boolean canonicalEnergyPlus = read.getDataFields().stream()
            .allMatch(record -> record.getN5_minute() == 60)
            && recognizedOrigin(read);
    // Mixed minutes, or N5=60 without the recognized origin comment: null tells the caller that
    // this workflow does not apply.
    if (!requiresRepair && !canonicalEnergyPlus) {
        return null;
    }

    // The raw text is read again with the charset the EPW reader detected, and later steps take
    // references on the numbered-hour hypothesis.
    RetainedData data = RetainedData.read(source, read.getCharset())
            .numberedHourHypothesis();
    List<Map<String, Object>> checks = new ArrayList<>();
    // Each add appends one blocking entry; from here on, passes() must see every entry true for
    // the workflow to continue.
    add(checks, "scientific-domain", data.completeHourly(),
            "Complete regular hourly January\u2013December series; "
                    + "fixed EPW UTC offset is retained.");
    add(checks, "supported-calendar-years",
            data.rows.stream().allMatch(row -> {
                    // Field 0 is the year, and both ends are inclusive, so 1800 and 2100 pass
                    // while 1799.0 fails.
                    double year = RetainedData.number(row.fields()[0]);
                    return year >= 1800.0 && year <= 2100.0;
                }),
            "Source years must lie within the solar-model range 1800\u20132100.");
    // The -1 limit keeps trailing empty fields, so the index checks below see blank values instead
    // of a shorter array. For a header such as "HOLIDAYS/DAYLIGHT SAVINGS,No,0,0,0", leapDeclared
    // is false and both DST flags are false, which passes.
    String[] dst = data.headers.get(4).split(",", -1);
    boolean dstStart = dst.length > 2 && !dst[2].isBlank()
            && !dst[2].trim().equals("0");
    boolean dstEnd = dst.length > 3 && !dst[3].isBlank()
            && !dst[3].trim().equals("0");
    boolean leapDeclared = dst.length > 1
            && dst[1].trim().matches("(?i)yes|true|1");
    // Any 29 February row counts as leap data, whatever year that row carries.
    boolean leapRecords = data.rows.stream().anyMatch(row ->
            row.month() == 2 && row.day() == 29);
    add(checks, "daylight-saving-header", dstStart == dstEnd,
            "Both DST boundaries must be defined or both absent; "
                    + "no DST clock adjustment is applied.");
    add(checks, "leap-calendar-consistency", leapDeclared == leapRecords,
            "The leap-day header must agree with the actual annual records.");
    // The run fails here, before any N10 analysis, so the failure report carries no source
    // diagnosis.
    if (!passes(checks)) {
        return Attempt.completed(failure(source, artifacts, data,
                configuration, acceptOutOfLimitValues, checks,
                "Unsupported scientific or temporal domain."));
    }

    // The N10 offset is measured independently of the N5 labels and compared with 2-minute
    // tolerances below.
    N10ReferenceEvidence.Result sourceMapping =
            N10ReferenceEvidence.assess(data);
    // An N5=30 file whose N10 already lies within 2 minutes of the numbered-hour basis has no
    // reference displacement for this path to repair, so the caller is told it does not apply.
    if (requiresRepair && sourceMapping.resolved()
            && Math.abs(sourceMapping.offset()) <= 2.0) {
        return null;
    }

    // The expected offset is 30 for N5=30 files and 0 for canonical ones. For example, 29.4 on a
    // repair gives |29.4 - 30| = 0.6 and passes, while a canonical file at 3.0 fails.
    add(checks, "n10-source-basis",
            sourceMapping.resolved()
                    && Math.abs(sourceMapping.offset()
                    - (requiresRepair ? 30 : 0)) <= 2.0,
            "Independent N10 offset from numbered-hour basis: "
                    + sourceMapping.offset() + " min; resolved="
                    + sourceMapping.resolved() + ".");

    // The diagnosis map is extended later with putAll and put, and it travels into the failure,
    // reconstruction or publish evidence.
    Map<String, Object> diagnosis = Evidence.map(
            "n10", sourceMapping.toMap());
    if (requiresRepair) {
        add(checks, "timestamp-policy",
                configuration.correctTimestamp(),
                "Timestamp normalization must be enabled.");
        // emit checks for cancellation before reporting progress, so a cancelled run stops here.
        emit(listener, 45,
                "Evaluating independent source GHI timing and full candidate evidence");

        // sourceTiming searches for the GHI optimum against canonical numbered-hour intervals.
        // selectedSource scores the data at the +30-minute basis that the source references imply,
        // and serves as the baseline for the improvement fraction.
        N13Search sourceSearch = new N13Search(data, 0.0, false);
        N13Search.Result sourceTiming = sourceSearch.run(0.0);
        N13Metrics selectedSource =
                new N13Search(data, 30.0, false).selectedMetrics();
        // Only the exact 0-minute candidate is accepted; if the search did not evaluate it,
        // selected is null and candidate-evidence fails.
        N13Search.Candidate selected = sourceTiming.candidates().stream()
                .filter(candidate -> candidate.offset() == 0.0)
                .findFirst().orElse(null);
        // This is the fractional drop in score from the +30 basis to the 0-minute candidate. A
        // source score of 0.8 and a candidate score of 0.5 give (0.8 - 0.5) / 0.8 = 0.375, which
        // passes the 0.25 minimum. NaN, used when there is no candidate or the source score is not
        // positive, avoids dividing by zero and fails the finite test.
        double improvement = selected == null || selectedSource.score() <= 0.0
                ? Double.NaN
                : (selectedSource.score() - selected.metrics().score())
                        / selectedSource.score();
        // The N13 optimum must lie within the caller-supplied range of 0; an unresolved search
        // passes null and fails.
        add(checks, "n13-source-basis",
                admitsSourceBasis(sourceTiming.best() == null
                        ? null : sourceTiming.best().offset(),
                        sourceReferenceSearchRangeMinutes),
                "Independent N13 optimum relative to canonical numbered-hour intervals: "
                        + (sourceTiming.best() == null
                        ? "unresolved" : sourceTiming.best().offset())
                        + " min; reference-only repair requires 0 \u00b1"
                        + sourceReferenceSearchRangeMinutes + " min.");
        add(checks, "candidate-evidence",
                selected != null && selected.metrics().informative()
                        && RetainedGhiAlignment.acceptable(
                                selected.metrics().physicalQuality()),
                "Exact canonical 0-minute candidate (\u221230 min relative to the "
                        + "+30-minute reference basis): "
                        + (selected == null ? "uninformative"
                                : selected.metrics().physicalQuality()) + ".");
        add(checks, "objective-improvement",
                Double.isFinite(improvement) && improvement >= 0.25,
                "Relative source-objective improvement: "
                        + improvement + "; minimum 0.25.");
        // Records both bases and the candidate, so a failure report can show why the repair was or
        // was not admitted.
        diagnosis.putAll(Evidence.map(
                "offsetBasis", "canonical numbered-hour intervals; fixed EPW UTC offset",
                "sourceReferenceOffsetMinutes", 30,
                "n13Search", sourceTiming.toMap(),
                "selectedBasisMetrics", selectedSource.toMap(),
                "selectedBasisOffsetMinutes", 30,
                "repairCandidate", Evidence.map(
                        "canonicalOffsetMinutes", 0,
                        "offsetRelativeToSourceReferenceMinutes", -30,
                        "metrics", selected == null
                                ? null : selected.metrics().toMap()),
                "objectiveImprovementFraction", improvement));

        // The monthly breakdown needs a best offset. sourceMaterialCount is given the pass state
        // at this point, before the verification checks exist.
        if (sourceTiming.best() != null) {
            N13Monthly.Result sourceMonths =
                    N13Monthly.analyzeIndependent(data, 0.0,
                            sourceTiming.best().offset());
            diagnosis.put("monthly", sourceMonths.toMap());
            diagnosis.put("materialMonthsComparedToGlobalN13",
                    N13Monthly.sourceMaterialCount(passes(checks),
                            sourceMonths.support(), sourceMonths.months()));
        }
        // Reference-only repair has failed here, but the references sit within 2 minutes of +30
        // and the radiation itself looks confidently displaced. When both corrections are enabled,
        // control passes to general reconstruction instead of a NOT_CORRECTABLE result.
        if (!passes(checks) && configuration.correctTimestamp()
                && configuration.correctRadiation()
                && sourceMapping.resolved()
                && Math.abs(sourceMapping.offset() - 30.0) <= 2.0
                && supportedDisplacement(sourceTiming)) {
            return reconstruction(source, artifacts, data, configuration,
                    acceptOutOfLimitValues, checks, diagnosis,
                    "Reference-only repair cannot retain this displaced radiation package; assessing general reconstruction.");
        }
    }
    // This catches failed source-basis checks for both repair and canonical files, and attaches
    // the diagnosis built so far.
    if (!passes(checks)) {
        return Attempt.completed(failure(source, artifacts, data,
                configuration, acceptOutOfLimitValues, checks,
                "Reference-only N5=30 repair is unavailable.", diagnosis));
    }

    // This stays null for canonical files, whose action path is the source itself, so finally
    // deletes only a file this method created.
    Path temporary = null;
    try {
        RetainedData repaired = data;
        Path actionPath = source;
        if (requiresRepair) {
            // The candidate is written, strictly reparsed, and checked against the source with
            // only columns 4, 10 and 11 allowed to differ. It is then re-read, so all later
            // analysis runs on the serialized text rather than on in-memory edits.
            temporary = Files.createTempFile("fwg-retained-candidate-", ".epw");
            actionPath = temporary;
            Files.writeString(temporary, serialize(data, source),
                    StandardCharsets.UTF_8);
            new EpwReader().readStrict(temporary);
            ProtectedBaselineWriter.verify(source, temporary,
                    Set.of(4, 10, 11));
            repaired = RetainedData.read(temporary);
        }

        emit(listener, 65,
                "Reanalysing retained GHI with production sampling and day-block bootstrap");
        // For canonical files, data and repaired are the same object, so every change count is
        // zero and only the reference checks can fail.
        Verification verification = verify(data, repaired, requiresRepair);
        checks.addAll(verification.checks);
        // This repeats the timing analysis on the candidate at the 0 basis. optimum is NaN when no
        // best offset exists, and that NaN flows into the monthly and component analyses and into
        // the report.
        N13Search assessment = new N13Search(repaired, 0.0, false);
        N13Search.Result timing = assessment.run();
        N13Metrics selectedBasis = assessment.selectedMetrics();
        final String physical = selectedBasis.physicalQuality();
        double optimum = timing.best() == null ? Double.NaN
                : timing.best().offset();
        N13Monthly.Result months = N13Monthly.analyze(repaired, 0.0, optimum);
        ComponentAssessment.Result components =
                ComponentAssessment.assess(repaired, 0.0, optimum);
        String confidence = N13Monthly.combined(timing.confidence(),
                months.support());
        ComponentAssessment.Closure closure = components.closure();
        // Kept as a variable so that the seven-month branch can rebuild the input with only the
        // monthly support and confidence changed.
        RetainedGhiAlignment.Input alignmentInput =
                new RetainedGhiAlignment.Input(optimum, confidence,
                        selectedBasis.informative(), timing.uncertainty().multimodal(),
                        timing.uncertainty().multimodal(), timing.atBoundary(),
                        physical, closure.informative(), closure.physicalQuality(),
                        components.severeMonths(), components.materialSeams(),
                        months.support(), timing.uncertainty());
        RetainedGhiAlignment.Result alignment =
                RetainedGhiAlignment.assess(alignmentInput);
        // The tag is tied to the exact row digest; a canonical file whose rows were edited after
        // tagging no longer carries a matching digest and loses the screening.
        boolean sevenMonthException = false;
        // A canonical file qualifies for the seven-month screening only when its
        // header already carries the digest of its current data rows.
        String finalHash = rowsHash(repaired);
        boolean exactCanonicalSeven = requiresRepair
                || (canonicalEnergyPlus && data.headers.get(6)
                        .contains("FWGREF7[" + finalHash + "]"));
        // The rule applies only when it is enabled, every other check has passed, alignment alone
        // failed, exactly seven months are informative, and ReferenceOnlySeven accepts the source
        // component and GHI timing.
        if (exactCanonicalSeven
                && MonthlyTimingAudit.current().enabled.contains(
                        MonthlyTimingAudit.Rule.REFERENCE_SEVEN)
                && passes(checks) && !alignment.pass()
                && months.support().informativeMonths() == 7
                && ReferenceOnlySeven.eligible(months.support(), alignment,
                        SourceComponentTiming.assess(data).months(),
                        MonthlyGhiTiming.assess(data))) {
            // Alignment is assessed again with the screened seven-month support and a recombined
            // confidence; all other inputs are copied from the first assessment.
            N13Monthly.Support adjusted =
                    N13Monthly.screenedSeven(months.support());
            confidence = N13Monthly.combined(timing.confidence(), adjusted);
            alignment = RetainedGhiAlignment.assess(new RetainedGhiAlignment.Input(
                    optimum, confidence, selectedBasis.informative(),
                    alignmentInput.multimodal(),
                    alignmentInput.bootstrapMultimodal(),
                    alignmentInput.atBoundary(),
                    alignmentInput.physicalQuality(),
                    alignmentInput.closureInformative(),
                    alignmentInput.closureQuality(),
                    alignmentInput.severeComponentMonths(),
                    alignmentInput.componentSeams(), adjusted,
                    timing.uncertainty()));
            sevenMonthException = alignment.pass();
            // The digest tag goes into the temporary candidate's header and the file is verified
            // against the source again. rowsHash ignores headers, so a later run on this output
            // computes the same digest and finds its own tag.
            if (sevenMonthException && requiresRepair) {
                List<String> header = Files.readAllLines(actionPath,
                        StandardCharsets.UTF_8);
                header.set(6, header.get(6) + " FWGREF7[" + finalHash + "]");
                Files.writeString(actionPath,
                        String.join("\n", header) + "\n",
                        StandardCharsets.UTF_8);
                ProtectedBaselineWriter.verify(source, actionPath,
                        Set.of(4, 10, 11));
            }
        }
        // This is added after any seven-month reassessment, so it records the alignment result
        // that was actually used.
        add(checks, "n13-alignment", alignment.pass(),
                String.join(" ", alignment.reasons())
                        + " Status: "
                        + alignment.status() + ".");
        add(checks, "n13-physical",
                RetainedGhiAlignment.acceptable(selectedBasis.physicalQuality()),
                "Selected canonical basis: " + selectedBasis.physicalQuality() + ".");
        // Closure must be informative and acceptable with no severe months; material seams only
        // appear in the detail and do not block this check.
        add(checks, "component-closure",
                closure.informative()
                        && RetainedGhiAlignment.acceptable(closure.physicalQuality())
                        && components.severeMonths() == 0,
                "Closure " + closure.physicalQuality()
                        + "; severe months "
                        + components.severeMonths()
                        + "; material seams "
                        + components.materialSeams() + ".");
        // This now also covers the verification checks and the three alignment, physical and
        // closure checks added above.
        boolean pass = passes(checks);
        Map<String, Object> assessmentEvidence = Evidence.map(
                "pass", pass,
                "retainedRepairOrigin", canonicalEnergyPlus,
                "retainedReferencesExact", verification.exactReferences,
                "retainedGhiAlignment", alignment.evidence());

        Map<String, Object> evidence = baseAudit(source, data,
                configuration, acceptOutOfLimitValues);
        if (sevenMonthException) {
            evidence.put("r010ReferenceOnly", Evidence.map(
                    "rule", "REFERENCE_SEVEN",
                    "informativeMonths", 7,
                    "weatherRadiation", "GHI, DNI and DHI tokens retained",
                    "componentOrigin", ReferenceOnlySeven.componentOrigin(data),
                    "scope", "N5, N10, N11",
                    "candidateHourlySha256", finalHash));
        }
        evidence.putAll(Evidence.map(
                "sourceDiagnosis", diagnosis,
                "assurance", Evidence.map("pass", pass,
                        "exportApproved", pass,
                        "checks", checks,
                        "retainedGhiAlignment", alignment.evidence()),
                "canonicalAssessment", canonicalEnergyPlus
                        ? assessmentEvidence : null,
                "n13Validation", Evidence.map(
                        "selectedBasisMetrics", selectedBasis.toMap(),
                        "search", timing.toMap(),
                        "confidence", confidence,
                        "deltaFromN10Minutes", optimum,
                        "monthly", months.toMap()),
                "componentValidation", components.toMap(),
                "changedTokensByColumn", Arrays.stream(verification.changes)
                        .boxed().toList(),
                "correctedDataRowsSha256", finalHash,
                "outputPhotometry", SourceEvidence.photometry(repaired,
                        "serialized retained output EPW"),
                "outputBasis", "retained",
                "recordsShifted", false,
                "retainedSolarPackage", true,
                "correctionMethodId", canonicalEnergyPlus ? NOOP : METHOD,
                "methodVersion", canonicalEnergyPlus ? "1.0.0" : "5.0.0"));

        // A failure is NOT_CORRECTABLE and a passed repair is CORRECTED. A passed canonical file
        // is VALID_UNCHANGED only with no alignment cautions, no source advisories, a "plausible"
        // closure and no source flags; otherwise it is CAUTION.
        SolarQcStatus status = !pass ? SolarQcStatus.NOT_CORRECTABLE
                : canonicalEnergyPlus
                ? alignment.cautions().isEmpty()
                        && SourceEvidence.advisories(data,
                                source.getFileName().toString()).isEmpty()
                        && "plausible".equals(closure.physicalQuality())
                        && sourceFlags.isEmpty()
                        ? SolarQcStatus.VALID_UNCHANGED
                        : SolarQcStatus.CAUTION
                : SolarQcStatus.CORRECTED;
        // Alignment cautions are appended only to success messages; failures list every failed
        // check with its detail.
        String message = pass
                ? (canonicalEnergyPlus
                ? "Verified canonical EPW; no corrected file is generated."
                : "Approved reference-only correction; GHI, DNI and DHI are retained without a shift.")
                + (!alignment.cautions().isEmpty()
                ? " " + String.join(" ", alignment.cautions()) : "")
                : SolarQcUserMessages.finalOutcome(
                        SolarQcStatus.NOT_CORRECTABLE,
                        "Reference-only correction was not validated. "
                                + failedChecks(checks));
        // When a repair fails only because the source components do not close, even though the
        // references verified and the GHI alignment and basis are acceptable, the validation
        // results go into the diagnosis and general reconstruction is tried instead.
        if (!pass && requiresRepair && configuration.correctRadiation()
                && alignment.passExceptComponentClosure()
                && passes(verification.checks)
                && RetainedGhiAlignment.acceptable(selectedBasis.physicalQuality())
                && (!closure.informative()
                || !RetainedGhiAlignment.acceptable(closure.physicalQuality())
                || components.severeMonths() > 0
                || components.materialSeams() > 0)) {
            diagnosis.put("referenceRepairValidation", Evidence.map(
                    "n13Search", timing.toMap(),
                    "selectedBasisMetrics", selectedBasis.toMap(),
                    "monthly", months.toMap(),
                    "components", components.toMap()));
            return reconstruction(source, artifacts, data, configuration,
                    acceptOutOfLimitValues, checks, diagnosis,
                    "Reference-only correction cannot preserve the source components; assessing general reconstruction.");
        }
        // Repair runs mark both boolean flags from requiresRepair and name the
        // hourly-uniform-minute-30 origin; canonical runs report the standard interval end with
        // NOOP.
        SolarQcReport report = new SolarQcReport(repaired.rows.size(),
                canonicalEnergyPlus, requiresRepair, requiresRepair,
                sourceMapping.offset(), sourceMapping.confidence(),
                sourceMapping.normalizedRmse(), sourceMapping.separation(),
                false, optimum, confidence,
                timing.best() == null ? Double.NaN : timing.best().metrics().score(),
                timing.separation(),
                selectedBasis.informativeRecords(),
                selectedBasis.positiveRecords(),
                selectedBasis.nighttimeEnergyFraction(),
                selectedBasis.severeExceedanceFraction(),
                closure.count(), closure.failures(), closure.invalid(),
                closure.failureFraction(), false, false, 0, 0, 0,
                0.0, 0, 0, configuration.decompositionModel(),
                configuration.illuminanceModel(), canonicalEnergyPlus
                ? NOOP : METHOD,
                requiresRepair ? "hourly-uniform-minute-30"
                : "standard-epw-interval-end", false, true);
        // Only a passed repair writes a new EPW. publish reads the temporary candidate before
        // finally deletes it.
        return Attempt.completed(publish(source, actionPath, data, repaired, artifacts,
                configuration, acceptOutOfLimitValues, listener, sourceFlags,
                status, message, report, evidence,
                pass && requiresRepair));
    } finally {
        if (temporary != null) {
            Files.deleteIfExists(temporary);
        }
    }
}

/**
 * The best offset must be at least 30 minutes from the canonical basis in either direction, with
 * high or moderate confidence, off the search boundary, unimodal and physically acceptable. For
 * example, -45 with "high" confidence qualifies, and 20 never does.
 */
private static boolean supportedDisplacement(N13Search.Result result) {
    return result.best() != null
            && Math.abs(result.best().offset()) >= 30.0
            && List.of("high", "moderate").contains(result.confidence())
            && !result.atBoundary()
            && !result.uncertainty().multimodal()
            && RetainedGhiAlignment.acceptable(
                    result.best().metrics().physicalQuality());
}

/**
 * An entry whose pass is missing or anything other than TRUE counts as failed. The result is "id:
 * detail" pairs joined by spaces, or an empty string when all pass.
 */
private static String failedChecks(List<Map<String, Object>> checks) {
    return checks.stream().filter(map ->
                    !Boolean.TRUE.equals(map.get("pass")))
            .map(map -> String.valueOf(map.get("id")) + ": "
                    + String.valueOf(map.get("detail")))
            .collect(java.util.stream.Collectors.joining(" "));
}

/**
 * Writes a standalone JSON assessment only when reports are enabled, and records it with
 * OutputRuntime outside any transaction. It returns an Attempt with a null result so the caller
 * moves to general reconstruction.
 */
private static Attempt reconstruction(Path source,
        SolarQcArtifactOptions artifacts, RetainedData data,
        SolarQcConfiguration configuration, boolean acceptOutOfLimitValues,
        List<Map<String, Object>> checks, Map<String, Object> diagnosis,
        String reason) throws IOException {
    Map<String, Object> evidence = baseAudit(source, data, configuration,
            acceptOutOfLimitValues);
    evidence.putAll(Evidence.map(
            "schema", "fwg-reference-only-attempt-v1",
            "method", METHOD,
            "strategyStatus", "UNAVAILABLE",
            "nextStrategy", "GENERAL_RECONSTRUCTION",
            "outcome", reason,
            "failedChecks", failedChecks(checks),
            "sourceDiagnosis", diagnosis,
            "assurance", Evidence.map("pass", false,
                    "exportApproved", false,
                    "checks", checks)));
    if (artifacts.saveReport()) {
        Path report = artifacts.metadataFolder()
                .resolve(stem(source) + "_reference_only_assessment.json");
        Files.createDirectories(report.toAbsolutePath().getParent());
        Files.writeString(report, JsonOutput.write(evidence) + "\n");
        OutputRuntime.recordArtifact(report);
    }
    return new Attempt(null, evidence);
}

/**
 * changes holds per-column token-change counts over the 35 EPW data fields; exactReferences is
 * true only when every N10 and N11 value matches its regenerated value.
 */
private record Verification(List<Map<String, Object>> checks, int[] changes,
        boolean exactReferences) {
}

/**
 * Compares the rows pairwise by index and regenerates each reference from the candidate's own
 * geometry. A change in row count returns at once with a single failing check, zero counts and
 * exactReferences false.
 */
private static Verification verify(RetainedData original,
        RetainedData candidate, boolean requiresRepair) {
    List<Map<String, Object>> checks = new ArrayList<>();
    int[] changes = new int[35];
    int disallowed = 0, n10Errors = 0, n11Errors = 0;
    int retainedErrors = 0, integerErrors = 0;
    boolean hourlyLabels = true;
    if (original.rows.size() != candidate.rows.size()) {
        add(checks, "record-count", false, "Candidate row count changed.");
        return new Verification(checks, changes, false);
    }
    for (int index = 0; index < original.rows.size(); index++) {
        RetainedData.Row before = original.rows.get(index);
        RetainedData.Row after = candidate.rows.get(index);
        ReferenceGeometry.Interval geometry =
                candidate.geometry.integrate(after.start(), false);
        // One row with N5 other than 60 fails both n5-standard-end and canonical-idempotence.
        hourlyLabels &= after.minute() == 60;
        // floor(x + 0.5) rounds half up, the same way Math.round does in serialize, so 412.5 gives
        // 413 on both sides.
        if (RetainedData.number(after.fields()[10])
                != Math.floor(geometry.n10() + 0.5)) {
            n10Errors++;
        }
        if (RetainedData.number(after.fields()[11])
                != Math.floor(geometry.n11() + 0.5)) {
            n11Errors++;
        }
        // A change outside indices 4, 10 and 11 counts as disallowed. Changes at indices 12–19 are
        // also counted as retained-token errors, so they fail two checks.
        for (int column = 0; column < 35; column++) {
            if (!before.fields()[column].equals(after.fields()[column])) {
                changes[column]++;
                if (column != 4 && column != 10 && column != 11) {
                    disallowed++;
                }
            }
            if (column >= 12 && column <= 19
                    && !before.fields()[column].equals(after.fields()[column])) {
                retainedErrors++;
            }
            if (column == 10 || column == 11) {
                double value = RetainedData.number(after.fields()[column]);
                // 412.0 passes, while 412.4, NaN or an infinite value each add one error.
                if (!Double.isFinite(value) || value != Math.rint(value)) {
                    integerErrors++;
                }
            }
        }
    }
    add(checks, "record-count", true,
            "All " + candidate.rows.size() + " records retain their order.");
    add(checks, "n5-standard-end",
            hourlyLabels && candidate.completeHourly(),
            "Every hourly N5 label is 60 on a complete time axis.");
    add(checks, "field-scope", disallowed == 0,
            disallowed + " disallowed token changes; only N5, N10 and N11 may change.");
    add(checks, "n10-exact", n10Errors == 0,
            n10Errors + " rounded N10 reference mismatches.");
    add(checks, "n11-exact", n11Errors == 0,
            n11Errors + " rounded N11 reference mismatches.");
    add(checks, "retained-solar-tokens", retainedErrors == 0,
            retainedErrors + " N12-N19 source-token mismatches.");
    add(checks, "reference-integer-precision", integerErrors == 0,
            integerErrors + " noninteger or nonfinite regenerated reference values.");
    // These reuse the same counts as n10-exact and n11-exact and so pass or fail together with
    // them.
    add(checks, "n10-standard-basis",
            n10Errors == 0 && n11Errors == 0,
            "Every reference equals the independently regenerated "
                    + "numbered-hour reference; no reference monthly displacement remains.");
    add(checks, "monthly-stability", n10Errors == 0 && n11Errors == 0,
            "Exact reference agreement is required in every row of every month.");
    // Passes only when every label, reference and retained-token count is clean; the row-count and
    // field-scope results are not part of it.
    add(checks, "canonical-idempotence",
            hourlyLabels && integerErrors == 0
                    && retainedErrors == 0 && n10Errors == 0
                    && n11Errors == 0,
            "Repeated canonical field serialization is identical.");
    return new Verification(checks, changes, n10Errors == 0 && n11Errors == 0);
}

/**
 * Appends the provenance text, including METHOD and the source SHA-256, to header index 6. Each
 * row's fields are cloned, so original stays unchanged. Only N5 is set to 60 and N10 and N11 are
 * replaced by rounded integrated values; every line ends with "\n".
 */
private static String serialize(RetainedData original, Path source)
        throws IOException {
    List<String> lines = new ArrayList<>(original.headers);
    lines.set(6, lines.get(6) + " Produced by Example Group Future Weather Generator Engine "
            + FenraVo.ENGINE_VERSION + "; algorithm: EPWSolarQC v0.2.1 "
            + "uniform hourly N5=30 canonicalization; policy retained-hourly-ghi-alignment-v1 v1.0.0; method "
            + METHOD + "; N5=60 and N10-N11 regenerated; no rows or surface radiation shifted; "
            + "source SHA-256 " + AuditChecksum.sha256(source));
    for (RetainedData.Row row : original.rows) {
        String[] fields = row.fields().clone();
        ReferenceGeometry.Interval geometry =
                original.geometry.integrate(row.start(), false);
        fields[4] = "60";
        fields[10] = Long.toString(Math.round(geometry.n10()));
        fields[11] = Long.toString(Math.round(geometry.n11()));
        lines.add(String.join(",", fields));
    }
    return String.join("\n", lines) + "\n";
}

/**
 * Builds a new map on each call, so every caller can add its own keys. The source digest is
 * computed from the file on disk when this runs.
 */
private static Map<String, Object> baseAudit(Path source,
        RetainedData data, SolarQcConfiguration configuration,
        boolean acceptOutOfLimitValues) throws IOException {
    return Evidence.map(
            "schema", "fwg-solarqc-v10",
            "sourceDiagnosisSchema", "canonical-offset-evidence-v1",
            "referenceAnalysisSchema", "4.3",
            "referenceApplication", "EPW SolarQC",
            "referenceApplicationVersion", "0.2.1",
            "producer", "Example Group Future Weather Generator",
            "applicationVersion", FenraVo.ENGINE_VERSION,
            "source", source.toAbsolutePath().toString(),
            "packageRevision", VersionInfo.packageRevision(),
            "configurationSha256", SolarQcIdentity.configuration(
                    configuration, acceptOutOfLimitValues),
            "componentTimingReview", SourceComponentTiming.describe(data),
            "sourceSha256", AuditChecksum.sha256(source),
            "sourcePhotometry", SourceEvidence.photometry(data),
            "sourceDataAdvisories", SourceEvidence.advisories(data,
                    source.getFileName().toString()),
            "scope", "Native retained-hourly-GHI policy; general FWG reconstruction and morphing retain their own methods and schema contracts.");
}

/**
 * Used for domain failures, which happen before any source diagnosis exists, so an empty map is
 * passed.
 */
private static SolarQcResult failure(Path source,
        SolarQcArtifactOptions artifacts, RetainedData data,
        SolarQcConfiguration configuration,
        boolean acceptOutOfLimitValues,
        List<Map<String, Object>> checks, String message)
        throws IOException {
    return failure(source, artifacts, data, configuration,
            acceptOutOfLimitValues, checks, message, Map.of());
}

/**
 * The user message lists every failed check. The report is written directly and only when enabled.
 * The result carries no output, flag or scientific path and no report object.
 */
private static SolarQcResult failure(Path source,
        SolarQcArtifactOptions artifacts, RetainedData data,
        SolarQcConfiguration configuration,
        boolean acceptOutOfLimitValues,
        List<Map<String, Object>> checks, String message,
        Map<String, Object> sourceDiagnosis) throws IOException {
    message = SolarQcUserMessages.finalOutcome(
            SolarQcStatus.NOT_CORRECTABLE, message + " "
                    + failedChecks(checks));
    Map<String, Object> evidence = baseAudit(source, data, configuration,
            acceptOutOfLimitValues);
    evidence.putAll(Evidence.map(
            "status", "NOT_CORRECTABLE",
            "outcome", message,
            "sourceDiagnosis", sourceDiagnosis,
            "correctedEpwAvailable", false,
            "resultAssessment", Evidence.map(
                    "state", "fail",
                    "canonicalAccepted", false,
                    "sourceAccepted", false,
                    "showCorrectedDownload", false),
            "assurance", Evidence.map("pass", false,
                    "exportApproved", false,
                    "checks", checks)));
    Path report = artifacts.saveReport()
            ? artifacts.metadataFolder().resolve(stem(source)
                    + "_FenraVo-SolarQC_retained-ghi_report.json")
            : null;
    if (report != null) {
        Files.createDirectories(report.toAbsolutePath().getParent());
        Files.writeString(report, JsonOutput.write(evidence) + "\n");
    }
    return new SolarQcResult(SolarQcStatus.NOT_CORRECTABLE, source, null,
            report, null, null, message, null).withEvidence(evidence);
}

private static SolarQcResult publish(Path source, Path candidate,
        RetainedData original, RetainedData repaired,
        SolarQcArtifactOptions artifacts, SolarQcConfiguration configuration,
        boolean acceptOutOfLimitValues, SolarQcProgressListener listener,
        List<SolarQcRecordFlag> sourceFlags,
        SolarQcStatus status, String message, SolarQcReport report,
        Map<String, Object> evidence, boolean correctionRequired)
        throws IOException {
    // Any status other than NOT_CORRECTABLE may be exported; CORRECTED, VALID_UNCHANGED and
    // CAUTION all count.
    boolean exportable = status != SolarQcStatus.NOT_CORRECTABLE;
    String stem = stem(source)
            + "_FenraVo-SolarQC_retained-ghi";
    // A passed repair targets a new EPW in the baseline folder. An exportable canonical file
    // points to the source itself, and a failure has no baseline.
    Path output = correctionRequired
            ? artifacts.baselineFolder().resolve(stem + ".epw")
            : exportable ? source : null;
    Path reportPath = artifacts.saveReport()
            ? artifacts.metadataFolder().resolve(stem + "_report.json") : null;
    Path flagPath = artifacts.saveFlags()
            ? artifacts.metadataFolder().resolve(stem + "_flags.csv") : null;
    // Requires exportable, because the scientific validator needs the parsed EPW, which stays null
    // otherwise.
    Path scientificPath = artifacts.saveScientificAssessment()
            && exportable ? artifacts.metadataFolder()
            .resolve(stem + "_scientific.json") : null;
    // Always written, even for failed runs, with its own exportApproved flag set from exportable.
    Path photometryPath = artifacts.reportFolder()
            .resolve(stem + ".photometry.csv");
    String photometry = SourceEvidence.photometryCsv(original,
            repaired, exportable);
    // The candidate digest is taken after any seven-month header tag, so it describes the exact
    // bytes that are copied out.
    evidence.putAll(Evidence.map(
            "status", status.name(),
            "outcome", message,
            "baseline", output == null ? null : output.toAbsolutePath().toString(),
            "correctedEpwAvailable", correctionRequired,
            "resultAssessment", Evidence.map("state", !exportable ? "fail"
                    : correctionRequired ? "corrected"
                    : status == SolarQcStatus.CAUTION ? "caution" : "accepted",
                    "canonicalAccepted", exportable && !correctionRequired,
                    "sourceAccepted", exportable && !correctionRequired
                            && status != SolarQcStatus.CAUTION,
                    "showCorrectedDownload", correctionRequired),
            "candidateEpwSha256", AuditChecksum.sha256(candidate),
            "baselineSha256", exportable ? AuditChecksum.sha256(candidate) : null,
            "supplementaryPhotometry", Evidence.map(
                    "file", photometryPath.toString(),
                    "sha256", hash(photometry),
                    "exportApproved", exportable)));
    emit(listener, 90, "Verifying approved output and staging its audit records");
    EPW epw = null;
    // The candidate is reparsed with the configured models; a failed read throws before any output
    // is staged.
    if (exportable) {
        epw = new EPW(new StringBuffer(), candidate.toString(),
                SolarHourAdjustment.None, configuration.decompositionModel(),
                configuration.illuminanceModel(),
                acceptOutOfLimitValues, false);
        if (!epw.isEPW_READ()) {
            throw new IOException("Candidate failed strict FWG EPW reparse");
        }
    }
    // Every output is written to the path returned by stage, and commit runs last, after the
    // cancellation check, so nothing is committed for a cancelled or failing run.
    try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
        if (correctionRequired) {
            Path stagedEpw = transaction.stage(output);
            try (InputStream in = Files.newInputStream(candidate)) {
                Files.copy(in, stagedEpw);
            }
            Files.writeString(transaction.stage(EpwArtifactWriter.statPath(output)),
                    EpwArtifactWriter.statText(epw, output));
            // Correction actions are added to sourceFlags before the flag CSV is written below, so
            // the CSV includes them.
            SolarQcRecordFlagger.addCorrectionActions(sourceFlags, epw, true,
                    true, false, false, false);
        }
        Files.writeString(transaction.stage(photometryPath), photometry);
        if (reportPath != null) {
            Files.writeString(transaction.stage(reportPath),
                    JsonOutput.write(evidence) + "\n");
        }
        if (flagPath != null) {
            SolarQcFlagCsvWriter.write(transaction.stage(flagPath), sourceFlags);
        }
        if (scientificPath != null) {
            SolarQcScientificAssessmentWriter.write(
                    transaction.stage(scientificPath), output,
                    SolarQcScientificValidator.validate(epw));
        }
        // This is the last cancellation point; after commit the run always reports 100 percent.
        RetainedData.checkCancelled();
        if (correctionRequired) {
            OutputRuntime.current().provenance().publishing(output);
        }
        transaction.commit();
    }
    listener.onProgress(new SolarQcProgress(SolarQcProgressStage.COMPLETED,
            100, message));
    return new SolarQcResult(status, source, output, reportPath, flagPath,
            scientificPath, message, report).withEvidence(evidence);
}

private static String stem(Path path) {
    return ArtifactNames.solarStem(path);
}

/**
 * Only data rows are hashed, each joined by commas and ended with "\n". Header edits such as the
 * seven-month tag therefore leave the digest unchanged.
 */
private static String rowsHash(RetainedData data) {
    StringBuilder text = new StringBuilder();
    for (RetainedData.Row row : data.rows) {
        text.append(String.join(",", row.fields())).append('\n');
    }
    return hash(text.toString());
}

/**
 * SHA-256 is a required JDK algorithm, so the catch turns a checked exception that is not expected
 * to occur into an unchecked one.
 */
private static String hash(String value) {
    try {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
        throw new IllegalStateException(ex);
    }
}

/**
 * Every check is blocking; there is no advisory severity in this workflow.
 */
private static void add(List<Map<String, Object>> checks, String id,
        boolean pass, String detail) {
    checks.add(Evidence.map("id", id, "pass", pass,
            "severity", "blocking", "detail", detail));
}

/**
 * An empty list passes. An entry whose pass is missing or not Boolean TRUE fails.
 */
private static boolean passes(List<Map<String, Object>> checks) {
    return checks.stream().allMatch(check ->
            Boolean.TRUE.equals(check.get("pass")));
}

/**
 * Checks for cancellation before each report. Only 100 maps to COMPLETED, and every other
 * percentage reports ASSESSING_SOLAR_DATA.
 */
private static void emit(SolarQcProgressListener listener, int percent,
        String message) {
    RetainedData.checkCancelled();
    listener.onProgress(new SolarQcProgress(percent == 100
            ? SolarQcProgressStage.COMPLETED
            : SolarQcProgressStage.ASSESSING_SOLAR_DATA,
            percent, message));
}
}
