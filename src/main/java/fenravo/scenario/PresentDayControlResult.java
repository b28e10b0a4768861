package fenravo.scenario;

import java.nio.file.Path;

/**
 * Outcome of a present-day control run: a status, an output path, a report path and a message.
 * Every status except FAILED counts as success.
 */
public record PresentDayControlResult(PresentDayControlStatus status, Path outputPath,
                                      Path reportPath, String message) {
    public boolean success() {
        return status != PresentDayControlStatus.FAILED;
    }

    public boolean reusedCorrectedBaseline() {
        return status == PresentDayControlStatus.REUSED_CORRECTED_BASELINE;
    }
}
