/*
 * Command-line audit that replays one solar decomposition method over every record of an EPW file
 * and writes JSON Lines output. The output holds one header object, then one object per record
 * comparing the reconstructed DNI and DHI with the source values. The source is read strictly and
 * feeds a SolarSeriesPredictors built from its data fields, time axis and location. Output goes to
 * a temporary file in the destination directory. It is moved into place only after the source's
 * SHA-256 is confirmed unchanged.
 */
package fenravo.audit;

import fenravo.epw.EPW_Location;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.epw.EpwTimeAxis;
import fenravo.json.JsonOutput;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarDecompositionResult;
import fenravo.solarqc.SolarSeriesPredictors;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Audit-only command: replay one method through the shared predictor builder. */
public final class SolarDiagnosticExport {
  private SolarDiagnosticExport() {}

  public static void main(String[] args) throws Exception {
    // Exactly three arguments are required, and the method id must equal some model's id()
    // exactly.
    if (args.length != 3) throw new IllegalArgumentException("Usage: SolarDiagnosticExport input.epw method_id output.jsonl");
    SolarDecompositionModel method = Arrays.stream(SolarDecompositionModel.values()).filter(candidate -> candidate.id().equals(args[1])).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown method id: " + args[1]));
    write(Path.of(args[0]), method, Path.of(args[2]));
  }

  public static void write(Path source, SolarDecompositionModel method, Path output) throws Exception {
    source = source.toAbsolutePath().normalize();
    output = output.toAbsolutePath().normalize();
    // Both paths are made absolute and normalized first, so different spellings of the same file
    // compare equal. Any existing destination is refused, not just the source itself.
    if (source.equals(output) || Files.exists(output)) throw new IOException("Diagnostic destination must be a new file");
    // The hash is taken before reading so the check after writing can detect a source changed
    // during the replay.
    String hash = AuditChecksum.sha256(source);
    EpwReadResult read = new EpwReader().readStrict(source);
    // A strict read without a valid time axis aborts before anything is written.
    EpwTimeAxis axis = read.getTimeAxis().orElseThrow(() -> new IOException("Valid time axis required"));
    EPW_Location location = read.getLocation();
    SolarSeriesPredictors predictors = new SolarSeriesPredictors(read.getDataFields(), axis, location.latitudeDegrees(), location.longitudeDegrees(), location.fixedUtcOffsetHours());
    Files.createDirectories(output.getParent());
    // Creating the temp file beside the output keeps the final move within one directory.
    Path temp = Files.createTempFile(output.getParent(), ".solar-trace-", ".tmp");
    try {
      try (BufferedWriter writer = Files.newBufferedWriter(temp)) {
        writer.write(JsonOutput.write(Map.of("schema", "fwg-solar-diagnostic-export-v2", "source", source.toString(), "sourceSha256", hash, "method", method.id(), "predictorRevision", "fwg-solar-series-predictors-v6-epw-n1-n5-pb-midpoint-zenith-85", "paulescuEligibility", "Complete valid local day; interval H0 > 0 and midpoint zenith < 85 degrees; arithmetic mean of uncapped eligible hourly GHI/H0", "interpretation", "Read-only reconstruction replay, not evidence that SolarQC changed retained source radiation."))+"\n");
        for (int i = 0; i < axis.size(); i++) {
          LinkedHashMap<String, Object> record = new LinkedHashMap<>();
          // Record numbers are 1-based, while the predictor index i stays 0-based.
          record.put("record", i + 1); record.put("startLST", axis.interval(i).solarStartLST().toString()); record.put("endLST", axis.interval(i).solarEndLST().toString());
          // Only the Paulescu–Blaga method gets the extra clearness and eligibility predictor
          // fields.
          if (method == SolarDecompositionModel.PAULESCU_BLAGA_2019) { record.put("paulescuRawIntervalKt", predictors.paulescuRawIntervalClearness(i)); record.put("paulescuPredictorEligible", predictors.paulescuPredictorEligible(i)); record.put("paulescuEligibleRecordCount", predictors.paulescuEligibleRecordCount(i)); record.put("paulescuRawDailyKt", predictors.paulescuDailyClearness(i)); }
          // The callback stores the pipeline detail in this record. Because of insertion order, it
          // appears before the validity and radiation fields.
          SolarDecompositionResult result = predictors.decompose(method, i, detail -> record.put("pipeline", detail));
          record.put("valid", result.valid()); record.put("reason", result.reason()); record.put("dniWhM2", result.dniWhM2()); record.put("dhiWhM2", result.dhiWhM2()); record.put("inputPressurePa", read.getDataFields().get(i).getN9_atmospheric_station_pressure());
          record.put("sourceDniWhM2", read.getDataFields().get(i).getN14_direct_normal_radiation()); record.put("sourceDhiWhM2", read.getDataFields().get(i).getN15_diffuse_horizontal_radiation());
          writer.write(JsonOutput.write(record)+"\n");
        }
      }
      if (!hash.equals(AuditChecksum.sha256(source))) throw new IOException("Input changed during diagnostic replay");
      // The move uses no replace option, so it fails if the output file appeared after the earlier
      // existence check.
      Files.move(temp, output);
    } finally {
      // After a successful move the temp file no longer exists, so this only removes a partial
      // trace left by a failure.
      Files.deleteIfExists(temp);
    }
  }
}
