/*
 * Builds an audit map describing the scientific provenance of one run and renders that map as an
 * HTML fragment. assess collects climate-period and ensemble descriptions, the run's configuration
 * and ground-temperature artifacts, and the two SolarQC JSON assessments. It also builds a chain
 * of EPW comparisons: source to corrected baseline, corrected baseline to processed control, then
 * control to each future EPW output. html reads back the same keys assess writes, so a key renamed
 * in one method must be renamed in the other.
 */
package fenravo.audit;

import fenravo.VersionInfo;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Audit-only scientific interpretation and control-run comparison. */
public final class ScientificProcessingReport {
  private ScientificProcessingReport() {}

  /**
   * The LinkedHashMap keeps insertion order, so serialized output lists keys in the order they are
   * put here. An IOException comes from reading the SolarQC JSON files at the end.
   */
  public static Map<String, Object> assess(AuditReportRequest request, RunScientificProvenance run) throws IOException {
    LinkedHashMap<String, Object> report = new LinkedHashMap<>();
    report.put("schema", "fwg-scientific-provenance-v2");
    report.put("engineVersion", request.applicationVersion());
    report.put("packageRevision", VersionInfo.packageRevision());
    report.put("climatePeriods", ClimatePeriodAssessment.assess(request.sourceEpw()).toMap());
    report.put("requestedProducts", EnsembleProvenance.describe(request.climateModels(), request.ensemble()));
    report.put("processingConfiguration", run.configuration());
    report.put("groundTemperatureArtifacts", run.ground());
    // If the configuration has no solarQc entry, an empty map is stored, so html still prints the
    // policy line but every value in it shows "Unavailable".
    report.put("solarQcPolicy", run.configuration().getOrDefault("solarQc", Map.of()));
    report.put("membershipPolicy", "Scenario manifests identify actual used products. No silent substitution; run selection is not proof every case completed.");
    ArrayList<Map<String, Object>> comparisons = new ArrayList<Map<String, Object>>();
    // The first two comparisons are always added; only the output loop below varies in length.
    comparisons.add(EpwProcessingComparison.compare(request.sourceEpw(), request.correctedBaseline(), "ORIGINAL_TO_SOLARQC"));
    comparisons.add(EpwProcessingComparison.compare(request.correctedBaseline(), run.control(), "SOLARQC_TO_PROCESSED_CONTROL"));
    // Lowercasing with Locale.ROOT makes the suffix test case-insensitive regardless of the
    // default locale. For example, "CITY_2050.EPW" is compared against the control, while
    // "summary.csv" is skipped.
    for (Path output : run.outputs()) if (output.toString().toLowerCase(Locale.ROOT).endsWith(".epw")) comparisons.add(EpwProcessingComparison.compare(run.control(), output, "MATCHED_CONTROL_TO_FUTURE"));
    report.put("comparisons", comparisons);
    report.put("controlPath", run.control() == null ? null : run.control().toAbsolutePath().toString());
    report.put("interpretation", "SolarQC may retain source radiation. The processed control applies the scenario methods with zero climate change. Processing differences do not establish observational accuracy. Compare each future output with its matched control.");
    // When a report path is absent, read yields an empty map, so html falls back to its default
    // texts for these sections.
    report.put("solarQc", read(request.solarQcReport()));
    report.put("solarGeometry", read(request.solarQcScientificReport()));
    return report;
  }

  private static Map<String, Object> read(Path path) throws IOException {
    // Returns only the "assessment" object of the parsed JSON, not the whole document.
    return path != null && Files.isRegularFile(path) ? SimpleJson.object(SimpleJson.parse(Files.readString(path)), "assessment") : Map.of();
  }

  /**
   * Requires a map shaped by assess: climatePeriods, requestedProducts, solarQc, solarGeometry and
   * comparisons must be present with the types assess stores. Every free-text value passes through
   * esc before it reaches the markup.
   */
  public static String html(Map<String, Object> report) {
    StringBuilder out = new StringBuilder("<h2>Scientific interpretation and processing effects</h2>");
    out.append("<p>").append(esc(report.get("interpretation"))).append("</p>");
    Map<String, Object> periods = (Map<String, Object>) report.get("climatePeriods");
    out.append("<p class=\"note\">").append(esc(periods.get("message"))).append("</p>");
    out.append("<p>Future period ranges: ").append(esc(JsonOutput.write(periods.get("futurePeriods")))).append("</p>");
    Map<String, Object> ensemble = (Map<String, Object>) report.get("requestedProducts");
    out.append("<p>Requested products: ").append(esc(ensemble.get("memberCount"))).append("; known distinct GCMs: ").append(esc(ensemble.get("knownDistinctGcmCount"))).append("; known distinct RCMs: ").append(esc(ensemble.get("knownDistinctRcmCount"))).append(".</p>");
    out.append("<p>Aggregation: ").append(esc(ensemble.get("aggregation"))).append("; spread: ").append(esc(ensemble.get("spreadStatistic"))).append(".</p>");
    // The notices entry of the ensemble description must be a list; each notice becomes its own
    // paragraph.
    for (Object notice : (List<?>) ensemble.get("notices")) out.append("<p>").append(esc(notice)).append("</p>");
    Object policy = report.get("solarQcPolicy");
    if (policy instanceof Map<?, ?> evidence) out.append("<p>SolarQC policy: ").append(esc(evidence.get("mode"))).append("; source status: ").append(esc(evidence.get("status"))).append("; source solar quality: ").append(esc(evidence.get("sourceSolarQuality"))).append(".</p>");
    Object ground = report.get("groundTemperatureArtifacts");
    // The ground section appears only for a non-empty map. Each artifact becomes a collapsible
    // block holding its JSON.
    if (ground instanceof Map<?, ?> artifacts && !artifacts.isEmpty()) {
      out.append("<h3>Ground-temperature methods and assumptions</h3><p>Monthly air temperature is a soil-surface proxy. Numerical agreement does not establish field accuracy. Detailed assumptions and monthly values follow.</p>");
      for (Map.Entry<?, ?> entry : artifacts.entrySet()) out.append("<details><summary>").append(esc(entry.getKey())).append("</summary><pre>").append(esc(JsonOutput.write(entry.getValue()))).append("</pre></details>");
    }
    Map<String, Object> qc = (Map<String, Object>) report.get("solarQc");
    Map<String, Object> geometry = (Map<String, Object>) report.get("solarGeometry");
    out.append("<table><tr><th>Assessment</th><th>Result / actual action</th></tr>");
    // Older geometry assessments lacking this key show the fallback text rather than being
    // reinterpreted.
    row(out, "Solar geometry agreement", geometry.getOrDefault("solarGeometryAgreement", "Unavailable (legacy assessments are not reinterpreted)"));
    // Rows follow this fixed key order, and any key missing from the SolarQC assessment prints
    // "Unavailable".
    for (String key : List.of("acceptanceStatus","acceptancePolicy","radiationCorrected","illuminanceCorrected","timestampCorrected","closureFailureRecords","closureInformativeRecords","photometricFailureRecords","photometricInformativeRecords","n19MissingOrInvalidRecords")) row(out, key, qc.getOrDefault(key, "Unavailable"));
    out.append("</table><p>Geometry agreement is not overall weather accuracy. Photometric closure uses N16–N18 independently of N19.</p>");
    for (Map<String, Object> comparison : (List<Map<String, Object>>) report.get("comparisons")) {
      out.append("<h3>").append(esc(comparison.get("relationship"))).append("</h3><p>").append(esc(comparison.get("beforePath"))).append(" → ").append(esc(comparison.get("afterPath"))).append("</p>");
      // A comparison that was not performed shows only its reason and gets no table.
      if (!"COMPARED".equals(comparison.get("status"))) { out.append("<p>").append(esc(comparison.get("reason"))).append("</p>"); continue; }
      out.append("<table><tr><th>Field / statistic</th><th>Before</th><th>After</th><th>Change (%)</th><th>Common valid / total</th><th>Changed valid records</th></tr>");
      for (Map<String, Object> field : (List<Map<String, Object>>) comparison.get("fields")) {
        // Only fields N12 through N15 are tabulated here; all other fields stay in the JSON
        // report.
        if (!List.of("N12","N13","N14","N15").contains(field.get("field"))) continue;
        Map<String, Object> annual = (Map<String, Object>) field.get("annual");
        out.append("<tr><td>").append(esc(field.get("name"))).append(" / ").append(esc(field.get("aggregation"))).append("</td>");
        // number formats with three decimals in the root locale, so 12.34567 becomes "12.346". A
        // missing or non-numeric value becomes "Unavailable".
        for (String key : List.of("before","after","relativeChangePercent")) out.append("<td>").append(number(annual.get(key))).append("</td>");
        out.append("<td>").append(annual.get("commonValidRecords")).append(" / ").append(annual.get("records")).append("</td><td>").append(annual.get("changedValidRecords")).append("</td></tr>");
      }
      out.append("</table>");
      // The monthly ground-temperature block is written only for comparisons that carry that key.
      if (comparison.containsKey("groundTemperatures")) out.append("<details><summary>Monthly ground-temperature changes (°C), matched by depth</summary><pre>").append(esc(JsonOutput.write(comparison.get("groundTemperatures")))).append("</pre></details>");
    }
    out.append("<p>Detailed monthly and annual summaries, missing-data transitions, method provenance and checksums: <a href=\"FenraVo_Processing_Report.json\">processing report</a>. Supplementary photometric values and encoding audits are linked in the artifact table below.</p>");
    return out.toString();
  }
  private static void row(StringBuilder out, String key, Object value) { out.append("<tr><td>").append(esc(key)).append("</td><td>").append(esc(value)).append("</td></tr>"); }
  private static String number(Object value) { return value instanceof Number number ? String.format(Locale.ROOT, "%.3f", number.doubleValue()) : "Unavailable"; }
  /**
   * "&" is replaced first so the entities produced by the later replacements are not escaped
   * twice; for example, "a<b" becomes "a&lt;b". A null value becomes "Unavailable".
   */
  private static String esc(Object value) { return value == null ? "Unavailable" : value.toString().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"); }
}
