/*
 * Turns elapsed time on an injected nanosecond clock into a progress snapshot: elapsed time, a
 * linear remaining-time estimate from the percent done, and one throughput figure whose unit
 * depends on the stage and on which counts are positive. The start of the current variable-loading
 * pass and the last variable count are mutable and shared between calls, so measure is
 * synchronized.
 */
package fenravo.advanced;

import java.time.Duration;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Produces throughput metrics from elapsed time for the current stage.
 */
final class AdvancedRunPerformanceTracker {
  private final LongSupplier nanoClock;
  private final long startNanos;
  private long variableStageStartNanos;
  private int lastCompletedVariables;

  /**
   * The clock is read once here, and every later elapsed time is measured from this instant.
   */
  AdvancedRunPerformanceTracker(LongSupplier nanoClock) {
    this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    this.startNanos = nanoClock.getAsLong();
    this.variableStageStartNanos = startNanos;
  }

  synchronized AdvancedRunPerformance measure(
      AdvancedRunStage stage,
      int percent,
      int completedBaselines,
      int completedCases,
      int completedVariables,
      int totalVariables) {
    // A clock reading earlier than the start is clamped to zero elapsed, which then reports no
    // throughput.
    long elapsedNanos = Math.max(0L, nanoClock.getAsLong() - startNanos);
    Duration elapsed = Duration.ofNanos(elapsedNanos);
    Duration remaining = estimateRemaining(elapsedNanos, percent);
    double elapsedSeconds = elapsedNanos / 1_000_000_000.0d;
    if (elapsedSeconds <= 0.0d) {
      return new AdvancedRunPerformance(elapsed, remaining, 0.0d, AdvancedThroughputUnit.NONE);
    }
    if (stage == AdvancedRunStage.LOADING_CLIMATE_DATA && totalVariables > 0) {
      long now = startNanos + elapsedNanos;
      // A count lower than the last one starts a new loading pass, so the rate restarts from now;
      // until that happens it is measured from construction.
      if (completedVariables < lastCompletedVariables) {
        variableStageStartNanos = now;
      }
      lastCompletedVariables = completedVariables;
      double variableSeconds =
          Math.max(0.0d, (now - variableStageStartNanos) / 1_000_000_000.0d);
      double throughput = variableSeconds <= 0.0d
          ? 0.0d : completedVariables / variableSeconds;
      return new AdvancedRunPerformance(
          elapsed, remaining, throughput,
          throughput > 0.0d
              ? AdvancedThroughputUnit.CLIMATE_VARIABLES_PER_SECOND
              : AdvancedThroughputUnit.NONE);
    }
    if ((stage == AdvancedRunStage.GENERATING_CASE
        || stage == AdvancedRunStage.CASE_COMPLETED) && completedCases > 0) {
      // Example: 3 cases after 90 seconds give 3 × 60 / 90 = 2.0 cases per minute.
      return new AdvancedRunPerformance(
          elapsed, remaining, completedCases * 60.0d / elapsedSeconds,
          AdvancedThroughputUnit.SCENARIO_CASES_PER_MINUTE);
    }
    if (completedBaselines > 0) {
      return new AdvancedRunPerformance(
          elapsed, remaining, completedBaselines * 3_600.0d / elapsedSeconds,
          AdvancedThroughputUnit.BASELINES_PER_HOUR);
    }
    return new AdvancedRunPerformance(elapsed, remaining, 0.0d, AdvancedThroughputUnit.NONE);
  }

  private static Duration estimateRemaining(long elapsedNanos, int percent) {
    // Percent outside 1..99 gives no estimate.
    if (percent <= 0 || percent >= 100 || elapsedNanos <= 0L) {
      return Duration.ZERO;
    }
    // Example: 120 s elapsed at 25 percent gives 120 × 75 / 25 = 360 s remaining; the cap keeps
    // the cast to long in range.
    double estimated = elapsedNanos * (100.0d - percent) / percent;
    long bounded = (long) Math.min(estimated, Duration.ofDays(365).toNanos());
    return Duration.ofNanos(Math.max(0L, bounded));
  }
}
