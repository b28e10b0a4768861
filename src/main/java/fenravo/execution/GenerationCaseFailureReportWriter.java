/*
 * Writes the scenario-period failure summary of a generation run as
 * <metadata>/generation_case_failures.json: the engine version, the source EPW and its SHA-256, the
 * failure count and one entry per failed case (product, scenario and timeframe triggers, message
 * and exception type, the same fields AuditCaseFailure flattens). The file is staged beside its
 * destination and moved into place, so a reader never sees a partial summary, and it is recorded
 * as a run artifact for the audit inventory.
 */
package fenravo.execution;

import fenravo.audit.AuditCaseFailure;
import fenravo.audit.AuditChecksum;
import fenravo.epw.AtomicEpwFileWriter;
import fenravo.json.JsonOutput;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Persists the failed cases of one generation run. */
public class GenerationCaseFailureReportWriter {

    public static final String FILE_NAME = "generation_case_failures.json";

    public Path write(List<GenerationCaseFailure> failures, Path metadataDirectory, Path sourceEpw,
                      String engineVersion) throws IOException {
        Objects.requireNonNull(failures, "failures");
        Objects.requireNonNull(metadataDirectory, "metadataDirectory");
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", "fwg-generation-case-failures-v1");
        report.put("engineVersion", engineVersion);
        report.put("sourceEpw", sourceEpw == null ? null : sourceEpw.toAbsolutePath().normalize().toString());
        // AuditChecksum gives empty text for a missing source, which is written as null.
        String sourceHash = AuditChecksum.sha256(sourceEpw);
        report.put("sourceEpwSha256", sourceHash.isEmpty() ? null : sourceHash);
        report.put("failureCount", failures.size());
        List<Map<String, Object>> entries = new ArrayList<>();
        for (GenerationCaseFailure failure : failures) {
            AuditCaseFailure flat = AuditCaseFailure.from(failure);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("climateProduct", flat.climateProduct());
            entry.put("scenario", flat.scenario());
            entry.put("timeframe", flat.timeframe());
            entry.put("message", flat.message());
            entry.put("exceptionType", flat.exceptionType());
            entries.add(entry);
        }
        report.put("failures", entries);
        String json = JsonOutput.write(report) + "\n";
        Path destination = metadataDirectory.toAbsolutePath().normalize().resolve(FILE_NAME);
        new AtomicEpwFileWriter().write(destination, writer -> writer.write(json));
        return destination;
    }
}
