/*
 * Holds the outcome of one SolarQC attempt, with derived checks that classify it for morphing and
 * acceptance.
 */
package fenravo.solarqc;

import java.nio.file.Path;
import java.util.Map;

/**
 * Immutable evidence package from one SolarQC processing attempt.
 */
public record SolarQcResult(
		SolarQcStatus status,
		Path sourcePath,
		Path baselinePath,
		Path reportPath,
		Path flagsPath,
		Path scientificReportPath,
		String message,
		SolarQcReport report,
		Map<String, Object> decisionEvidence,
		SolarQcDecision decision) {
	/**
	 * Shorter constructor for results without evidence: decisionEvidence becomes an empty
	 * immutable map and decision is null.
	 */
	public SolarQcResult(SolarQcStatus status, Path sourcePath, Path baselinePath, Path reportPath,
			Path flagsPath, Path scientificReportPath, String message, SolarQcReport report) {
		this(status, sourcePath, baselinePath, reportPath, flagsPath, scientificReportPath, message,
				report, Map.of(), null);
	}

	/**
	 * Replaces the evidence and sets decision to null, dropping any decision already attached.
	 */
	SolarQcResult withEvidence(Map<String, Object> evidence) {
		return new SolarQcResult(status, sourcePath, baselinePath, reportPath, flagsPath,
				scientificReportPath, message, report, evidence, null);
	}

	SolarQcResult withDecision(SolarQcDecision explanation, Map<String, Object> evidence) {
		return new SolarQcResult(status, sourcePath, baselinePath, reportPath, flagsPath,
				scientificReportPath, message, report, evidence, explanation);
	}

	/**
	 * Whether this run produced a baseline and was not judged uncorrectable.
	 */
	public boolean usableForMorphing() {
		// A passive assessed status with a baseline counts as usable; a null baseline is never
		// usable, whatever the status.
		return status != SolarQcStatus.NOT_CORRECTABLE && baselinePath != null;
	}

	/**
	 * True for passive assessments ({@link SolarQcStatus#ASSESSED_NO_FINDINGS} or
	 * {@link SolarQcStatus#ASSESSED_WITH_FINDINGS}); false for other outcomes.
	 */
	public boolean informationalAssessment() {
		return status == SolarQcStatus.ASSESSED_NO_FINDINGS
				|| status == SolarQcStatus.ASSESSED_WITH_FINDINGS;
	}

	/** Whether this run is usable for morphing and was more than a passive assessment. */
	public boolean solarQcAccepted() {
		// So ASSESSED_WITH_FINDINGS with a baseline is usable but not accepted, and
		// NOT_CORRECTABLE is never accepted.
		return usableForMorphing() && !informationalAssessment();
	}
}
