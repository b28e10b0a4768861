/*
 * Audits, month by month, how far each month of one source EPW's hourly data appears shifted in
 * clock time, and appends that audit to an existing SolarQC JSON report together with an HTML
 * review. The source is parsed lazily on first need, and its GHI and component timing assessments
 * are cached, so later calls reuse one reading. Callers record the native timing assessment and
 * the applied monthly offsets, may request a proposal and check saved files against it, and
 * finally call attach. attach builds the per-month report from all of that recorded state. The
 * constructor makes the instance the thread's current audit for static lookups until close.
 */
package fenravo.solarqc;

import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReader;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N13Monthly;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Per-month donor timing audit for one source EPW, attached to its SolarQC report.
 * The active audit is tracked per thread and restored to its parent on close. */
final class MonthlyTimingAudit implements AutoCloseable {
    static final String METHOD = "fwg-donor-month-clock-r009-v2";

    /** Optional timing rules; production enables none of them. */
    enum Rule { MIXED, ACCEPTED_RESIDUAL, UNIFORM_VETO, REFERENCE_SEVEN, COMPARE_TIMING }

    static Set<Rule> productionRules() {
        return EnumSet.noneOf(Rule.class);
    }

    /**
     * Holds the innermost open audit for this thread; nested audits chain through parent, so
     * instances must be closed in reverse order of construction.
     */
    private static final ThreadLocal<MonthlyTimingAudit> ACTIVE = new ThreadLocal<>();
    private final MonthlyTimingAudit parent;
    private final Path source;
    EpwClockAssessment clock; final Set<Rule> enabled;
    private Charset charset; private RetainedData data; private SourceComponentTiming.Result components;
    private List<MonthlyGhiTiming.Month> originalGhi; private boolean derived; private String origin;
    private List<Integer> nativeMinutes = Collections.nCopies(12, 0), appliedMinutes = nativeMinutes;
    /**
     * vetoes is overwritten by every propose call, even one that returns null.
     */
    private List<Integer> vetoes = List.of(); private Map<String,Object> trial = Map.of();
    private List<Map<String,Object>> trialSaved = List.of(), nativeSaved = List.of();
    private Proposal selectedProposal; private GeneralSolarAssessment nativeTiming;
    CandidateTimingComparison.Selection comparison;

    /**
     * Returns null unless COMPARE_TIMING is enabled, native timing is recorded and the source is
     * original with complete hourly data; the first selection is cached, so a later call with
     * another reference flag returns the earlier result.
     */
    CandidateTimingComparison.Selection compareCandidates(boolean reference) throws IOException {
        if (!enabled.contains(Rule.COMPARE_TIMING)) return null;
        if (nativeTiming == null) return null;
        load(); if (derived || !data.completeHourly()) return null;
        if (comparison == null) comparison = CandidateTimingComparison.select(
                data, ghi(), components(), nativeMinutes, reference); return comparison;
    }

    MonthlyTimingAudit(Path source, Set<Rule> enabled) {
        this.source = source.toAbsolutePath().normalize(); this.enabled = Set.copyOf(enabled);
        // Registration happens in the constructor, so creating the audit in try-with-resources
        // guarantees the thread-local is restored.
        parent = ACTIVE.get(); ACTIVE.set(this);
    }

    static MonthlyTimingAudit current() { return ACTIVE.get(); }

    @Override public void close() {if (parent == null) ACTIVE.remove(); else ACTIVE.set(parent);}

    /**
     * Reads the file once for its charset, then rereads it as retained data under the
     * numbered-hour hypothesis; data is set only after both reads succeed, so a failed load is
     * retried on the next call.
     */
    private void load() throws IOException {
        if (data != null) return;
        try { charset = new EpwReader().read(source).getCharset(); }
        catch (EpwParseException ex) { throw new IOException(ex); }
        data = RetainedData.read(source, charset).numberedHourHypothesis();
        // Header line index 6 is searched for known derived-output marker text; any match marks
        // the source as derived, which disables proposals and candidate comparison.
        String header = data.headers.get(6);
        derived = header.contains("FWG130[") || header.contains("Processed by CURA Lab Future Weather Generator")
                || (header.contains("EPWSolarQC v") && header.contains("canonicalization"));
        // A derived marker is only verified when the file's content is intact.
        origin = !derived ? "ORIGINAL"
                : SolarQcIdentity.intactContent(source) ? "VERIFIED_DERIVED"
                : "DECLARED_DERIVED_OR_UNVERIFIED_MARKER";
    }

    private List<MonthlyGhiTiming.Month> ghi() throws IOException {
        load(); if (originalGhi == null) originalGhi = MonthlyGhiTiming.assess(data);
        return originalGhi;
    }

    /**
     * Derived sources get a placeholder with no months and DERIVED_SOURCE evidence instead of a
     * fit, so report has no per-month component entries for them.
     */
    SourceComponentTiming.Result components() throws IOException {
        load(); if (components == null) components = derived ? new SourceComponentTiming.Result(
                "DERIVED_SOURCE", 0, false, List.of(), Evidence.map("method", "fwg-source-component-clock-v1",
                "pattern", "DERIVED_SOURCE", "status", "original component evidence unavailable"))
                : SourceComponentTiming.assess(data); return components;
    }

    /**
     * Reuses the open audit's cached component evidence when the path names the same normalized
     * source; otherwise, or with no open audit on this thread, it describes the given data
     * directly.
     */
    static Map<String,Object> componentEvidence(Path path, RetainedData original) throws IOException {
        MonthlyTimingAudit audit = current();
        return audit != null && audit.source.equals(path.toAbsolutePath().normalize())
                ? audit.components().evidence() : SourceComponentTiming.describe(original);
    }

    /**
     * Only the first non-null assessment is kept, so native minutes stay fixed; hour offsets round
     * to whole minutes, e.g. 0.5 h gives 30 and -0.25 h gives -15.
     */
    void nativeTiming(GeneralSolarAssessment assessment) {
        if (assessment == null || nativeTiming != null) return;
        nativeTiming = assessment; nativeMinutes = Arrays.stream(assessment.remapOffsetsHours())
                .mapToObj(h -> (int) Math.round(60.0 * h)).toList();
    }

    /**
     * Month numbers are 1-based; months absent from offsets stay 0, a repeated month keeps its
     * last row, and a month outside 1 to 12 throws ArrayIndexOutOfBoundsException.
     */
    void applied(List<Map<String,Object>> offsets) {
        Integer[] minutes = new Integer[12]; Arrays.fill(minutes, 0);
        for (Map<String,Object> row : offsets) minutes[((Number)row.get("month")).intValue()-1] = ((Number)row.get("offsetMinutes")).intValue();
        appliedMinutes = List.of(minutes);
    }

    /** Candidate source vector and pre-selected review lever. */
    record Proposal(Rule rule, List<Integer> minutes, List<Integer> vetoes) {}

    /**
     * With soft false this yields MIXED per-month offsets or a UNIFORM_VETO vector; with soft true
     * it yields ACCEPTED_RESIDUAL, which starts from native minutes and takes the candidate offset
     * only where the original GHI supports it. Null means no proposal.
     */
    Proposal propose(boolean soft) throws IOException {
        load();
        // Proposals need an original, complete hourly file whose rows all share one minute value,
        // either 0 or 60.
        if (derived || !data.completeHourly() || (data.rows.get(0).minute() != 60 && data.rows.get(0).minute() != 0)
                || data.rows.stream().anyMatch(row -> row.minute() != data.rows.get(0).minute())) return null;
        SourceComponentTiming.Result sourceComponents = components();
        if (sourceComponents.months().size() != 12) return null;
        List<MonthlyGhiTiming.Month> ghi = ghi();
        Map<Integer,Integer> groupSizes = new HashMap<>();
        boolean mixed = true;
        for (SourceComponentTiming.Month month : sourceComponents.months()) {
            // A month counts toward the mixed pattern only with a single donor year, a nonzero
            // group and GHI support for its own offset.
            mixed &= month.years().size() == 1 && month.group() != 0 && ghi.get(month.month()-1).supports(month.offset());
            groupSizes.merge(month.group(), 1, Integer::sum);
        }
        // Mixed also needs exactly two groups of at least two months each: sizes 10 and 2 qualify,
        // 11 and 1 do not.
        mixed &= groupSizes.size() == 2 && groupSizes.values().stream().allMatch(size -> size >= 2);
        // With an overall offset of 60, a month whose offset is 71 breaks uniformity, since it is
        // more than 10 minutes away.
        boolean uniform = sourceComponents.corroborated() && sourceComponents.months().stream().allMatch(month ->
                month.years().size() == 1 && month.clear() && Math.abs(month.offset()-sourceComponents.offset()) <= 10);
        vetoes = sourceComponents.corroborated() && nativeTiming != null
                ? SourceComponentTiming.contradictoryMonths(nativeTiming, sourceComponents.offset()) : List.of();
        if (soft) {
            if (!mixed && !uniform) return null;
            List<Integer> residual = new ArrayList<>(nativeMinutes);
            for (SourceComponentTiming.Month month : sourceComponents.months()) {
                int index = month.month()-1, offset = mixed ? month.offset() : sourceComponents.offset();
                if (ghi.get(index).supports(offset)) residual.set(index, offset);
            }
            // If no month's value differs from the native minutes, there is nothing to propose.
            if (residual.equals(nativeMinutes)) return null;
            return new Proposal(Rule.ACCEPTED_RESIDUAL, List.copyOf(residual), vetoes);
        }
        // Mixed takes precedence and carries no vetoes; the uniform branch also needs at least one
        // veto and GHI support for the single offset in all twelve months.
        if (mixed) return new Proposal(Rule.MIXED, sourceComponents.months().stream()
                .map(SourceComponentTiming.Month::offset).toList(), List.of());
        if (uniform && !vetoes.isEmpty() && sourceComponents.months().stream().allMatch(
                month -> ghi.get(month.month()-1).supports(sourceComponents.offset())))
            return new Proposal(Rule.UNIFORM_VETO, Collections.nCopies(12, sourceComponents.offset()), vetoes);
        return null;
    }

    /**
     * A path equal to the normalized source returns the loaded data object itself, which saved()
     * detects by identity; other files are read with the source's charset.
     */
    private RetainedData read(Path path) throws IOException {
        load(); return source.equals(path.toAbsolutePath().normalize()) ? data
                : RetainedData.read(path, charset).numberedHourHypothesis();
    }

    /**
     * Reuses the original GHI assessment when the saved rows match the source row for row in start
     * and GHI under Double.compare; any difference triggers a fresh assessment.
     */
    private List<MonthlyGhiTiming.Month> saved(RetainedData saved) throws IOException {
        if (saved == data) return ghi();
        boolean exact = data.rows.size() == saved.rows.size();
        for (int i = 0; exact && i < data.rows.size(); i++) {
            RetainedData.Row before = data.rows.get(i), after = saved.rows.get(i);
            exact = before.start() == after.start() && Double.compare(before.ghi(), after.ghi()) == 0;
        }
        return exact ? ghi() : MonthlyGhiTiming.assess(saved);
    }

    /** @return whether any month's expected residual of at least 30 minutes is supported by the saved GHI. */
    boolean confirmedResidual(Proposal proposal, Path saved) throws IOException {
        List<MonthlyGhiTiming.Month> months = saved(read(saved));
        List<Map<String,Object>> evidence = new ArrayList<>(); boolean any = false;
        for (int month = 0; month < 12; month++) {
            // Change is what the proposal still expects beyond what was applied: a proposal of 60
            // with 0 applied gives 60, confirmed only if the saved GHI supports that shift;
            // changes under 30 minutes either way are never confirmed.
            int change = proposal.minutes().get(month)-appliedMinutes.get(month);
            MonthlyGhiTiming.Month ghi = months.get(month);
            boolean residual = Math.abs(change) >= 30 && ghi.supports(change);
            any |= residual; evidence.add(Evidence.map("month", month+1,
                    "expectedResidualMinutes", change, "confirmed", residual, "ghi", ghi.evidence(change)));
        }
        nativeSaved = List.copyOf(evidence); return any;
    }

    void staged(Proposal proposal, Map<String,Object> evidence) {selectedProposal = proposal; trial = evidence;}

    /** @return the months whose saved GHI fails the canonical-timing check. */
    List<Integer> checkTrial(Path saved, Proposal proposal) throws IOException {
        List<MonthlyGhiTiming.Month> months = saved(read(saved));
        List<Integer> failures = new ArrayList<>(); List<Map<String,Object>> evidence = new ArrayList<>();
        for (int month = 0; month < 12; month++) {
            MonthlyGhiTiming.Month ghi = months.get(month);
            // A month must look canonical when the proposal shifts it or it is vetoed; a month
            // whose saved GHI is material fails regardless, since the test is (required &&
            // !supports(0)) || material.
            boolean required = proposal.minutes().get(month) != 0 || proposal.vetoes().contains(month+1);
            boolean fail = required && !ghi.supports(0) || ghi.material();
            if (fail) failures.add(month+1);
            evidence.add(Evidence.map("month", month+1, "requiredCanonical", required, "failed", fail, "ghi", ghi.evidence(0)));
        }
        trialSaved = List.copyOf(evidence); return failures;
    }

    /**
     * sourceOffsetMinutes is the shared value only when all twelve proposal minutes are equal, as
     * in a UNIFORM_VETO vector; otherwise it is null.
     */
    Map<String,Object> traceFor(Proposal proposal, String nativeStage) {
        return Evidence.map("method", METHOD, "rule", proposal.rule().name(), "nativeStage", nativeStage,
                "nativeProposedMinutes", nativeMinutes, "proposedMonthlyMinutes", proposal.minutes(),
                "sourceOffsetMinutes", proposal.minutes().stream().distinct().count() == 1
                ? proposal.minutes().get(0) : null, "contradictoryNativeGhiMonths", proposal.vetoes(),
                "basis", "one month-local remap from the original hourly GHI");
    }

    private Map<String,Object> report(SolarQcResult result, SolarQcConfiguration configuration,
                                      boolean strict) throws IOException {
        load();
        SourceComponentTiming.Result sourceComponents = components();
        boolean usable = result.usableForMorphing();
        RetainedData afterRun = usable ? read(result.baselinePath()) : null;
        List<MonthlyGhiTiming.Month> original = ghi(); List<MonthlyGhiTiming.Month> afterMonths = usable ? saved(afterRun) : List.of();
        int[] tokens = new int[12];
        // Counts, per source month, rows whose field 13, global horizontal radiation in EPW column
        // order, changed in the saved file; with differing row counts, rows cannot be paired by
        // index and all counts stay zero.
        if (usable && afterRun.rows.size() == data.rows.size())
            for (int i = 0; i < data.rows.size(); i++) {
                RetainedData.Row before = data.rows.get(i);
                if (!before.fields()[13].equals(afterRun.rows.get(i).fields()[13])) tokens[before.month()-1]++;
            }
        // Without a staged proposal this calls propose, which also refreshes the vetoes reported
        // below; usable selects the soft path.
        Proposal trialProposal = selectedProposal == null ? propose(usable) : selectedProposal;
        List<Map<String,Object>> months = new ArrayList<>();
        for (int month = 0; month < 12; month++) {
            SourceComponentTiming.Month component = sourceComponents.months().size() == 12 ? sourceComponents.months().get(month) : null;
            // A component offset is proposed only for a stable month; change is proposal minus
            // applied, e.g. 45 proposed against 60 applied gives -15.
            Integer proposal = component == null || !component.stable() ? null : component.offset();
            int number = month+1; N13Monthly.Month native13 = nativeTiming == null ? null :
                    nativeTiming.monthly.months().stream().filter(m -> m.month() == number).findFirst().orElse(null);
            int applied = usable ? appliedMinutes.get(month) : 0; Integer change = proposal == null ? null : proposal-applied;
            MonthlyGhiTiming.Month after = usable ? afterMonths.get(month) : null;
            // Without component months, donor years are the distinct, sorted year fields of that
            // month's rows.
            List<Integer> years = component == null ? data.rows.stream().filter(row -> row.month() == number)
                    .map(row -> Integer.valueOf(row.fields()[0].trim())).distinct().sorted().toList() : component.years();
            months.add(Evidence.map("month", month+1, "donorYears", years,
                    "sourceComponent", component == null ? null : component.evidence(),
                    "sourceGhi", original.get(month).evidence(proposal),
                    "nativeGhiSearchMinutes", native13 == null || native13.search().best() == null
                    ? null : native13.search().best().offset(),
                    "nativeGhiSearchSupported", native13 == null ? null : native13.supported(),
                    "nativeProposedMinutes", nativeMinutes.get(month), "componentProposalMinutes", proposal,
                    "selectedSourceVectorMinutes", trialProposal == null ? null : trialProposal.minutes().get(month),
                    "appliedMinutes", usable ? applied : null, "changedGhiTokens", usable ? tokens[month] : null,
                    "savedGhi", after == null ? null : after.evidence(change), "expectedResidualMinutes", usable ? change : null,
                    "confirmedResidual", after != null && change != null && Math.abs(change) >= 30 &&
                    original.get(month).supports(proposal) && after.supports(change)));
        }
        // The decision hash covers the configuration hash plus the sorted enabled rule names, so
        // audits differing only in rules get different digests; the UTC offset is the ninth comma
        // field of the first header line, kept as text.
        return Evidence.map("method", METHOD, "sourceSha256", AuditChecksum.sha256(source),
                "configurationSha256", SolarQcIdentity.configuration(configuration, strict),
                "decisionConfigurationSha256", ArtifactNames.digest(
                SolarQcIdentity.configuration(configuration, strict)+"|"+enabled.stream().map(Enum::name).sorted().toList()),
                "sourceBasis", origin, "provenanceNote", derived
                ? "Use the hash-matched original for retrospective component fitting" : null,
                "componentCalendar", "N1 donor year; one-minute mean positive projection",
                "ghiCalendar", "effective EPW N1–N5 on each source date in fixed local standard time",
                "sourceInterval", "one-hour accumulation; negative minutes denote an interval earlier than the numbered hour",
                "fixedUtcOffsetHours", data.headers.get(0).split(",", -1)[8],
                "ghiMethod", "daily low-sun midpoint of 2% and 5% GHI shoulders vs solar transit; independent odd/even dates",
                "enabledRules", enabled.stream().map(Enum::name).sorted().toList(),
                "selectedRule", selectedProposal == null ? null : selectedProposal.rule().name(),
                "candidateTrial", trial, "nativeSavedBeforeTrial", nativeSaved,
                "candidateSavedBeforeDisposition", trialSaved,
                "vetoMonths", vetoes, "months", months, "disposition", result.status().name(),
                "reason", result.message(), "usableForGeneration", usable,
                "generationEpwSha256", usable ? AuditChecksum.sha256(result.baselinePath()) : null);
    }

    SolarQcResult attach(SolarQcResult result, SolarQcConfiguration configuration, boolean strict) throws IOException {
        Path reportPath = result.reportPath();
        // The report is edited as text by cutting its closing brace and appending keys, so a
        // report not ending in a brace is rejected.
        String reportText = reportPath == null ? "" : Files.readString(reportPath).stripTrailing();
        if (reportPath != null && !reportText.endsWith("}"))
            throw new IOException("Incomplete SolarQC JSON report");
        // Without a report file, the result's decision evidence is the base; putIfAbsent never
        // overrides values already in the report.
        Map<String,Object> evidence = reportPath == null ? new LinkedHashMap<>(result.decisionEvidence()) :
                SimpleJson.object(SimpleJson.parse(reportText), "SolarQC report");
        SolarQcReport solarReport = result.report();
        if (solarReport != null) {
            evidence.putIfAbsent("retainedSolarPackage", solarReport.retainedSolarPackage());
            evidence.putIfAbsent("timestampCorrected", solarReport.timestampCorrected());
            evidence.putIfAbsent("solarPackageRemapped", solarReport.solarPackageRemapped());
            evidence.putIfAbsent("radiationCorrected", solarReport.radiationCorrected());
            evidence.putIfAbsent("illuminanceCorrected", solarReport.illuminanceCorrected());
        }
        LinkedHashMap<String,Object> fields = new LinkedHashMap<>();
        if (reportPath != null) {
            Map<String,Object> monthly;
            try {
                // An essential clock error replaces the audit with an UNAVAILABLE entry; I/O and
                // argument failures while building it are captured the same way, so attaching
                // still completes.
                monthly = clock != null && !clock.essentialError().isEmpty()
                        ? Evidence.map("method", METHOD, "status", "UNAVAILABLE", "reason", clock.essentialError())
                        : report(result, configuration, strict);
            }
            catch (IOException | IllegalArgumentException ex) {
                monthly = Evidence.map("method", METHOD, "status", "UNAVAILABLE", "reason", ex.getMessage());
            }
            fields.put("monthlyTimingAudit", monthly);
        }
        // A hash already in the report is preferred; otherwise a regular source file is hashed,
        // and a hashing failure leaves it empty.
        String sourceSha = evidence.get("sourceSha256") instanceof String text ? text : "";
        if (sourceSha.isEmpty() && Files.isRegularFile(source)) try { sourceSha = AuditChecksum.sha256(source); }
        catch (IOException ignored) {sourceSha = "";}
        if (reportPath != null) {
            if (!evidence.containsKey("sourceSha256") && !sourceSha.isEmpty()) fields.put("sourceSha256", sourceSha);
            if (!evidence.containsKey("packageRevision")) fields.put("packageRevision", VersionInfo.packageRevision());
        }
        // This runs after the JSON field was set, so the corrected clock input's hash reaches only
        // the review, not the report.
        if (clock != null && clock.corrected) sourceSha = clock.input.sha256;
        if (clock != null && clock.input != null && !clock.input.leapCalendar.isEmpty())
            fields.put("leapDonorCalendar", clock.input.leapCalendar);
        Map<String,Object> calendar = clock == null ? Map.of() : clock.outcome(result);
        if (!evidence.containsKey("timeZoneAssessment") && clock != null) fields.put("timeZoneAssessment", calendar);
        if (comparison != null) fields.put("r010TimingComparison", comparison.evidence());
        // The decision sees evidence with the new fields, but its own map joins fields only
        // afterwards, so the review's evidence never contains it.
        evidence.putAll(fields);
        SolarQcDecision decision = SolarQcDecision.explain(configuration.policy().mode(),
                result.status(), result.usableForMorphing(), result.message(), evidence);
        if (reportPath != null) {
            fields.put("solarQcDecision", decision.toMap());
            StringBuilder json = new StringBuilder(reportText.substring(0, reportText.length()-1).stripTrailing());
            fields.forEach((key, value) -> json.append(",\n  \"").append(key).append("\": ").append(JsonOutput.write(value)));
            json.append("\n}\n");
            String htmlName = reportPath.getFileName().toString().replaceFirst("\\.json$", "") + ".html";
            SolarQcAssessmentReview.Assessment review = new SolarQcAssessmentReview.Assessment(source, sourceSha,
                    configuration.policy().mode(), result.status(), result.usableForMorphing(), result.message(),
                    evidence, configuration.maximumClosureFailureFraction());
            // Both files are staged in one transaction, and the cancellation check runs before
            // commit, so a cancelled run never reaches commit.
            try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
                Files.writeString(transaction.stage(reportPath), json);
                Files.writeString(transaction.stage(reportPath.resolveSibling(htmlName)),
                        SolarQcReviewHtml.render(review, reportPath));
                RetainedData.checkCancelled();
                transaction.commit();
            }
        }
        // Starts from the result's own decision evidence, not the merged report map; with no clock
        // the calendar added here is an empty map.
        LinkedHashMap<String,Object> updated = new LinkedHashMap<>(result.decisionEvidence());
        updated.put("timeZoneAssessment", calendar);
        if (evidence.containsKey("leapDonorCalendar")) updated.put("leapDonorCalendar", evidence.get("leapDonorCalendar"));
        return result.withDecision(decision, updated);
    }
}
