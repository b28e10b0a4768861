/*
 * Assesses an EPW without modifying it. The file and any sibling ".shift.json" receipt are copied
 * into a temporary directory, and baseline preparation runs on the copy. read returns only the
 * Assessment. workbench resets to default settings, keeping only the two model choices, and also
 * returns a corrected candidate EPW and report CSVs as bytes. The temporary directory is always
 * deleted, so every output that is kept is held in memory.
 */
package fenravo.solarqc;

import fenravo.audit.AuditChecksum;
import fenravo.json.SimpleJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

/** Runs SolarQC review passes on a temporary copy of the source EPW. */
public final class SolarQcAssessmentReview {

	private SolarQcAssessmentReview() {
	}

	public record Assessment(Path source, String sourceSha256, SolarQcMode policy, SolarQcStatus status,
			boolean usable, String message, Map<String, Object> report, double closureLimit) {
	}

	public static Assessment read(Path original, SolarQcConfiguration settings, boolean limits,
			SolarQcProgressListener progress) throws IOException {
		return evaluate(original, settings, limits, progress, false).assessment();
	}

	public static SolarQcWorkbenchResult workbench(Path original, SolarQcConfiguration settings,
			boolean limits, SolarQcProgressListener progress) throws IOException {
		// Any option in settings other than the decomposition and illuminance models is replaced
		// by its default.
		SolarQcConfiguration automatic = SolarQcConfiguration.defaults(settings.decompositionModel(),
				settings.illuminanceModel());
		return evaluate(original, automatic, limits, progress, true);
	}

	private static SolarQcWorkbenchResult evaluate(Path original, SolarQcConfiguration settings,
			boolean limits, SolarQcProgressListener progress, boolean keepCandidate) throws IOException {
		Path source = original.toAbsolutePath().normalize();
		if (!Files.isRegularFile(source)) throw new IOException("The source EPW could not be opened.");
		Path scratch = Files.createTempDirectory("fwg-solarqc-review-");
		try {
			Path input = Files.createDirectory(scratch.resolve("input")).resolve(source.getFileName());
			Files.copy(source, input);
			// The copy is hashed here and compared later with a fresh hash of the source. A change
			// to the source during preparation therefore fails the assessment instead of
			// describing content that no longer exists.
			String hash = AuditChecksum.sha256(input);
			Path receipt = source.resolveSibling(source.getFileName() + ".shift.json");
			// The receipt goes next to the copy under the same "<name>.shift.json" naming, so the
			// copy has the same sibling layout as the source.
			if (Files.isRegularFile(receipt)) Files.copy(receipt, input.resolveSibling(input.getFileName() + ".shift.json"));
			Path output = Files.createDirectory(scratch.resolve("review"));
			SolarQcArtifactOptions options = new SolarQcArtifactOptions(output, output, true, false, false);
			BaselinePreparationResult result = new BaselinePreparationService()
					.prepare(input, options, settings, limits, progress);
			// Checked only after prepare returns. An interrupt turns the result into a
			// CancellationException, and the finally block still removes the scratch files.
			if (Thread.currentThread().isInterrupted()) throw new CancellationException();
			if (!hash.equals(AuditChecksum.sha256(source))) {
				throw new IOException("The source changed during assessment. Reopen the review to assess the current file.");
			}
			SolarQcResult qc = result.solarQcResult();
			Map<String, Object> report = qc.reportPath() == null ? qc.decisionEvidence()
					: SimpleJson.object(SimpleJson.parse(Files.readString(qc.reportPath())), "SolarQC report");
			Assessment assessment = new Assessment(source, hash, settings.policy().mode(),
					qc.status(), result.accepted(),
					qc.message() == null ? "" : qc.message().replace(input.toString(), source.getFileName().toString()),
					report, settings.maximumClosureFailureFraction());
			LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
			String candidate = null;
			// A candidate is kept only for a workbench call with an accepted CORRECTED result
			// whose baseline was written away from the input. The LinkedHashMap puts the candidate
			// EPW first, then the CSVs in Files.list order.
			if (keepCandidate && result.accepted() && qc.status() == SolarQcStatus.CORRECTED
					&& !qc.baselinePath().equals(input)) {
				candidate = qc.baselinePath().getFileName().toString();
				files.put(candidate, Files.readAllBytes(qc.baselinePath()));
				if (Files.isDirectory(options.reportFolder())) {
					try (Stream<Path> entries = Files.list(options.reportFolder())) {
						for (Path entry : entries.filter(p -> p.getFileName().toString().endsWith(".csv")).toList()) {
							files.put(entry.getFileName().toString(), Files.readAllBytes(entry));
						}
					}
				}
			}
			return new SolarQcWorkbenchResult(assessment, candidate, files);
		} finally {
			try (Stream<Path> paths = Files.walk(scratch)) {
				// Delete descendants before their parent directories.
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
			}
		}
	}
}
