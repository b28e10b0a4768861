/*
 * Delegates to a new BaselinePreparationService on every call and returns only the SolarQcResult
 * part of its output.
 */
package fenravo.solarqc;

import java.nio.file.Path;

/**
 * Prepares a SolarQC baseline through {@link BaselinePreparationService}.
 */
@Deprecated
public final class SolarQcPreprocessor {
  public SolarQcResult prepare(final Path source, final Path outputFolder,
      final SolarQcConfiguration configuration, final boolean epwVariableLimits) {
    return new BaselinePreparationService()
        .prepare(source, outputFolder, configuration, epwVariableLimits).solarQcResult();
  }
}
