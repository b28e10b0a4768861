/*
 * How often a scenario-period case is attempted and how long to wait between attempts. Only
 * transient I/O failures are retried: an IOException or UncheckedIOException somewhere in the cause
 * chain, never a cancellation, and only while attempts remain. fromSystemProperties reads the
 * fenravo.retry.* system properties and never throws; an unset, malformed or out-of-range value
 * falls back to the safe default. The policy is recorded in the audit report and run manifest.
 */
package fenravo.execution;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Retry policy for one scenario-period case.
 *
 * @param maxAttempts attempts in total, the first one included (at least 1)
 * @param delay       wait before each retry (not negative)
 */
public record GenerationRetryPolicy(int maxAttempts, Duration delay) {

    public static final String MAX_ATTEMPTS_PROPERTY = "fenravo.retry.maxAttempts";
    public static final String DELAY_MILLIS_PROPERTY = "fenravo.retry.delayMillis";

    public static final int DEFAULT_MAX_ATTEMPTS = 2;
    public static final long DEFAULT_DELAY_MILLIS = 1_000L;
    /** Upper bounds, so a mistyped property cannot hold a run for hours. */
    private static final int MAX_ATTEMPTS_LIMIT = 10;
    private static final long MAX_DELAY_MILLIS = 60_000L;
    /** Cancellation is polled at this interval while waiting. */
    private static final long POLL_MILLIS = 50L;

    public GenerationRetryPolicy {
        Objects.requireNonNull(delay, "delay");
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("At least one attempt is required");
        }
        if (delay.isNegative()) {
            throw new IllegalArgumentException("Retry delay must not be negative");
        }
    }

    public static GenerationRetryPolicy safeDefault() {
        return new GenerationRetryPolicy(DEFAULT_MAX_ATTEMPTS, Duration.ofMillis(DEFAULT_DELAY_MILLIS));
    }

    /** Reads the policy from system properties; any unusable value gives its default. */
    public static GenerationRetryPolicy fromSystemProperties() {
        long attempts = property(MAX_ATTEMPTS_PROPERTY, DEFAULT_MAX_ATTEMPTS, 1, MAX_ATTEMPTS_LIMIT);
        long delayMillis = property(DELAY_MILLIS_PROPERTY, DEFAULT_DELAY_MILLIS, 0, MAX_DELAY_MILLIS);
        return new GenerationRetryPolicy((int) attempts, Duration.ofMillis(delayMillis));
    }

    public String description() {
        if (maxAttempts == 1) {
            return "no retries (1 attempt)";
        }
        return String.format(Locale.ROOT, "%d attempts; %d ms delay; transient I/O failures only",
                maxAttempts, delay.toMillis());
    }

    /**
     * True when the failed attempt was not the last one allowed and the failure is a transient
     * I/O failure.
     */
    public boolean shouldRetry(Exception failure, int attemptNumber) {
        if (failure == null || attemptNumber >= maxAttempts) {
            return false;
        }
        boolean transientIo = false;
        // The chain is walked with a bound, so a cyclic cause chain cannot loop forever.
        Throwable current = failure;
        for (int depth = 0; current != null && depth < 32; depth++) {
            if (current instanceof CancellationException || current instanceof InterruptedException) {
                return false;
            }
            if (current instanceof IOException || current instanceof UncheckedIOException) {
                transientIo = true;
            }
            current = current.getCause();
        }
        return transientIo;
    }

    /** Waits the retry delay, stopping early with CancellationException when cancelled. */
    public void awaitDelay(BooleanSupplier cancellationRequested) throws InterruptedException {
        long deadline = System.nanoTime() + delay.toNanos();
        while (true) {
            if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
                throw new CancellationException("Climate-change generation was cancelled");
            }
            long remainingMillis = (deadline - System.nanoTime()) / 1_000_000L;
            if (remainingMillis <= 0) {
                return;
            }
            Thread.sleep(Math.min(POLL_MILLIS, remainingMillis));
        }
    }

    private static long property(String name, long defaultValue, long min, long max) {
        try {
            String value = System.getProperty(name);
            if (value == null || value.isBlank()) {
                return defaultValue;
            }
            long parsed = Long.parseLong(value.trim());
            return parsed < min || parsed > max ? defaultValue : parsed;
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }
}
