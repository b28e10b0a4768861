/*
 * Produces three run-level records after a generation run: a scientific processing JSON report, a
 * JSON run manifest and a linked HTML audit report, plus a per-record change CSV when diagnostics
 * are switched on. The public generate overloads pick the target directories and which outputs are
 * enabled. The private generate then assesses the run through ScientificProcessingReport and
 * inventories existing artifacts under the output folder with their sizes and SHA-256 checksums.
 * All files are written through GenerationOutputTransaction staging and published by commit. The
 * manifest and HTML are assembled by hand from the request, the provenance held by
 * OutputRuntime.current(), DistributionRuntime and system properties, so that runtime state must
 * already describe this run when generate is called. The HTML also embeds summaries parsed from
 * audit files found in the inventory.
 */
package fenravo.audit;

import fenravo.VersionInfo;
import fenravo.climate.ClimateModelRegistry;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionRuntime;
import fenravo.functions.longwave.InfraredModel;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.output.GenerationOutputTransaction;
import fenravo.output.HtmlText;
import fenravo.output.OutputDirectories;
import fenravo.output.OutputOptions;
import fenravo.output.OutputRuntime;
import fenravo.solarqc.SolarDecompositionProvenance;
import fenravo.util.ThreadPoolManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the linked HTML audit report, the JSON run manifest and the scientific processing report
 * for a generation run.
 */
public final class AuditReportService {
  /**
   * Lower-case extensions that qualify a file for the artifact inventory; extension() lower-cases
   * before lookup, so "RUN.EPW" matches "epw". ".log" is absent, so application logs are never
   * checksummed, which matches the logInventoryPolicy text written into the manifest.
   */
  private static final Set<String> INCLUDED_EXTENSIONS =
      Set.of("epw", "met", "csv", "json", "html", "stat", "txt");

  /**
   * Writes both the HTML report and the manifest directly into the request's output folder, with
   * both outputs forced on whatever the current options say; only the options object itself comes
   * from OutputRuntime, for the layout and profile fields.
   */
  public AuditReportResult generate(AuditReportRequest request) {
    // Checked here as well as in the private overload because request.outputFolder() is
    // dereferenced below, before the private checks would run.
    if (request == null || request.outputFolder() == null) {
      return new AuditReportResult(
          false, null, null, List.of(), "Audit request/output folder is missing");
    }
    return generate(
        request,
        request.outputFolder(),
        request.outputFolder(),
        true,
        true,
        OutputRuntime.current().options());
  }

  /**
   * Layout-aware variant: the HTML and processing report go to directories.reports(), the manifest
   * goes to directories.metadata(), and each output is written only if its option flag is set.
   */
  public AuditReportResult generate(
      AuditReportRequest request, OutputDirectories directories, OutputOptions options) {
    return generate(
        request,
        directories.reports(),
        directories.metadata(),
        options.saveAuditHtml(),
        options.saveRunManifest(),
        options);
  }

  /**
   * Returns a result rather than throwing for I/O problems. On failure the html and json paths are
   * null and the artifact list is empty; on success the list is an immutable copy of what the
   * manifest and HTML describe.
   */
  private AuditReportResult generate(
      AuditReportRequest request,
      Path reportDirectory,
      Path metadataDirectory,
      boolean saveHtml,
      boolean saveJson,
      OutputOptions options) {
    if (request == null || request.outputFolder() == null) {
      return new AuditReportResult(
          false, null, null, List.of(), "Audit request/output folder is missing");
    }
    // With both outputs disabled nothing is written, not even the processing report or the
    // diagnostics CSV, and the run still reports success.
    if (!saveHtml && !saveJson) {
      return new AuditReportResult(true, null, null, List.of(), "Audit outputs disabled");
    }
    try {
      Path html = saveHtml ? reportDirectory.resolve("FenraVo_Audit_Report.html") : null;
      Path json = saveJson ? metadataDirectory.resolve("FenraVo_Run_Manifest.json") : null;
      // The parent directories are created before any staging, because the transaction stages
      // files against these final paths.
      if (html != null) Files.createDirectories(html.getParent());
      if (json != null) Files.createDirectories(json.getParent());
      // The science map is mutable and is enriched below (recordChanges) before it is serialized.
      // That is why the assessment happens before the diagnostics block and the write happens
      // after it.
      Map<String, Object> science =
          ScientificProcessingReport.assess(request, OutputRuntime.current().provenance());
      Path processing = reportDirectory.resolve("FenraVo_Processing_Report.json");
      // Boolean.getBoolean reads the JVM system property "fwg.diagnostics" and is true only when
      // it equals "true", ignoring case; an unset property skips the CSV entirely.
      if (Boolean.getBoolean("fwg.diagnostics")) {
        Files.createDirectories(reportDirectory);
        Path changes = reportDirectory.resolve("FenraVo_Record_Changes.csv");
        // The CSV has its own transaction, committed on its own before the main transaction
        // begins, so it can exist even if writing the reports later fails.
        try (GenerationOutputTransaction traceTransaction = new GenerationOutputTransaction()) {
          Path staged = traceTransaction.stage(changes);
          try (BufferedWriter writer = Files.newBufferedWriter(staged)) {
            writer.write(
                "before_path,after_path,stage,record,month,day,hour,"
                    + "field,before,after,change,attribution\n");
            // Three comparison stages are appended to one CSV, each only when both of its sides
            // exist: original to SolarQC baseline, baseline to present-day control, and control to
            // every future EPW output.
            RunScientificProvenance run = OutputRuntime.current().provenance();
            if (request.sourceEpw() != null && request.correctedBaseline() != null) {
              EpwProcessingComparison.writeRecordChanges(
                  request.sourceEpw(), request.correctedBaseline(), "ORIGINAL_TO_SOLARQC", writer);
            }
            if (request.correctedBaseline() != null && run.control() != null) {
              EpwProcessingComparison.writeRecordChanges(
                  request.correctedBaseline(),
                  run.control(),
                  "SOLARQC_TO_PROCESSED_CONTROL",
                  writer);
            }
            if (run.control() != null) {
              for (Path output : run.outputs()) {
                // The extension test lower-cases first so ".EPW" outputs are compared too; non-EPW
                // outputs such as MET or CSV are never diffed.
                if (output.toString().toLowerCase(Locale.ROOT).endsWith(".epw")) {
                  EpwProcessingComparison.writeRecordChanges(
                      run.control(), output, "MATCHED_CONTROL_TO_FUTURE", writer);
                }
              }
            }
          }
          traceTransaction.commit();
        }
        // Only the file name is recorded, not the path. It goes into the science map before that
        // map is serialized, so the processing report names the CSV.
        science.put("recordChanges", changes.getFileName().toString());
      }
      // The audit HTML and manifest are excluded from the inventory because their own checksums
      // cannot appear in their content.
      List<AuditArtifact> artifacts = inventory(request, html, json);
      // Any copy of the processing report already inventoried, for example from an earlier run or
      // from the provenance artifact list, is dropped. It is re-added below with the size and hash
      // of the newly staged content, so the listing matches what commit will publish.
      artifacts.removeIf(a -> a.absolutePath().equals(processing.toAbsolutePath().normalize()));
      try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
        Path stagedProcessing = transaction.stage(processing);
        // Size and checksum are taken from the staged file because the final path still holds the
        // previous content, or nothing, until commit.
        Files.writeString(stagedProcessing, JsonOutput.write(science) + "\n");
        artifacts.add(
            new AuditArtifact(
                processing.toAbsolutePath().normalize(),
                request
                    .outputFolder()
                    .relativize(processing)
                    .toString()
                    .replace('\\', '/'),
                "Scientific processing and provenance report",
                Files.size(stagedProcessing),
                AuditChecksum.sha256(stagedProcessing)));
        // The manifest is written before the HTML, but both receive the same artifact list, which
        // already includes the processing report, so the two describe an identical inventory.
        if (json != null) {
          Path stagedJson = transaction.stage(json);
          Files.writeString(
              stagedJson,
              json(request, artifacts, options, science),
              StandardCharsets.UTF_8,
              StandardOpenOption.CREATE,
              StandardOpenOption.TRUNCATE_EXISTING);
        }
        if (html != null) {
          Path stagedHtml = transaction.stage(html);
          Files.writeString(
              stagedHtml,
              html(request, artifacts, html.getParent(), options, science),
              StandardCharsets.UTF_8,
              StandardOpenOption.CREATE,
              StandardOpenOption.TRUNCATE_EXISTING);
        }
        // commit is reached only after every staged write has succeeded; an IOException thrown
        // earlier leaves the try-with-resources without committing.
        transaction.commit();
      }
      return new AuditReportResult(
          true, html, json, List.copyOf(artifacts), "Audit outputs created transactionally");
    } catch (IOException ex) {
      return new AuditReportResult(false, null, null, List.of(), ex.getMessage());
    }
  }

  private List<AuditArtifact> inventory(AuditReportRequest request, Path auditHtml, Path auditJson)
      throws IOException {
    // Paths are compared in absolute, normalized form so that the startsWith(root) test and
    // relativize behave consistently for relative request paths.
    Path root = request.outputFolder().toAbsolutePath().normalize();
    // The TreeSet removes duplicates when a SolarQC report is also listed in the provenance
    // artifact paths.
    TreeSet<Path> paths =
        new TreeSet<>(OutputRuntime.current().provenance().artifactPaths());
    for (Path report :
        new Path[] {
          request.solarQcReport(),
          request.solarQcFlags(),
          request.solarQcScientificReport()
        }) {
      if (report != null) paths.add(report.toAbsolutePath().normalize());
    }
    List<AuditArtifact> result = new ArrayList<>();
    for (Path path : paths) {
      // A path is skipped if it lies outside the output folder, is not an existing regular file,
      // is one of the two reports being written, or has an extension outside INCLUDED_EXTENSIONS.
      if (!path.startsWith(root)
          || !Files.isRegularFile(path)
          || path.equals(auditHtml)
          || path.equals(auditJson)
          || !INCLUDED_EXTENSIONS.contains(extension(path.getFileName().toString()))) continue;
      result.add(
          new AuditArtifact(
              path,
              root.relativize(path).toString().replace('\\', '/'),
              classify(path),
              Files.size(path),
              AuditChecksum.sha256(path)));
    }
    // Re-sorted by the string relative path, because TreeSet iteration follows Path ordering,
    // which can differ from this string order; the manifest lists artifacts in this order.
    result.sort(Comparator.comparing(AuditArtifact::relativePath));
    return result;
  }

  /**
   * Builds one entry of inputArtifacts. Map.of rejects null values, so callers only pass paths
   * already checked as non-null.
   */
  private static Map<String, Object> inputRole(String role, Path path, String use)
      throws IOException {
    return Map.of(
        "role", role, "path", path(path), "sha256", AuditChecksum.sha256(path), "use", use);
  }

  /**
   * The manifest is emitted as hand-formatted JSON. Every top-level member ends with a comma
   * because "artifacts" is always last, so adding a member means keeping it before that array and
   * passing comma=true.
   */
  private String json(
      AuditReportRequest r,
      List<AuditArtifact> artifacts,
      OutputOptions options,
      Map<String, Object> science)
      throws IOException {
    StringBuilder b = new StringBuilder(16_384);
    b.append("{\n");
    // The schema number is a literal; consumers can use it to detect changes in the field set
    // below.
    b.append("  \"schemaVersion\": 6,\n");
    // Instant.toString gives an ISO-8601 UTC timestamp with a trailing "Z".
    field(b, "generatedAtUtc", Instant.now().toString(), true, 2);
    field(b, "engineVersion", r.applicationVersion(), true, 2);
    // Appended raw, without quotes, so the revision appears as a JSON number rather than a string.
    b.append("  \"packageRevision\": ").append(VersionInfo.packageRevision()).append(",\n");
    RunScientificProvenance run = OutputRuntime.current().provenance();
    ArrayList<Map<String, Object>> inputs = new ArrayList<>();
    if (r.sourceEpw() != null) inputs.add(inputRole("SOURCE_EPW", r.sourceEpw(), "INPUT"));
    if (r.correctedBaseline() != null) {
      inputs.add(inputRole("EFFECTIVE_BASELINE", r.correctedBaseline(), "INPUT"));
    }
    // The control's use is recorded as REUSED or GENERATED, so a reader can tell whether the
    // control EPW came from this run.
    if (run.control() != null) {
      inputs.add(
          inputRole(
              "PRESENT_DAY_CONTROL", run.control(), run.controlReused() ? "REUSED" : "GENERATED"));
    }
    b.append("  \"inputArtifacts\": ")
        .append(JsonOutput.write(inputs))
        .append(",\n");
    DistributionProfile distribution = DistributionRuntime.profile();
    field(b, "distributionId", distribution.id(), true, 2);
    field(b, "distributionVersion", distribution.version(), true, 2);
    field(b, "datasetId", distribution.dataset().id(), true, 2);
    field(b, "datasetVersion", distribution.dataset().version(), true, 2);
    field(b, "climateDataGenerator", distribution.climateDataGenerator().name(), true, 2);
    field(
        b,
        "climateDataGeneratorVersion",
        distribution.climateDataGenerator().version(),
        true,
        2);
    field(b, "javaRuntime", System.getProperty("java.runtime.version", "unknown"), true, 2);
    field(
        b,
        "operatingSystem",
        System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", ""),
        true,
        2);
    field(b, "architecture", System.getProperty("os.arch", "unknown"), true, 2);
    field(
        b,
        "logInventoryPolicy",
        "Active application .log files remain mutable after the manifest is written and are "
            + "excluded from immutable artifact checksums",
        true,
        2);
    field(b, "climateDataSchema", "3", true, 2);
    ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
    field(b, "climateResourceSchema", registry.schemaVersion(), true, 2);
    field(b, "climateResourceVersion", registry.resourceVersion(), true, 2);
    // number() always prints eight decimals, so 8 processors appear as 8.00000000 even for integer
    // counts.
    number(b, "availableProcessors", Runtime.getRuntime().availableProcessors(), true, 2);
    number(b, "cpuThreads", ThreadPoolManager.getThreadCount(), true, 2);
    number(b, "ioThreads", ThreadPoolManager.getIoThreadCount(), true, 2);
    // A null options object, which is possible on the single-argument path, yields empty strings
    // rather than omitted members.
    field(b, "outputLayout", options == null ? "" : options.layout().name(), true, 2);
    field(b, "outputProfile", options == null ? "" : options.profile().name(), true, 2);
    // path() turns an absent input into "" so the member is present with an empty value rather
    // than missing.
    field(b, "sourceEpw", path(r.sourceEpw()), true, 2);
    field(b, "sourceEpwSha256", AuditChecksum.sha256(r.sourceEpw()), true, 2);
    field(b, "correctedBaseline", path(r.correctedBaseline()), true, 2);
    field(b, "correctedBaselineSha256", AuditChecksum.sha256(r.correctedBaseline()), true, 2);
    field(b, "solarQcReport", path(r.solarQcReport()), true, 2);
    // The SolarQC policy is copied verbatim from the run configuration; when no "solarQc" entry
    // exists an empty map is serialized.
    b.append("  \"solarQcPolicy\": ")
        .append(
            JsonOutput.write(
                OutputRuntime.current()
                    .provenance()
                    .configuration()
                    .getOrDefault("solarQc", Map.of())))
        .append(",\n");
    field(b, "solarQcFlags", path(r.solarQcFlags()), true, 2);
    field(b, "solarQcScientificReport", path(r.solarQcScientificReport()), true, 2);
    // These two members are serialized from the science map, so the manifest and the processing
    // report share one assessment.
    b.append("  \"climatePeriods\": ")
        .append(JsonOutput.write(science.get("climatePeriods")))
        .append(",\n");
    b.append("  \"requestedProducts\": ")
        .append(JsonOutput.write(science.get("requestedProducts")))
        .append(",\n");
    field(b, "climateModels", r.climateModels(), true, 2);
    bool(b, "ensemble", r.ensemble(), true, 2);
    field(b, "climateScenarios", r.climateScenarios(), true, 2);
    field(b, "climateTimeframes", r.climateTimeframes(), true, 2);
    field(b, "morphingMethod", String.valueOf(r.morphingMethod()), true, 2);
    field(b, "uncertaintyVariant", String.valueOf(r.uncertainty().variant()), true, 2);
    number(b, "uncertaintySigma", r.uncertainty().sigmaMultiplier(), true, 2);
    field(b, "solarDecompositionModel", String.valueOf(r.decompositionModel()), true, 2);
    Map<String, Object> decompositionDetail =
        SolarDecompositionProvenance.detail(r.decompositionModel());
    // The decomposition method object is emitted only when SolarDecompositionProvenance has detail
    // for the chosen model; otherwise the member is absent. The HTML reference row below uses the
    // same test.
    if (decompositionDetail != null) {
      b.append("  \"solarDecompositionMethod\": ")
          .append(JsonOutput.write(decompositionDetail))
          .append(",\n");
    }
    field(b, "illuminanceModel", String.valueOf(r.illuminanceModel()), true, 2);
    bool(b, "presentDayControlRequested", r.presentDayControlRequested(), true, 2);
    field(b, "notes", r.notes(), true, 2);
    field(b, "runStatus", r.runOutcome().status().name(), true, 2);
    // Both helpers end their output with a trailing comma so the artifacts array can follow.
    appendRetryPolicy(b, r.runOutcome());
    appendFailureSummary(b, r.runOutcome());
    b.append("  \"artifacts\": [\n");
    for (int i = 0; i < artifacts.size(); i++) {
      AuditArtifact a = artifacts.get(i);
      b.append("    {\n");
      field(b, "relativePath", a.relativePath(), true, 6);
      field(b, "type", a.type(), true, 6);
      // The role comes from run provenance keyed by absolute path, not from the file name
      // classification stored in type.
      field(b, "role", run.artifactRole(a.absolutePath()), true, 6);
      b.append("      \"sizeBytes\": ").append(a.sizeBytes()).append(",\n");
      // sha256 is the last member of each artifact object, so it is written with comma=false.
      field(b, "sha256", a.sha256(), false, 6);
      // A comma separates objects but follows none after the last one; for 3 artifacts, indices 0
      // and 1 get ",".
      b.append("    }").append(i + 1 < artifacts.size() ? "," : "").append("\n");
    }
    b.append("  ]\n}\n");
    return b.toString();
  }

  /**
   * Builds a self-contained HTML page with inline CSS. Every dynamic text value passes through
   * esc() and every link through link() then url(), so artifact names and notes are never inserted
   * raw.
   */
  private String html(
      AuditReportRequest r,
      List<AuditArtifact> artifacts,
      Path htmlDirectory,
      OutputOptions options,
      Map<String, Object> science)
      throws IOException {
    StringBuilder b = new StringBuilder(32_768);
    b.append(
            "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>Future Weather Generator Audit Report</title>")
        .append(
            "<style>body{font-family:system-ui,sans-serif;max-width:"
                + "1200px;margin:2rem auto;padding:0 1rem;color:#222}")
        .append("h1,h2{color:#17365d}table{border-collapse:collapse;width:100%;font-size:.9rem}")
        .append("th,td{border:1px solid #ccc;padding:.45rem;text-align:left;vertical-align:top}")
        .append("th{background:#eef3f8}")
        .append("code{word-break:break-all}.ok{color:#166534}")
        .append(
            ".note{background:#fff8dc;padding:1rem;"
                + "border-left:4px solid #b8860b}</style></head><body>");
    b.append("<h1>Future Weather Generator audit report</h1>");
    DistributionProfile distribution = DistributionRuntime.profile();
    b.append("<p class=\"ok\"><strong>Distribution:</strong> ")
        .append(esc(distribution.name()))
        .append(" ")
        .append(esc(distribution.displayVersion()))
        .append("<br><strong>FWG Engine:</strong> ")
        .append(esc(r.applicationVersion()))
        .append(" (package r")
        .append(String.format(java.util.Locale.ROOT, "%03d", VersionInfo.packageRevision()))
        .append(")</p>");
    b.append(
        "<div class=\"note\">This report documents the computational provenance of the "
            + "generated artifacts. Boundary uncertainty variants are deterministic sensitivity "
            + "cases, not formal probabilities. Active application .log files, temporary "
            + "climate-data workspaces, and staged transaction files are excluded from the "
            + "artifact inventory. Logs remain mutable and temporary workspaces are removed after "
            + "the run.</div>");

    b.append("<h2>Execution environment</h2><table>");
    row(b, "Java runtime", System.getProperty("java.runtime.version", "unknown"));
    row(
        b,
        "Operating system",
        System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", ""));
    row(b, "Architecture", System.getProperty("os.arch", "unknown"));
    ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
    row(b, "Distribution identifier", distribution.id());
    row(b, "Distribution version", distribution.version());
    row(b, "Dataset identifier", distribution.dataset().id());
    row(b, "Dataset version", distribution.dataset().version());
    row(
        b,
        "Climate-data generator",
        distribution.climateDataGenerator().name() + " "
            + distribution.climateDataGenerator().version());
    row(b, "Climate resource schema", registry.schemaVersion());
    row(b, "Climate resource version", registry.resourceVersion());
    row(b, "CPU workers", Integer.toString(ThreadPoolManager.getThreadCount()));
    row(b, "I/O workers", Integer.toString(ThreadPoolManager.getIoThreadCount()));
    row(b, "Output layout", options == null ? "" : options.layout().name());
    row(b, "Output profile", options == null ? "" : options.profile().name());
    b.append("</table>");

    b.append("<h2>Baseline and SolarQC</h2><table>");
    row(b, "Original EPW", path(r.sourceEpw()));
    row(b, "Original SHA-256", AuditChecksum.sha256(r.sourceEpw()));
    row(b, "Baseline used for morphing", path(r.correctedBaseline()));
    row(b, "Effective baseline SHA-256", AuditChecksum.sha256(r.correctedBaseline()));
    Object policyEvidence =
        OutputRuntime.current().provenance().configuration().get("solarQc");
    // Policy rows appear only when the configuration holds a map under "solarQc"; keys missing
    // from that map render as the text "null" via String.valueOf.
    if (policyEvidence instanceof Map<?, ?> policy) {
      row(b, "SolarQC mode", String.valueOf(policy.get("mode")));
      row(b, "SolarQC source status", String.valueOf(policy.get("status")));
      row(
          b,
          "Source solar quality",
          String.valueOf(policy.get("sourceSolarQuality")));
      row(
          b,
          "SolarQC accepted",
          String.valueOf(policy.get("solarQcAccepted")));
      row(
          b,
          "SolarQC acceptance required",
          String.valueOf(policy.get("acceptanceRequired")));
      row(
          b,
          "Generation allowed",
          String.valueOf(policy.get("generationAllowed")));
      // The notice is added only for the ASSESS_ONLY mode value; every other mode shows just the
      // raw policy rows.
      if ("ASSESS_ONLY".equals(policy.get("mode"))) {
        row(
            b,
            "Assessment-only notice",
            "SolarQC: assessment only. Findings will be saved for inspection. Generation will "
                + "use the original EPW without SolarQC corrections, including when potential "
                + "inconsistencies are identified. Essential input requirements still apply.");
      }
    }
    row(b, "SolarQC report", path(r.solarQcReport()));
    row(b, "Record-level flags", path(r.solarQcFlags()));
    row(b, "Scientific assessment", path(r.solarQcScientificReport()));
    b.append("</table>");

    b.append("<h2>Scenario methodology</h2><table>");
    row(b, "Climate models", r.climateModels());
    row(b, "Ensemble", Boolean.toString(r.ensemble()));
    row(b, "Climate pathways", r.climateScenarios());
    row(b, "Future timeframes", r.climateTimeframes());
    row(b, "Morphing method", String.valueOf(r.morphingMethod()));
    row(b, "Uncertainty variant", r.uncertainty().variant().displayName());
    row(
        b,
        "Uncertainty multiplier",
        String.format(java.util.Locale.ROOT, "%.2f SD", r.uncertainty().sigmaMultiplier()));
    row(b, "Solar decomposition", String.valueOf(r.decompositionModel()));
    if (SolarDecompositionProvenance.detail(r.decompositionModel()) != null) {
      row(
          b,
          "Solar method reference",
          "Bright and Engerer (2019), DOI 10.1063/1.5097014; published one-hour fit with UTC "
              + "midpoint predictors, followed by FWG interval constraints. See the run manifest "
              + "for coefficients and reference revision.");
    }
    row(b, "Illuminance", String.valueOf(r.illuminanceModel()));
    row(b, "Present-day control requested", Boolean.toString(r.presentDayControlRequested()));
    b.append("</table>");

    b.append("<h2>Execution outcome</h2><table>");
    row(b, "Run status", r.runOutcome().status().name());
    row(b, "Retry policy", r.runOutcome().retryPolicy().description());
    row(b, "Failed scenario-period cases", Integer.toString(r.runOutcome().failureCount()));
    row(b, "Failure metadata", path(r.runOutcome().failureReport()));
    b.append("</table>");
    // The science section is followed by the audit sections in a fixed order: moisture, climate
    // signal, infrared, then photometric.
    b.append(ScientificProcessingReport.html(science));
    appendMoistureConsistency(b, artifacts, htmlDirectory);
    appendClimateSignalAudit(b, artifacts, htmlDirectory);
    appendInfraredAudit(b, artifacts, htmlDirectory);
    appendPhotometricAudit(b, artifacts, htmlDirectory, r.correctedBaseline());

    b.append(
            "<h2>Artifacts ("
                + artifacts.size()
                + ")</h2><table>"
                + "<thead><tr><th>Path</th><th>Type</th><th>Size</th><th>SHA-256</th></tr></thead>"
                + "<tbody>");
    for (AuditArtifact a : artifacts) {
      // href values are relative to the HTML file's directory, so the report's links keep working
      // when the whole output folder is moved together.
      b.append("<tr><td><a href=\"")
          .append(url(link(htmlDirectory, a.absolutePath())))
          .append("\">")
          .append(esc(a.relativePath()))
          .append("</a></td><td>")
          .append(esc(a.type()))
          .append("</td><td>")
          .append(a.sizeBytes())
          .append("</td><td><code>")
          .append(esc(a.sha256()))
          .append("</code></td></tr>");
    }
    b.append("</tbody></table>");
    // Notes are rendered only when non-blank; whitespace-only notes produce no section.
    if (r.notes() != null && !r.notes().isBlank()) {
      b.append("<h2>Notes</h2><p>").append(esc(r.notes())).append("</p>");
    }
    b.append("</body></html>");
    return b.toString();
  }

  /**
   * Lists N19 counts from photometry audits. Unlike the infrared section, read or parse errors are
   * not caught here, so an IOException propagates to generate and turns the whole result into a
   * failure.
   */
  private static void appendPhotometricAudit(
      StringBuilder b, List<AuditArtifact> artifacts, Path htmlDirectory, Path baseline)
      throws IOException {
    RunScientificProvenance run = OutputRuntime.current().provenance();
    // The current set holds the absolute, normalized paths of this run's outputs, the control and
    // the baseline. Only audits whose recorded outputPath matches one of them exactly as a string
    // are listed, which skips audits of files this run did not produce.
    HashSet<String> current = new HashSet<>();
    for (Path p : run.outputs()) current.add(p.toAbsolutePath().normalize().toString());
    if (run.control() != null) current.add(run.control().toAbsolutePath().normalize().toString());
    if (baseline != null) current.add(baseline.toAbsolutePath().normalize().toString());
    b.append(
            "<h2>Photometric encoding</h2>"
                + "<p>N19 physical values use cd/m² without rescaling. "
                + "Calculated values outside the encoded "
                + "range are preserved in supplementary CSVs; input missing-range values remain "
                + "unknown.</p>"
                + "<table><tr><th>Audit</th>"
                + "<th>N19 unrepresentable calculated records</th>"
                + "<th>N19 missing input / uncomputed</th></tr>");
    for (AuditArtifact artifact : artifacts) {
      if (!artifact.absolutePath().getFileName().toString().endsWith(".photometry-audit.json"))
        continue;
      Map<String, Object> data =
          SimpleJson.object(
              SimpleJson.parse(Files.readString(artifact.absolutePath())), "photometry audit");
      // String.valueOf turns a missing outputPath into "null", which never matches a path, so such
      // audits are silently skipped.
      if (!current.contains(String.valueOf(data.get("outputPath")))) continue;
      Map<String, Object> counts = SimpleJson.object(data.get("counts"), "counts");
      Map<String, Object> n19 = SimpleJson.object(counts.get("N19"), "N19");
      b.append("<tr><td><a href=\"")
          .append(url(link(htmlDirectory, artifact.absolutePath())))
          .append("\"> ")
          .append(esc(artifact.absolutePath().getFileName().toString()))
          .append("</a></td><td>")
          .append(n19.getOrDefault("UNREPRESENTABLE_CALCULATED_VALUE", 0))
          .append("</td><td>")
          .append(n19.getOrDefault("MISSING_INPUT_OR_UNCOMPUTED", 0))
          .append("</td></tr>");
    }
    b.append("</table>");
  }

  /**
   * Writes the retryPolicy object with a four-space member indent. Its delay is serialized in
   * milliseconds, and the retryable-failures text is a fixed string rather than read from the
   * policy.
   */
  private static void appendRetryPolicy(StringBuilder b, AuditRunOutcome outcome) {
    b.append("  \"retryPolicy\": {\n");
    b.append("    \"maxAttempts\": ").append(outcome.retryPolicy().maxAttempts()).append(",\n");
    b.append("    \"delayMillis\": ").append(outcome.retryPolicy().delay().toMillis()).append(",\n");
    field(b, "retryableFailures", "Transient I/O failures only", false, 4);
    b.append("  },\n");
  }

  private static void appendFailureSummary(StringBuilder b, AuditRunOutcome outcome) {
    // With no failures the member is still present as JSON null, so the manifest's shape is the
    // same for successful runs.
    if (outcome.failures().isEmpty()) {
      b.append("  \"caseFailureSummary\": null,\n");
      return;
    }
    b.append("  \"caseFailureSummary\": {\n");
    b.append("    \"failureCount\": ").append(outcome.failureCount()).append(",\n");
    field(b, "failureReport", path(outcome.failureReport()), true, 4);
    b.append("    \"failures\": [\n");
    for (int index = 0; index < outcome.failures().size(); index++) {
      AuditCaseFailure failure = outcome.failures().get(index);
      b.append("      {\n");
      field(b, "climateProduct", failure.climateProduct(), true, 8);
      field(b, "scenario", failure.scenario(), true, 8);
      field(b, "timeframe", failure.timeframe(), true, 8);
      field(b, "message", failure.message(), true, 8);
      field(b, "exceptionType", failure.exceptionType(), false, 8);
      // Same comma rule as the artifact array: a separator after every failure except the last.
      b.append("      }").append(index + 1 < outcome.failures().size() ? "," : "").append("\n");
    }
    b.append("    ]\n  },\n");
  }

  /**
   * Renders one collapsible block per infrared audit file. A file that cannot be read or parsed
   * still gets its block and link, with a fallback message instead of the table.
   */
  private static void appendInfraredAudit(
      StringBuilder b, List<AuditArtifact> artifacts, Path directory) {
    b.append(
            "<h2>Infrared radiation</h2>"
                + "<p>Calculated infrared coverage is distinct from observed "
                + "opaque-cloud input availability. "
                + "Fallback uses previous opaque cover, initially 5/10; counts can overlap "
                + "uncomputed infrared. Projected "
                + "baseline coverage is separate from actual output coverage and neither proves "
                + "observational "
                + "accuracy.</p>");
    // Counts matching audits so that the "none published" message appears only when no file
    // matched.
    int count = 0;
    for (AuditArtifact artifact : artifacts) {
      if (!artifact.absolutePath().getFileName().toString().endsWith(".infrared-audit.json"))
        continue;
      count++;
      b.append("<details><summary>")
          .append(esc(artifact.relativePath()))
          .append("</summary>");
      try {
        Map<String, Object> data =
            SimpleJson.object(
                SimpleJson.parse(Files.readString(artifact.absolutePath())), "infrared audit");
        b.append("<table>");
        String modelId = String.valueOf(data.get("model"));
        String modelLabel = modelId;
        // An unrecognised model id falls back to the raw id string rather than aborting the
        // section.
        try {
          modelLabel = InfraredModel.parse(modelId).displayName();
        } catch (IllegalArgumentException ignored) {
        }
        row(b, "Method", modelLabel);
        // The fixed key list sets the row order; keys missing from the file render as "null". The
        // raw "model" key is shown again after the display label.
        for (String key :
            List.of(
                "model",
                "outcome",
                "energyPlusReferenceVersion",
                "missingCloudPolicy",
                "records",
                "calculatedRecords",
                "uncomputedRecords",
                "opaqueInputAvailableRecords",
                "opaqueInputAvailableFraction",
                "opaqueFallbackRecords",
                "opaqueSeedRecords",
                "opaqueCarryRecords",
                "longestOpaqueGapHours",
                "existingInfraredReplacedRecords"))
          row(b, key, String.valueOf(data.get(key)));
        b.append("</table>");
      } catch (IOException | RuntimeException ignored) {
        b.append("<p>Audit summary unavailable; inspect the linked file.</p>");
      }
      b.append("<p><a href=\"")
          .append(url(link(directory, artifact.absolutePath())))
          .append("\">Full infrared audit</a></p></details>");
    }
    if (count == 0)
      b.append("<p>No executed infrared audit was published.</p>");
  }

  /**
   * Parses each tab-separated climate-signal audit with a small state machine and renders three
   * kinds of table: the monthly total sky cover, per-signal monthly rows, and the stage tables.
   */
  private static void appendClimateSignalAudit(
      StringBuilder b, List<AuditArtifact> artifacts, Path directory) throws IOException {
    b.append("<h2>Climate-signal preservation and serialized weather checks</h2>")
        .append("<p>Total sky-cover changes are in percentage points. The bounded target accounts for ")
        .append("hourly smoothing and the clear/overcast limits before rounding. The realized change uses ")
        .append("the integer tenths written to the EPW. Residual = realized minus requested.</p>");
    int count = 0;
    for (AuditArtifact a : artifacts) {
      if (!a.absolutePath().getFileName().toString().endsWith(".climate-signal-audit.txt")) continue;
      count++;
      b.append("<details open><summary><a href=\"")
          .append(url(link(directory, a.absolutePath()))).append("\">")
          .append(esc(a.relativePath())).append("</a></summary>");
      // A TreeMap keeps the sky-cover months in ascending numeric order, so month 10 sorts after 9
      // rather than after 1.
      TreeMap<Integer, String[]> observed = new TreeMap<>();
      HashMap<Integer, String> bounded = new HashMap<>();
      LinkedHashMap<String, List<String[]>> signalRows = new LinkedHashMap<>();
      LinkedHashMap<String, List<String[]>> stageTables = new LinkedHashMap<>();
      String section = "";
      for (String line : Files.readAllLines(a.absolutePath(), StandardCharsets.UTF_8)) {
        // The -1 limit keeps trailing empty cells, so column counts stay stable even when the last
        // fields are blank.
        String[] cells = line.split("\\t", -1);
        // A header line whose first cell names a stage starts that section. Its own cell count
        // then defines which following lines belong to it, and a repeated header replaces the
        // earlier table.
        if (cells.length > 1 && Set.of("control_metric", "rounding_stage", "cover_stage").contains(cells[0])) {
          section = cells[0];
          stageTables.put(section, new ArrayList<>());
          stageTables.get(section).add(cells);
          continue;
        }
        // Once a section has started, only lines with exactly the header's column count join it.
        // Other lines fall through to the signal and sky-cover checks below, while the section
        // stays active for later lines of matching width.
        if (!section.isEmpty() && cells.length == stageTables.get(section).get(0).length) {
          stageTables.get(section).add(cells);
          continue;
        }
        // Fifteen-column lines, other than the "metric" header, are grouped by cells[2] in
        // first-seen order, giving one collapsible table per signal.
        if (cells.length == 15 && !cells[0].equals("metric"))
          signalRows.computeIfAbsent(cells[2], ignored -> new ArrayList<>()).add(cells);
        // Only ten-column lines can hold sky-cover rows. cells[1] is the month; the bounded target
        // keeps only its value from column 7.
        if (cells.length != 10) continue;
        if ("TOTAL_SKY_COVER".equals(cells[0])) observed.put(Integer.valueOf(cells[1]), cells);
        if ("TOTAL_SKY_COVER_BOUNDED_TARGET".equals(cells[0]))
          bounded.put(Integer.valueOf(cells[1]), cells[7]);
      }
      if (!observed.isEmpty()) {
        b.append("<table><caption>Monthly total sky cover (N22)</caption><thead><tr><th>Month</th>")
            .append("<th>Valid / available hours</th><th>Requested (pp)</th><th>Bounded target (pp)</th>")
            .append("<th>Realized (pp)</th><th>Residual (pp)</th></tr></thead><tbody>");
        // Every change column is converted from tenths to percentage points. A month with no
        // bounded-target line gets null, which percentagePoints shows as "Unavailable".
        observed.forEach((month, v) -> b.append("<tr><td>").append(month).append("</td><td>")
            .append(esc(v[2])).append(" / ").append(esc(v[3])).append("</td><td>")
            .append(percentagePoints(v[6])).append("</td><td>")
            .append(percentagePoints(bounded.get(month))).append("</td><td>")
            .append(percentagePoints(v[7])).append("</td><td>")
            .append(percentagePoints(v[8])).append("</td></tr>"));
        b.append("</tbody></table>");
      }
      if (!signalRows.isEmpty()) {
        b.append("<p>Original is the site-interpolated climate signal. Requested includes the run’s selected adjustments. ")
            .append("The residual is achieved minus requested. Opaque cover uses its derived target. NA means unavailable. ")
            .append("For ratios the two weather values retain their physical units and the change is dimensionless.</p>");
        // Ten headings cover the month, the combined valid/expected cell and the eight values in
        // columns 7 to 14 of each 15-column row.
        String[] headings = {"Month", "Valid / expected", "Baseline", "Written", "Original", "Requested", "Bounded or derived", "Achieved", "Residual", "Coverage"};
        for (Map.Entry<String, List<String[]>> item : signalRows.entrySet()) {
          String[] first = item.getValue().get(0);
          // The summary label uses cells 3 and 4 of the signal's first row, shown in parentheses
          // after the signal key.
          b.append("<details><summary>").append(esc(item.getKey())).append(" (")
              .append(esc(first[3])).append(", ").append(esc(first[4])).append(")</summary><table><thead><tr>");
          for (String heading : headings) b.append("<th>").append(heading).append("</th>");
          b.append("</tr></thead><tbody>");
          for (String[] row : item.getValue()) {
            b.append("<tr><td>").append(esc(row[1])).append("</td><td>").append(esc(row[5]))
                .append(" / ").append(esc(row[6])).append("</td>");
            for (int col = 7; col < 15; col++) b.append("<td>").append(esc(row[col])).append("</td>");
            b.append("</tr>");
          }
          b.append("</tbody></table></details>");
        }
      }
      Map<String, String> titles = Map.of(
          "control_metric", "Present-day control and future on common intervals",
          "rounding_stage", "Wind-speed rounding (m/s)",
          "cover_stage", "Total-cover rounding and residual (percentage points)");
      for (Map.Entry<String, List<String[]>> table : stageTables.entrySet()) {
        // titles only needs the three stage names because stageTables is keyed only by them.
        b.append("<details><summary>").append(titles.get(table.getKey())).append("</summary><table>");
        boolean first = true;
        for (String[] cells : table.getValue()) {
          // The first row of each stage table is its header: it is rendered as th cells with
          // underscores shown as spaces; all later rows use td and keep their text.
          String tag = first ? "th" : "td";
          b.append("<tr>");
          for (String cell : cells)
            b.append("<").append(tag).append(">").append(esc(first ? cell.replace('_', ' ') : cell))
                .append("</").append(tag).append(">");
          b.append("</tr>");
          first = false;
        }
        b.append("</table></details>");
      }
      b.append("</details>");
    }
    if (count == 0)
      b.append("<p>No climate-signal audit was published for this run.</p>");
  }

  /**
   * Converts a tenths-of-cover value to percentage points at three decimals, so "0.25" becomes
   * "2.500". Null or "NA" become "Unavailable"; any other non-numeric text makes parseDouble
   * throw.
   */
  private static String percentagePoints(String tenths) {
    return tenths == null || "NA".equals(tenths) ? "Unavailable"
        : String.format(java.util.Locale.ROOT, "%.3f", 10.0 * Double.parseDouble(tenths));
  }

  /**
   * Builds one summary row per moisture audit. Counts and maxima are shown as the text read from
   * the file, not parsed as numbers.
   */
  private static void appendMoistureConsistency(
      StringBuilder b, List<AuditArtifact> artifacts, Path htmlDirectory) {
    List<AuditArtifact> audits =
        artifacts.stream()
            .filter(a -> a.absolutePath().getFileName().toString().endsWith(".moisture-audit.txt"))
            .toList();
    b.append("<h2>Coupled moisture consistency</h2>");
    // The heading is always written; with no audits only the "not published" sentence follows it.
    if (audits.isEmpty()) {
      b.append("<p>No scenario moisture-consistency audit was published for this run.</p>");
      return;
    }
    b.append(
            "<p>Each audit derives relative humidity and dew/frost point "
                + "from a common specific-humidity state, pressure, and dry-bulb temperature. "
                + "The linked file contains record-level details.</p>"
                + "<table><thead><tr><th>Scenario-period audit</th>"
                + "<th>Saturation-limited</th><th>Negative q limited</th><th>Missing RH</th>"
                + "<th>Unrepresentable dew point</th><th>Maximum |Δq| (kg/kg)</th>"
                + "<th>Maximum |ΔRH| (percentage points)</th></tr></thead><tbody>");
    for (AuditArtifact audit : audits) {
      MoistureAuditSummary summary = readMoistureSummary(audit.absolutePath());
      b.append("<tr><td><a href=\"")
          .append(url(link(htmlDirectory, audit.absolutePath())))
          .append("\">")
          .append(esc(audit.relativePath()))
          .append("</a></td>")
          .append("<td>")
          .append(esc(summary.saturationLimited()))
          .append("</td>")
          .append("<td>")
          .append(esc(summary.negativeLimited()))
          .append("</td>")
          .append("<td>")
          .append(esc(summary.missingRh()))
          .append("</td>")
          .append("<td>")
          .append(esc(summary.unrepresentableDew()))
          .append("</td>")
          .append("<td>")
          .append(esc(summary.maximumQAdjustment()))
          .append("</td>")
          .append("<td>")
          .append(esc(summary.maximumRhAdjustment()))
          .append("</td></tr>");
    }
    b.append("</tbody></table>");
  }

  /**
   * Reads two key=value lines from the audit: one starting with saturation_limited holds the four
   * counts, and one starting with max_abs_q_adjustment_kg_kg holds both maxima. If a prefix occurs
   * more than once, the last such line wins.
   */
  private static MoistureAuditSummary readMoistureSummary(Path audit) {
    try {
      String summary = "";
      String maximum = "";
      for (String line : Files.readAllLines(audit, StandardCharsets.UTF_8)) {
        // A missing line leaves the string empty, and value() then reports each of its keys as
        // "unavailable".
        if (line.startsWith("saturation_limited=")) summary = line;
        if (line.startsWith("max_abs_q_adjustment_kg_kg=")) maximum = line;
      }
      return new MoistureAuditSummary(
          value(summary, "saturation_limited"),
          value(summary, "negative_q_limited"),
          value(summary, "missing_RH"),
          value(summary, "unrepresentable_dew"),
          value(maximum, "max_abs_q_adjustment_kg_kg"),
          value(maximum, "max_abs_RH_adjustment_percentage_points"));
    } catch (IOException ignored) {
      // An unreadable file still yields a row, with every column "unavailable", instead of failing
      // the report.
      return new MoistureAuditSummary(
          "unavailable", "unavailable", "unavailable", "unavailable", "unavailable", "unavailable");
    }
  }

  /**
   * Looks up a key in a "k=v; k=v" line: terms split on ";", are trimmed, then split on the first
   * "=". For "saturation_limited=3; missing_RH=0", the key missing_RH returns "0". A value may
   * itself contain "=".
   */
  private static String value(String line, String key) {
    for (String term : line.split(";")) {
      String[] pair = term.trim().split("=", 2);
      if (pair.length == 2 && key.equals(pair[0])) return pair[1];
    }
    return "unavailable";
  }

  private record MoistureAuditSummary(
      String saturationLimited,
      String negativeLimited,
      String missingRh,
      String unrepresentableDew,
      String maximumQAdjustment,
      String maximumRhAdjustment) {}

  /**
   * Produces an href from the report directory to the target; both sides are made absolute and
   * normalized so relativize is well defined.
   */
  private static String link(Path fromDirectory, Path target) {
    try {
      return fromDirectory
          .toAbsolutePath()
          .normalize()
          .relativize(target.toAbsolutePath().normalize())
          .toString()
          .replace('\\', '/');
    } catch (IllegalArgumentException ex) {
      // relativize throws IllegalArgumentException when the two paths cannot be related, for
      // example paths on different Windows drives; the absolute file URI is used instead.
      return target.toUri().toString();
    }
  }

  /**
   * Maps a file name, lower-cased, to a human-readable type. The tests are ordered from specific
   * to generic: "solarqc_manifest.json" is classed as a scenario manifest because the manifest
   * test comes before the solarqc test, and "qc_flags.csv" matches flags before the generic CSV
   * case.
   */
  private static String classify(Path p) {
    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
    if (name.endsWith(".ground-audit.json")) return "Ground-temperature method audit";
    if (name.endsWith(".infrared-audit.json")) return "Infrared calculation audit";
    if (name.endsWith(".climate-signal-audit.txt")) return "Climate-signal preservation audit";
    if (name.endsWith(".moisture-audit.txt")) return "Coupled moisture consistency audit";
    if (name.endsWith(".epw")) return "EPW weather file";
    if (name.equals("generation_case_failures.json")) return "Scenario-period failure metadata";
    if (name.contains("manifest") && name.endsWith(".json")) return "Scenario manifest";
    if (name.contains("solarqc") && name.endsWith(".json")) return "SolarQC report";
    if (name.contains("flags") && name.endsWith(".csv")) return "Record-level QC flags";
    if (name.endsWith(".stat")) return "Weather statistics";
    if (name.endsWith(".html")) return "HTML report";
    if (name.endsWith(".log")) return "Processing log";
    if (name.endsWith(".csv")) return "Data table";
    if (name.endsWith(".met")) return "MET weather file";
    return "Supporting artifact";
  }

  /**
   * Returns the lower-cased text after the last dot: "a.tar.GZ" gives "gz", and a name without a
   * dot gives "".
   */
  private static String extension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /**
   * Writes one two-column table row with both cells escaped; the value is wrapped in code so long
   * hashes and paths can wrap.
   */
  private static void row(StringBuilder b, String name, String value) {
    b.append("<tr><th>")
        .append(esc(name))
        .append("</th><td><code>")
        .append(esc(value))
        .append("</code></td></tr>");
  }

  /**
   * Writes a quoted JSON string member at the given indent. comma must be false only for the last
   * member of an object.
   */
  private static void field(StringBuilder b, String name, String value, boolean comma, int indent) {
    b.append(" ".repeat(indent))
        .append("\"")
        .append(name)
        .append("\": \"")
        .append(jsonEscape(value))
        .append("\"")
        .append(comma ? "," : "")
        .append("\n");
  }

  private static void bool(
      StringBuilder b, String name, boolean value, boolean comma, int indent) {
    b.append(" ".repeat(indent))
        .append("\"")
        .append(name)
        .append("\": ")
        .append(value)
        .append(comma ? "," : "")
        .append("\n");
  }

  /**
   * The line is ended with %n, the platform line separator, and the value is always printed with
   * eight decimals in the ROOT locale, so the decimal mark is always a dot.
   */
  private static void number(
      StringBuilder b, String name, double value, boolean comma, int indent) {
    b.append(" ".repeat(indent))
        .append(
            String.format(
                java.util.Locale.ROOT, "\"%s\": %.8f%s%n", name, value, comma ? "," : ""));
  }

  /**
   * Null becomes "", so absent inputs show as empty fields in both the manifest and the HTML.
   */
  private static String path(Path p) {
    return p == null ? "" : p.toAbsolutePath().normalize().toString();
  }

  private static String jsonEscape(String v) {
    return JsonOutput.escape(v);
  }

  /**
   * "&" is replaced first so the entities added by the later replacements are not escaped again:
   * "a<b&c" becomes "a&lt;b&amp;c".
   */
  private static String esc(String v) {
    return v == null
        ? ""
        : v.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
  }

  private static String url(String v) {
    return HtmlText.pathAttribute(v);
  }
}
