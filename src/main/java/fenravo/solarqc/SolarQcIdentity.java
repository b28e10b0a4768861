/*
 * Stamps and checks a marker of the form FWG130[configuration digest:content digest] in an EPW
 * comment. stamp merges the edited EPW into the protected source text, digests the merged lines
 * except two comment lines, and puts the marker in comment 2. verifiedMarker later reads line
 * index 6 of the file, recomputes the content digest and also requires the protected token
 * references to pass. matches accepts either the current or the legacy configuration digest.
 */
package fenravo.solarqc;

import fenravo.FenraVo;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Comment;
import fenravo.epw.EpwWriteException;
import fenravo.epw.EpwWriter;
import fenravo.epw.ProtectedBaselineWriter;
import fenravo.output.ArtifactNames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Content/configuration identity marker stamped into SolarQC baselines. */
final class SolarQcIdentity {
  /**
   * Both groups must be exactly 64 lowercase hexadecimal characters.
   */
  private static final Pattern MARKER = Pattern.compile(
      "FWG130\\[([a-f0-9]{64}):([a-f0-9]{64})\\]");

  private SolarQcIdentity() {}

  static String configuration(SolarQcConfiguration configuration,
      boolean photobiologicalLimits) {
    // The current digest wraps the legacy digest with an extra prefix, so the two differ, and
    // matches tries both.
    return ArtifactNames.digest("fwg-donor-month-clock-r009-v2|"
        + legacyConfiguration(configuration, photobiologicalLimits));
  }

  private static String legacyConfiguration(SolarQcConfiguration configuration,
      boolean photobiologicalLimits) {
    // A change to the engine version, any of these labels, the configuration's string form or the
    // limits flag yields a different digest.
    return ArtifactNames.digest("baseline-identity-v3|"
        + FenraVo.ENGINE_VERSION
        + "|fwg-shared-meeus-horizon-gauss8-v1-epw-n1-n5-v2"
        + "|fwg-general-timing-monthly-v2-independent-search"
        + "|uniform-hourly-n5-30-canonical-end-repair-v5-exact-candidate|"
        + configuration
        + "|limits=" + photobiologicalLimits);
  }

  private static String content(List<String> lines) {
    StringBuilder canonical = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      // Index 6 holds the marker itself, so excluding it lets the digest computed before stamping
      // still match the stamped file.
      if (i == 5 || i == 6) continue; // Comment header lines are excluded from the content digest.
      canonical.append(lines.get(i)).append('\n');
    }
    return ArtifactNames.digest(canonical.toString());
  }

  static void stamp(EPW epw, Path source, Set<Integer> replacedColumns,
      SolarQcConfiguration configuration, boolean photobiologicalLimits,
      Set<Integer> n13Months) throws IOException, EpwWriteException {
    // The digest covers the text after merging with the source, not the raw EPW text.
    String temporaryText = ProtectedBaselineWriter.merge(source, new EpwWriter().toText(epw),
        replacedColumns, n13Months);
    String digest = content(temporaryText.lines().toList());
    String marker = "FWG130[" + configuration(configuration, photobiologicalLimits)
        + ":" + digest + "]";
    // orElseThrow raises NoSuchElementException if the EPW has no comment with ID 2.
    EPW_Comment comments = epw.getEpw_comments().stream()
        .filter(comment -> comment.getID_value() == 2).findFirst().orElseThrow();
    // Any earlier marker is removed before the new one is appended, so stamping twice still leaves
    // a single marker.
    comments.setA1_comment(MARKER.matcher(comments.getA1_comment())
        .replaceAll("") + " " + marker);
  }

  static boolean matches(Path candidate, SolarQcConfiguration configuration,
      boolean photobiologicalLimits) {
    return verifiedMarker(candidate, configuration(configuration, photobiologicalLimits))
        || verifiedMarker(candidate, legacyConfiguration(configuration, photobiologicalLimits));
  }

  /**
   * A null expected digest skips the configuration check and verifies only the content and
   * protected tokens.
   */
  static boolean intactContent(Path candidate) {
    return verifiedMarker(candidate, null);
  }

  private static boolean verifiedMarker(Path candidate, String expectedConfigurationDigest) {
    try {
      List<String> lines = Files.readAllLines(candidate);
      // Files with fewer than nine lines cannot carry a valid marker.
      if (lines.size() < 9) return false;
      Matcher marker = MARKER.matcher(lines.get(6));
      return marker.find() && (expectedConfigurationDigest == null
          || marker.group(1).equals(expectedConfigurationDigest))
          && marker.group(2).equals(content(lines)) && protectedTokensVerified(candidate);
    } catch (IOException | RuntimeException exception) {
      // Any read or runtime failure counts as a mismatch rather than propagating.
      return false;
    }
  }

  private static boolean protectedTokensVerified(Path candidate) {
    try {
      ProtectedBaselineWriter.verifyReferences(candidate);
      return true;
    } catch (IOException exception) {
      return false;
    }
  }
}
