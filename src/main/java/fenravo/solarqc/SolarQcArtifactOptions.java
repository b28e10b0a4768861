/*
 * Holds where SolarQC writes its artifacts and which optional ones to save. Only the baseline
 * folder is required; the metadata folder defaults to it and the report folder defaults to its
 * "reports" subfolder.
 */
package fenravo.solarqc;

import java.nio.file.Path;

/**
 * Names and locations of optional SolarQC artifacts.
 */
public record SolarQcArtifactOptions(Path baselineFolder, Path metadataFolder,
		boolean saveReport, boolean saveFlags, boolean saveScientificAssessment,
		Path reportFolder) {

	public SolarQcArtifactOptions(Path baselineFolder, Path metadataFolder,
			boolean saveReport, boolean saveFlags, boolean saveScientificAssessment) {
		this(baselineFolder, metadataFolder, saveReport, saveFlags,
				saveScientificAssessment, baselineFolder.resolve("reports"));
	}

	public SolarQcArtifactOptions {
		if (baselineFolder == null) {
			throw new IllegalArgumentException("Baseline folder is required");
		}
		if (metadataFolder == null) {
			metadataFolder = baselineFolder;
		}
		if (reportFolder == null) {
			reportFolder = baselineFolder.resolve("reports");
		}
	}

	/**
	 * Uses one folder for both baseline and metadata, enables all three optional artifacts, and
	 * resolves reports to folder/reports.
	 */
	public static SolarQcArtifactOptions all(Path folder) {
		return new SolarQcArtifactOptions(folder, folder, true, true, true);
	}
}
