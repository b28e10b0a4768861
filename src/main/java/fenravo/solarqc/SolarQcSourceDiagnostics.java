/*
 * Collects the source-file evidence that SolarQC JSON reports share: photometric coverage, source
 * data advisories, a geographic timezone advisory and, for a source, its package revision, SHA-256
 * and monthly timing review. source returns these as a map. reportFields adds output photometry
 * from a reparsed baseline EPW and returns the map as JSON members, ready to splice into a larger
 * object. attachFailure writes a standalone rejected report when a run produced none. Read and
 * parse failures caught in source come back as an unassessed sourcePhotometry entry, so both
 * callers still have something to serialize.
 */
package fenravo.solarqc;

import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.json.JsonOutput;
import fenravo.output.ArtifactNames;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.RetainedData;
import fenravo.solarqc.retained.SourceEvidence;
import fenravo.solarqc.timezone.GeographicTimezoneAdvisory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SolarQcSourceDiagnostics {
    private SolarQcSourceDiagnostics() {
    }

    static Map<String, Object> source(Path path) {
        return source(path, true);
    }

    /**
     * When includeTiming is false, the revision, hash and component timing review are skipped;
     * reportFields uses this for a baseline, since it reads only sourcePhotometry from that map.
     */
    private static Map<String, Object> source(Path path, boolean includeTiming) {
        MonthlyTimingAudit audit = MonthlyTimingAudit.current();
        // When the current timing audit already holds an essential clock error, the file is not
        // read. The result carries that error as the reason, with an empty advisory list and
        // without the timezone advisory or timing fields.
        if (audit != null && audit.clock != null && !audit.clock.essentialError().isEmpty()) {
            return Evidence.map(
                    "sourcePhotometry",
                    Evidence.map("assessed", false, "reason", audit.clock.essentialError()),
                    "sourceDataAdvisories", List.of());
        }
        try {
            EpwReadResult read = new EpwReader().read(path);
            // The charset detected by EpwReader is reused, so the retained data is decoded the
            // same way as the parsed file.
            RetainedData data = RetainedData.read(path, read.getCharset()).numberedHourHypothesis();
            Map<String, Object> fields =
                    Evidence.map(
                            "sourcePhotometry",
                            SourceEvidence.photometry(data),
                            "sourceDataAdvisories",
                            SourceEvidence.advisories(data, path.getFileName().toString()),
                            "geographicTimezoneAdvisory",
                            GeographicTimezoneAdvisory.assess(
                                    read.getLocation().latitudeDegrees(),
                                    read.getLocation().longitudeDegrees(),
                                    read.getLocation().fixedUtcOffsetHours(),
                                    read.getDataFields().stream().map(EPW_Data_Fields::getN1_year).distinct().toList()));
            if (includeTiming) {
                fields.put("packageRevision", VersionInfo.packageRevision());
                fields.put("sourceSha256", AuditChecksum.sha256(path));
                fields.put("componentTimingReview", MonthlyTimingAudit.componentEvidence(path, data));
            }
            return fields;
        } catch (IOException | EpwParseException | RuntimeException | LinkageError ex) {
            return Evidence.map(
                    "sourcePhotometry",
                    Evidence.map("assessed", false, "reason", "Source coverage could not be parsed: "
                            + ex.getMessage()),
                    "sourceDataAdvisories", List.of());
        }
    }

    static String reportFields(Path source, Path baseline, boolean reconstructed) {
        Map<String, Object> fields = source(source);
        // With no baseline, the output photometry is null. When the baseline is the source itself,
        // the map already built is reused rather than reading the file a second time.
        Object output = baseline == null
                ? null
                : (source.equals(baseline) ? fields : source(baseline, false)).get("sourcePhotometry");
        // The entries are copied into a new map with string keys before basis is added, so the map
        // stored under sourcePhotometry is not touched when source and baseline are the same file.
        if (output instanceof Map<?, ?> values) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            values.forEach((k, v) -> copy.put(k.toString(), v));
            copy.put(
                    "basis",
                    "serialized output EPW; physical model availability is recorded separately in the "
                            + "photometry audit");
            output = copy;
        }
        fields.put("outputPhotometry", output);
        Object missing = null;
        // The count is set only when fields.n19.missingCount and invalidCount both exist as
        // numbers; for example, 3 missing and 2 invalid give 5. If any link is absent the value
        // stays null, and the key is still written.
        if (output instanceof Map<?, ?> coverage
                && coverage.get("fields") instanceof Map<?, ?> perField
                && perField.get("n19") instanceof Map<?, ?> n19
                && n19.get("missingCount") instanceof Number absent
                && n19.get("invalidCount") instanceof Number invalid) {
            missing = absent.intValue() + invalid.intValue();
        }
        fields.put("n19MissingOrInvalidRecords", missing);
        fields.put("n19MissingOrInvalidRecordsBasis", "reparsed output EPW");
        fields.put("geometryMethod", "fwg-shared-meeus-horizon-gauss8-v1-"
                + "epw-n1-n5-v2");
        fields.put("generalBaselineSerializationMethod", "fwg-protected-baseline-v1");
        fields.put("outputBasis", reconstructed ? "reconstructed" : "retained");
        // Dropping the first and last characters of the trimmed JSON removes the object braces,
        // and the trailing comma lets the caller append more members; {"a": 1} becomes "a": 1,
        // followed by a newline.
        String json = JsonOutput.write(fields).trim();
        return json.substring(1, json.length() - 1).trim() + ",\n";
    }

    static SolarQcResult attachFailure(
            SolarQcResult result, SolarQcArtifactOptions artifacts, SolarQcConfiguration config, boolean limits) {
        // Only a rejected run with no report and saving enabled reaches the write; every other
        // result is returned unchanged.
        if (result.reportPath() != null || result.usableForMorphing() || !artifacts.saveReport()) {
            return result;
        }
        try {
            Path report = ArtifactNames.companion(
                    artifacts.metadataFolder(),
                    result.sourcePath().getFileName().toString(),
                    "_SolarQC_rejected_report.json");
            Map<String, Object> fields = source(result.sourcePath());
            // putAll runs after source, so these entries replace any with the same name;
            // outputPhotometry and outputBasis are nulled to match correctedEpwAvailable being
            // false.
            fields.putAll(
                    Evidence.map(
                            "configurationSha256",
                            SolarQcIdentity.configuration(config, limits),
                            "schema", "fwg-solarqc-v9",
                            "status", result.status().name(),
                            "outcome", result.message(),
                            "source", result.sourcePath().toAbsolutePath().toString(),
                            "correctedEpwAvailable", false,
                            "assurance", Evidence.map("exportApproved", false),
                            "outputPhotometry", null,
                            "outputBasis", null));
            Files.createDirectories(report.toAbsolutePath().getParent());
            Files.writeString(report, JsonOutput.write(fields) + "\n");
            return new SolarQcResult(
                    result.status(),
                    result.sourcePath(),
                    null,
                    report,
                    result.flagsPath(),
                    result.scientificReportPath(),
                    result.message(),
                    result.report());
        } catch (IOException ex) {
            // A failed write does not throw: the result keeps a null report path, and the error
            // text is appended to the message.
            return new SolarQcResult(
                    result.status(),
                    result.sourcePath(),
                    null,
                    null,
                    result.flagsPath(),
                    result.scientificReportPath(),
                    result.message()
                            + " Source diagnostic report could not be written: " + ex.getMessage(),
                    result.report());
        }
    }
}
