/*
 * Checks an exported SolarQC baseline against its source before approving it, or records evidence
 * when the source is kept unchanged. verify reads the candidate strictly and requires a full
 * hourly time axis and intact protected tokens. It limits edits to authorized columns and N13
 * months, reruns the component closure gate and compares source and candidate uncertainty flags.
 * It then recomputes monthly GHI totals against the expected encoded energies and, for
 * non-canonical exports, checks the identity marker. Any failed check throws IOException, and
 * passing returns an evidence map.
 */
package fenravo.solarqc;

import fenravo.audit.AuditChecksum;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwCapabilityAnalyzer;
import fenravo.epw.EpwFlaggedVariable;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.epw.EpwSourceUncertaintyFlags;
import fenravo.epw.ProcessingCapability;
import fenravo.epw.ProtectedBaselineWriter;
import fenravo.solarqc.retained.ComponentAssessment;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Independent assurance checks for an exported SolarQC baseline. */
final class SolarQcExportAssurance {
  private SolarQcExportAssurance() {}

  /**
   * Builds evidence for the case where no candidate is verified. The branch label depends only on
   * retained, and a null timing is recorded as null. Hashing the source reads the file, so an
   * IOException from that read propagates.
   */
  static Map<String, Object> unchanged(Path source, SolarQcConfiguration configuration,
      boolean retained, GeneralSolarAssessment timing, boolean photobiologicalLimits)
      throws IOException {
    return Evidence.map("method", "fwg-general-export-assurance-v1",
        "branch", retained ? "verified-general-reanalysis" : "unchanged-source",
        "reusedEncodedBaseline", retained,
        "configurationSha256",
        SolarQcIdentity.configuration(configuration, photobiologicalLimits),
        "sourceSha256", AuditChecksum.sha256(source), "sourceTiming",
        timing == null ? null : timing.toMap(), "physicalSidecarPolicy",
        "Encoded missing values cannot recover physical predictions. Keep the original photometry audit with the baseline.");
  }

  /**
   * Checks run in a fixed order and the first failure throws, so any map returned carries
   * pass=true. Each radiationEnergy entry must hold a numeric "month" from 1 to 12 and an
   * "encodedEnergyWhM2". The same months also decide where column 13 may change.
   */
  static Map<String, Object> verify(Path source, Path candidate,
      SolarQcConfiguration configuration, boolean canonical, boolean radiation,
      boolean remapped, Set<Integer> replacedColumns, GeneralSolarAssessment sourceTiming,
      GeneralSolarAssessment residualTiming, List<Map<String, Object>> radiationEnergy,
      boolean photobiologicalLimits) throws IOException {
    try {
      // A parse failure here is wrapped in IOException by the catch at the end.
      EpwReadResult candidateRead = new EpwReader().readStrict(candidate);
      // If the strict read yields no time axis, orElseThrow raises NoSuchElementException, which
      // the catch does not convert.
      if (EpwCapabilityAnalyzer.assess(candidateRead.getTimeAxis().orElseThrow()).capability()
          != ProcessingCapability.FULL_MORPHING) {
        throw new IOException("Exported candidate has no complete hourly time axis");
      }
      ProtectedBaselineWriter.verifyReferences(candidate);
      // In the canonical branch, every record must carry minute 60 in N5.
      if (canonical && candidateRead.getDataFields().stream()
          .anyMatch(record -> record.getN5_minute() != 60)) {
        throw new IOException("The reference-only baseline must contain canonical hourly N5=60 labels");
      }
      // For example, entries for months 3 and 7 give {3, 7}, and column 13 may then differ from
      // the source only in those months.
      Set<Integer> n13Months = radiationEnergy.stream()
          .map(month -> ((Number) month.get("month")).intValue())
          .collect(Collectors.toUnmodifiableSet());
      ProtectedBaselineWriter.verify(source, candidate, replacedColumns, n13Months);
      RetainedData data = RetainedData.onAxis(candidate, candidateRead.getCharset(),
          candidateRead.getTimeAxis().orElseThrow());
      ComponentAssessment.Result components = ComponentAssessment.assess(data, 0D, 0D);
      // This gate applies only when radiation is set. It fails on any invalid closure row or on a
      // failure fraction above the configured maximum, for example 0.03 against 0.02.
      if (radiation
          && (components.closure().invalid() > 0
          || components.closure().failureFraction() > configuration.maximumClosureFailureFraction())) {
        throw new IOException("Exported radiation fails the projection-aware component gate");
      }
      verifyFlagLineage(source, candidateRead, replacedColumns, n13Months);
      // Index month-1 holds that month's GHI sum, so row months must lie in 1 to 12.
      double[] exportEnergy = new double[12];
      for (RetainedData.Row row : data.rows) {
        exportEnergy[row.month() - 1] += row.ghi();
      }
      for (Map<String, Object> expected : radiationEnergy) {
        int month = ((Number) expected.get("month")).intValue() - 1;
        long expectedWhM2 = ((Number) expected.get("encodedEnergyWhM2")).longValue();
        // The double sum must equal the long exactly, so 1234.0 passes against 1234 while 1234.5
        // fails. Months absent from radiationEnergy are not checked.
        if (exportEnergy[month] != expectedWhM2) {
          throw new IOException("Exported monthly GHI energy budget changed in month " + (month + 1));
        }
      }
      // For canonical exports this is false by construction, and identity rests on hashes and
      // protected tokens instead. Non-canonical exports must match the stamped marker.
      boolean precisionVerified = !canonical && SolarQcIdentity.matches(candidate, configuration, photobiologicalLimits);
      if (!canonical && !precisionVerified) {
        throw new IOException("Exported baseline content/configuration identity is invalid");
      }
      // The fixed true entries record checks that have already passed above, since any failure
      // would have thrown.
      return Evidence.map("method", "fwg-general-export-assurance-v1", "pass", true,
          "exportApproved", true , "branch",
          canonical ? "canonical-reference-n5-30" : "general-reconstruction",
          "authorizedColumns", replacedColumns.stream().sorted().toList(),
          "n13AuthorizedMonths", n13Months.stream().sorted().toList(),
          "configurationSha256",
          SolarQcIdentity.configuration(configuration, photobiologicalLimits),
          "sourceSha256", AuditChecksum.sha256(source),
          "candidateSha256", AuditChecksum.sha256(candidate),
          "recordCount", data.rows.size(), "canonicalTimeAxis", true,
          "exactRoundedN10N11", true, "protectedTokensVerified", true,
          "sourceFlagLineageVerified", true,
          "contentConfigurationIdentityVerified", precisionVerified,
          "identityBasis", canonical
              ? "source/candidate hashes and protected tokens"
              : "content/configuration marker",
          "sourceTiming", sourceTiming == null ? null : sourceTiming.toMap(),
          "residualTiming", residualTiming == null ? null : residualTiming.toMap(),
          "residualTimingBasis", remapped
              ? "recomputed from serialized remapped GHI"
              : "unchanged raw GHI on identical canonical intervals",
          "components", components.toMap(),
          "remappingMethod", remapped ? "fwg-month-local-overlap-v1" : null,
          "monthlyEnergy", radiationEnergy,
          "physicalSidecarPolicy",
          "Photometry CSV preserves unavailable or unrepresentable physical results; EPW missing tokens are not invertible.");
    } catch (EpwParseException exception) {
      throw new IOException("Exported candidate failed strict reading", exception);
    }
  }

  /**
   * Source rows are read without strict checks and paired with candidate rows by position, so both
   * must list the same records in the same order.
   */
  private static void verifyFlagLineage(Path source, EpwReadResult candidate,
      Set<Integer> replacedColumns, Set<Integer> n13Months)
      throws IOException, EpwParseException {
    List<EPW_Data_Fields> sourceRows = new EpwReader().read(source).getDataFields();
    // columns[v] is the EPW column of EpwFlaggedVariable.values()[v], so this array must stay
    // aligned with the enum order and be at least as long.
    int[] columns = {6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
        24, 25, 28, 29, 30, 31};
    EpwFlaggedVariable[] variables = EpwFlaggedVariable.values();
    for (int i = 0; i < sourceRows.size(); i++) {
      EpwSourceUncertaintyFlags before = EpwSourceUncertaintyFlags.parse(
          sourceRows.get(i).getA1_data_source_and_uncertainty_flag());
      EpwSourceUncertaintyFlags after = EpwSourceUncertaintyFlags.parse(
          candidate.getDataFields().get(i).getA1_data_source_and_uncertainty_flag());
      for (int v = 0; v < variables.length; v++) {
        // Column 13 is only replaceable in the months authorized for remapping.
        boolean protectedVariable = !replacedColumns.contains(columns[v])
            || columns[v] == 13 && !n13Months.contains(sourceRows.get(i).getN2_month());
        // A variable that is not replaced, or column 13 outside an authorized month, must keep
        // exactly the same source flag.
        if (protectedVariable && !before.get(variables[v]).equals(after.get(variables[v]))) {
          throw new IOException("Protected source flag changed at record " + (i + 1)
              + ": " + variables[v]);
        }
      }
    }
  }
}
