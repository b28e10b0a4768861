/*
 * Assembles an insertion-ordered, read-only map of SolarQC provenance from the policy, an optional
 * result and the source file, and turns such a map into a short text comment. describe hashes the
 * source once with SHA-256 and passes that hash to both lineage lookups, so all recorded lineage
 * is tied to the same file identity. A null result means no run took place: status becomes NOT_RUN
 * and every derived boolean is false. snapshot wraps describe for callers that cannot throw
 * IOException, and comment reads only keys that describe writes.
 */
package fenravo.solarqc;

import fenravo.FenraVo;
import fenravo.audit.AuditChecksum;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audit identity and display evidence for a SolarQC run.
 */
public final class SolarQcProvenance {
	private SolarQcProvenance() {
	}

	/** Builds the machine-readable provenance for the given policy, result and source file. */
	public static Map<String, Object> describe(SolarQcPolicy policy, SolarQcResult result, Path source)
			throws IOException {
		LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		values.put("mode", policy.mode().name());
		values.put("status", result == null ? "NOT_RUN" : result.status().name());
		values.put("sourcePath", source.toAbsolutePath().normalize().toString());
		String sourceHash = AuditChecksum.sha256(source);
		values.put("sourceSha256", sourceHash);
		Map<String, Object> documented = DocumentedSolarShift.lineage(source, sourceHash);
		// Lineage maps that come back empty are left out, so the key is present only when there is
		// something to record.
		if (!documented.isEmpty()) {
			values.put("userSpecifiedShift", documented);
		}
		Map<String, Object> automatic = SolarQcWorkbenchResult.automaticLineage(source, sourceHash);
		if (!automatic.isEmpty()) {
			values.put("standaloneAutomaticCorrection", automatic);
		}
		// The pattern match copies the assessment only when the decision evidence holds a Map
		// under that key; any other value, or no value, leaves the key out.
		if (result != null && result.decisionEvidence().get("timeZoneAssessment") instanceof Map<?, ?> clock) {
			values.put("timeZoneAssessment", clock);
		}
		values.put("engineVersion", FenraVo.ENGINE_VERSION);
		values.put("assessmentPerformed", result != null && result.report() != null);
		values.put("solarQcAccepted", result != null && result.solarQcAccepted());
		// Only AUTOMATIC mode requires SolarQC acceptance.
		values.put("acceptanceRequired", policy.mode() == SolarQcMode.AUTOMATIC);
		values.put("generationAllowed", result != null && result.usableForMorphing());
		values.put("correctionApplied", result != null && result.status() == SolarQcStatus.CORRECTED);
		// Records the input-time policy and how non-compliant minute labels were interpreted.
		values.put("inputTimePolicy", policy.inputTimePolicy().name());
		// True only for a passive assessment with a report whose source timestamps were not
		// compliant; corrected or rejected runs never get this interpretation.
		boolean labelCompatibility = result != null && result.informationalAssessment()
				&& result.report() != null && !result.report().sourceTimestampCompliant();
		values.put("timeLabelCompatibilityApplied", labelCompatibility);
		// When labelCompatibility is true, result and its report are known to be non-null, so the
		// dereference cannot fail.
		values.put("timeLabelInterpretation", labelCompatibility
				? result.report().observedMinutePattern() + " interpreted as numbered-hour interval ends; "
					+ "working/generated N5=60; no record or solar-package shift"
				: "source-canonical-or-not-established");
		// A passive assessment reports its own status name; otherwise a usable run is ASSESSED and
		// an unusable one is NOT_ACCEPTED, so a NOT_CORRECTABLE status gives NOT_ACCEPTED.
		values.put("sourceSolarQuality", result == null ? "NOT_ASSESSED"
				: result.informationalAssessment() ? result.status().name()
						: result.usableForMorphing() ? "ASSESSED" : "NOT_ACCEPTED");
		return Collections.unmodifiableMap(values);
	}

	/** Builds the provenance snapshot, rethrowing I/O failures unchecked. */
	public static Map<String, Object> snapshot(SolarQcPolicy policy, SolarQcResult result, Path source) {
		try {
			return describe(policy, result, source);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot preserve SolarQC source identity", ex);
		}
	}

	/** Concise displayed/exported comment built from the provenance evidence. */
	public static String comment(Map<String, Object> evidence) {
		if (evidence.isEmpty()) {
			return "";
		}
		String manual = evidence.get("userSpecifiedShift") instanceof Map<?, ?> shift
				? " User-specified solar-shift input; request SHA-256: " + shift.get("requestSha256") + "." : "";
		// In AUTOMATIC mode only the shift segment is returned, which is an empty string when no
		// user-specified shift was recorded.
		if ("AUTOMATIC".equals(evidence.get("mode"))) {
			return manual;
		}
		return manual + " SolarQC policy: " + evidence.get("mode") + "; SolarQC status: "
				+ evidence.get("status") + "; source solar quality: " + evidence.get("sourceSolarQuality")
				+ "; source SHA-256: " + evidence.get("sourceSha256")
				+ (Boolean.TRUE.equals(evidence.get("timeLabelCompatibilityApplied"))
						? "; input time interpretation: " + evidence.get("timeLabelInterpretation") : "")
				+ "; Engine " + evidence.get("engineVersion") + ".";
	}
}
