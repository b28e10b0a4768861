/*
 * Packages a finished SolarQC assessment, and optionally the automatic corrected EPW, into an
 * output directory whose name comes from a hash of the files' own SHA-256 digests. save() first
 * confirms the source EPW still matches the hash recorded at assessment time. It then builds the
 * JSON report and HTML page in memory, writes every file into a staging payload and moves that
 * payload into place. A directory that already has that name is reused only after each expected
 * file's hash has been checked. automaticLineage reads a saved report back to confirm that a
 * candidate EPW came from this save path.
 */
package fenravo.solarqc;

import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.json.JsonOutput;
import fenravo.output.ArtifactNames;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** In-memory assessment result that save() writes to a content-addressed output directory. */
public final class SolarQcWorkbenchResult {
  private final SolarQcAssessmentReview.Assessment assessment;
  private final String automaticName;
  private final Map<String, byte[]> automaticFiles;

  /**
   * report is the saved HTML page; candidate is the saved automatic EPW, or null when it was not
   * included.
   */
  public record Saved(Path report, Path candidate) {}

  SolarQcWorkbenchResult(
      SolarQcAssessmentReview.Assessment assessment,
      String automaticName,
      Map<String, byte[]> automaticFiles) {
    this.assessment = assessment;
    this.automaticName = automaticName;
    this.automaticFiles = Map.copyOf(automaticFiles);
  }

  public SolarQcAssessmentReview.Assessment assessment() {
    return assessment;
  }

  public boolean hasAutomaticCandidate() {
    return automaticName != null;
  }

  /**
   * Recomputes the source file's SHA-256 and compares it with the hash taken at assessment; save
   * calls this at the start, just before publishing and at the end, so a change made while saving
   * is caught.
   */
  public void checkSource() throws IOException {
    if (!assessment.sourceSha256().equals(AuditChecksum.sha256(assessment.source()))) {
      throw new IOException("The original EPW changed. Open it again to refresh its assessment.");
    }
  }

  public Saved save(Path root, boolean includeAutomatic) throws IOException {
    checkSource();
    if (includeAutomatic && !hasAutomaticCandidate()) {
      throw new IOException("The Automatic assessment did not approve a corrected EPW.");
    }
    Files.createDirectories(root);
    Path directory = root.toRealPath();
    // TreeMap keeps file names sorted, so the name-to-hash map serialised below, and with it the
    // directory key, does not depend on insertion order.
    TreeMap<String, byte[]> files = new TreeMap<>();
    if (includeAutomatic) {
      files.putAll(automaticFiles);
    }
    LinkedHashMap<String, Object> report = new LinkedHashMap<>(assessment.report());
    report.put("source", assessment.source().toString());
    report.put("sourceSha256", assessment.sourceSha256());
    // Only an existing baseline entry is rewritten: with an automatic candidate it becomes the
    // candidate name if saved and null if not; without one it is the source path when the
    // assessment is usable and null otherwise.
    if (report.containsKey("baseline")) {
      String baseline =
          automaticName != null ? (includeAutomatic ? automaticName : null)
          : (assessment.usable() ? assessment.source().toString() : null);
      report.put("baseline", baseline);
    }
    report.put(
        "workbench",
        JsonOutput.fields(
            "schema", "fwg-standalone-solarqc-v1",
            "engine", VersionInfo.tag(),
            "revision", VersionInfo.packageRevision(),
            "savedCandidate", includeAutomatic ? automaticName : null,
            "savedCandidateSha256",
            includeAutomatic ? digest(files.get(automaticName)) : null));
    String json = "SolarQC-assessment.json";
    String html = "SolarQC-assessment.html";
    files.put(json, (JsonOutput.write(report) + "\n").getBytes(StandardCharsets.UTF_8));
    // The assessment is rebuilt around the updated report so the HTML page shows the same baseline
    // and workbench fields as the JSON file it links to by relative name.
    SolarQcAssessmentReview.Assessment exported = new SolarQcAssessmentReview.Assessment(
        assessment.source(), assessment.sourceSha256(), assessment.policy(), assessment.status(),
        assessment.usable(), assessment.message(), report, assessment.closureLimit());
    files.put(html, SolarQcReviewHtml.render(exported, Path.of(json)).getBytes(StandardCharsets.UTF_8));
    TreeMap<String, String> hashes = new TreeMap<>();
    files.forEach((name, bytes) -> hashes.put(name, digest(bytes)));
    // Identical file sets give the same key, so saving the same content twice resolves to one
    // directory named stem + mode tag + the key's first 16 characters.
    String key = ArtifactNames.digest(JsonOutput.write(hashes));
    Path destination = directory.resolve(
        ArtifactNames.solarStem(assessment.source()) +
            (includeAutomatic ? "_SolarQC-automatic_" : "_SolarQC-assessment_") +
            key.substring(0, 16));
    // NOFOLLOW_LINKS makes a symbolic link at the destination count as existing; the isDirectory
    // check below then rejects it.
    if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
      try (DocumentedShiftStaging staging = DocumentedShiftStaging.open(directory, key)) {
        Path payload = staging.payload();
        for (Map.Entry<String, byte[]> item : files.entrySet())
          Files.write(payload.resolve(item.getKey()), item.getValue(), StandardOpenOption.CREATE_NEW);
        checkSource();
        RetainedData.checkCancelled();
        try {
          Files.move(payload, destination);
        } catch (IOException e) {
          // A failed move is tolerated only when the destination is now a directory, such as one
          // created by a concurrent save of the same content; its files are still verified below.
          if (!Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS)) throw e;
        }
      }
    }
    if (!Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Conflicting SolarQC output: " + destination);
    // Every expected file must exist as a regular file with the recorded hash, whether this call
    // wrote the directory or found it already there.
    for (Map.Entry<String, String> item : hashes.entrySet()) {
      Path file = destination.resolve(item.getKey());
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ||
          !item.getValue().equals(AuditChecksum.sha256(file)))
        throw new IOException("Existing SolarQC output differs: " + file);
    }
    checkSource();
    return new Saved(destination.resolve(html), includeAutomatic ? destination.resolve(automaticName) : null);
  }

  /**
   * Returns an empty map when the sibling report is missing, unreadable or malformed, is not
   * CORRECTED, has another schema, names another candidate or hash, or lacks a 64-character
   * lowercase hex source hash; otherwise it returns lineage fields that include the report's own
   * SHA-256.
   */
  public static Map<String, Object> automaticLineage(Path candidate, String hash) {
    Path report = candidate.resolveSibling("SolarQC-assessment.json");
    if (!Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) return Map.of();
    try {
      Map<String, Object> nativeReport = DocumentedSolarShift.read(report);
      if (!"CORRECTED".equals(nativeReport.get("status")) ||
          !(nativeReport.get("workbench") instanceof Map<?, ?> origin) ||
          !"fwg-standalone-solarqc-v1".equals(origin.get("schema")) ||
          !candidate.getFileName().toString().equals(origin.get("savedCandidate")) ||
          !hash.equals(origin.get("savedCandidateSha256")) ||
          !(nativeReport.get("sourceSha256") instanceof String sourceHash) ||
          !sourceHash.matches("[0-9a-f]{64}")) return Map.of();
      return JsonOutput.fields(
          "origin", "Automatic SolarQC",
          "sourceSha256", sourceHash,
          "candidateSha256", hash,
          "sourcePath", nativeReport.get("source"),
          "report", report.toString(),
          "reportSha256", AuditChecksum.sha256(report));
    } catch (IOException | IllegalArgumentException e) {
      return Map.of();
    }
  }

  /**
   * Every Java platform must supply SHA-256, so the checked exception is rethrown unchecked.
   */
  private static String digest(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
