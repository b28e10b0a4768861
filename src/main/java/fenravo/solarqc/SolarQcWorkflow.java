/*
 * Checks a baseline EPW weather file's solar data and, when needed and allowed, writes a corrected
 * copy plus report, flag and scientific companion files. prepare is the entry point: its first
 * call opens a MonthlyTimingAudit and calls itself again, so every later step can reach the same
 * audit and its shared EpwClockAssessment through MonthlyTimingAudit.current(). From there the run
 * ends in one of three ways: the reporting-only assessOnly path, the header-clock route through
 * ReviewedClockPreparation, or prepareAssessed. prepareAssessed reads and normalizes the records,
 * gathers timing and closure evidence, chooses corrections, writes a temporary working EPW,
 * regenerates fields, then rereads and gates the staged output before committing it.
 * tryClockRepair and reviewAccepted call prepareAssessed again with a ClockRepair, and they
 * decline when one is already present, so at most one repair rerun happens.
 */
package fenravo.solarqc;

import fenravo.FenraVo;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Comment;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwArtifactWriter;
import fenravo.epw.EpwCapabilityAnalyzer;
import fenravo.epw.EpwCapabilityAssessment;
import fenravo.epw.EpwFlaggedVariable;
import fenravo.epw.EpwFormatValidator;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadIssue;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.epw.EpwSourceUncertaintyFlags;
import fenravo.epw.EpwTimeAxis;
import fenravo.epw.EpwValidationReport;
import fenravo.epw.EpwWriteException;
import fenravo.epw.PhotometricEncoding;
import fenravo.epw.ProcessingCapability;
import fenravo.epw.ProtectedBaselineWriter;
import fenravo.functions.A1_Data_Source_And_Uncertainty_Flag;
import fenravo.functions.N10_Extraterrestrial_Horizontal_Radiation;
import fenravo.functions.N11_Extraterrestrial_Direct_Normal_Radiation;
import fenravo.functions.N15_Diffuse_Horizontal_Radiation;
import fenravo.functions.solar.AstronomicalGeometry;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.functions.solar.SolarIntervalGeometry;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.validation.SolarQcScientificAssessmentWriter;
import fenravo.solarqc.validation.SolarQcScientificValidator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** SolarQC assessment and correction workflow for baseline EPW files. */
final class SolarQcWorkflow {
    /**
     * Checked to be 5, 10 or 15 in the constructor; in this class it is used only as an argument
     * to RetainedSolarQcWorkflow.tryPrepare.
     */
    private final int sourceBasisMinutes;
    /**
     * Passed to every EpwClockAssessment this workflow creates, both in prepare and in documented.
     */
    private final ReviewedClocks reviewedClocks;
    /**
     * Lower bound of the offset grid used by detectN10Offset and detectN13Offset. With the maximum
     * of 120 and a 15-minute step, the grid holds 17 candidates: -120, -105, …, 0, …, +105, +120
     * minutes.
     */
    private static final double OFFSET_SEARCH_MINUTES = -120.0;
    private static final double OFFSET_SEARCH_MAX_MINUTES = 120.0;
    private static final double OFFSET_SEARCH_STEP_MINUTES = 15.0;
    /**
     * A candidate N10 offset is scored only when at least this many intervals carry an observed or
     * expected N10 value of 20 Wh/m² or more.
     */
    private static final int MINIMUM_N10_RECORDS = 200;
    /**
     * Method IDs end up in the report's correctionMethodId and in the note appended to the EPW
     * comments. The general ID is the fallback when no N5=30 repair and no ClockRepair apply.
     */
    private static final String GENERAL_CORRECTION_METHOD_ID =
            "fwg-solarqc-general-correction-v8-reference-routing";
    private static final String COMPONENT_CLOCK_METHOD_ID =
            "fwg-solarqc-general-corroborated-clock-v1";
    private static final String NO_CORRECTION_METHOD_ID =
            "no-correction-required-v1";
    /**
     * Besides naming a method, the two N5=30 IDs are searched for in the source comments by
     * hasCorrectionMarker, to recognise a file that an N5=30 run has already written.
     */
    private static final String CANONICAL_REFERENCE_N5_30_METHOD_ID =
            "uniform-hourly-n5-30-canonical-reference-normalization-v1";
    private static final String UNIFORM_N5_30_METHOD_ID =
            "uniform-hourly-n5-30-canonical-end-repair-v2";
    /**
     * Reported in place of NO_CORRECTION_METHOD_ID when an already canonical N5=30 output passes
     * canonicalN5ThirtyNoOpEligible unchanged.
     */
    private static final String CANONICAL_N5_30_NOOP_METHOD_ID =
            "canonical-epw-no-correction-required-v1";
    /**
     * The uniform N5=30 repair needs the N10 best offset within 30 ± 15 minutes, so 15 to 45
     * minutes, unless the N10 reference is already canonical. The same 15-minute tolerance limits
     * the N13 offset to ±15 minutes.
     */
    private static final double N5_THIRTY_EXPECTED_N10_OFFSET_MINUTES = 30.0;
    private static final double N5_THIRTY_OFFSET_TOLERANCE_MINUTES = 15.0;
    /** Closure limits at or above which a month, or the whole package, counts as severe. */
    private static final double CLOSURE_SEVERE_NRMSE = 0.20;
    /**
     * In assessClosureQuality a month with at least 30 informative records is severe when it
     * reaches either limit (>=). Whole-file acceptance needs both values strictly below the limits
     * and no severe month.
     */
    private static final double CLOSURE_SEVERE_FAILURE_FRACTION = 0.25;

    /**
     * Defaults to a 10-minute N13 basis and the bundled clock set.
     */
    SolarQcWorkflow() {
        this(10);
    }

    /**
     * Uses the bundled clock set with the given basis; the three-argument constructor checks the
     * basis.
     */
    SolarQcWorkflow(int sourceBasisMinutes) {
        this(sourceBasisMinutes, ReviewedClocks.BUNDLED);
    }

    /**
     * An unsupported basis throws here, so no workflow ever holds a basis other than 5, 10 or 15.
     */
    SolarQcWorkflow(int sourceBasisMinutes, ReviewedClocks reviewedClocks) {
        this.reviewedClocks = reviewedClocks;
        if (sourceBasisMinutes != 5 && sourceBasisMinutes != 10
                && sourceBasisMinutes != 15) {
            throw new IllegalArgumentException("Source N13 basis must be 5, 10, or 15 minutes");
        }
        this.sourceBasisMinutes = sourceBasisMinutes;
    }

    /**
     * Convenience overload that passes a listener which ignores progress.
     */
    public SolarQcResult prepare(Path source, SolarQcArtifactOptions artifacts,
                                 SolarQcConfiguration configuration, boolean epwVariableLimits) {
        return prepare(source, artifacts, configuration, epwVariableLimits,
                SolarQcProgressListener.none());
    }

    /**
     * The result is always a SolarQcResult. I/O failures from closing the outer audit become
     * UncheckedIOException, and most failures inside are turned into NOT_CORRECTABLE results by
     * the methods called.
     */
    public SolarQcResult prepare(Path source, SolarQcArtifactOptions artifacts,
                                 SolarQcConfiguration configuration, boolean epwVariableLimits,
                                 SolarQcProgressListener progressListener) {
        // Outer phase: with no current audit, open one with production rules and rerun this method
        // inside it. try-with-resources closes the audit after diagnostics and audit evidence are
        // attached, even on failure.
        if (MonthlyTimingAudit.current() == null) {
            try (MonthlyTimingAudit audit = new MonthlyTimingAudit(source,
                    MonthlyTimingAudit.productionRules())) {
                SolarQcResult result = prepare(source, artifacts, configuration,
                        epwVariableLimits, progressListener);
                result = SolarQcSourceDiagnostics.attachFailure(result, artifacts,
                        configuration, epwVariableLimits);
                // Audit evidence is attached only when the run was not cancelled and the result
                // carries no decision yet, so a decision already attached is never overwritten.
                if (!Thread.currentThread().isInterrupted() && result.decision() == null)
                    result = audit.attach(result, configuration, epwVariableLimits);
                return result;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        // Inner phase: the clock assessment is built once per audit and then reused by assessOnly,
        // tryClockRepair and the remap check in prepareAssessed.
        MonthlyTimingAudit active = MonthlyTimingAudit.current();
        if (active.clock == null)
            active.clock = new EpwClockAssessment(source, reviewedClocks);
        EpwClockAssessment clock = active.clock;
        boolean assessOnly = configuration.policy().mode() == SolarQcMode.ASSESS_ONLY;
        // An essential clock error rejects the file before any record is read. In assess-only mode
        // that rejection still goes through the policy audit, so reporting stays uniform.
        if (!clock.essentialError().isEmpty()) {
            SolarQcResult invalid = rejected(source, clock.essentialError());
            return assessOnly ? SolarQcPolicyPreparation.audit(source, artifacts,
                    configuration.policy(), invalid) : invalid;
        }
        // Assess-only never reaches the clock or correction branches below.
        if (assessOnly) {
            SolarQcResult result = assessOnly(source, artifacts, configuration,
                    progressListener);
            return SolarQcPolicyPreparation.audit(source, artifacts,
                    configuration.policy(), result);
        }
        // A clock that asks for header correction takes a separate route.
        // ReviewedClockPreparation.run calls back with an effective source path and artifact
        // options, and each callback runs prepareAssessed without a ClockRepair. The reason for
        // withholding is stored on the clock so it can appear in later evidence.
        if (clock.wantsCorrection()) {
            if (!configuration.correctTimestamp()) {
                clock.withheld = "Verified header correction is disabled by the selected time-correction setting.";
                return rejected(source, clock.withheld);
            }
            try {
                return ReviewedClockPreparation.run(clock, artifacts, configuration, epwVariableLimits,
                        (effective, local) -> prepareAssessed(new RunRequest(effective, local,
                                configuration, epwVariableLimits,
                                progressListener == null ? SolarQcProgressListener.none() : progressListener), null));
            } catch (IOException ex) {
                // A publishing failure is kept on the clock as the withheld reason and returned as
                // a rejection, not thrown.
                clock.withheld = "Reviewed header correction could not be published: "
                        + ex.getMessage();
                return rejected(source, clock.withheld);
            }
        }
        // Default path: no header correction wanted, so the source is assessed directly with no
        // clock repair.
        RunRequest request = new RunRequest(source, artifacts, configuration,
                epwVariableLimits, progressListener == null ? SolarQcProgressListener.none()
                : progressListener);
        return prepareAssessed(request, null);
    }

    /**
     * Reporting-only pass: the essential checks must pass, then findings are collected without
     * changing any record and three companion files are committed together. Any parse, I/O or
     * runtime failure, including a failed check, becomes a NOT_CORRECTABLE result that carries the
     * exception message.
     */
    private SolarQcResult assessOnly(Path source, SolarQcArtifactOptions artifacts,
                                     SolarQcConfiguration configuration,
                                     SolarQcProgressListener listener) {
        listener = listener == null ? SolarQcProgressListener.none() : listener;
        try {
            emit(listener, SolarQcProgressStage.READING_INPUT, 5,
                    "Reading original EPW for assessment only");
            // The original read supplies the records that are assessed. The processing view
            // reinterprets time labels under the configured input policy and supplies the time
            // axis and validity checks.
            EpwReadResult original = new EpwReader().read(source);
            EpwReadResult read = EpwReader.processingView(original,
                    configuration.policy().inputTimePolicy());
            // Only the first ERROR-level issue is reported; it is thrown so the common catch below
            // turns it into the result message.
            if (read.hasErrors()) {
                EpwReadIssue issue = read.getIssues().stream()
                        .filter(item -> item.severity() == EpwReadIssue.Severity.ERROR)
                        .findFirst().orElseThrow();
                throw new IllegalArgumentException(issue.code() + ": "
                        + issue.message());
            }
            emit(listener, SolarQcProgressStage.VALIDATING_STRUCTURE, 20,
                    "Checking essential generation inputs");
            SolarQcPolicyPreparation.requireSourceLocation(read);
            // orElseThrow raises NoSuchElementException when no axis exists; it is a
            // RuntimeException, so the catch below also handles it.
            EpwTimeAxis axis = read.getTimeAxis().orElseThrow();
            EpwCapabilityAssessment capability =
                    EpwCapabilityAnalyzer.assess(axis);
            if (capability.capability()
                    != ProcessingCapability.FULL_MORPHING) {
                throw new IllegalArgumentException(capability.reason());
            }
            // One missing or invalid N13 value anywhere stops the assessment; an empty record list
            // passes this check.
            if (!allValidGhi(read.getDataFields())) {
                throw new IllegalArgumentException(
                        "Essential N13 GHI input is missing or invalid");
            }
            SolarQcPolicyPreparation.requireMethodInputs(source, configuration);
            List<EPW_Data_Fields> records = original.getDataFields();
            emit(listener, SolarQcProgressStage.ASSESSING_SOLAR_DATA, 40,
                    "Assessing original radiation, timing and photometry for reporting only");
            List<SolarQcRecordFlag> flags =
                    SolarQcRecordFlagger.assessInput(original, records, axis,
                            configuration);
            // The detailed timing is registered on the audit as native timing, so the audit
            // evidence attached later in prepare describes this same analysis.
            GeneralSolarAssessment detailedTiming =
                    GeneralSolarAssessment.assess(source, original, axis);
            MonthlyTimingAudit.current().nativeTiming(detailedTiming);
            EpwClockAssessment clock = MonthlyTimingAudit.current().clock;
            // A remap comparison that cannot run is logged on the clock as unavailable instead of
            // ending the assessment.
            try {
                clock.examineRemap(source, original, axis,
                        detailedTiming.remapOffsetsHours(), true);
            } catch (IOException | IllegalArgumentException ex) {
                clock.comparisonUnavailable(ex.getMessage());
            }
            // The general timing results are copied into the same decision records the correction
            // path uses, so the report constructor gets the same shape; N13 normalized RMSE is NaN
            // because the general assessment gives none here.
            OffsetDecision n10 = new OffsetDecision(
                    detailedTiming.n10.offset(), detailedTiming.n10.confidence(),
                    detailedTiming.n10.normalizedRmse(),
                    detailedTiming.n10.separation(), detailedTiming.n10.resolved());
            ProfileOffsetDecision n13 = new ProfileOffsetDecision(
                    detailedTiming.offset(), detailedTiming.confidence(),
                    detailedTiming.n13.best() == null ? Double.NaN
                            : detailedTiming.n13.best().metrics().score(),
                    detailedTiming.n13.separation(), Double.NaN,
                    detailedTiming.selected.profileCorrelation(),
                    detailedTiming.supported());
            ExtraterrestrialAssessment extraterrestrial =
                    assessExtraterrestrialFields(read, axis);
            GhiAssessment ghi = assessGhi(read, records, axis);
            ClosureAssessment closure =
                    assessClosure(read, records, axis, configuration);
            ClosureQualityAssessment quality =
                    assessClosureQuality(read, records, axis, configuration);
            PhotometryAssessment photometry =
                    assessPhotometry(read, records, axis);
            // Each finding adds a sentence. Any finding turns the status into
            // ASSESSED_WITH_FINDINGS and goes into the outcome message.
            List<String> findings = new ArrayList<>();
            // The label-compatibility notices from the reader are passed on word for word as
            // findings.
            boolean labelCompatibility = EpwReader.hasHourlyLabelCompatibility(read);
            if (labelCompatibility)
                read.getIssues().stream()
                        .filter(issue ->
                                issue.code().equals("HOURLY_NUMBERED_END_COMPATIBILITY"))
                        .map(EpwReadIssue::message)
                        .forEach(findings::add);
            // Timing counts as displaced when it is unresolved or beyond 2 minutes for N10 and 5
            // minutes for N13; for example, an N13 offset of +15 minutes with high confidence
            // still produces a finding.
            if (!n10.acceptable || Math.abs(n10.minutes) > 2.0)
                findings.add("N10 timing is displaced or unresolved; inspect the offset and confidence diagnostics.");
            if (!n13.acceptable || Math.abs(n13.minutes) > 5.0)
                findings.add("N13 timing is displaced or unresolved; inspect the offset and confidence diagnostics.");
            // The same maximumClosureFailureFraction limit applies to the extraterrestrial,
            // closure and photometry failure fractions.
            if (extraterrestrial.invalidCount > 0
                    || extraterrestrial.failureFraction
                    > configuration.maximumClosureFailureFraction())
                findings.add("Extraterrestrial reference fields are missing or inconsistent with the source time basis.");
            if (!ghi.usable) findings.add(ghi.message);
            if (!quality.acceptable || closure.invalidComponentCount > 0
                    || closure.failureFraction
                    > configuration.maximumClosureFailureFraction())
                findings.add("Radiation-component closure is incomplete or inconsistent.");
            // Photometry with no informative records is reported even when it has no failures or
            // invalid values.
            if (photometry.invalidComponentCount > 0
                    || photometry.informative == 0
                    || photometry.failureFraction
                    > configuration.maximumClosureFailureFraction())
                findings.add("Photometry is incomplete or inconsistent.");
            if (!flags.isEmpty())
                findings.add(flags.size() + " record-level solar/photometric findings were recorded.");
            SolarQcStatus status = findings.isEmpty()
                    ? SolarQcStatus.ASSESSED_NO_FINDINGS
                    : SolarQcStatus.ASSESSED_WITH_FINDINGS;
            // The correction fields are false and the low-sun and capped counts are zero, because
            // this path changes nothing.
            SolarQcReport report = new SolarQcReport(records.size(),
                    original.getTimeAxis().isPresent(), false, false,
                    n10.minutes, n10.confidence, n10.normalizedRmse,
                    n10.scoreSeparation, false, n13.minutes, n13.confidence,
                    n13.score, n13.scoreSeparation, ghi.daylightRecords,
                    ghi.positiveDaylightRecords, ghi.nighttimeEnergyFraction,
                    ghi.severeExceedanceFraction, closure.informative,
                    closure.failures, closure.invalidComponentCount,
                    closure.failureFraction, false, false,
                    photometry.informative, photometry.failures,
                    photometry.invalidComponentCount,
                    photometry.failureFraction, 0, 0,
                    configuration.decompositionModel(),
                    configuration.illuminanceModel(),
                    "assessment-only-no-corrections-v1",
                    detectMinutePattern(original, recordsPerHour(read)).id,
                    false, false);
            String outcome = SolarQcUserMessages.finalOutcome(status,
                    String.join(" ", findings));
            Path reportPath = ArtifactNames.companion(artifacts.metadataFolder(),
                    source.getFileName().toString(), "_SolarQC_assessment.json");
            Path flagsPath = ArtifactNames.companion(artifacts.metadataFolder(),
                    source.getFileName().toString(), "_SolarQC_assessment_flags.csv");
            Path scientificPath = ArtifactNames.companion(artifacts.metadataFolder(),
                    source.getFileName().toString(), "_SolarQC_assessment_scientific.json");
            // The standard report JSON is parsed back into a map so the assessment-only fields
            // below can be added or overridden before one final serialization.
            Map<String, Object> evidence = SimpleJson.object(SimpleJson.parse(toJson(source,
                    source, status, outcome, report, flags)), "assessment");
            evidence.put("schema", "fwg-solarqc-assessment-only-v1");
            evidence.put("mode", SolarQcMode.ASSESS_ONLY.name());
            evidence.put("acceptancePolicy", "informational-only-no-generation-gate");
            evidence.put("acceptanceStatus", "NOT_APPLIED_REPORTING_ONLY");
            evidence.put("solarQcAccepted", false);
            evidence.put("generationAllowed", true);
            evidence.put("correctionApplied", false);
            evidence.put("inputTimePolicy", configuration.policy().inputTimePolicy().name());
            evidence.put("timeLabelCompatibilityApplied", labelCompatibility);
            // With compatibility applied, the text quotes the first record's original N5 value;
            // otherwise it states that the canonical end labels were kept.
            evidence.put("timeLabelInterpretation",
                    labelCompatibility
                            ? "Original uniform N5="
                            + records.get(0).getN5_minute()
                            + "; numbered-hour interval ends in working memory and generated output (N5=60); no record or solar-package shift."
                            : "Canonical source interval-end labels retained.");
            evidence.put("findings", findings);
            evidence.put("timingAndMonthlyEvidence",
                    detailedTiming.toMap());
            evidence.put("configurationSha256",
                    SolarQcIdentity.configuration(configuration, false));
            evidence.put("scientificScope", "diagnosis-only");
            evidence.put("recordFlagsFile",
                    flagsPath.toAbsolutePath().toString());
            evidence.put("scientificAssessmentFile",
                    scientificPath.toAbsolutePath().toString());
            // The scientific validation reads the unchanged source through the EPW loader with no
            // solar-hour adjustment and with the configured input time policy.
            EPW epw = new EPW(new StringBuffer(), source.toString(),
                    SolarHourAdjustment.None, configuration.decompositionModel(),
                    configuration.illuminanceModel(), false, false,
                    configuration.policy().inputTimePolicy());
            var scientific =
                    SolarQcScientificValidator.validate(epw);
            emit(listener, SolarQcProgressStage.ASSESSING_SOLAR_DATA, 90,
                    "Saving assessment findings without modifying the source");
            // All three files are staged in one transaction. The cancellation check comes before
            // commit, so a cancelled run publishes none of them.
            try (GenerationOutputTransaction transaction =
                         new GenerationOutputTransaction()) {
                Files.writeString(transaction.stage(reportPath),
                        JsonOutput.write(evidence) + "\n");
                SolarQcFlagCsvWriter.write(transaction.stage(flagsPath), flags);
                SolarQcScientificAssessmentWriter.write(
                        transaction.stage(scientificPath), source, scientific);
                if (Thread.currentThread().isInterrupted())
                    throw new IllegalStateException("SolarQC assessment cancelled");
                transaction.commit();
            }
            listener.onProgress(new SolarQcProgress(SolarQcProgressStage.COMPLETED, 100, outcome));
            return new SolarQcResult(status, source, source, reportPath,
                    flagsPath, scientificPath, outcome, report);
        } catch (EpwParseException | IOException | RuntimeException ex) {
            // The failure result carries no output or artifact paths and no report.
            return new SolarQcResult(SolarQcStatus.NOT_CORRECTABLE, source,
                    null, null, null, null,
                    "Assess only could not complete essential input checks or save the assessment. Reason: "
                            + ex.getMessage(), null);
        }
    }

    /**
     * Carries one run's inputs through prepareAssessed and its reruns; limits is the
     * epwVariableLimits switch.
     */
    private record RunRequest(Path source, SolarQcArtifactOptions artifacts,
                              SolarQcConfiguration config, boolean limits,
                              SolarQcProgressListener listener) {}

    /**
     * One candidate clock correction for a rerun of prepareAssessed. minutes holds one shift per
     * month, January to December; provenance's method entry sets the kind; proposal is non-null
     * only for a shift proposed by the monthly audit.
     */
    private record ClockRepair(List<Integer> minutes, Map<String, Object> provenance,
                               MonthlyTimingAudit.Proposal proposal) {
        /**
         * Converts minute shifts to the hour offsets the remapper takes; for example, -30 becomes
         * -0.5.
         */
        double[] monthlyHours() {
            return minutes.stream().mapToDouble(m -> m / 60.0).toArray();
        }
        boolean documented() {
            return "fwg-user-specified-solar-shift-v1".equals(
                    provenance.get("method"));
        }
        boolean compareTiming() {
            return "fwg-held-out-solar-timing-r010-v1".equals(
                    provenance.get("method"));
        }

        /**
         * Precedence: a user-specified or held-out-timing shift reports its own provenance method;
         * otherwise a shift without an audit proposal is the component clock, and one with a
         * proposal is the donor-month method.
         */
        String method() {
            return documented() || compareTiming() ? provenance.get("method").toString()
                    : proposal == null
                    ? COMPONENT_CLOCK_METHOD_ID : "fwg-donor-month-clock-r009-v2";
        }

        /**
         * For example, twelve entries of 30 give "+30 min in each donor month"; mixed values are
         * printed as the list itself.
         */
        String description() {
            return minutes.stream().distinct().count() == 1
                    ? String.format(Locale.ROOT, "%+d min in each donor month",
                    minutes.get(0))
                    : minutes + " min, January to December";
        }
    }

    /** Applies a user-specified per-month solar shift. */
    SolarQcResult documented(Path source, SolarQcArtifactOptions artifacts,
                             SolarQcConfiguration config, List<Integer> offsets,
                             Map<String, Object> provenance) throws IOException {
        // The audit opened here has no enabled rules, so the audit proposal and accepted-residual
        // routes stay inactive during this run. The clock and source location are checked before
        // the user's monthly shift is passed in as a ClockRepair. epwVariableLimits is always true
        // here, and parse failures are rethrown as IOException.
        try (MonthlyTimingAudit audit = new MonthlyTimingAudit(source, Set.of())) {
            audit.clock = new EpwClockAssessment(source, reviewedClocks);
            if (!audit.clock.essentialError().isEmpty())
                return rejected(source, audit.clock.essentialError());
            EpwReadResult read = new EpwReader().read(source);
            SolarQcPolicyPreparation.requireSourceLocation(read);
            return prepareAssessed(new RunRequest(source, artifacts, config, true,
                            SolarQcProgressListener.none()),
                    new ClockRepair(offsets, provenance, null));
        } catch (EpwParseException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * A clock repair is allowed only when timing evidence exists, timestamp and radiation
     * correction are both enabled, the illuminance model is not source-calibrated, and
     * SolarQcIdentity.intactContent is false for the source.
     */
    private static boolean eligible(RunRequest request, GeneralSolarAssessment timing) {
        SolarQcConfiguration config = request.config();
        return timing != null && config.correctTimestamp()
                && config.correctRadiation()
                && config.illuminanceModel() != IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY
                && !SolarQcIdentity.intactContent(request.source());
    }

    /**
     * Tries, in order: an audit candidate comparison, a corroborated source-component offset, then
     * an audit proposal. Each winner reruns prepareAssessed with that repair. A null return tells
     * the caller to fall back to its own rejection.
     */
    private SolarQcResult tryClockRepair(RunRequest request, EpwReadResult read,
                                         ClockRepair previous,
                                         GeneralSolarAssessment nativeTiming,
                                         String stage,
                                         Map<String, Object> prior) throws IOException {
        // A run that already carries a repair never starts another; this stops a failed trial from
        // triggering more nested reruns.
        if (previous != null || !eligible(request, nativeTiming)) return null;
        MonthlyTimingAudit audit = MonthlyTimingAudit.current();
        var selection = audit.compareCandidates(true);
        if (selection != null) {
            // A selection that exists but is unresolved ends the run here with its reason, without
            // trying the other routes.
            if (!selection.resolved())
                return rejected(request.source(), "Unresolved solar timing in months "
                        + selection.months() + ". "
                        + selection.evidence().get("reason"));
            return prepareAssessed(request, new ClockRepair(selection.minutes(),
                    selection.evidence(), null));
        }
        SourceComponentTiming.Result review = audit.components();
        List<Integer> veto = SourceComponentTiming.contradictoryMonths(nativeTiming,
                review.offset());
        ClockRepair repair;
        // A component offset is used only when it is corroborated and no month of the native GHI
        // timing contradicts it; it is then applied as the same shift in all twelve months.
        if (review.corroborated() && veto.isEmpty()) {
            Map<String, Object> trace = Evidence.map(
                    "method", "fwg-source-component-clock-v1",
                    "nativeRejectionStage", stage,
                    "nativeEvidence", prior,
                    "sourceReview", review.evidence(),
                    "contradictoryNativeGhiMonths", veto,
                    "sourceOffsetMinutes", review.offset(),
                    "basis", "single month-local remap of original GHI; prior candidate discarded");
            repair = new ClockRepair(Collections.nCopies(12, review.offset()),
                    trace, null);
        } else {
            // With no enabled audit rules, or a proposal whose rule is not enabled, no repair is
            // attempted and the caller's rejection stands.
            if (audit.enabled.isEmpty()) return null;
            MonthlyTimingAudit.Proposal proposal = audit.propose(false);
            if (proposal == null || !audit.enabled.contains(proposal.rule())) return null;
            Map<String, Object> trace = audit.traceFor(proposal, stage);
            trace.put("nativeEvidence", prior);
            // The proposal and its trace are staged on the audit before the trial, so checkTrial
            // and the audit's final evidence can refer to them.
            audit.staged(proposal, trace);
            repair = new ClockRepair(proposal.minutes(), trace, proposal);
        }
        emit(request.listener(), SolarQcProgressStage.APPLYING_CORRECTIONS, 60,
                "Testing the original GHI interval on the untouched hourly records");
        SolarQcResult trial = prepareAssessed(request, repair);
        // A failed trial that may save reports writes its own rejection file. The trial report is
        // reused when it exists, otherwise source diagnostics are used, and the repair's
        // provenance and configuration hash are added.
        if (!trial.usableForMorphing() && request.artifacts().saveReport()) {
            Map<String, Object> evidence =
                    trial.reportPath() == null
                            ? SolarQcSourceDiagnostics.source(request.source())
                            : SimpleJson.object(SimpleJson.parse(
                                    java.nio.file.Files.readString(trial.reportPath())),
                            "rejected clock trial");
            evidence.put("componentClockTrial", repair.provenance());
            evidence.put("configurationSha256",
                    SolarQcIdentity.configuration(request.config(), request.limits()));
            return writeRejectedEvidence(trial, request.artifacts(),
                    "_component_clock_rejected.json", evidence);
        }
        return trial;
    }

    /**
     * Gives an otherwise accepted result one more chance through the accepted-residual audit rule.
     * serialized is the file whose residual is confirmed: the source for unchanged output, the
     * staged EPW for corrected output. A non-null return replaces the caller's result.
     */
    private SolarQcResult reviewAccepted(RunRequest request, ClockRepair previous,
                                         GeneralSolarAssessment timing,
                                         Path serialized) throws IOException {
        MonthlyTimingAudit audit = MonthlyTimingAudit.current();
        if (previous != null
                || !audit.enabled.contains(MonthlyTimingAudit.Rule.ACCEPTED_RESIDUAL)
                || !eligible(request, timing))
            return null;
        MonthlyTimingAudit.Proposal proposal = audit.propose(true);
        if (proposal == null
                || !audit.confirmedResidual(proposal, serialized)) return null;
        Map<String, Object> trace =
                audit.traceFor(proposal, "PROVISIONALLY_ACCEPTED");
        audit.staged(proposal, trace);
        return prepareAssessed(request, new ClockRepair(proposal.minutes(), trace, proposal));
    }

    /**
     * Core correction pipeline for one RunRequest and an optional ClockRepair. Every early return
     * is a rejection or a reroute; a published EPW comes only from the committed transaction at
     * the end. Parse, write, I/O and runtime failures, including cancellation raised by emit, all
     * become NOT_CORRECTABLE results.
     */
    private SolarQcResult prepareAssessed(RunRequest request,
                                          ClockRepair clockRepair) {
        Path source = request.source();
        SolarQcArtifactOptions artifacts = request.artifacts();
        SolarQcConfiguration configuration = request.config();
        boolean epwVariableLimits = request.limits();
        SolarQcProgressListener progressListener = request.listener();
        try {
            emit(progressListener, SolarQcProgressStage.READING_INPUT, 5,
                    "Reading baseline EPW");
            EpwReadResult read = new EpwReader().read(source);
            emit(progressListener, SolarQcProgressStage.VALIDATING_STRUCTURE, 20,
                    "Validating EPW structure and time axis");
            // A SOURCE_DATE_INVALID issue rejects the file before any other structural test.
            Optional<EpwReadIssue> dateProblem = read.getIssues().stream()
                    .filter(issue -> issue.code().equals("SOURCE_DATE_INVALID")).findFirst();
            if (dateProblem.isPresent())
                return rejected(source, dateProblem.get().message());
            int recordsPerHour = recordsPerHour(read);
            MinutePattern minutePattern = detectMinutePattern(read, recordsPerHour);
            boolean uniformN5ThirtyRepair =
                    minutePattern == MinutePattern.UNIFORM_HOURLY_N5_30;
            // A standard-axis file that kept source infrared and carries an N5=30 method ID in its
            // comments is treated as earlier N5=30 output, and it is eligible for the no-op path
            // further down.
            boolean canonicalN5ThirtySource =
                    minutePattern == MinutePattern.STANDARD
                            && configuration.baselineInfrared()
                            == BaselineInfraredModel.RETAIN_SOURCE
                            && (hasCorrectionMarker(read, UNIFORM_N5_30_METHOD_ID)
                            || hasCorrectionMarker(read,
                            CANONICAL_REFERENCE_N5_30_METHOD_ID));
            // A valid axis must allow full morphing. A file without one can be normalized only if
            // it is hourly, has a single data period, and has exactly 8760 or 8784 records.
            if (read.getTimeAxis().isPresent()) {
                EpwCapabilityAssessment capability =
                        EpwCapabilityAnalyzer.assess(read.getTimeAxis().orElseThrow());
                if (capability.capability() != ProcessingCapability.FULL_MORPHING)
                    return rejected(source, capability.reason());
            } else if (recordsPerHour != 1
                    || read.getDataPeriods().getN1_number_of_data_periods() != 1
                    || (read.getDataFields().size() != 8760
                    && read.getDataFields().size() != 8784)) {
                return rejected(source,
                        "Automatic SolarQC correction is restricted to complete regular hourly EPW files.");
            }
            if (!allValidGhi(read.getDataFields()))
                return rejected(source,
                        "N13 contains missing or invalid GHI values; automatic decomposition cannot construct a reliable baseline.");
            // Corrections are applied to copies. read.getDataFields() stays the original source
            // state, which later comparisons and flag-pair preservation need.
            List<EPW_Data_Fields> workingRecords = deepCopyRecords(read.getDataFields());
            boolean sourceTimestampCompliant = read.getTimeAxis().isPresent();
            boolean timestampNeedsNormalization = !sourceTimestampCompliant;
            // Normalization only rewrites N5 to 60 on every record and never moves records. It is
            // allowed only for the uniform N5=0 and N5=30 patterns, and the validator must then
            // build a valid axis from the rewritten records.
            if (timestampNeedsNormalization) {
                if (!configuration.correctTimestamp())
                    return rejected(source,
                            "The EPW time convention is noncompliant and timestamp correction is disabled.");
                if (minutePattern != MinutePattern.UNIFORM_HOURLY_N5_0
                        && minutePattern != MinutePattern.UNIFORM_HOURLY_N5_30)
                    return rejected(source,
                            "The noncompliant N5 pattern is irregular and cannot be corrected automatically.");
                for (EPW_Data_Fields record : workingRecords) record.setN5_minute(60);
            }
            EpwValidationReport targetValidation = new EpwFormatValidator()
                    .validate(read.getDataPeriods(), workingRecords);
            if (targetValidation.timeAxis().isEmpty())
                return rejected(source,
                        "N5 normalization did not produce a valid EPW Local Standard Time axis.");
            EpwTimeAxis targetAxis = targetValidation.timeAxis().orElseThrow();
            // Record-level flags are taken from the original records, placed on the normalized
            // target axis.
            List<SolarQcRecordFlag> recordFlags =
                    SolarQcRecordFlagger.assessInput(read, read.getDataFields(), targetAxis,
                            configuration);
            emit(progressListener, SolarQcProgressStage.ASSESSING_SOLAR_DATA, 40,
                    "Assessing radiation, timestamps, and photometry");
            // The N5=30 repair path is limited to retained source infrared.
            if (uniformN5ThirtyRepair
                    && configuration.baselineInfrared()
                    != BaselineInfraredModel.RETAIN_SOURCE)
                return rejected(source,
                        "Normalize the N5=30 source first; optional baseline infrared uses the general canonical path.");
            // A user-specified shift overrides both narrow N5=30 paths, so its shift is always
            // applied through the general path.
            boolean documented = clockRepair != null && clockRepair.documented();
            if (documented && uniformN5ThirtyRepair) uniformN5ThirtyRepair = false;
            if (documented) canonicalN5ThirtySource = false;
            // The retained-package workflow is tried first when infrared is retained and no user
            // shift is given. A non-null result ends the run; otherwise its reconstruction
            // evidence is kept and the N5=30 repair gives way to the general path.
            RetainedSolarQcWorkflow.Attempt retained =
                    !documented
                            && configuration.baselineInfrared()
                            == BaselineInfraredModel.RETAIN_SOURCE
                            ? RetainedSolarQcWorkflow.tryPrepare(source, read,
                            artifacts, configuration, epwVariableLimits, progressListener,
                            recordFlags, sourceBasisMinutes)
                            : null;
            Map<String, Object> referenceOnlyAssessment = Map.of();
            if (retained != null) {
                if (retained.result() != null) return retained.result();
                referenceOnlyAssessment = retained.reconstructionEvidence();
                uniformN5ThirtyRepair = false;
                emit(progressListener, SolarQcProgressStage.ASSESSING_SOLAR_DATA, 50,
                        "Reference-only repair is unavailable; assessing general radiation reconstruction");
            }
            // Candidate tracing runs only when the fwg.diagnostics system property is true; a null
            // list turns tracing off in both detectors.
            List<Map<String, Object>> offsetTrace = Boolean.getBoolean("fwg.diagnostics")
                    ? new ArrayList<>() : null;
            // The narrow N5=30 paths skip the general timing assessment and use the grid-search
            // detectors below. The audit then receives null native timing.
            GeneralSolarAssessment timingEvidence = uniformN5ThirtyRepair
                    || canonicalN5ThirtySource ? null
                    : GeneralSolarAssessment.assess(source, read, targetAxis);
            MonthlyTimingAudit.current().nativeTiming(timingEvidence);
            OffsetDecision n10Offset = timingEvidence == null
                    ? detectN10Offset(read, targetAxis, offsetTrace)
                    : new OffsetDecision(timingEvidence.n10.offset(),
                    timingEvidence.n10.confidence(),
                    timingEvidence.n10.normalizedRmse(),
                    timingEvidence.n10.separation(),
                    timingEvidence.n10.resolved());
            // A uniform N5=0 file whose N10 offset cannot be resolved is given a zero offset
            // marked pattern-based.
            if (minutePattern == MinutePattern.UNIFORM_HOURLY_N5_0
                    && !n10Offset.acceptable) {
                n10Offset = new OffsetDecision(0.0, "pattern-based",
                        Double.NaN, Double.NaN, true);
            }
            ExtraterrestrialAssessment extraterrestrial =
                    assessExtraterrestrialFields(read, targetAxis);
            // N10 and N11 are regenerated when any value is invalid, when the failure fraction
            // exceeds the limit, or when an accepted N10 offset differs from zero by more than
            // 1e-9 minutes.
            boolean extraterrestrialCorrection =
                    extraterrestrial.invalidCount > 0
                            || extraterrestrial.failureFraction
                            > configuration.maximumClosureFailureFraction()
                            || (n10Offset.acceptable
                            && Math.abs(n10Offset.minutes) > 1e-9);
            ProfileOffsetDecision n13Offset = timingEvidence == null
                    ? detectN13Offset(read, workingRecords, targetAxis, offsetTrace)
                    : new ProfileOffsetDecision(timingEvidence.offset(),
                    timingEvidence.confidence(), timingEvidence.n13.best() == null
                    ? Double.NaN : timingEvidence.n13.best().metrics().score(),
                    timingEvidence.n13.separation(), Double.NaN,
                    timingEvidence.selected.profileCorrelation(),
                    timingEvidence.supported());
            List<Map<String, Object>> remapEvidence = List.of();
            // Before any repair exists, an eligible run asks the audit to compare candidate clocks
            // (without the flag tryClockRepair passes). A resolved selection becomes the
            // ClockRepair for this run; an unresolved one rejects.
            if (clockRepair == null && eligible(request, timingEvidence)) {
                var selection = MonthlyTimingAudit.current().compareCandidates(false);
                if (selection != null) {
                    if (!selection.resolved())
                        return rejected(source, "Unresolved solar timing in months "
                                + selection.months() + ". "
                                + selection.evidence().get("reason"));
                    clockRepair = new ClockRepair(selection.minutes(),
                            selection.evidence(), null);
                }
            }
            // Material timing that is still unresolved with no repair first goes to
            // tryClockRepair. If that declines, the timing rejection with its full evidence is
            // written.
            if (clockRepair == null && timingEvidence != null
                    && timingEvidence.unresolvedMaterialTiming()) {
                SolarQcResult retry = tryClockRepair(request, read, null,
                        timingEvidence, "SOURCE_ASSESSMENT",
                        SolarQcTimingDiagnostics.rejection(timingEvidence,
                                null, List.of()));
                if (retry != null) return retry;
                return rejectedTiming(source, artifacts, timingEvidence, null,
                        List.of(), referenceOnlyAssessment,
                        SolarQcIdentity.configuration(configuration,
                                epwVariableLimits));
            }
            // With a repair, a remap happens when any monthly shift is nonzero; without one, it
            // follows the general assessment's own monthly remapping.
            boolean solarPackageRemap = clockRepair != null
                    ? clockRepair.minutes().stream().anyMatch(v -> v != 0)
                    : timingEvidence != null && timingEvidence.hasMonthRemapping();
            // A baseline whose stamped content is still intact may not be remapped again unless
            // the shift is user-specified.
            if (solarPackageRemap && !documented
                    && SolarQcIdentity.intactContent(source))
                return rejected(source,
                        "A previously verified baseline still shows a timing residual; a second GHI remap is not permitted.");
            // The diagnostic trace records the grid candidates, the chosen offsets and the
            // threshold constants. When general timing evidence exists, the whole trace is
            // replaced by that evidence under the v2 schema.
            if (offsetTrace != null) {
                java.util.LinkedHashMap<String, Object> trace = new java.util.LinkedHashMap<>();
                trace.put("schema", "fwg-solarqc-decision-trace-v1");
                trace.put("source", source.toAbsolutePath().toString());
                trace.put("candidates", offsetTrace);
                trace.put("n10", Map.of("minutes", n10Offset.minutes,
                        "confidence", n10Offset.confidence,
                        "acceptable", n10Offset.acceptable,
                        "separation", n10Offset.scoreSeparation));
                trace.put("n13", Map.of("minutes", n13Offset.minutes,
                        "confidence", n13Offset.confidence,
                        "acceptable", n13Offset.acceptable,
                        "separation", n13Offset.scoreSeparation));
                trace.put("n10Thresholds", Map.of("minimumRecords",
                        MINIMUM_N10_RECORDS,
                        "highMaximumNrmse", 0.12, "highMinimumSeparation", 0.10,
                        "moderateMaximumNrmse", 0.22,
                        "moderateMinimumSeparation", 0.03));
                trace.put("n13Thresholds", Map.of("minimumProfilePairs", 120,
                        "highMinimumCorrelation", 0.85,
                        "highMaximumNrmse", 0.45,
                        "highMinimumSeparation", 0.08,
                        "moderateMinimumCorrelation", 0.70,
                        "moderateMaximumNrmse", 0.60,
                        "moderateMinimumSeparation", 0.03,
                        "zeroOffsetScoreTolerance", 1.03,
                        "materialShiftMinutes", 30));
                trace.put("search", Map.of("minimumMinutes", OFFSET_SEARCH_MINUTES,
                        "maximumMinutes", OFFSET_SEARCH_MAX_MINUTES,
                        "stepMinutes", OFFSET_SEARCH_STEP_MINUTES,
                        "alternativeSeparationMinutes", 30,
                        "zeroPreferenceWithinMinutes", 15,
                        "n13Score", "normalizedRmse + 0.5*(1-correlation) + 2*nighttimeEnergyFraction"));
                // The decision label follows the same precedence as the code below: N5=30 path,
                // abstain, no material shift, correction disabled, then proposed remap.
                trace.put("n13Decision", uniformN5ThirtyRepair ? "retained-n5-30-repair-path"
                        : !n13Offset.acceptable ? "abstain-insufficient-confidence"
                        : !solarPackageRemap ? "retain-zero-or-immaterial-shift"
                        : !configuration.correctTimestamp() ? "reject-correction-disabled"
                        : "proposed-remap");
                trace.put("interpretation",
                        "Decision-stage evidence; the final SolarQC report determines whether output was accepted and published.");
                if (timingEvidence != null) {
                    trace.clear();
                    trace.put("schema", "fwg-general-timing-trace-v2");
                    trace.put("evidence", timingEvidence.toMap());
                }
                Files.createDirectories(artifacts.metadataFolder());
                Path decisionTrace = ArtifactNames.companion(artifacts.metadataFolder(), source.getFileName().toString(),
                        "_decision_trace.json");
                Files.writeString(decisionTrace, JsonOutput.write(trace) + "\n");
                fenravo.output.OutputRuntime.recordArtifact(decisionTrace);
            }
            // A remap moves N13 between intervals, so it needs timestamp and radiation correction
            // and a generative photometry model. The clock assessment can veto the monthly moves
            // before the remapper changes the working records.
            if (solarPackageRemap) {
                if (!configuration.correctTimestamp())
                    return rejected(source,
                            "A material N13 solar-package displacement was detected but temporal correction is disabled.");
                if (!configuration.correctRadiation())
                    return rejected(source, "Timing remapping requires component reconstruction.");
                if (configuration.illuminanceModel()
                        == IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY)
                    return rejected(source,
                            "A displaced solar package requires a generative photometry model; source calibration is not transferred across intervals.");
                // Shifts are in hours per month, taken from the repair when present and otherwise
                // from the general assessment.
                double[] moves = clockRepair == null ? timingEvidence.remapOffsetsHours()
                        : clockRepair.monthlyHours();
                EpwClockAssessment clock = MonthlyTimingAudit.current().clock;
                String conflict = clock.examineRemap(source, read, targetAxis,
                        moves, false);
                if (!conflict.isEmpty()) return rejected(source, conflict);
                // Each returned evidence map carries a month entry; together these form
                // remappedMonths, which the writers and flag updates use below.
                remapEvidence = MonthlySolarRemapper.apply(source, read.getCharset(),
                        workingRecords, targetAxis, moves);
            }
            // The applied remapping is always reported to the audit, as an empty list when nothing
            // moved.
            MonthlyTimingAudit.current().applied(remapEvidence);
            Set<Integer> remappedMonths = remapEvidence.stream()
                    .map(m -> ((Number) m.get("month")).intValue()).collect(java.util.stream.Collectors.toUnmodifiableSet());
            // The GHI envelope is checked on the working records after any remap, so a remap that
            // leaves night energy or envelope exceedances fails here.
            GhiAssessment ghiAssessment =
                    assessGhi(read, workingRecords, targetAxis);
            if (!ghiAssessment.usable) {
                Map<String, Object> nativeGate = ghiAssessment.evidence();
                nativeGate.put("appliedMonthlyRemapping", remapEvidence);
                // A failed GHI envelope gets one repair attempt, unless a repair is already
                // running; after that, the rejection adds remap and GHI evidence when reports are
                // saved.
                SolarQcResult retry = tryClockRepair(request, read, clockRepair,
                        timingEvidence, "GHI_ENVELOPE", nativeGate);
                if (retry != null) return retry;
                SolarQcResult blocked = rejected(source, ghiAssessment.message);
                if (!artifacts.saveReport()) return blocked;
                java.util.Map<String, Object> detail = SolarQcSourceDiagnostics.source(source);
                detail.put("rejectionStage", "GHI_ENVELOPE");
                detail.put("sourceTiming", timingEvidence == null ? null : timingEvidence.toMap());
                detail.put("appliedMonthlyRemapping", remapEvidence);
                detail.put("ghiAssessment", ghiAssessment.evidence());
                detail.put("configurationSha256", SolarQcIdentity.configuration(configuration, epwVariableLimits));
                if (!referenceOnlyAssessment.isEmpty())
                    detail.put("referenceOnlyAssessment", referenceOnlyAssessment);
                return writeRejectedEvidence(blocked, artifacts, "_SolarQC_rejected_report.json", detail);
            }
            ClosureAssessment closure =
                    assessClosure(read, workingRecords, targetAxis, configuration);
            ClosureQualityAssessment closureQuality =
                    assessClosureQuality(read, workingRecords, targetAxis, configuration);
            PhotometryAssessment photometry =
                    assessPhotometry(read, workingRecords, targetAxis);
            // Returns eligible "not-applicable" unless the N5=30 repair is requested, so this
            // check can only reject the narrow repair path.
            N5ThirtyRepairEvidence n5ThirtyEvidence =
                    assessN5ThirtyRepairEvidence(uniformN5ThirtyRepair, n10Offset,
                            n13Offset, extraterrestrial, ghiAssessment, closureQuality);
            if (uniformN5ThirtyRepair && !n5ThirtyEvidence.eligible) {
                return rejected(source, n5ThirtyEvidence.message);
            }
            boolean canonicalN5ThirtyNoOp = canonicalN5ThirtySource
                    && canonicalN5ThirtyNoOpEligible(n10Offset, n13Offset,
                    extraterrestrial, ghiAssessment, closureQuality);
            boolean narrowN5ThirtyPath = uniformN5ThirtyRepair || canonicalN5ThirtyNoOp;
            // Radiation is rebuilt outside the narrow paths when enabled and N13-N15 has invalid
            // components, too many closure failures, or a remap, since a moved N13 no longer
            // matches the original N14 and N15.
            boolean radiationCorrection = !narrowN5ThirtyPath
                    && configuration.correctRadiation()
                    && (closure.invalidComponentCount > 0
                    || closure.failureFraction > configuration.maximumClosureFailureFraction()
                    || solarPackageRemap);
            // Outside the narrow paths, failing closure with radiation correction turned off is a
            // rejection, not a silent pass.
            if (!narrowN5ThirtyPath && !configuration.correctRadiation()
                    && (closure.invalidComponentCount > 0
                    || closure.failureFraction > configuration.maximumClosureFailureFraction())) {
                return rejected(source,
                        "Radiation fails closure but component correction is disabled by the selected scope.");
            }
            // A verified identity means SolarQcIdentity.matches for this configuration and limits
            // setting. It avoids rebuilding illuminance or infrared unless another correction
            // forces it.
            boolean verifiedIdentity = !narrowN5ThirtyPath
                    && SolarQcIdentity.matches(source, configuration, epwVariableLimits);
            // Illuminance is rebuilt when enabled and the identity is unverified, radiation was
            // rebuilt, records were remapped, or N5 was normalized.
            boolean illuminanceCorrection = !narrowN5ThirtyPath
                    && configuration.correctIlluminance()
                    && (!verifiedIdentity || radiationCorrection || solarPackageRemap
                    || timestampNeedsNormalization);
            emit(progressListener, SolarQcProgressStage.APPLYING_CORRECTIONS, 60,
                    "Determining required SolarQC corrections");
            boolean infraredCorrection = configuration.baselineInfrared()
                    != BaselineInfraredModel.RETAIN_SOURCE
                    && !verifiedIdentity;
            // With no correction needed, the source is reported as valid and unchanged, and no EPW
            // is written.
            boolean needsOutput = timestampNeedsNormalization || extraterrestrialCorrection
                    || solarPackageRemap || radiationCorrection || illuminanceCorrection
                    || infraredCorrection;
            Files.createDirectories(artifacts.baselineFolder());
            if (artifacts.saveReport() || artifacts.saveFlags()
                    || artifacts.saveScientificAssessment()) {
                Files.createDirectories(artifacts.metadataFolder());
            }
            // Artifact names combine the solar stem with the lower-cased decomposition and
            // illuminance enum names. Each artifact is null when its save option is off, and those
            // nulls skip the matching writes below.
            String stem = ArtifactNames.solarStem(source);
            String modelToken = configuration.decompositionModel().name().toLowerCase(Locale.ROOT);
            String illumToken = configuration.illuminanceModel().name().toLowerCase(Locale.ROOT);
            Path reportPath = artifacts.saveReport()
                    ? artifacts.metadataFolder().resolve(
                    stem + "_FenraVo-SolarQC_" + modelToken + "_" + illumToken
                            + "_report.json") : null;
            Path flagsPath = artifacts.saveFlags()
                    ? artifacts.metadataFolder().resolve(
                    stem + "_FenraVo-SolarQC_" + modelToken + "_" + illumToken
                            + "_flags.csv") : null;
            Path scientificPath = artifacts.saveScientificAssessment()
                    ? artifacts.metadataFolder().resolve(
                    stem + "_FenraVo-SolarQC_" + modelToken + "_" + illumToken
                            + "_scientific.json")
                    : null;
            // The unchanged path gives the accepted-residual audit rule one chance, using the
            // source itself as evidence. It then writes its report, flags and scientific files
            // directly, not through a transaction.
            if (!needsOutput) {
                SolarQcResult alternative = reviewAccepted(request, clockRepair,
                        timingEvidence, source);
                if (alternative != null) return alternative;
                SolarQcReport report = new SolarQcReport(workingRecords.size(), true, false, false,
                        n10Offset.minutes, n10Offset.confidence, n10Offset.normalizedRmse,
                        n10Offset.scoreSeparation, false, n13Offset.minutes,
                        n13Offset.confidence, n13Offset.score, n13Offset.scoreSeparation,
                        ghiAssessment.daylightRecords, ghiAssessment.positiveDaylightRecords,
                        ghiAssessment.nighttimeEnergyFraction,
                        ghiAssessment.severeExceedanceFraction, closure.informative,
                        closure.failures, closure.invalidComponentCount, closure.failureFraction,
                        false, false, photometry.informative, photometry.failures,
                        photometry.invalidComponentCount,
                        photometry.failureFraction, 0, 0,
                        configuration.decompositionModel(), configuration.illuminanceModel(),
                        canonicalN5ThirtyNoOp
                                ? CANONICAL_N5_30_NOOP_METHOD_ID
                                : NO_CORRECTION_METHOD_ID,
                        minutePattern.id, false, canonicalN5ThirtyNoOp);
                String outcome = SolarQcUserMessages.finalOutcome(SolarQcStatus.VALID_UNCHANGED,
                        null);
                if (reportPath != null) Files.writeString(reportPath, toJson(source, source,
                        SolarQcStatus.VALID_UNCHANGED, outcome, report, recordFlags,
                        source, SolarQcExportAssurance.unchanged(source, configuration,
                                verifiedIdentity, timingEvidence, epwVariableLimits)),
                        StandardCharsets.UTF_8);
                if (flagsPath != null) SolarQcFlagCsvWriter.write(flagsPath, recordFlags);
                EPW accepted = new EPW(new StringBuffer(), source.toString(),
                        SolarHourAdjustment.None, configuration.decompositionModel(),
                        configuration.illuminanceModel(), epwVariableLimits, false);
                var scientific = SolarQcScientificValidator.validate(accepted);
                if (scientificPath != null) SolarQcScientificAssessmentWriter.write(
                        scientificPath, source, scientific);
                progressListener.onProgress(new SolarQcProgress(SolarQcProgressStage.COMPLETED, 100, outcome));
                return new SolarQcResult(SolarQcStatus.VALID_UNCHANGED, source, source,
                        reportPath, flagsPath, scientificPath, outcome, report);
            }
            // The corrected EPW goes to a temporary working file in the baseline folder first. The
            // finally block deletes it on every exit, whether the run is accepted or rejected.
            Path finalPath = artifacts.baselineFolder().resolve(
                    stem + "_FenraVo-SolarQC_" + modelToken + "_"
                            + illumToken + ".epw");
            Path temporary = Files.createTempFile(artifacts.baselineFolder(),
                    "fwg-solarqc-working-", ".epw");
            try {
                // The comment list is built once and used for both the working file and the
                // corrected EPW, so the two carry the same processing note.
                List<EPW_Comment> comments = correctedComments(read.getComments(), configuration,
                        n10Offset, n13Offset, clockRepair, radiationCorrection,
                        illuminanceCorrection, uniformN5ThirtyRepair);
                emit(progressListener, SolarQcProgressStage.WRITING_BASELINE, 75,
                        "Writing corrected SolarQC baseline");
                // Column numbers match the N-prefixed field names, with 4 for N5 and 5 for the A1
                // flag field. Only listed columns, and GHI only in remappedMonths, are passed to
                // the protected writers as changeable.
                Set<Integer> authorizedColumns = new HashSet<>();
                if (timestampNeedsNormalization) authorizedColumns.add(4);
                if (solarPackageRemap) authorizedColumns.add(13);
                ProtectedBaselineWriter.writeWorking(source, read, comments,
                        workingRecords, authorizedColumns, temporary, remappedMonths);
                emit(progressListener, SolarQcProgressStage.REVALIDATING_BASELINE, 90,
                        "Revalidating corrected SolarQC baseline");
                // The working file is reloaded through the EPW loader so later regeneration runs
                // on a fully parsed model; if it fails to load, the run is rejected.
                EPW corrected = new EPW(new StringBuffer(), temporary.toString(),
                        SolarHourAdjustment.None, configuration.decompositionModel(),
                        configuration.illuminanceModel(), epwVariableLimits, false);
                if (!corrected.isEPW_READ()) {
                    Files.deleteIfExists(temporary);
                    return rejected(source,
                            "The normalized working EPW did not pass strict validation.");
                }
                // The photometry snapshot is taken before N10, N11 and N15 are regenerated, so
                // source calibration and IlluminanceEngine see the pre-regeneration state.
                SolarPhotometrySnapshot photometrySource =
                        SolarPhotometrySnapshot.capture(corrected);
                // Source-calibrated illuminance must pass its calibration check on the working
                // file before any field is regenerated.
                if (illuminanceCorrection
                        && configuration.illuminanceModel()
                        == IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY) {
                    IlluminanceEngine.SourceCalibrationAssessment calibration =
                            IlluminanceEngine.assessSourceCalibration(corrected,
                                    photometrySource);
                    if (!calibration.eligible()) {
                        Files.deleteIfExists(temporary);
                        return rejected(source, calibration.message());
                    }
                }
                // N10 and N11 are always regenerated on this path, which is why columns 10 and 11
                // are always authorized below.
                N10_Extraterrestrial_Horizontal_Radiation.calculate(corrected);
                N11_Extraterrestrial_Direct_Normal_Radiation.calculate(corrected);
                int lowSunCount = 0;
                int cappedCount = 0;
                // With radiation rebuilt, two counts are kept for the report. Low-sun intervals
                // have GHI but N10 below 20, mean positive cos zenith below 0.065, or midpoint
                // elevation at or under 5°. Capped intervals have DNI within 0.5 of N11.
                if (radiationCorrection) {
                    N15_Diffuse_Horizontal_Radiation.calculate(corrected);
                    for (EpwInterval interval : corrected.getEpwTimeAxis().intervals()) {
                        int i = interval.recordIndex();
                        SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                                corrected.getEpw_location().latitudeDegrees(),
                                corrected.getEpw_location().longitudeDegrees(),
                                corrected.getEpw_location().fixedUtcOffsetHours());
                        double ghi = finite(corrected.getEpw_data_fields().get(i)
                                .getN13_global_horizontal_radiation());
                        double n10 = finite(corrected.getEpw_data_fields().get(i)
                                .getN10_extraterrestrial_horizontal_radiation());
                        double n11 = finite(corrected.getEpw_data_fields().get(i)
                                .getN11_extraterrestrial_direct_normal_radiation());
                        double dni = finite(corrected.getEpw_data_fields().get(i)
                                .getN14_direct_normal_radiation());
                        // Elevation is the arcsine of the midpoint cosine of zenith, clamped to
                        // [0, 1]; for example, a cosine of 0.0872 gives about 5.0°, the low-sun
                        // limit.
                        double elevation = Math.toDegrees(Math.asin(
                                Math.max(0.0, Math.min(1.0, geometry.midpointCosZenith()))));
                        if (ghi > 0.0 && (n10 < 20.0 || geometry.meanPositiveCosZenith() < 0.065
                                || elevation <= 5.0)) lowSunCount++;
                        if (n11 > 0.0 && dni >= n11 - 0.5) cappedCount++;
                    }
                }
                // When radiation is rebuilt but illuminance correction is turned off, N16-N19 are
                // cleared to NaN and marked RADIATION_ONLY_SCOPE, so they cannot pair stale
                // illuminance with new radiation.
                boolean clearedPhotometry = radiationCorrection
                        && !configuration.correctIlluminance();
                if (illuminanceCorrection)
                    IlluminanceEngine.apply(corrected, configuration.illuminanceModel(),
                            photometrySource);
                else if (clearedPhotometry)
                    for (EPW_Data_Fields row : corrected.getEpw_data_fields()) {
                        row.setN16_global_horizontal_illuminance(Float.NaN);
                        row.setN17_direct_normal_illuminance(Float.NaN);
                        row.setN18_diffuse_horizontal_illuminance(Float.NaN);
                        row.setN19_zenith_luminance(Float.NaN);
                        for (int column = 16; column <= 19; column++)
                            row.setPhotometryCalculationState(
                                    column, "RADIATION_ONLY_SCOPE");
                    }
                // The N5=30 repair keeps A1 provenance as it was, as its comment note says; every
                // other path updates the SolarQC baseline flags.
                if (!uniformN5ThirtyRepair) {
                    A1_Data_Source_And_Uncertainty_Flag.updateSolarQcBaseline(corrected,
                            radiationCorrection, illuminanceCorrection || clearedPhotometry);
                }
                if (infraredCorrection) {
                    BaselineInfrared.apply(corrected, configuration.baselineInfrared());
                    authorizedColumns.add(12);
                    authorizedColumns.add(5);
                }
                // In every remapped month, the A1 flag marks GHI as modeled solar, because its
                // values now come from another interval.
                if (solarPackageRemap) for (EPW_Data_Fields row : corrected.getEpw_data_fields())
                    if (remappedMonths.contains(row.getN2_month())) {
                        EpwSourceUncertaintyFlags flags = EpwSourceUncertaintyFlags.parse(
                                row.getA1_data_source_and_uncertainty_flag());
                        flags.setModeledSolar(EpwFlaggedVariable.GLOBAL_HORIZONTAL_RADIATION);
                        row.setA1_data_source_and_uncertainty_flag(flags.format());
                    }
                // The comment block is replaced after regeneration so the published EPW carries
                // the new note.
                corrected.getEpw_comments().clear();
                corrected.getEpw_comments().addAll(comments);
                authorizedColumns.add(10);
                authorizedColumns.add(11);
                // The narrow N5=30 paths authorize only the N5 and N10-N11 columns set so far and
                // skip the identity stamp.
                if (!narrowN5ThirtyPath) {
                    if (radiationCorrection) {
                        authorizedColumns.add(14);
                        authorizedColumns.add(15);
                    }
                    if (illuminanceCorrection || clearedPhotometry)
                        for (int column = 16; column <= 19; column++)
                            authorizedColumns.add(column);
                    if (radiationCorrection || illuminanceCorrection) authorizedColumns.add(5);
                    // For audit-proposed, user-specified and held-out-timing shifts, A1 flag pairs
                    // are rebuilt from the original record wherever their column was not
                    // authorized. The flag-pair check after staging tests this.
                    if (clockRepair != null && (clockRepair.proposal() != null
                            || documented || clockRepair.compareTiming())
                            && authorizedColumns.contains(5)) {
                        for (int i = 0; i < workingRecords.size(); i++) {
                            EPW_Data_Fields before = read.getDataFields().get(i);
                            EPW_Data_Fields output = corrected.getEpw_data_fields().get(i);
                            output.setA1_data_source_and_uncertainty_flag(
                                    ProtectedBaselineWriter.preserveFlagPairs(
                                            before.getA1_data_source_and_uncertainty_flag(),
                                            output.getA1_data_source_and_uncertainty_flag(),
                                            authorizedColumns,
                                            remappedMonths.contains(before.getN2_month())));
                        }
                    }
                    // The identity stamp records source, authorized columns, configuration, limits
                    // and remapped months, so a later run can verify this output through
                    // SolarQcIdentity.
                    SolarQcIdentity.stamp(corrected, source, authorizedColumns,
                            configuration, epwVariableLimits, remappedMonths);
                }
                // Everything from here is staged in one transaction. Any return or exception
                // before commit leaves the staged EPW and companion files uncommitted.
                try (GenerationOutputTransaction transaction =
                             new GenerationOutputTransaction()) {
                    Path stagedWeather = new EpwArtifactWriter().stage(transaction,
                            corrected, finalPath, artifacts.reportFolder(), source,
                            authorizedColumns, remappedMonths);
                    // The staged EPW is reloaded, and the GHI, closure, timing and scientific
                    // checks below all use the saved form rather than the in-memory model.
                    EPW reread = new EPW(new StringBuffer(), stagedWeather.toString(),
                            SolarHourAdjustment.None, configuration.decompositionModel(),
                            configuration.illuminanceModel(), epwVariableLimits, false);
                    if (!reread.isEPW_READ())
                        return rejected(source,
                                "The saved corrected EPW failed post-write validation.");
                    // The GHI envelope is checked again on the saved records, using the source
                    // location and the reread axis.
                    GhiAssessment savedGhi = assessGhi(read, reread.getEpw_data_fields(),
                            reread.getEpwTimeAxis());
                    if (!savedGhi.usable) {
                        SolarQcResult blocked = rejected(source, savedGhi.message);
                        if (!artifacts.saveReport()) return blocked;
                        java.util.Map<String, Object> detail = SolarQcSourceDiagnostics.source(source);
                        detail.put("rejectionStage", "SAVED_GHI_ENVELOPE");
                        detail.put("ghiAssessment", savedGhi.evidence());
                        detail.put("appliedMonthlyRemapping", remapEvidence);
                        detail.put("configurationSha256", SolarQcIdentity.configuration(configuration, epwVariableLimits));
                        return writeRejectedEvidence(blocked, artifacts, "_SolarQC_rejected_report.json", detail);
                    }
                    ClosureAssessment finalClosure =
                            assessClosure(reread, configuration);
                    PhotometryAssessment finalPhotometry =
                            assessPhotometry(reread);
                    // The post-write closure gate applies only when radiation was rebuilt;
                    // unchanged components were gated before writing.
                    if (radiationCorrection && finalClosure.failureFraction
                            > configuration.maximumClosureFailureFraction())
                        return rejected(source,
                                "The corrected EPW failed the post-write component-closure gate.");
                    // After a remap, timing is re-assessed on a strict read of the staged file;
                    // without a remap, the source timing evidence stands for the residual.
                    GeneralSolarAssessment residualTiming = solarPackageRemap
                            ? GeneralSolarAssessment.assess(stagedWeather,
                            new EpwReader().readStrict(stagedWeather), reread.getEpwTimeAxis())
                            : timingEvidence;
                    // For audit-proposed repairs, the audit names months where the staged GHI
                    // still fails its trial.
                    var failedMonths = clockRepair != null && clockRepair.proposal() != null
                            ? MonthlyTimingAudit.current().checkTrial(stagedWeather,
                            clockRepair.proposal()) : List.of();
                    // A remap other than a user-specified shift fails when any residual is
                    // material, when a repair leaves material timing unresolved, or when a
                    // supported month still differs from N10 by 30 minutes or more. It then gets
                    // one repair attempt or a timing rejection.
                    if (solarPackageRemap && !documented && (residualTiming.material()
                            || (clockRepair != null && residualTiming.unresolvedMaterialTiming())
                            || residualTiming.monthly.months().stream().anyMatch(m ->
                            m.supported() && Math.abs(m.deltaFromN10()) >= 30.0))) {
                        SolarQcResult retry = tryClockRepair(request,
                                read, clockRepair, timingEvidence,
                                "POST_REMAP_VALIDATION",
                                SolarQcTimingDiagnostics.rejection(timingEvidence,
                                        residualTiming, remapEvidence));
                        if (retry != null) return retry;
                        return rejectedTiming(source, artifacts, timingEvidence,
                                residualTiming, remapEvidence,
                                referenceOnlyAssessment,
                                SolarQcIdentity.configuration(configuration, epwVariableLimits));
                    }
                    if (!failedMonths.isEmpty())
                        return rejected(source,
                                "The reread GHI lacks canonical support or retains a material timing residual in months "
                                        + failedMonths + ".");
                    // The export assurance compares the staged output with the source under the
                    // authorized columns and timing evidence; the keys added below extend it.
                    Map<String, Object> assurance = SolarQcExportAssurance.verify(source,
                            stagedWeather, configuration, narrowN5ThirtyPath, radiationCorrection,
                            solarPackageRemap, authorizedColumns, timingEvidence,
                            residualTiming, remapEvidence, epwVariableLimits);
                    // The accepted-residual rule can still reroute the run; its rerun replaces
                    // this output, which is never committed.
                    SolarQcResult reviewedResult = reviewAccepted(request, clockRepair,
                            timingEvidence, stagedWeather);
                    if (reviewedResult != null) return reviewedResult;
                    // For the same repair kinds that rebuilt flag pairs, the staged file is
                    // checked pair by pair against the source before the assurance records
                    // success.
                    if (clockRepair != null && (clockRepair.proposal() != null
                            || documented || clockRepair.compareTiming())) {
                        ProtectedBaselineWriter.verifyFlagPairs(source,
                                stagedWeather, authorizedColumns, remappedMonths);
                        assurance.put("literalProtectedFlagPairsVerified", true);
                    }
                    if (!referenceOnlyAssessment.isEmpty()) {
                        assurance.put("referenceOnlyAssessment", referenceOnlyAssessment);
                    }
                    assurance.put("ghiAssessment", savedGhi.evidence());
                    assurance.put("ghiAssessmentBasis",
                            "Strict reread of the staged hourly EPW");
                    if (clockRepair != null)
                        assurance.put("componentClockTrial", clockRepair.provenance());
                    assurance.put("photometryClearedForRadiationOnlyScope",
                            clearedPhotometry);
                    assurance.put("baselineInfrared",
                            configuration.baselineInfrared().name());
                    assurance.put("baselineInfraredApplied", infraredCorrection);
                    assurance.put("baselineInfraredStage",
                            "preserved source weather; no moisture morphing or dew-point repair");
                    Path assurancePath = ArtifactNames.companion(artifacts.reportFolder(),
                            finalPath.getFileName().toString(), ".solarqc-assurance.json");
                    Files.writeString(transaction.stage(assurancePath),
                            JsonOutput.write(assurance) + "\n");
                    SolarQcReport report = new SolarQcReport(workingRecords.size(),
                            sourceTimestampCompliant, timestampNeedsNormalization,
                            extraterrestrialCorrection,
                            n10Offset.minutes, n10Offset.confidence, n10Offset.normalizedRmse,
                            n10Offset.scoreSeparation, solarPackageRemap, n13Offset.minutes,
                            n13Offset.confidence, n13Offset.score, n13Offset.scoreSeparation,
                            savedGhi.daylightRecords, savedGhi.positiveDaylightRecords,
                            savedGhi.nighttimeEnergyFraction, savedGhi.severeExceedanceFraction,
                            finalClosure.informative, finalClosure.failures,
                            finalClosure.invalidComponentCount,
                            finalClosure.failureFraction, radiationCorrection,
                            illuminanceCorrection, finalPhotometry.informative,
                            finalPhotometry.failures,
                            finalPhotometry.invalidComponentCount,
                            finalPhotometry.failureFraction, lowSunCount, cappedCount,
                            configuration.decompositionModel(), configuration.illuminanceModel(),
                            uniformN5ThirtyRepair ? n5ThirtyMethod(n10Offset)
                                    : clockRepair != null ? clockRepair.method()
                                    : GENERAL_CORRECTION_METHOD_ID,
                            minutePattern.id, false,
                            uniformN5ThirtyRepair);
                    String outcome = SolarQcUserMessages.finalOutcome(SolarQcStatus.CORRECTED,
                            null);
                    // Correction actions are added to the record flags from the reread file, so
                    // the flags CSV lists both input findings and what was changed.
                    SolarQcRecordFlagger.addCorrectionActions(recordFlags, reread,
                            timestampNeedsNormalization, extraterrestrialCorrection,
                            solarPackageRemap, radiationCorrection, illuminanceCorrection);
                    if (reportPath != null)
                        Files.writeString(transaction.stage(reportPath),
                                toJson(source, finalPath, SolarQcStatus.CORRECTED, outcome,
                                        report, recordFlags, stagedWeather, assurance),
                                StandardCharsets.UTF_8);
                    if (flagsPath != null)
                        SolarQcFlagCsvWriter.write(transaction.stage(flagsPath), recordFlags);
                    var scientific =
                            SolarQcScientificValidator.validate(reread);
                    if (scientificPath != null)
                        SolarQcScientificAssessmentWriter.write(
                                transaction.stage(scientificPath), finalPath, scientific);
                    // The final path is registered for provenance before commit, and COMPLETED is
                    // reported only after the commit succeeds.
                    fenravo.output
                            .OutputRuntime.current().provenance().publishing(finalPath);
                    transaction.commit();
                    progressListener.onProgress(new SolarQcProgress(SolarQcProgressStage.COMPLETED, 100, outcome));
                    return new SolarQcResult(SolarQcStatus.CORRECTED, source, finalPath,
                            reportPath, flagsPath, scientificPath, outcome, report);
                }
            } finally {
                // The temporary working file is removed on every exit, including rejections and
                // exceptions.
                Files.deleteIfExists(temporary);
            }
        } catch (EpwParseException | EpwWriteException | IOException | RuntimeException ex) {
            // Any failure becomes a rejection that carries only the exception message.
            return rejected(source, ex.getMessage());
        }
    }

    /**
     * Grid search for the shift that best matches the file's N10 to computed extraterrestrial
     * horizontal radiation. Each candidate's error is sqrt(Σresidual² / Σexpected²). A result
     * under "low" confidence is reported as zero offset and not acceptable, with the measured
     * NRMSE and separation kept.
     */
    private static OffsetDecision detectN10Offset(EpwReadResult source,
                                                  EpwTimeAxis targetAxis,
                                                  List<Map<String, Object>> trace) {
        List<OffsetScore> scores = new ArrayList<>();
        for (double minutes = OFFSET_SEARCH_MINUTES; minutes
                <= OFFSET_SEARCH_MAX_MINUTES + 1e-9; minutes += OFFSET_SEARCH_STEP_MINUTES) {
            double square = 0.0;
            double referenceSquare = 0.0;
            int count = 0;
            for (EpwInterval interval : targetAxis.intervals()) {
                double observed = finite(source.getDataFields().get(interval.recordIndex())
                        .getN10_extraterrestrial_horizontal_radiation());
                // The negated test also skips NaN, and values of 9999 or more are treated as
                // missing.
                if (!(observed >= 0.0) || observed >= 9999.0) continue;
                SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                        source.getLocation().latitudeDegrees(),
                        source.getLocation().longitudeDegrees(),
                        source.getLocation().fixedUtcOffsetHours(), minutes / 60.0);
                double expected = geometry.extraterrestrialHorizontalIrradiationWhM2();
                // Intervals where both observed and expected are below 20 Wh/m² are night or
                // horizon noise and are left out of the score.
                if (Math.max(observed, expected) < 20.0) continue;
                double residual = observed - expected;
                square += residual * residual;
                referenceSquare += expected * expected;
                count++;
            }
            if (trace != null) trace.add(Map.of("field", "N10", "minutes", minutes,
                    "records", count, "normalizedRmse",
                    referenceSquare > 0.0 ? Math.sqrt(square / referenceSquare) : Double.NaN,
                    "eligible", count >= MINIMUM_N10_RECORDS && referenceSquare > 0.0));
            if (count >= MINIMUM_N10_RECORDS && referenceSquare > 0.0)
                scores.add(new OffsetScore(minutes, Math.sqrt(square / referenceSquare), count));
        }
        if (scores.isEmpty()) return new OffsetDecision(0.0, "undetermined", Double.NaN,
                Double.NaN, false);
        scores.sort((a, b) -> Double.compare(a.nrmse, b.nrmse));
        OffsetScore best = scores.get(0);
        // The runner-up is the best candidate at least 30 minutes from the winner, so neighbouring
        // steps do not hide ambiguity. If none is that far, the next score or the winner itself is
        // used.
        OffsetScore second = scores.stream()
                .filter(candidate -> Math.abs(candidate.minutes - best.minutes) >= 30.0)
                .findFirst().orElse(scores.size() > 1 ? scores.get(1) : best);
        // For example, best 0.05 and runner-up 0.10 give separation 0.5 and high confidence; best
        // 0.20 and runner-up 0.205 give about 0.024, so confidence is low and the result is
        // unresolved.
        double separation = second.nrmse > 0.0 ? (second.nrmse - best.nrmse) / second.nrmse : 0.0;
        String confidence = best.nrmse <= 0.12 && separation >= 0.10
                ? "high" : best.nrmse <= 0.22 && separation >= 0.03 ? "moderate" : "low";
        boolean acceptable = !"low".equals(confidence);
        return acceptable ? new OffsetDecision(best.minutes, confidence, best.nrmse, separation, true)
                : new OffsetDecision(0.0, "undetermined", best.nrmse, separation, false);
    }

    /**
     * Counts N10 and N11 values against computed extraterrestrial references without an offset. An
     * interval fails when either field misses its tolerance of max(5, 2% of expected): 20 Wh/m² at
     * 1000 expected, 5 Wh/m² at 100.
     */
    private static ExtraterrestrialAssessment assessExtraterrestrialFields(EpwReadResult source,
                                                                           EpwTimeAxis targetAxis) {
        int informative = 0;
        int failures = 0;
        int invalid = 0;
        for (EpwInterval interval : targetAxis.intervals()) {
            EPW_Data_Fields record = source.getDataFields().get(interval.recordIndex());
            double observedN10 = finite(
                    record.getN10_extraterrestrial_horizontal_radiation());
            double observedN11 = finite(
                    record.getN11_extraterrestrial_direct_normal_radiation());
            // One invalid field makes the whole interval invalid, and it is not tested against the
            // reference.
            if (!validRadiation(observedN10) || !validRadiation(observedN11)) {
                invalid++;
                continue;
            }
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                    source.getLocation().latitudeDegrees(),
                    source.getLocation().longitudeDegrees(),
                    source.getLocation().fixedUtcOffsetHours());
            double expectedN10 = geometry.extraterrestrialHorizontalIrradiationWhM2();
            double expectedN11 = geometry.extraterrestrialDirectNormalIrradiationWhM2();
            if (Math.max(observedN10, expectedN10) < 20.0
                    && Math.max(observedN11, expectedN11) < 20.0) continue;
            informative++;
            double toleranceN10 = Math.max(5.0, 0.02 * Math.max(expectedN10, 1.0));
            double toleranceN11 = Math.max(5.0, 0.02 * Math.max(expectedN11, 1.0));
            if (Math.abs(observedN10 - expectedN10) > toleranceN10
                    || Math.abs(observedN11 - expectedN11) > toleranceN11) {
                failures++;
            }
        }
        // With no informative intervals, the fraction is 1.0 if any were invalid and 0.0 for a
        // fully quiet file.
        return new ExtraterrestrialAssessment(informative, failures, invalid,
                informative > 0 ? (double) failures / informative
                        : invalid > 0 ? 1.0 : 0.0);
    }

    /**
     * Grid search on the monthly-hourly N13 profile. Candidates need at least 120 profile pairs
     * and a finite score, and lower scores are better. Offsets near zero are favoured, so a clean
     * file does not drift to a neighbouring step.
     */
    private static ProfileOffsetDecision detectN13Offset(EpwReadResult source,
                                                         List<EPW_Data_Fields> records,
                                                         EpwTimeAxis targetAxis,
                                                         List<Map<String, Object>> trace) {
        List<ProfileOffsetScore> scores = new ArrayList<>();
        for (double minutes = OFFSET_SEARCH_MINUTES; minutes
                <= OFFSET_SEARCH_MAX_MINUTES + 1e-9; minutes += OFFSET_SEARCH_STEP_MINUTES) {
            ProfileOffsetScore score = scoreN13Offset(source, records, targetAxis, minutes);
            if (trace != null) trace.add(Map.of("field", "N13", "minutes", minutes,
                    "profilePairs", score.pairCount, "score", score.score,
                    "normalizedRmse", score.normalizedRmse,
                    "correlation", score.profileCorrelation,
                    "nighttimeFraction", score.nighttimeEnergyFraction,
                    "eligible", score.pairCount >= 120 && Double.isFinite(score.score)));
            if (score.pairCount >= 120 && Double.isFinite(score.score)) scores.add(score);
        }
        if (scores.isEmpty()) return new ProfileOffsetDecision(0.0, "undetermined",
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, false);
        scores.sort((a, b) -> Double.compare(a.score, b.score));
        ProfileOffsetScore best = scores.get(0);
        // If no zero-offset candidate qualified, this falls back to the best one, so the
        // preference test below leaves it unchanged.
        ProfileOffsetScore zero = scores.stream()
                .filter(candidate -> Math.abs(candidate.minutes) < 1e-9).findFirst().orElse(best);
        double bestMinutes = best.minutes;
        ProfileOffsetScore second = scores.stream()
                .filter(candidate -> Math.abs(candidate.minutes - bestMinutes) >= 30.0)
                .findFirst().orElse(scores.size() > 1 ? scores.get(1) : best);
        double separation = second.score > 0.0 ? (second.score - best.score) / second.score : 0.0;
        // Zero is preferred when the best offset is within 15 minutes or zero scores within 3% of
        // the best. For example, best +60 minutes at 1.00 and zero at 1.02 gives zero, and
        // separation is then measured against the best candidate at least 30 minutes from zero.
        if (Math.abs(best.minutes) <= 15.0 || (Double.isFinite(zero.score)
                && zero.score <= best.score * 1.03)) {
            best = zero;
            second = scores.stream().filter(candidate -> Math.abs(candidate.minutes) >= 30.0)
                    .findFirst().orElse(second);
            separation = second.score > 0.0 ? (second.score - best.score) / second.score : 0.0;
        }
        // High needs correlation ≥ 0.85, NRMSE ≤ 0.45 and separation ≥ 0.08; moderate needs ≥
        // 0.70, ≤ 0.60 and ≥ 0.03. Unlike N10, a low result keeps its minutes and is only marked
        // not acceptable.
        String confidence = best.profileCorrelation >= 0.85 && best.normalizedRmse <= 0.45
                && separation >= 0.08 ? "high" : best.profileCorrelation >= 0.70
                && best.normalizedRmse <= 0.60 && separation >= 0.03 ? "moderate" : "low";
        boolean acceptable = !"low".equals(confidence);
        return new ProfileOffsetDecision(best.minutes, confidence, best.score, separation,
                best.normalizedRmse, best.profileCorrelation, acceptable);
    }

    /**
     * Builds mean observed GHI and mean computed extraterrestrial horizontal radiation per
     * month-and-hour slot at the given shift, then scores how well they match in shape.
     */
    private static ProfileOffsetScore scoreN13Offset(EpwReadResult source,
                                                     List<EPW_Data_Fields> records,
                                                     EpwTimeAxis targetAxis,
                                                     double minutes) {
        double[] observed = new double[288];
        double[] expected = new double[288];
        int[] counts = new int[288];
        double totalGhi = 0.0;
        double nighttimeGhi = 0.0;
        for (EpwInterval interval : targetAxis.intervals()) {
            int index = interval.recordIndex();
            double ghi = finite(records.get(index).getN13_global_horizontal_radiation());
            if (!validRadiation(ghi)) continue;
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                    source.getLocation().latitudeDegrees(),
                    source.getLocation().longitudeDegrees(),
                    source.getLocation().fixedUtcOffsetHours(), minutes / 60.0);
            double expectedGhi = geometry.extraterrestrialHorizontalIrradiationWhM2();
            // 288 slots are 12 months × 24 start hours; for example, an interval starting in March
            // at 14:00 goes to slot 2 × 24 + 14 = 62.
            int slot = (interval.startLST().getMonthValue() - 1) * 24
                    + interval.startLST().getHour();
            observed[slot] += ghi;
            expected[slot] += expectedGhi;
            counts[slot]++;
            totalGhi += ghi;
            // GHI in intervals where the reference is below 5 Wh/m² counts as night energy for the
            // penalty term.
            if (expectedGhi < 5.0) nighttimeGhi += ghi;
        }
        List<Double> observedProfile = new ArrayList<>();
        List<Double> expectedProfile = new ArrayList<>();
        for (int slot = 0; slot < counts.length; slot++) {
            if (counts[slot] == 0) continue;
            double x = observed[slot] / counts[slot];
            double y = expected[slot] / counts[slot];
            if (Math.max(x, y) < 20.0) continue;
            observedProfile.add(x);
            expectedProfile.add(y);
        }
        // With fewer than two usable slots the score is NaN, and detectN13Offset drops the
        // candidate.
        if (observedProfile.size() < 2)
            return new ProfileOffsetScore(minutes, Double.NaN, Double.NaN,
                    Double.NaN, Double.NaN, observedProfile.size());
        double xy = 0.0;
        double yy = 0.0;
        double xx = 0.0;
        for (int i = 0; i < observedProfile.size(); i++) {
            xy += observedProfile.get(i) * expectedProfile.get(i);
            yy += expectedProfile.get(i) * expectedProfile.get(i);
            xx += observedProfile.get(i) * observedProfile.get(i);
        }
        // scale is the least-squares factor through the origin, clamped to zero or more, so NRMSE
        // measures shape after matching overall level. NRMSE is taken relative to the observed
        // profile's energy.
        double scale = yy > 0.0 ? Math.max(0.0, xy / yy) : 0.0;
        double residualSquare = 0.0;
        for (int i = 0; i < observedProfile.size(); i++) {
            double residual = observedProfile.get(i) - scale * expectedProfile.get(i);
            residualSquare += residual * residual;
        }
        double normalizedRmse = xx > 0.0 ? Math.sqrt(residualSquare / xx) : Double.NaN;
        double correlation = pearson(observedProfile, expectedProfile);
        double nighttimeFraction = totalGhi > 0.0 ? nighttimeGhi / totalGhi : 0.0;
        // Correlation is clamped to [-1, 1] and NaN passes through. For example, NRMSE 0.20,
        // correlation 0.90 and night fraction 0.01 give 0.20 + 0.05 + 0.02 = 0.27.
        double score = normalizedRmse + 0.5 * (1.0 - Math.max(-1.0,
                Math.min(1.0, correlation))) + 2.0 * nighttimeFraction;
        return new ProfileOffsetScore(minutes, score, normalizedRmse, correlation,
                nighttimeFraction, observedProfile.size());
    }

    /**
     * Returns NaN for mismatched lengths, fewer than two points, or a constant series whose
     * variance is zero.
     */
    private static double pearson(List<Double> x, List<Double> y) {
        if (x.size() != y.size() || x.size() < 2) return Double.NaN;
        double meanX = x.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
        double meanY = y.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
        double covariance = 0.0;
        double varianceX = 0.0;
        double varianceY = 0.0;
        for (int i = 0; i < x.size(); i++) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            covariance += dx * dy;
            varianceX += dx * dx;
            varianceY += dy * dy;
        }
        double denominator = Math.sqrt(varianceX * varianceY);
        return denominator > 0.0 ? covariance / denominator : Double.NaN;
    }

    /**
     * Gates N13 against the computed extraterrestrial envelope. Daylight is a reference of 20
     * Wh/m² or more, night is below 1, and intervals in between count only towards total energy.
     * usable needs energy, enough positive daylight, and night-energy and severe-exceedance
     * fractions of 5% or less.
     */
    private static GhiAssessment assessGhi(EpwReadResult source,
                                           List<EPW_Data_Fields> records,
                                           EpwTimeAxis targetAxis) {
        int daylight = 0;
        int positiveDaylight = 0;
        int severeExceedances = 0;
        double totalEnergy = 0.0;
        double nighttimeEnergy = 0.0;
        for (EpwInterval interval : targetAxis.intervals()) {
            double ghi = finite(records.get(interval.recordIndex())
                    .getN13_global_horizontal_radiation());
            if (!validRadiation(ghi)) continue;
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                    source.getLocation().latitudeDegrees(),
                    source.getLocation().longitudeDegrees(),
                    source.getLocation().fixedUtcOffsetHours());
            double extra = geometry.extraterrestrialHorizontalIrradiationWhM2();
            totalEnergy += ghi;
            if (extra >= 20.0) {
                daylight++;
                if (ghi > 5.0) positiveDaylight++;
                // An exceedance is severe above 1.2 times the reference plus 50; for example, a
                // 500 Wh/m² reference allows up to 650.
                if (ghi > 1.20 * extra + 50.0) severeExceedances++;
            } else if (extra < 1.0) {
                nighttimeEnergy += ghi;
            }
        }
        // No energy at all gives a night fraction of 1.0, and no daylight gives a severe fraction
        // of 1.0, so both cases fail the gate.
        double nighttimeFraction = totalEnergy > 0.0
                ? nighttimeEnergy / totalEnergy : 1.0;
        double severeFraction = daylight > 0
                ? (double) severeExceedances / daylight : 1.0;
        // At least 100 positive daylight intervals, or 5% of daylight when that is larger: 4400
        // daylight intervals need ceil(220) = 220.
        int minimumPositive = Math.max(100, (int) Math.ceil(0.05 * daylight));
        boolean usable = totalEnergy > 0.0
                && positiveDaylight >= minimumPositive
                && nighttimeFraction <= 0.05
                && severeFraction <= 0.05;
        // The message names the first failed condition in the order tested: insufficient positive
        // GHI, then night energy, then exceedances.
        String message = usable ? null
                : totalEnergy <= 0.0 || positiveDaylight < minimumPositive
                ? "N13 does not contain enough credible positive daylight GHI to support automatic solar decomposition."
                : nighttimeFraction > 0.05
                ? "N13 retains excessive radiation energy during astronomical night after temporal analysis."
                : "N13 contains too many severe extraterrestrial-envelope exceedances for automatic correction.";
        return new GhiAssessment(daylight, positiveDaylight, severeExceedances,
                nighttimeFraction, severeFraction, usable, message);
    }

    /**
     * Counts N13-N15 records failing ProjectionClosure with the configured tolerances on the given
     * records, using zero shift. Intervals with no GHI and no positive projection are skipped as
     * uninformative.
     */
    private static ClosureAssessment assessClosure(EpwReadResult read,
                                                   List<EPW_Data_Fields> records,
                                                   EpwTimeAxis axis,
                                                   SolarQcConfiguration configuration) {
        int informative = 0;
        int failures = 0;
        int invalid = 0;
        for (EpwInterval interval : axis.intervals()) {
            EPW_Data_Fields record = records.get(interval.recordIndex());
            double ghi = finite(record.getN13_global_horizontal_radiation());
            double dni = finite(record.getN14_direct_normal_radiation());
            double dhi = finite(record.getN15_diffuse_horizontal_radiation());
            if (!validRadiation(ghi) || !validRadiation(dni) || !validRadiation(dhi)) {
                invalid++;
                continue;
            }
            AstronomicalGeometry.Interval geometry =
                    SolarGeometryCalculator.projectionDetails(interval,
                            read.getLocation().latitudeDegrees(),
                            read.getLocation().longitudeDegrees(),
                            read.getLocation().fixedUtcOffsetHours(), 0.0);
            if (ghi <= 0.0 && geometry.projection() <= 0.0) continue;
            informative++;
            if (ProjectionClosure.evaluate(ghi, dni, dhi, interval.durationHours(),
                    geometry, configuration.closureAbsoluteToleranceWhM2(),
                    configuration.closureRelativeTolerance()).failed()) failures++;
        }
        // Unlike the extraterrestrial and photometry counts, closure with no informative records
        // gives a failure fraction of 1.0 even when nothing was invalid.
        return new ClosureAssessment(informative, failures, invalid,
                informative > 0 ? (double) failures / informative : 1.0);
    }

    /**
     * Same closure count as the record-list overload, but on a loaded EPW, used for the post-write
     * gate on the reread output.
     */
    private static ClosureAssessment assessClosure(EPW epw,
                                                   SolarQcConfiguration configuration) {
        int informative = 0;
        int failures = 0;
        int invalid = 0;
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            EPW_Data_Fields record = epw.getEpw_data_fields().get(interval.recordIndex());
            double ghi = finite(record.getN13_global_horizontal_radiation());
            double dni = finite(record.getN14_direct_normal_radiation());
            double dhi = finite(record.getN15_diffuse_horizontal_radiation());
            if (!validRadiation(ghi) || !validRadiation(dni) || !validRadiation(dhi)) {
                invalid++;
                continue;
            }
            AstronomicalGeometry.Interval geometry =
                    SolarGeometryCalculator.projectionDetails(interval,
                            epw.getEpw_location().latitudeDegrees(),
                            epw.getEpw_location().longitudeDegrees(),
                            epw.getEpw_location().fixedUtcOffsetHours(), 0.0);
            if (ghi <= 0.0 && geometry.projection() <= 0.0) continue;
            informative++;
            if (ProjectionClosure.evaluate(ghi, dni, dhi, interval.durationHours(),
                    geometry, configuration.closureAbsoluteToleranceWhM2(),
                    configuration.closureRelativeTolerance()).failed()) {
                failures++;
            }
        }
        return new ClosureAssessment(informative, failures, invalid,
                informative > 0 ? (double) failures / informative : 1.0);
    }

    /**
     * Routes a read result's records and location to the shared photometry check.
     */
    private static PhotometryAssessment assessPhotometry(EpwReadResult read,
                                                         List<EPW_Data_Fields> records,
                                                         EpwTimeAxis axis) {
        return assessPhotometry(records, axis,
                read.getLocation().latitudeDegrees(),
                read.getLocation().longitudeDegrees(),
                read.getLocation().fixedUtcOffsetHours());
    }

    /**
     * Routes a loaded EPW, used for the reread output, to the shared photometry check.
     */
    private static PhotometryAssessment assessPhotometry(EPW epw) {
        return assessPhotometry(epw.getEpw_data_fields(),
                epw.getEpwTimeAxis(),
                epw.getEpw_location().latitudeDegrees(),
                epw.getEpw_location().longitudeDegrees(),
                epw.getEpw_location().fixedUtcOffsetHours());
    }

    /**
     * Checks N16-N18 against global ≈ diffuse + direct × mean positive cos zenith, with tolerance
     * max(5000, 10% of global): 8000 when global is 80000. A diffuse value above global plus
     * tolerance also fails.
     */
    private static PhotometryAssessment assessPhotometry(List<EPW_Data_Fields> records,
                                                         EpwTimeAxis axis,
                                                         double latitude,
                                                         double longitude,
                                                         double timeZone) {
        int informative = 0;
        int failures = 0;
        int invalid = 0;
        for (EpwInterval interval : axis.intervals()) {
            EPW_Data_Fields record = records.get(interval.recordIndex());
            double global = finite(record.getN16_global_horizontal_illuminance());
            double direct = finite(record.getN17_direct_normal_illuminance());
            double diffuse = finite(record.getN18_diffuse_horizontal_illuminance());
            finite(record.getN19_zenith_luminance());
            // N19 is left out of this validity test; toJson reports N19 flags separately.
            boolean fieldsValid = validIlluminance(global) && validIlluminance(direct)
                    && validIlluminance(diffuse);
            if (!fieldsValid) {
                invalid++;
                continue;
            }
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                    latitude, longitude, timeZone);
            double ghi = finite(record.getN13_global_horizontal_radiation());
            // An interval is skipped only when GHI is not positive (NaN included) and the sun
            // never rises during it.
            if (!(ghi > 0.0) && geometry.meanPositiveCosZenith() <= 0.0) continue;
            informative++;
            double expected = diffuse + direct * geometry.meanPositiveCosZenith();
            double tolerance = Math.max(5_000.0, 0.10 * Math.max(global, 1.0));
            if (Math.abs(global - expected) > tolerance
                    || diffuse > global + tolerance) failures++;
        }
        return new PhotometryAssessment(informative, failures, invalid,
                informative > 0 ? (double) failures / informative
                        : invalid > 0 ? 1.0 : 0.0);
    }

    /**
     * All three illuminance fields N16-N18 are validated with the encoding rule for field 16.
     */
    private static boolean validIlluminance(double value) {
        return PhotometricEncoding.validEncoded(16, value);
    }

    private static boolean validZenithLuminance(double value) {
        return PhotometricEncoding.validEncoded(19, value);
    }

    /**
     * Copies the source comments and appends one processing note describing the method, offsets,
     * models and field policy. Copies are made so the read result's comment objects are left
     * unchanged.
     */
    private static List<EPW_Comment> correctedComments(List<EPW_Comment> source,
                                                       SolarQcConfiguration configuration,
                                                       OffsetDecision n10Offset,
                                                       ProfileOffsetDecision n13Offset,
                                                       ClockRepair clockRepair,
                                                       boolean radiationCorrected,
                                                       boolean illuminanceCorrected,
                                                       boolean uniformN5ThirtyRepair) {
        List<EPW_Comment> result = new ArrayList<>();
        for (EPW_Comment comment : source)
            result.add(new EPW_Comment(comment.getID_value(), comment.getA1_comment()));
        // The method follows the same precedence as the report's correctionMethodId, so the note
        // and the report agree.
        String method = uniformN5ThirtyRepair
                ? n5ThirtyMethod(n10Offset)
                : clockRepair != null ? clockRepair.method() : GENERAL_CORRECTION_METHOD_ID;
        String fieldPolicy = uniformN5ThirtyRepair
                ? "; N5 normalized from 30 to 60 without moving records; N10-N11 regenerated; all other hourly tokens, including source N19, preserved exactly"
                : "";
        // Offsets use a signed whole-minute format, for example "+30 min (high)". A user-specified
        // shift also records its request hash from provenance.
        String note = "Processed by Example Group Future Weather Generator "
                + FenraVo.VERSION_DESCRIPTION + " SolarQC; correction method: " + method
                + "; target time convention: EPW end-of-interval"
                + "; N10 offset evidence: " + String.format(Locale.ROOT, "%+.0f min (%s)",
                n10Offset.minutes, n10Offset.confidence)
                + "; N13 solar-package offset: " + String.format(Locale.ROOT,
                "%+.0f min (%s)", n13Offset.minutes, n13Offset.confidence)
                + (clockRepair != null && clockRepair.documented()
                ? "; User-specified solar shift; FWGSHIFT["
                + clockRepair.provenance().get("requestSha256") + "]" : "")
                + (clockRepair == null ? "" : "; applied original GHI interval: "
                + clockRepair.description())
                + "; decomposition: " + configuration.decompositionModel().displayName()
                + "; illuminance: " + configuration.illuminanceModel().displayName()
                + "; radiation reconstructed: " + radiationCorrected
                + "; illuminance reconstructed: " + illuminanceCorrected
                + fieldPolicy
                + (uniformN5ThirtyRepair
                ? "; A1 provenance retained because only N5 and physical N10-N11 references are repaired"
                : "; A1 provenance pairs updated only for regenerated dependent fields")
                + "; detailed QC is in the sidecar reports.";
        // A file without comments gets a new comment with ID 1 that holds only the note.
        if (result.isEmpty()) {
            result.add(new EPW_Comment(1, note));
            return result;
        }
        // The note goes on the second comment when there are two or more, otherwise on the only
        // one.
        int index = Math.min(1, result.size() - 1);
        EPW_Comment existing = result.get(index);
        result.set(index, new EPW_Comment(existing.getID_value(),
                existing.getA1_comment() + " " + note));
        return result;
    }

    /**
     * A valid time axis always means STANDARD. Without one, only single-record-per-hour files
     * whose every N5 is 0, or every N5 is 30, get a uniform pattern; everything else, including an
     * empty file, is IRREGULAR.
     */
    private static MinutePattern detectMinutePattern(EpwReadResult read,
                                                     int recordsPerHour) {
        if (read.getTimeAxis().isPresent()) return MinutePattern.STANDARD;
        if (recordsPerHour != 1 || read.getDataFields().isEmpty())
            return MinutePattern.IRREGULAR;
        if (read.getDataFields().stream().allMatch(record -> record.getN5_minute() == 0))
            return MinutePattern.UNIFORM_HOURLY_N5_0;
        if (read.getDataFields().stream().allMatch(record -> record.getN5_minute() == 30))
            return MinutePattern.UNIFORM_HOURLY_N5_30;
        return MinutePattern.IRREGULAR;
    }

    /**
     * Plain substring search over all comment texts; null comments are skipped.
     */
    private static boolean hasCorrectionMarker(EpwReadResult read, String methodId) {
        return read.getComments().stream().anyMatch(comment ->
                comment.getA1_comment() != null
                        && comment.getA1_comment().contains(methodId));
    }

    /**
     * An N10 offset within 1 minute means the reference is already canonical; anything else, such
     * as +30, means the end repair.
     */
    private static String n5ThirtyMethod(OffsetDecision evidence) {
        return Math.abs(evidence.minutes) <= 1.0
                ? CANONICAL_REFERENCE_N5_30_METHOD_ID
                : UNIFORM_N5_30_METHOD_ID;
    }

    /**
     * Checks run in this order: a supported N10 basis (either +30 ± 15 minutes or canonical
     * high-confidence within 1 minute with no invalid values), N13 within ±15 minutes, usable GHI,
     * then acceptable closure quality. The first failure supplies the rejection message.
     */
    private static N5ThirtyRepairEvidence assessN5ThirtyRepairEvidence(boolean requested,
                                                                       OffsetDecision n10Offset,
                                                                       ProfileOffsetDecision n13Offset,
                                                                       ExtraterrestrialAssessment extraterrestrial,
                                                                       GhiAssessment ghi,
                                                                       ClosureQualityAssessment closure) {
        if (!requested) return new N5ThirtyRepairEvidence(true, "not-applicable");
        boolean n10ShiftedReference = n10Offset.acceptable
                && Math.abs(n10Offset.minutes
                        - N5_THIRTY_EXPECTED_N10_OFFSET_MINUTES)
                <= N5_THIRTY_OFFSET_TOLERANCE_MINUTES;
        boolean n13CompleteHourBasis = n13Offset.acceptable
                && Math.abs(n13Offset.minutes)
                <= N5_THIRTY_OFFSET_TOLERANCE_MINUTES;
        boolean canonicalReference = n10Offset.acceptable
                && "high".equals(n10Offset.confidence)
                && Math.abs(n10Offset.minutes) <= 1.0
                && extraterrestrial.invalidCount == 0;
        if (!n10ShiftedReference && !canonicalReference) {
            return new N5ThirtyRepairEvidence(false,
                    "Uniform hourly N5=30 has no supported N10/N11 reference basis: "
                    + "neither a verified canonical reference nor the independent "
                    + "+30-minute mismatch. "
                    + String.format(Locale.ROOT, "N10 offset=%+.0f min, confidence=%s, normalized RMSE=%.4f; invalid N10/N11=%d, reference failure fraction=%.4f. N13 offset=%+.0f min, confidence=%s. No records were shifted.",
                    n10Offset.minutes, n10Offset.confidence,
                    n10Offset.normalizedRmse, extraterrestrial.invalidCount,
                    extraterrestrial.failureFraction, n13Offset.minutes,
                    n13Offset.confidence));
        }
        if (!n13CompleteHourBasis) {
            return new N5ThirtyRepairEvidence(false,
                    "Uniform hourly N5=30 was detected, but independent N13 evidence does not support the complete numbered-hour intervals.");
        }
        if (!ghi.usable) return new N5ThirtyRepairEvidence(false, ghi.message);
        if (!closure.acceptable) {
            return new N5ThirtyRepairEvidence(false,
                    "Uniform hourly N5=30 was detected, but the retained N13-N15 package failed the severe component-closure gate: "
                            + closure.summary());
        }
        return new N5ThirtyRepairEvidence(true, "eligible");
    }

    /**
     * An earlier N5=30 output stays unchanged only when N10 is within 1 minute, N13 within 15
     * minutes, no extraterrestrial value is invalid, at most 0.1% of reference intervals fail, and
     * GHI and closure quality pass.
     */
    private static boolean canonicalN5ThirtyNoOpEligible(OffsetDecision n10Offset,
                                                         ProfileOffsetDecision n13Offset,
                                                         ExtraterrestrialAssessment extraterrestrial,
                                                         GhiAssessment ghi,
                                                         ClosureQualityAssessment closure) {
        return n10Offset.acceptable
                && Math.abs(n10Offset.minutes) <= 1.0
                && n13Offset.acceptable
                && Math.abs(n13Offset.minutes)
                <= N5_THIRTY_OFFSET_TOLERANCE_MINUTES
                && extraterrestrial.invalidCount == 0
                && extraterrestrial.failureFraction <= 0.001
                && ghi.usable
                && closure.acceptable;
    }

    /**
     * A stricter closure check than assessClosure, using a simple cosine-zenith model: a record
     * fails when |GHI − (DHI + DNI·cosZ)| exceeds max(20, 5% of GHI), which is 30 for a GHI of
     * 600, or when DHI exceeds GHI plus that tolerance. It also keeps per-month NRMSE and failure
     * counts.
     */
    private static ClosureQualityAssessment assessClosureQuality(EpwReadResult read,
                                                                 List<EPW_Data_Fields> records,
                                                                 EpwTimeAxis axis,
                                                                 SolarQcConfiguration configuration) {
        int informative = 0;
        int failures = 0;
        int invalid = 0;
        double residualSquare = 0.0;
        double referenceSquare = 0.0;
        int[] monthlyInformative = new int[12];
        int[] monthlyFailures = new int[12];
        double[] monthlyResidualSquare = new double[12];
        double[] monthlyReferenceSquare = new double[12];
        for (EpwInterval interval : axis.intervals()) {
            EPW_Data_Fields record = records.get(interval.recordIndex());
            double ghi = finite(record.getN13_global_horizontal_radiation());
            double dni = finite(record.getN14_direct_normal_radiation());
            double dhi = finite(record.getN15_diffuse_horizontal_radiation());
            if (!validRadiation(ghi) || !validRadiation(dni) || !validRadiation(dhi)) {
                invalid++;
                continue;
            }
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                    read.getLocation().latitudeDegrees(),
                    read.getLocation().longitudeDegrees(),
                    read.getLocation().fixedUtcOffsetHours());
            if (ghi <= 0.0 && geometry.meanPositiveCosZenith() <= 0.0) continue;
            int monthIndex = interval.startLST().getMonthValue() - 1;
            double residual = ghi - (dhi + dni * geometry.meanPositiveCosZenith());
            double tolerance = Math.max(20.0, 0.05 * Math.max(ghi, 1.0));
            boolean failure = Math.abs(residual) > tolerance
                    || dhi > ghi + tolerance;
            informative++;
            monthlyInformative[monthIndex]++;
            residualSquare += residual * residual;
            referenceSquare += ghi * ghi;
            monthlyResidualSquare[monthIndex] += residual * residual;
            monthlyReferenceSquare[monthIndex] += ghi * ghi;
            if (failure) {
                failures++;
                monthlyFailures[monthIndex]++;
            }
        }
        // With no GHI energy, NRMSE becomes infinite and fails acceptance; with no informative
        // records the failure fraction is 1.0.
        double nrmse = referenceSquare > 0.0
                ? Math.sqrt(residualSquare / referenceSquare)
                : Double.POSITIVE_INFINITY;
        double failureFraction = informative > 0
                ? (double) failures / informative : 1.0;
        int severeMonths = 0;
        for (int month = 0; month < 12; month++) {
            // Months with fewer than 30 informative records are not judged, so sparse months
            // cannot count as severe.
            if (monthlyInformative[month] < 30) continue;
            double monthlyNrmse = monthlyReferenceSquare[month] > 0.0
                    ? Math.sqrt(monthlyResidualSquare[month]
                    / monthlyReferenceSquare[month])
                    : Double.POSITIVE_INFINITY;
            double monthlyFailureFraction =
                    (double) monthlyFailures[month] / monthlyInformative[month];
            if (monthlyNrmse >= CLOSURE_SEVERE_NRMSE
                    || monthlyFailureFraction >= CLOSURE_SEVERE_FAILURE_FRACTION) {
                severeMonths++;
            }
        }
        // Acceptance needs at least 300 informative records, no invalid component anywhere, both
        // overall measures below the severe limits, and no severe month.
        boolean acceptable = informative >= 300 && invalid == 0
                && nrmse < CLOSURE_SEVERE_NRMSE
                && failureFraction < CLOSURE_SEVERE_FAILURE_FRACTION
                && severeMonths == 0;
        return new ClosureQualityAssessment(informative, failures, invalid,
                failureFraction, nrmse, severeMonths, acceptable);
    }

    /**
     * Copies each record so edits to the working list never reach the read result.
     */
    private static List<EPW_Data_Fields> deepCopyRecords(List<EPW_Data_Fields> source) {
        List<EPW_Data_Fields> result = new ArrayList<>(source.size());
        for (EPW_Data_Fields record : source) result.add(record.copy());
        return result;
    }

    /**
     * Reads the rate from the first data period only; prepareAssessed separately requires a single
     * period for files without an axis.
     */
    private static int recordsPerHour(EpwReadResult read) {
        return read.getDataPeriods().getAn_data_periods()[0].getN2_number_of_records_per_hour();
    }

    /**
     * Every record's N13 must pass validRadiation after finite; null and non-finite values become
     * NaN first. An empty list passes.
     */
    private static boolean allValidGhi(List<EPW_Data_Fields> records) {
        return records.stream().allMatch(record ->
                validRadiation(finite(record.getN13_global_horizontal_radiation())));
    }

    /**
     * Radiation values are judged by the encoding rule that PhotometricEncoding holds for field
     * 19.
     */
    private static boolean validRadiation(double value) {
        return PhotometricEncoding.validEncoded(19, value);
    }

    /**
     * Null and non-finite inputs become NaN, so the later validity tests and comparisons against
     * NaN treat them as missing.
     */
    private static double finite(Number value) {
        if (value == null) return Double.NaN;
        double v = value.doubleValue();
        return Double.isFinite(v) ? v : Double.NaN;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Each progress report is also a cancellation point: an interrupted thread raises
     * IllegalStateException, which the workflow's catch blocks turn into a failed result.
     */
    private static void emit(SolarQcProgressListener listener, SolarQcProgressStage stage,
                             int percent, String message) {
        listener.onProgress(new SolarQcProgress(stage, percent, message));
        if (Thread.currentThread().isInterrupted())
            throw new IllegalStateException("SolarQC preprocessing cancelled");
    }

    /**
     * A rejection carries no output, report, flags or scientific path and no report record; only
     * the outcome message explains it.
     */
    private static SolarQcResult rejected(Path source, String message) {
        String outcome = SolarQcUserMessages.finalOutcome(SolarQcStatus.NOT_CORRECTABLE, message);
        return new SolarQcResult(SolarQcStatus.NOT_CORRECTABLE, source, null, null,
                null, null, outcome, null);
    }

    /**
     * The message gets a prefix when a reference-only repair was unavailable. Without saved
     * reports, the decision reasons travel on the result; otherwise a "_timing_rejected.json"
     * evidence file is written and returned.
     */
    private static SolarQcResult rejectedTiming(Path source, SolarQcArtifactOptions artifacts,
                                                GeneralSolarAssessment sourceTiming,
                                                GeneralSolarAssessment residualTiming,
                                                List<Map<String, Object>> appliedRemapping,
                                                Map<String, Object> referenceOnlyAssessment,
                                                String configurationHash) throws IOException {
        String message = (referenceOnlyAssessment.isEmpty() ? ""
                : "Reference-only repair was unavailable. ")
                + SolarQcTimingDiagnostics.explanation(sourceTiming, residualTiming);
        SolarQcResult result = rejected(source, message);
        if (!artifacts.saveReport())
            return result.withEvidence(SolarQcTimingDiagnostics.decisionReasons(
                    sourceTiming, residualTiming));
        java.util.Map<String, Object> evidence = SolarQcSourceDiagnostics.source(source);
        if (!referenceOnlyAssessment.isEmpty())
            evidence.put("referenceOnlyAssessment", referenceOnlyAssessment);
        evidence.putAll(SolarQcTimingDiagnostics.rejection(
                sourceTiming, residualTiming, appliedRemapping));
        evidence.put("configurationSha256", configurationHash);
        var review = evidence.get("componentTimingReview");
        // Contradictory months are added only when the component timing evidence has an annualBeam
        // map with a numeric offsetMinutes; the offset is truncated to whole minutes.
        if (review instanceof Map<?, ?> resultMap
                && resultMap.get("annualBeam") instanceof Map<?, ?> beam
                && beam.get("offsetMinutes") instanceof Number offset) {
            evidence.put("contradictoryNativeGhiMonths",
                    SourceComponentTiming.contradictoryMonths(
                            sourceTiming, offset.intValue()));
        }
        return writeRejectedEvidence(result, artifacts, "_timing_rejected.json",
                evidence);
    }

    /**
     * Stamps rejection fields onto the given evidence map, which is changed in place, and commits
     * it as one companion file. The returned result keeps status and message but points only at
     * that report.
     */
    private static SolarQcResult writeRejectedEvidence(SolarQcResult result,
            SolarQcArtifactOptions artifacts, String suffix,
            Map<String, Object> evidence) throws IOException {
        Path source = result.sourcePath();
        Path report = ArtifactNames.companion(artifacts.metadataFolder(),
                source.getFileName().toString(), suffix);
        evidence.put("schema", "fwg-solarqc-v9");
        evidence.put("status", result.status().name());
        evidence.put("applicationVersion",
                fenravo.FenraVo.ENGINE_VERSION);
        evidence.put("outcome", result.message());
        evidence.put("exportApproved", false);
        evidence.put("correctedEpwAvailable", false);
        java.nio.file.Files.createDirectories(report.getParent());
        try (GenerationOutputTransaction transaction =
                     new GenerationOutputTransaction()) {
            Files.writeString(transaction.stage(report),
                    JsonOutput.write(evidence) + "\n");
            transaction.commit();
        }
        return new SolarQcResult(result.status(), source, null, report, null,
                null, result.message(), null);
    }

    /**
     * Short form for cases with no separate evidence file or assurance: the baseline path stands
     * in for the evidence path, and assurance is an empty map.
     */
    private static String toJson(Path source, Path baseline, SolarQcStatus status,
                                 String outcome, SolarQcReport report,
                                 List<SolarQcRecordFlag> recordFlags) {
        return toJson(source, baseline, status, outcome, report, recordFlags,
                baseline, Map.of());
    }

    /**
     * Builds the report JSON by string concatenation. Text goes through json() and numbers through
     * number(), so non-finite values appear as null. The field order here is the report layout.
     */
    private static String toJson(Path source, Path baseline, SolarQcStatus status,
                                 String outcome, SolarQcReport report,
                                 List<SolarQcRecordFlag> recordFlags,
                                 Path serializedEvidence, Map<String, Object> assurance) {
        return "{\n"
                + "  \"schema\": \"fwg-solarqc-v9\",\n"
                + SolarQcSourceDiagnostics.reportFields(source, serializedEvidence,
                report.illuminanceCorrected())
                + "  \"exportAssurance\": " + JsonOutput.write(assurance)
                + ",\n"
                + "  \"applicationVersion\": \""
                + json(FenraVo.ENGINE_VERSION) + "\",\n"
                + "  \"status\": \"" + status.name() + "\",\n"
                + "  \"outcome\": \"" + json(outcome) + "\",\n"
                + "  \"source\": \"" + json(source.toAbsolutePath().toString()) + "\",\n"
                + "  \"baseline\": \"" + json(baseline.toAbsolutePath().toString()) + "\",\n"
                + "  \"acceptancePolicy\": \""
                + (report.retainedSolarPackage()
                ? "selective-radiation-retention-v2"
                : "standard-closure-v1") + "-independent-photometry-mask-v1\",\n"
                + "  \"recordFlagCodes\": "
                + JsonOutput.write(recordFlags.stream()
                .map(f -> f.flag().name()).distinct().sorted().toList()) + ",\n"
                + "  \"acceptanceStatus\": \""
                + (report.closureFailureRecords() <= 0
                && report.photometricFailureRecords() <= 0
                && report.photometricInvalidRecords() <= 0
                && !recordFlags.stream().anyMatch(f -> "N19".equals(f.fields()))
                ? "ACCEPTED" : "ACCEPTED_WITH_WARNINGS") + "\",\n"
                + "  \"photometricClosureScope\": "
                + "\"N16-N18 only; N19 validity is reported separately\",\n"
                + "  \"n19FlaggedRecords\": "
                + recordFlags.stream()
                .filter(f -> "N19".equals(f.fields())).count() + ",\n"
                + "  \"recordCount\": " + report.recordCount() + ",\n"
                + "  \"sourceTimestampCompliant\": " + report.sourceTimestampCompliant() + ",\n"
                + "  \"timestampCorrected\": " + report.timestampCorrected() + ",\n"
                + "  \"extraterrestrialRadiationCorrected\": " + report.extraterrestrialRadiationCorrected() + ",\n"
                + "  \"detectedN10OffsetMinutes\": " + number(report.detectedN10OffsetMinutes()) + ",\n"
                + "  \"n10OffsetConfidence\": \"" + json(report.n10OffsetConfidence()) + "\",\n"
                + "  \"n10NormalizedRmse\": " + number(report.n10NormalizedRmse()) + ",\n"
                + "  \"n10ScoreSeparation\": " + number(report.n10ScoreSeparation()) + ",\n"
                + "  \"solarPackageRemapped\": " + report.solarPackageRemapped() + ",\n"
                + "  \"detectedN13OffsetMinutes\": " + number(report.detectedN13OffsetMinutes()) + ",\n"
                + "  \"n13OffsetConfidence\": \"" + json(report.n13OffsetConfidence()) + "\",\n"
                + "  \"n13ProfileScore\": " + number(report.n13ProfileScore()) + ",\n"
                + "  \"n13ScoreSeparation\": " + number(report.n13ScoreSeparation()) + ",\n"
                + "  \"ghiDaylightRecords\": " + report.ghiDaylightRecords() + ",\n"
                + "  \"ghiPositiveDaylightRecords\": " + report.ghiPositiveDaylightRecords() + ",\n"
                + "  \"ghiNighttimeEnergyFraction\": " + number(report.ghiNighttimeEnergyFraction()) + ",\n"
                + "  \"ghiSevereExceedanceFraction\": " + number(report.ghiSevereExceedanceFraction()) + ",\n"
                + "  \"closureInformativeRecords\": " + report.closureInformativeRecords() + ",\n"
                + "  \"closureFailureRecords\": " + report.closureFailureRecords() + ",\n"
                + "  \"closureInvalidRecords\": " + report.closureInvalidRecords() + ",\n"
                + "  \"closureFailureFraction\": " + number(report.closureFailureFraction()) + ",\n"
                + "  \"radiationCorrected\": " + report.radiationCorrected() + ",\n"
                + "  \"illuminanceCorrected\": " + report.illuminanceCorrected() + ",\n"
                + "  \"photometricInformativeRecords\": " + report.photometricInformativeRecords() + ",\n"
                + "  \"photometricFailureRecords\": " + report.photometricFailureRecords() + ",\n"
                + "  \"photometricInvalidRecords\": " + report.photometricInvalidRecords() + ",\n"
                + "  \"photometricFailureFraction\": " + number(report.photometricFailureFraction()) + ",\n"
                + "  \"lowSunDiffuseOnlyRecords\": " + report.lowSunDiffuseOnlyRecords() + ",\n"
                + "  \"extraterrestrialDniCappedRecords\": " + report.extraterrestrialDniCappedRecords() + ",\n"
                + "  \"correctionMethodId\": \"" + json(report.correctionMethodId()) + "\",\n"
                + "  \"observedMinutePattern\": \"" + json(report.observedMinutePattern()) + "\",\n"
                + "  \"recordsShifted\": " + report.recordsShifted() + ",\n"
                + "  \"retainedSolarPackage\": " + report.retainedSolarPackage() + ",\n"
                + "  \"recordLevelFlagCount\": " + recordFlags.size() + ",\n"
                + "  \"decompositionModel\": \"" + report.decompositionModel().name() + "\",\n"
                + (SolarDecompositionProvenance.detail(report.decompositionModel()) == null
                ? "" : "  \"decompositionMethod\": "
                + JsonOutput.write(SolarDecompositionProvenance
                .detail(report.decompositionModel())) + ",\n")
                + "  \"illuminanceModel\": \"" + report.illuminanceModel().name() + "\"\n"
                + "}\n";
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * null becomes an empty string.
     */
    private static String json(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark; for example, 0.5 becomes "0.50000000" and NaN
     * becomes JSON null.
     */
    private static String number(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.8f", value) : "null";
    }

    /**
     * The constant decides which normalization prepareAssessed may attempt; its id is written to
     * the report as observedMinutePattern.
     */
    private enum MinutePattern {
        STANDARD("standard-epw-interval-end"),
        UNIFORM_HOURLY_N5_0("hourly-uniform-minute-0"),
        UNIFORM_HOURLY_N5_30("hourly-uniform-minute-30"),
        IRREGULAR("irregular-or-unsupported");

        private final String id;

        MinutePattern(String id) {
            this.id = id;
        }
    }

    /**
     * eligible is true with message "not-applicable" when the N5=30 repair was not requested.
     */
    private record N5ThirtyRepairEvidence(boolean eligible, String message) {}

    /**
     * Result of assessClosureQuality; summary() is used in the N5=30 rejection message.
     */
    private record ClosureQualityAssessment(int informative, int failures,
                                            int invalid,
                                            double failureFraction,
                                            double normalizedRmse,
                                            int severeMonthCount,
                                            boolean acceptable) {
        private String summary() {
            return String.format(Locale.ROOT,
                    "NRMSE %.4f, failure fraction %.4f, invalid records %d, severe months %d",
                    normalizedRmse, failureFraction, invalid, severeMonthCount);
        }
    }

    /**
     * One grid candidate for N10: shift in minutes, NRMSE and the number of contributing
     * intervals.
     */
    private record OffsetScore(double minutes, double nrmse, int count) {}
    /**
     * acceptable is false exactly when confidence is low or undetermined; minutes is then 0 for
     * grid-search results.
     */
    private record OffsetDecision(double minutes, String confidence, double normalizedRmse,
                                  double scoreSeparation, boolean acceptable) {}
    /**
     * pairCount is the number of month-hour slots compared; a NaN score marks a candidate with too
     * few slots.
     */
    private record ProfileOffsetScore(double minutes, double score, double normalizedRmse,
                                      double profileCorrelation,
                                      double nighttimeEnergyFraction,
                                      int pairCount) {}
    /**
     * Unlike OffsetDecision, minutes keeps the best or zero-preferred shift even when acceptable
     * is false.
     */
    private record ProfileOffsetDecision(double minutes, String confidence,
                                         double score, double scoreSeparation,
                                         double normalizedRmse,
                                         double profileCorrelation,
                                         boolean acceptable) {}

    /**
     * failureFraction is failures over informative intervals, or 1.0 or 0.0 when there are none,
     * depending on invalid values.
     */
    private record ExtraterrestrialAssessment(int informative, int failures,
                                              int invalidCount,
                                              double failureFraction) {}

    /**
     * Result of assessGhi; message is null only when usable is true.
     */
    private record GhiAssessment(int daylightRecords, int positiveDaylightRecords,
                                 int severeRecords,
                                 double nighttimeEnergyFraction,
                                 double severeExceedanceFraction, boolean usable,
                                 String message) {
        /**
         * The threshold values listed here repeat the literals used in assessGhi, and both must
         * change together for the evidence to stay accurate.
         */
        Map<String, Object> evidence() {
            return Evidence.map(
                    "severeHours", severeRecords, "daylightHours", daylightRecords,
                    "positiveDaylightHours", positiveDaylightRecords,
                    "severeFraction", severeExceedanceFraction,
                    "maximumSevereFraction", 0.05,
                    "daylightMinimumWhM2", 20,
                    "envelopeMultiplier", 1.2,
                    "envelopeMarginWhM2", 50,
                    "nighttimeEnergyFraction", nighttimeEnergyFraction,
                    "usable", usable);
        }
    }
    /**
     * failureFraction is 1.0 when no record was informative.
     */
    private record ClosureAssessment(int informative, int failures,
                                     int invalidComponentCount,
                                     double failureFraction) {}
    /**
     * failureFraction is 1.0 when nothing was informative but some values were invalid, and 0.0
     * when nothing was informative or invalid.
     */
    private record PhotometryAssessment(int informative, int failures,
                                        int invalidComponentCount,
                                        double failureFraction) {}

}
