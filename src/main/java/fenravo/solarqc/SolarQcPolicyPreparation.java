/*
 * Holds helpers used around SolarQC preparation. audit writes a policy provenance JSON and returns
 * a result that points to it. requireSourceLocation and requireMethodInputs reject a baseline with
 * an IllegalArgumentException when its location metadata, parsing, moisture baseline or
 * illuminance calibration fail.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Location;
import fenravo.epw.EpwReadResult;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.json.JsonOutput;
import fenravo.morphing.CoupledMoistureProcessor;
import fenravo.output.GenerationOutputTransaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

final class SolarQcPolicyPreparation {
  private SolarQcPolicyPreparation() {}

  static SolarQcResult audit(Path source, SolarQcArtifactOptions artifacts, SolarQcPolicy policy,
      SolarQcResult result) {
    try {
      // LinkedHashMap keeps insertion order for the JSON. Source diagnostics are added last, so
      // any key they share with earlier entries replaces that entry.
      LinkedHashMap<String, Object> evidence = new LinkedHashMap<>(SolarQcProvenance.describe(policy, result, source));
      evidence.put("timeZoneAssessment", MonthlyTimingAudit.current().clock.outcome(result));
      evidence.put("schema", "fwg-solarqc-policy-v1");
      evidence.put("outcome", result.message());
      evidence.put("baseline", result.baselinePath() == null ? null
          : result.baselinePath().toAbsolutePath().toString());
      evidence.put("nativeAssessmentReport", result.reportPath() == null ? null
          : result.reportPath().toString());
      evidence.put("essentialChecksPassed", result.usableForMorphing());
      evidence.putAll(SolarQcSourceDiagnostics.source(source));
      // The name extends the full source file name, so city.epw gives
      // city.epw_SolarQC_policy.json.
      Path destination = artifacts.metadataFolder().resolve(source.getFileName() + "_SolarQC_policy.json");
      try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
        Files.writeString(transaction.stage(destination), JsonOutput.write(evidence) + "\n");
        transaction.commit();
      }
      // Status and paths are kept; the report path falls back to the policy JSON only when no
      // native report exists.
      return new SolarQcResult(result.status(), source, result.baselinePath(),
          result.reportPath() == null ? destination : result.reportPath(), result.flagsPath(),
          result.scientificReportPath(), result.message(), result.report());
    } catch (IOException | RuntimeException ex) {
      // Any failure replaces the incoming status with NOT_CORRECTABLE and clears every path.
      return new SolarQcResult(SolarQcStatus.NOT_CORRECTABLE, source, null, null, null,
          null, "Cannot preserve SolarQC policy provenance: " + ex.getMessage(), null);
    }
  }

  static void requireSourceLocation(EpwReadResult existingRead) {
    EPW_Location location = existingRead.getLocation();
    // Latitude must be within ±90, longitude within ±180, the UTC offset between −12 and +14
    // hours, and elevation finite. NaN fails every bound.
    if (!inRange(location.latitudeDegrees(), -90.0, 90.0)
        || !inRange(location.longitudeDegrees(), -180.0, 180.0)
        || !inRange(location.fixedUtcOffsetHours(), -12.0, 14.0)
        || !Double.isFinite(location.getN5_elevation())) {
      throw new IllegalArgumentException(
          "Essential EPW location/time-zone metadata are invalid");
    }
  }

  static void requireMethodInputs(Path source, SolarQcConfiguration configuration) {
    // Parses the full EPW with the configured models and the policy's time rule, so assess-only
    // mode accepts uniform hourly labels here too.
    EPW epw = new EPW(new StringBuffer(), source.toString(), SolarHourAdjustment.None,
        configuration.decompositionModel(), configuration.illuminanceModel(), false, false,
        configuration.policy().inputTimePolicy());
    if (!epw.isEPW_READ()) throw new IllegalArgumentException("Essential EPW parsing/time-axis checks failed");
    CoupledMoistureProcessor.validateBaseline(epw);
    // Calibration eligibility is checked only for the source-calibrated efficacy model.
    if (configuration.illuminanceModel()
        == IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY) {
      var calibration = IlluminanceEngine.assessSourceCalibration(epw,
          SolarPhotometrySnapshot.capture(epw));
      if (!calibration.eligible()) throw new IllegalArgumentException(calibration.message());
    }
  }

  private static boolean inRange(double value, double minimum, double maximum) {
    // Bounds are inclusive, and NaN or infinities are rejected.
    return Double.isFinite(value) && value >= minimum && value <= maximum;
  }
}
