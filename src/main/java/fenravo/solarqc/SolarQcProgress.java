package fenravo.solarqc;

import java.util.Objects;

/** Progress event emitted while preparing a baseline. */
public record SolarQcProgress(SolarQcProgressStage stage, int percent, String message) {
  /**
   * Stage must be non-null and percent must lie between 0 and 100 inclusive; a null message
   * becomes an empty string.
   */
  public SolarQcProgress {
    stage = Objects.requireNonNull(stage, "stage");
    if (percent < 0 || percent > 100) {
      throw new IllegalArgumentException("SolarQC percentage must range from 0 to 100");
    }
    message = message == null ? "" : message;
  }
}
