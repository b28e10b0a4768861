/*
 * Stops processing when a SolarQC result is not usable for morphing. It builds a user message,
 * tries to save it as a diagnostic text file in the metadata folder, and then always throws
 * IllegalStateException with that message, whether or not the save worked.
 */
package fenravo.solarqc;

import fenravo.output.OutputRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Presents a fail-closed pre-processing decision without writing incomplete artefacts. */
public final class SolarQcFailureReporter {
  private SolarQcFailureReporter() {}

  public static void requireUsable(SolarQcResult result, Path metadataFolder) {
    // A usable result returns without writing anything.
    if (result.usableForMorphing()) return;
    String message = "SolarQC preprocessing failed: " + (result.decision() == null
        ? result.message() : result.decision().text());
    if (result.decision() != null) {
      message += "\nTechnical detail: " + result.message();
    }
    Path diagnostic = metadataFolder.resolve("solarqc_preprocessing_failure.txt");
    Path temporary = null;
    try {
      Files.createDirectories(metadataFolder);
      // The text is written in full to a temporary file in the same folder and only then moved to
      // the final name, so a half-written diagnostic never takes that name.
      temporary = Files.createTempFile(metadataFolder, ".solarqc-failure-", ".tmp");
      Files.writeString(temporary, "Status: NOT_CORRECTABLE\nBaseline: "
          + result.sourcePath() + "\n\n" + message
          + "\n\nNo scenario-period generation was started for this baseline.\n");
      Files.move(temporary, diagnostic, StandardCopyOption.REPLACE_EXISTING);
      OutputRuntime.recordArtifact(diagnostic);
      message += "\nDiagnostic: " + diagnostic;
    } catch (IOException exception) {
      // A failed save does not stop the throw below; the reason is added to the message instead.
      message += "\nThe diagnostic could not be saved: " + exception.getMessage();
    } finally {
      // After a successful move the temporary path no longer exists, so this only removes a file
      // left behind by a failure.
      if (temporary != null) {
        try {
          Files.deleteIfExists(temporary);
        } catch (IOException ignored) {
          // Ignore cleanup
        }
      }
    }
    throw new IllegalStateException(message);
  }
}
