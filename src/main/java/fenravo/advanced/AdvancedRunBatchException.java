/*
 * Represents a batch that ran to the end with some baselines failed, and writes the JSON summary
 * that the exception points to. writeSummary returns the path of the file it creates, which is the
 * kind of value the constructor's summaryPath holds and puts in its message. The constructor
 * copies both lists, so later changes to the caller's lists do not alter what the exception
 * reports. Each Failure keeps only strings and a path rather than the original exception, so the
 * same records can go straight into the summary map.
 */
package fenravo.advanced;

import fenravo.FenraVo;
import fenravo.json.JsonOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Exception describing a completed batch that could not be considered fully successful.
///
/// Baselines that completed are listed in `completed`; baselines that failed are listed in `failures`.
public final class AdvancedRunBatchException extends Exception {
	/**
	 * Fixed serialization version for this exception type.
	 */
	private static final long serialVersionUID = 1L;

	/// Structured information describing one baseline that failed.
	///
	/// @param baseline offending baseline
	/// @param stage workflow stage that failed
	/// @param exceptionType Java exception type
	/// @param message exception message
	public record Failure(
			Path baseline,
			String stage,
			String exceptionType,
			String message) {}

	private final Path outputFolder;
	private final Path summaryPath;
	private final int totalBaselines;
	/**
	 * Both lists are immutable copies taken at construction; their sizes drive the counts in the
	 * message.
	 */
	private final List<Path> completed;
	private final List<Failure> failures;

	/// Creates a batch failure exception.
	///
	/// @param outputFolder output folder
	/// @param summaryPath persisted summary path
	/// @param totalBaselines selected baseline count
	/// @param completed completed baseline paths
	/// @param failures structured baseline failures
	/// @throws NullPointerException if `completed` or `failures` is `null`
	public AdvancedRunBatchException(
			Path outputFolder,
			Path summaryPath,
			int totalBaselines,
			List<Path> completed,
			List<Failure> failures) {
		// The message is built from the arguments before any field is set, so a null completed or
		// failures list throws NullPointerException here. For example, 3 completed out of 5 with 2
		// failures gives "Completed with failures: 3 of 5 baseline(s) completed; 2 failed.
		// Summary: <path>".
		super("Completed with failures: " + completed.size() + " of " + totalBaselines
				+ " baseline(s) completed; " + failures.size() + " failed. Summary: " + summaryPath);
		this.outputFolder = outputFolder;
		this.summaryPath = summaryPath;
		this.totalBaselines = totalBaselines;
		// List.copyOf produces an unmodifiable copy and rejects null elements, so a list holding a
		// null path or failure throws NullPointerException.
		this.completed = List.copyOf(completed);
		this.failures = List.copyOf(failures);
	}

	/// Returns the output folder.
	///
	/// @return output folder
	public Path outputFolder() {
		return outputFolder;
	}

	/// Returns the supplied summary path.
	///
	/// @return summary path
	public Path summaryPath() {
		return summaryPath;
	}

	/// Returns the selected baseline count.
	///
	/// @return selected baseline count
	public int totalBaselines() {
		return totalBaselines;
	}

	/// Returns successfully completed baselines.
	///
	/// @return immutable completed baseline paths
	public List<Path> completed() {
		return completed;
	}

	/// Returns structured failures.
	///
	/// @return immutable baseline failures
	public List<Failure> failures() {
		return failures;
	}

	/// Writes a batch summary as a new JSON file in the output folder.
	///
	/// @param outputFolder report directory
	/// @param status batch status
	/// @param totalBaselines selected baseline count
	/// @param attemptedBaselines attempted baseline count
	/// @param completed completed baselines
	/// @param failures failed baselines
	/// @param completedCases completed parent cases
	/// @param totalCases planned parent cases
	/// @return persisted summary path
	/// @throws IOException if the summary cannot be written
	static Path writeSummary(
			Path outputFolder,
			String status,
			int totalBaselines,
			int attemptedBaselines,
			List<Path> completed,
			List<Failure> failures,
			int completedCases,
			int totalCases) throws IOException {
		// LinkedHashMap keeps insertion order, so the keys reach JsonOutput in the order they are
		// put here.
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("schema", "fwg-batch-summary-v1");
		report.put("applicationVersion", FenraVo.ENGINE_VERSION);
		report.put("status", status);
		report.put("totalBaselines", totalBaselines);
		report.put("attemptedBaselines", attemptedBaselines);
		report.put("completedBaselines", completed.size());
		report.put("failedBaselines", failures.size());
		// Derived rather than passed in: for example, 10 selected and 7 attempted gives 3
		// unattempted. The method does not check that attempted is at most total, so a larger
		// attempted count yields a negative value.
		report.put("unattemptedBaselines", totalBaselines - attemptedBaselines);
		report.put("completedCases", completedCases);
		report.put("totalCases", totalCases);
		report.put("completed", completed.stream().map(Path::toString).toList());
		// Each failure becomes a Map.of entry. Map.of rejects null values, so a Failure with a
		// null stage, type or message makes the write fail with NullPointerException before any
		// file is created.
		report.put("failures", failures.stream()
				.map(failure -> Map.of(
						"baseline", failure.baseline().toString(),
						"stage", failure.stage(),
						"exceptionType", failure.exceptionType(),
						"message", failure.message()))
				.toList());
		// Creates the output folder and any missing parents first; if it already exists, the call
		// does nothing.
		Files.createDirectories(outputFolder);
		// createTempFile makes a new, uniquely named file on each call, so repeated batches into
		// the same folder each get their own summary instead of replacing an earlier one.
		Path summary = Files.createTempFile(outputFolder, "FWG_Batch_Summary_", ".json");
		// The JSON text is written with a trailing newline.
		Files.writeString(summary, JsonOutput.write(report) + "\n");
		return summary;
	}
}
