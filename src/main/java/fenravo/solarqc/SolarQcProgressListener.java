/*
 * Callback for progress events. none() returns a listener that discards them, for callers with
 * nothing to report.
 */
package fenravo.solarqc;

/** Receives SolarQC engine progress. */
@FunctionalInterface
public interface SolarQcProgressListener {
  void onProgress(SolarQcProgress progress);

  /** Returns a listener that intentionally ignores progress events. */
  static SolarQcProgressListener none() {
    return progress -> { };
  }
}
