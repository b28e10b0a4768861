/*
 * A baseline EPW that passed SolarQC preparation, with the snapshot of its records, the file it
 * was read from, the SolarQC report and scientific assessment, the file's SHA-256 and the SolarQC
 * status.
 */
package fenravo.epw;

import fenravo.solarqc.SolarQcReport;
import fenravo.solarqc.SolarQcStatus;
import fenravo.solarqc.validation.SolarQcScientificAssessment;

import java.nio.file.Path;

public record ValidatedEpwBaseline(EPW epw, EpwDataset dataset, Path path, SolarQcReport report,
                                   SolarQcScientificAssessment scientificAssessment, String sha256,
                                   SolarQcStatus status) {
}
