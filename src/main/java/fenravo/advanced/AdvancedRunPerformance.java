/*
 * Carries elapsed time, an optional remaining-time estimate and an optional throughput, and turns
 * them into the short suffix shown after the progress status. Zero values and the NONE unit act as
 * "not available" markers instead of nulls. The availability methods test those markers, and
 * displaySuffix uses them to decide which parts to print.
 */
package fenravo.advanced;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

/// Runtime performance and completion estimate for Advanced Climate Change.
///
/// A [Duration#ZERO] remaining-time value means the completion estimate is unavailable and should not be displayed.
/// A zero throughput or a [AdvancedThroughputUnit#NONE] unit likewise means that no throughput is available.
public record AdvancedRunPerformance(
		Duration elapsed,
		Duration estimatedRemaining,
		double throughput,
		AdvancedThroughputUnit throughputUnit) {

	/// Creates an immutable performance value.
	///
	/// @throws IllegalArgumentException if a supplied duration is negative, or if the throughput is negative or not
	/// finite
	/// @throws NullPointerException if elapsed is `null`
	public AdvancedRunPerformance {
		// Only elapsed is required. A null remaining time becomes zero (estimate unavailable), and
		// a null unit becomes NONE.
		elapsed = Objects.requireNonNull(elapsed, "elapsed");
		estimatedRemaining = estimatedRemaining == null ? Duration.ZERO : estimatedRemaining;
		throughputUnit = throughputUnit == null ? AdvancedThroughputUnit.NONE : throughputUnit;
		// NaN and infinities fail the isFinite test, so they are rejected along with negative
		// rates and durations.
		if (elapsed.isNegative() || estimatedRemaining.isNegative() || !Double.isFinite(throughput)
				|| throughput < 0.0) {
			throw new IllegalArgumentException("Performance metrics must be finite and nonnegative");
		}
	}

	/// Returns a value with no performance metrics.
	///
	/// @return unavailable performance metrics
	public static AdvancedRunPerformance unavailable() {
		return new AdvancedRunPerformance(Duration.ZERO, Duration.ZERO, 0.0,
				AdvancedThroughputUnit.NONE);
	}

	/// Returns whether a finished-time estimate is available for display.
	///
	/// @return `true` when the remaining duration is nonzero; `false` otherwise
	public boolean estimatedCompletionAvailable() {
		// An estimate of exactly zero is treated as unavailable, so a run that is about to finish
		// shows no remaining time.
		return !estimatedRemaining.isZero();
	}

	/// Returns whether generation throughput is available for display.
	///
	/// @return `true` only when both a unit and a positive observed rate are available; `false` otherwise
	public boolean throughputAvailable() {
		// Both a real unit and a positive rate are needed. A rate with unit NONE, or a zero rate,
		// prints nothing.
		return throughputUnit != AdvancedThroughputUnit.NONE && throughput > 0.0;
	}

	/// Returns the compact performance suffix appended to the progress status.
	///
	/// @return throughput and remaining time, or a blank suffix when both estimates are unavailable
	public String displaySuffix() {
		StringBuilder text = new StringBuilder();
		// Throughput is printed with two decimals in Locale.ROOT, so the decimal separator is
		// always a dot.
		if (throughputAvailable()) {
			text.append(String.format(Locale.ROOT, "%.2f %s", throughput, throughputUnit.label()));
		}
		if (estimatedCompletionAvailable()) {
			// The separator is added only when throughput came first. Output is "12.50 <label>;
			// estimated remaining 1m 30s", one part alone, or an empty string.
			if (!text.isEmpty()) {
				text.append("; ");
			}
			text.append("estimated remaining ").append(formatDuration(estimatedRemaining));
		}
		return text.toString();
	}

	/// Formats a duration as seconds, minutes, or hours; negative durations are shown as zero.
	///
	/// @param duration duration to format
	/// @return compact duration text
	/// @throws NullPointerException if duration is `null`
	static String formatDuration(Duration duration) {
		// toSeconds drops fractions of a second, and Math.max turns negative values into zero. For
		// example, 3725 s gives hours 1, minutes 125 / 60 = 2, remainder 5, and prints "1h 02m"
		// with the seconds dropped. 90 s prints "1m 30s", and 45 s prints "45s".
		long seconds = Math.max(0L, duration.toSeconds());
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		long remainder = seconds % 60L;
		if (hours > 0L) {
			return String.format(Locale.ROOT, "%dh %02dm", hours, minutes);
		}
		if (minutes > 0L) {
			return String.format(Locale.ROOT, "%dm %02ds", minutes, remainder);
		}
		return remainder + "s";
	}
}
