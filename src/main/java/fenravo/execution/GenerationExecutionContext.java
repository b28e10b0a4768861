/*
 * Coordinates one generation run: it counts final-output cases, publishes case and preparation
 * progress to listeners, checks cancellation, holds the retry policy and collects per-case
 * failures from concurrent workers. A worker calls beforeCase to get a token, runs the case,
 * possibly through the retrier, and then calls afterCase with that token. Failures go to
 * recordFailure, and throwIfFailures raises them all at the end. Counters are atomic and failures
 * sit in a concurrent queue, while case events are sent under one lock.
 */
package fenravo.execution;

import fenravo.ModelType;
import fenravo.scenario.ClimateGenerationTarget;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Thread-safe progress, cancellation, and failure aggregation for one
 * generation run.
 */
public final class GenerationExecutionContext {

    /**
     * False only for the none() instance, where every case gets an unreported token and no
     * listener is called.
     */
    private final boolean progressEnabled;
    private final int totalCases;
    private final GenerationCaseProgressListener caseListener;
    private final GenerationPreparationProgressListener preparationListener;
    private final BooleanSupplier cancellationRequested;
    private final GenerationRetryPolicy retryPolicy;
    private final AtomicInteger startedCases = new AtomicInteger();
    private final AtomicInteger completedCases = new AtomicInteger();
    private final ConcurrentLinkedQueue<GenerationCaseFailure> failures = new ConcurrentLinkedQueue<>();
    /**
     * Held while a counter changes and its event is sent, so case listeners receive case numbers
     * and completed counts in the order they were taken, one callback at a time.
     */
    private final Object eventLock = new Object();

    private GenerationExecutionContext() {
        progressEnabled = false;
        // With an unlimited total and progress off, the none() context never enforces a case
        // count, and cancellation there comes only from thread interruption.
        totalCases = Integer.MAX_VALUE;
        caseListener = GenerationCaseProgressListener.none();
        preparationListener = GenerationPreparationProgressListener.none();
        cancellationRequested = () -> false;
        retryPolicy = GenerationRetryPolicy.fromSystemProperties();
    }

    /** Variant without a preparation listener. */
    public GenerationExecutionContext(
            int totalCases,
            GenerationCaseProgressListener listener,
            BooleanSupplier cancellationRequested) {
        this(totalCases, listener, GenerationPreparationProgressListener.none(), cancellationRequested,
                GenerationRetryPolicy.fromSystemProperties());
    }

    public GenerationExecutionContext(
            int totalCases,
            GenerationCaseProgressListener caseListener,
            GenerationPreparationProgressListener preparationListener,
            BooleanSupplier cancellationRequested) {
        this(totalCases, caseListener, preparationListener, cancellationRequested,
                GenerationRetryPolicy.fromSystemProperties());
    }

    public GenerationExecutionContext(
            int totalCases,
            GenerationCaseProgressListener caseListener,
            GenerationPreparationProgressListener preparationListener,
            BooleanSupplier cancellationRequested,
            GenerationRetryPolicy retryPolicy) {
        // At least one case is required because every progress event is validated against
        // totalCases.
        if (totalCases < 1) {
            throw new IllegalArgumentException("Total cases must be positive");
        }
        this.progressEnabled = true;
        this.totalCases = totalCases;
        // Null listeners, a null cancellation supplier or a null policy are replaced by no-op or
        // default values, so later code never has to null-check them.
        this.caseListener = caseListener == null
                ? GenerationCaseProgressListener.none() : caseListener;
        this.preparationListener = preparationListener == null
                ? GenerationPreparationProgressListener.none() : preparationListener;
        this.cancellationRequested = cancellationRequested == null ? () -> false : cancellationRequested;
        this.retryPolicy = retryPolicy == null
                ? GenerationRetryPolicy.fromSystemProperties() : retryPolicy;
    }

    public static GenerationExecutionContext none() {
        return new GenerationExecutionContext();
    }

    /**
     * Publishes preparation progress between cancellation checks. Preparation
     * events never increment case completion.
     */
    public void reportPreparation(GenerationPreparationProgress progress) {
        Objects.requireNonNull(progress, "progress");
        // Cancellation is checked both before and after the listener, so a request made while the
        // listener runs stops the caller right away.
        checkCancellation();
        if (progressEnabled) {
            preparationListener.onProgress(progress);
        }
        checkCancellation();
    }

    /** String-product variant. */
    public GenerationCaseToken beforeCase(
            String climateProduct,
            ClimateScenario scenario,
            ClimateTimeframe timeframe,
            boolean finalOutputCase) {
        return beforeCase(ClimateProductId.parse(climateProduct),
                new ClimateGenerationTarget(scenario, timeframe), finalOutputCase);
    }

    /** Preset-model variant. */
    public GenerationCaseToken beforeCase(
            ModelType climateProduct,
            ClimateScenario scenario,
            ClimateTimeframe timeframe,
            boolean finalOutputCase) {
        return beforeCase(ClimateProductId.of(climateProduct),
                new ClimateGenerationTarget(scenario, timeframe), finalOutputCase);
    }

    public GenerationCaseToken beforeCase(
            String climateProduct,
            ClimateGenerationTarget target,
            boolean finalOutputCase) {
        return beforeCase(ClimateProductId.parse(climateProduct), target, finalOutputCase);
    }

    public GenerationCaseToken beforeCase(
            ModelType climateProduct,
            ClimateGenerationTarget target,
            boolean finalOutputCase) {
        return beforeCase(ClimateProductId.of(climateProduct), target, finalOutputCase);
    }

    public GenerationCaseToken beforeCase(
            ClimateProductId climateProduct,
            ClimateGenerationTarget target,
            boolean finalOutputCase) {
        checkCancellation();
        Objects.requireNonNull(climateProduct, "climateProduct");
        Objects.requireNonNull(target, "target");
        // Non-final cases and disabled progress take no case number and emit nothing, so only
        // final outputs count toward totalCases.
        if (!progressEnabled || !finalOutputCase) {
            return GenerationCaseToken.internal(climateProduct, target.scenario(), target.timeframe());
        }
        synchronized (eventLock) {
            int caseNumber = startedCases.incrementAndGet();
            // The counter is bumped before the check, so a surplus call leaves startedCases above
            // totalCases and throws without emitting an event.
            if (caseNumber > totalCases) {
                throw new IllegalStateException("Generated more final cases than planned");
            }
            // The STARTED event reports the completed count at this moment; with 2 of 5 cases
            // done, case 4 starts with completedCases 2.
            caseListener.onProgress(new GenerationCaseProgress(
                    GenerationCaseStage.STARTED, caseNumber, completedCases.get(), totalCases,
                    climateProduct, target.scenario(), target.timeframe()));
            return new GenerationCaseToken(true, caseNumber, climateProduct, target.scenario(), target.timeframe());
        }
    }

    public void afterCase(GenerationCaseToken token) {
        Objects.requireNonNull(token, "token");
        // Unreported tokens only check cancellation; they never touch the completed counter.
        if (!token.reported()) {
            checkCancellation();
            return;
        }
        synchronized (eventLock) {
            // Completion order can differ from start order, so the completed count here need not
            // equal token.caseNumber.
            int completed = completedCases.incrementAndGet();
            caseListener.onProgress(new GenerationCaseProgress(
                    GenerationCaseStage.COMPLETED, token.caseNumber(), completed, totalCases,
                    token.climateProduct(), token.scenario(), token.timeframe()));
        }
        // The cancellation check runs after the event, so the completion is reported even if the
        // run was cancelled in the meantime.
        checkCancellation();
    }

    /** Reports an upcoming retry without incrementing the final-case counter. */
    public void reportRetry(
            GenerationCaseToken token,
            int attemptNumber,
            int maxAttempts,
            Throwable cause) {
        Objects.requireNonNull(token, "token");
        // Retries of unreported cases emit nothing; reported retries leave both counters
        // unchanged.
        if (!token.reported() || !progressEnabled) {
            return;
        }
        // Without a cause message, the event text defaults to "Transient I/O failure".
        String message = cause == null || cause.getMessage() == null
                ? "Transient I/O failure" : cause.getMessage();
        synchronized (eventLock) {
            caseListener.onProgress(new GenerationCaseProgress(
                    GenerationCaseStage.RETRYING, token.caseNumber(), completedCases.get(), totalCases,
                    token.climateProduct(), token.scenario(), token.timeframe(),
                    attemptNumber, maxAttempts, message));
        }
    }

    public GenerationRetryPolicy retryPolicy() {
        return retryPolicy;
    }

    public boolean cancellationRequested() {
        // Thread interruption counts as cancellation; isInterrupted reads the flag without
        // clearing it, so the interrupt stays visible to later checks.
        return cancellationRequested.getAsBoolean() || Thread.currentThread().isInterrupted();
    }

    public void recordFailure(
            String climateProduct,
            ClimateGenerationTarget target,
            Throwable cause) {
        recordFailure(ClimateProductId.parse(climateProduct), target, cause);
    }

    public void recordFailure(
            ModelType climateProduct,
            ClimateGenerationTarget target,
            Throwable cause) {
        recordFailure(ClimateProductId.of(climateProduct), target, cause);
    }

    public void recordFailure(
            ClimateProductId climateProduct,
            ClimateGenerationTarget target,
            Throwable cause) {
        Objects.requireNonNull(climateProduct, "climateProduct");
        Objects.requireNonNull(target, "target");
        // The cause's message becomes the failure message; GenerationCaseFailure fills in null or
        // blank text.
        String message = cause == null ? null : cause.getMessage();
        failures.add(new GenerationCaseFailure(climateProduct, target, message, cause));
    }

    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    public List<GenerationCaseFailure> failures() {
        // Returns a sorted, unmodifiable snapshot ordered by product identifier text, then
        // timeframe declaration order, then scenario declaration order, regardless of the order in
        // which workers recorded the failures.
        return failures.stream()
                .sorted(Comparator
                        .comparing(GenerationCaseFailure::climateProduct)
                        .thenComparing(failure -> failure.target().timeframe().ordinal())
                        .thenComparing(failure -> failure.target().scenario().ordinal()))
                .toList();
    }

    public void throwIfFailures() {
        List<GenerationCaseFailure> snapshot = failures();
        if (!snapshot.isEmpty()) {
            // The exception gets the sorted snapshot and no report path; failures stay in the
            // queue, so a later call throws again.
            throw new GenerationCaseBatchException(snapshot);
        }
    }

    public void checkCancellation() {
        if (cancellationRequested()) {
            throw new CancellationException("Climate-change generation was cancelled");
        }
    }

    public int completedCases() {
        return completedCases.get();
    }

    public int totalCases() {
        return totalCases;
    }
}
