/*
 * Runs a batch of baseline weather files through future weather generation one after another, and
 * builds a pre-run review of the same plan. The review path collects validation issues once, then
 * formats a short summary and a longer detail text from them. The execute path opens one shared
 * climate-data session for all baselines, runs each configuration through the injected runner, and
 * then checks its output with the injected verifier. A failure on one baseline is recorded and the
 * loop moves on, while cancellation is polled between steps and also handed to each generation's
 * execution context. Every progress event goes through publish, which adds timing metrics from a
 * tracker created for that run.
 */
package fenravo.advanced;

import fenravo.FenraVo;
import fenravo.batch.ClimateDataBatchSession;
import fenravo.execution.GenerationCaseProgress;
import fenravo.execution.GenerationExecutionContext;
import fenravo.execution.GenerationPreparationProgress;
import fenravo.execution.GenerationPreparationStage;
import fenravo.execution.GenerationRetryPolicy;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputDirectories;
import fenravo.output.OutputLayout;
import fenravo.request.GenerationRequest;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.uncertainty.UncertaintyVariant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/**
 * Reviews and executes advanced multi-baseline generation plans.
 */
public final class AdvancedRunOrchestrator {
    /** Share of one baseline assigned to source loading and QC preprocessing. */
    private static final double PREPARATION_SHARE = 0.15;

    /**
     * Does the generation for one baseline; the package-private constructors let a caller supply a
     * different runner.
     */
    private final ConfigurationRunner configurationRunner;
    /**
     * Called after each generation that returns normally; an exception here marks the baseline as
     * failed at the OUTPUT_VERIFICATION stage rather than GENERATION.
     */
    private final OutputVerifier outputVerifier;
    /**
     * Nanosecond time source handed to the performance tracker that each execute call creates.
     */
    private final LongSupplier nanoClock;

    /**
     * Wires in the real generator, the file check that every requested scenario-period EPW exists,
     * and the system clock.
     */
    public AdvancedRunOrchestrator() {
        this((configuration, request, executionContext) ->
                        new FenraVo(request, executionContext).run(),
                AdvancedRunOrchestrator::verifyRequestedCases,
                System::nanoTime);
    }

    /**
     * Keeps the system clock and takes the runner and verifier from the caller.
     */
    AdvancedRunOrchestrator(ConfigurationRunner configurationRunner,
                            OutputVerifier outputVerifier) {
        this(configurationRunner, outputVerifier, System::nanoTime);
    }

    /**
     * All three arguments are required; a null one throws NullPointerException naming that
     * argument.
     */
    AdvancedRunOrchestrator(ConfigurationRunner configurationRunner,
                            OutputVerifier outputVerifier,
                            LongSupplier nanoClock) {
        this.configurationRunner =
                Objects.requireNonNull(configurationRunner, "configurationRunner");
        this.outputVerifier =
                Objects.requireNonNull(outputVerifier, "outputVerifier");
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    }

    /**
     * Validates the plan and builds its summary and detailed description.
     */
    public AdvancedRunReview review(AdvancedRunPlan plan, boolean checkOutput) {
        // Issues are computed once and passed to both texts, so the summary's status label and the
        // detail's validation section always agree.
        List<String> issues = validationIssues(plan, checkOutput);
        return new AdvancedRunReview(summary(plan, issues), details(plan, issues), issues);
    }

    /**
     * Reports progress nowhere and builds its own control, so no outside caller holds a handle to
     * request cancellation through it.
     */
    public Path execute(AdvancedRunPlan plan) throws Exception {
        return execute(plan,
                AdvancedRunProgressListener.none(),
                new AdvancedRunControl());
    }

    /**
     * Executes the plan, reporting progress and honouring cooperative
     * cancellation. A failed baseline is recorded and the remaining
     * baselines are still attempted.
     */
    public Path execute(AdvancedRunPlan plan, AdvancedRunProgressListener listener,
                        AdvancedRunControl control) throws Exception {
        Objects.requireNonNull(plan, "plan");
        // A null listener or control is accepted and replaced with a no-op listener or a new
        // control.
        AdvancedRunProgressListener progress = listener == null
                ? AdvancedRunProgressListener.none() : listener;
        AdvancedRunControl runControl = control == null ? new AdvancedRunControl() : control;
        List<AdvancedRunConfiguration> configurations = plan.configurations();
        // An empty plan fails fast here before any progress event, whereas review reports the same
        // condition as an issue instead of throwing.
        if (configurations.isEmpty()) {
            throw new IllegalArgumentException("Select at least one baseline EPW");
        }
        // A new tracker per call, so the timing metrics cover only this run.
        AdvancedRunPerformanceTracker performance =
                new AdvancedRunPerformanceTracker(nanoClock);
        // Read once and shared by every baseline's execution context.
        GenerationRetryPolicy retryPolicy = GenerationRetryPolicy.fromSystemProperties();

        int total = configurations.size();
        // Denominator of every percentage and of the "N of M case(s)" messages; for example, three
        // baselines that each plan 4 EPWs give 12.
        int totalCases = configurations.stream().mapToInt(
                AdvancedRunConfiguration::plannedFutureEpwCount).sum();
        int completedBaselines = 0;
        int completedCases = 0;
        // Sum of planned cases of every baseline already attempted, successful or not, so the
        // progress bar moves past a failed baseline's share too.
        int startedCasesBeforeBaseline = 0;
        int baselinesAttempted = 0;
        List<Path> succeededBaselines = new java.util.ArrayList<>();
        List<AdvancedRunBatchException.Failure> baselineFailures = new java.util.ArrayList<>();
        // Written from inside the case-progress lambda, which cannot change a plain local, and
        // read again after a failure or cancellation.
        AtomicInteger latestCompletedFutureCases = new AtomicInteger();
        // The last baseline entered, kept for the final COMPLETED_WITH_FAILURES or CANCELLED event
        // even after the loop has ended.
        int lastActiveBaseline = 0;
        Path lastActiveSource = null;
        int lastPercent = 0;

        emit(progress, performance, AdvancedRunStage.PREPARING, lastPercent,
                completedBaselines, total, 0, null,
                "Preparing " + total + " baseline EPW(s)");
        try {
            // Checked before the session is opened, so a control that is already cancelled does no
            // data work.
            runControl.throwIfCancellationRequested();
            // One session serves all baselines; try-with-resources closes it before the failure
            // summary is written or the result is returned.
            try (ClimateDataBatchSession climateData = ClimateDataBatchSession.open(
                    plan.outputRoot(), total)) {
                for (int index = 0; index < total; index++) {
                    AdvancedRunConfiguration configuration = configurations.get(index);
                    int baselineOrdinal = index + 1;
                    lastActiveBaseline = baselineOrdinal;
                    lastActiveSource = configuration.baselineEpw();
                    runControl.throwIfCancellationRequested();
                    // Copies of loop state that the callbacks below capture; they must not change
                    // while this baseline runs.
                    int baselineStartedCases = startedCasesBeforeBaseline;
                    lastPercent = percent(baselineStartedCases, totalCases);
                    emit(progress, performance, AdvancedRunStage.GENERATING_BASELINE,
                            lastPercent, completedBaselines, total,
                            baselineOrdinal, configuration.baselineEpw(),
                            "Generating baseline " + baselineOrdinal + " of " + total
                                    + ": " + configuration.baselineEpw().getFileName());
                    // Snapshots so that case and preparation events report the counts as they
                    // stood when this baseline started.
                    int casesBeforeBaseline = completedCases;
                    int completedBaselinesBefore = completedBaselines;
                    int baselinePlannedCases = configuration.plannedFutureEpwCount();
                    // The context gets this baseline's planned case count, the two progress
                    // callbacks, the cancellation poll and the shared retry policy.
                    GenerationExecutionContext executionContext = new GenerationExecutionContext(
                            baselinePlannedCases,
                            caseProgress -> {
                                // Turns the count local to this baseline into an overall count;
                                // taking the max keeps the highest value seen, so a lower, later
                                // report cannot make it go back.
                                int overallCompleted = casesBeforeBaseline
                                        + caseProgress.completedCases();
                                latestCompletedFutureCases.accumulateAndGet(
                                        overallCompleted, Math::max);
                                emitCaseProgress(progress, performance, caseProgress,
                                        casesBeforeBaseline, baselineStartedCases,
                                        baselinePlannedCases, totalCases,
                                        completedBaselinesBefore, total, baselineOrdinal,
                                        configuration.baselineEpw());
                            },
                            preparationProgress -> emitPreparationProgress(
                                    progress, performance, preparationProgress,
                                    casesBeforeBaseline, baselineStartedCases,
                                    baselinePlannedCases, totalCases, completedBaselinesBefore,
                                    total, baselineOrdinal, configuration.baselineEpw()),
                            runControl::cancellationRequested,
                            retryPolicy);

                    // Counted before the run so that a baseline that throws still appears as
                    // attempted in the summary report.
                    baselinesAttempted++;
                    // Names the step that was running when an exception arrives; it switches to
                    // OUTPUT_VERIFICATION just before the verifier is called.
                    String failureStage = "GENERATION";
                    try {
                        configurationRunner.run(configuration,
                                climateData.requestFor(configuration.toGenerationRequest()),
                                executionContext);
                        // On success the count is set to the full planned number for this
                        // baseline, whatever the callbacks last reported.
                        completedCases = casesBeforeBaseline
                                + configuration.plannedFutureEpwCount();
                        latestCompletedFutureCases.set(completedCases);
                        // A cancellation requested during generation stops the run here, before
                        // verification starts.
                        runControl.throwIfCancellationRequested();

                        // Verify the generated outputs before counting the baseline as completed.
                        lastPercent = percent(baselineStartedCases + baselinePlannedCases,
                                totalCases);
                        emit(progress, performance, AdvancedRunStage.VERIFYING_OUTPUT,
                                lastPercent, completedBaselines, total,
                                baselineOrdinal, configuration.baselineEpw(),
                                "Verifying outputs for "
                                        + configuration.baselineEpw().getFileName());
                        // From here on, an exception is recorded against output verification
                        // rather than generation.
                        failureStage = "OUTPUT_VERIFICATION";
                        outputVerifier.verify(configuration);
                        runControl.throwIfCancellationRequested();
                        // A baseline counts as completed only after its outputs pass verification.
                        completedBaselines++;
                        succeededBaselines.add(configuration.baselineEpw());
                        emit(progress, performance, AdvancedRunStage.BASELINE_COMPLETED,
                                lastPercent, completedBaselines, total,
                                baselineOrdinal, configuration.baselineEpw(),
                                "Completed baseline " + baselineOrdinal + " of " + total);
                    } catch (CancellationException cancellation) {
                        throw cancellation;
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and wraps the interrupt in a
                        // CancellationException, so the outer handler treats it like a requested
                        // cancellation.
                        Thread.currentThread().interrupt();
                        CancellationException cancellation =
                                new CancellationException("Batch interrupted");
                        cancellation.initCause(interrupted);
                        throw cancellation;
                    } catch (Exception exception) {
                        // If cancellation was requested, the exception is taken as part of
                        // cancelling: this call throws, and no failure is recorded.
                        runControl.throwIfCancellationRequested();
                        // Record the failure and continue with the remaining
                        // baselines; the summary is written after all of them
                        // have been attempted.
                        baselineFailures.add(new AdvancedRunBatchException.Failure(
                                configuration.baselineEpw(), failureStage,
                                exception.getClass().getName(), exception.toString()));
                        // Keeps the cases the callbacks reported before the failure; for example,
                        // 8 cases done earlier plus 2 of 4 reported here gives 10.
                        completedCases = Math.max(
                                completedCases, latestCompletedFutureCases.get());
                        // The bar jumps to the end of this baseline's share even though the
                        // baseline failed, so later baselines start from the right point.
                        lastPercent = percent(baselineStartedCases + baselinePlannedCases,
                                totalCases);
                        emit(progress, performance, AdvancedRunStage.BASELINE_FAILED,
                                lastPercent, completedBaselines, total,
                                baselineOrdinal, configuration.baselineEpw(),
                                "Failed baseline " + baselineOrdinal + " of " + total
                                        + ": " + configuration.baselineEpw().getFileName()
                                        + ". " + exception
                                        + (baselineOrdinal < total
                                        ? " Continuing with the next baseline."
                                        : ""));
                    }
                    // Advances for both outcomes, which keeps the next baseline's case numbering
                    // and percentages contiguous.
                    startedCasesBeforeBaseline += baselinePlannedCases;
                }
            }
            // Last poll after the session has closed; a cancellation at this point still goes
            // through the cancellation handler below.
            runControl.throwIfCancellationRequested();

            // With any failure the run ends by writing a summary report, publishing a 100%
            // COMPLETED_WITH_FAILURES event and throwing, so no result path is returned.
            if (!baselineFailures.isEmpty()) {
                Path summaryReport = AdvancedRunBatchException.writeSummary(
                        plan.outputRoot(), "COMPLETED_WITH_FAILURES", total,
                        baselinesAttempted, succeededBaselines, baselineFailures,
                        completedCases, totalCases);
                AdvancedRunBatchException batchFailure = new AdvancedRunBatchException(
                        plan.outputRoot(), summaryReport, total,
                        succeededBaselines, baselineFailures);
                publish(progress, performance,
                        new AdvancedRunProgress(AdvancedRunStage.COMPLETED_WITH_FAILURES,
                                100, completedBaselines, total, lastActiveBaseline,
                                lastActiveSource, completedCases, totalCases,
                                0, null, null, null, null, 0, 0,
                                batchFailure.getMessage()));
                throw batchFailure;
            }
            // A single baseline returns its own run folder under its configured layout; several
            // baselines return the shared plan output root.
            AdvancedRunConfiguration first = configurations.get(0);
            Path result = configurations.size() == 1
                    ? OutputDirectories.resolve(first.outputRoot(), first.baselineEpw(),
                            first.outputOptions().layout()).runRoot()
                    : plan.outputRoot();
            // The final event reports every baseline as complete and names the last baseline in
            // the plan.
            emit(progress, performance, AdvancedRunStage.COMPLETED, 100,
                    total, total, total,
                    configurations.get(total - 1).baselineEpw(),
                    "Advanced Climate Change generation completed");
            return result;
        } catch (CancellationException cancellation) {
            // Reached from any cancellation in the try, including ones rethrown from inside the
            // loop; the count takes the highest value any callback reported.
            completedCases = Math.max(completedCases, latestCompletedFutureCases.get());
            String failureSummary = "";
            if (!baselineFailures.isEmpty()) {
                // A report is written only if some baselines had already failed; if writing it
                // fails, that error is attached as suppressed and the cancellation is still
                // thrown.
                try {
                    Path summaryReport = AdvancedRunBatchException.writeSummary(
                            plan.outputRoot(), "CANCELLED", total, baselinesAttempted,
                            succeededBaselines, baselineFailures, completedCases, totalCases);
                    failureSummary = ". Prior failures: " + baselineFailures.size()
                            + ". Summary: " + summaryReport;
                } catch (IOException reportFailure) {
                    cancellation.addSuppressed(reportFailure);
                    failureSummary = ". Could not save batch summary: " + reportFailure;
                }
            }
            // The larger of the last shown percentage and the case-based one, so the bar never
            // moves backwards on cancel.
            publish(progress, performance,
                    new AdvancedRunProgress(AdvancedRunStage.CANCELLED,
                            Math.max(lastPercent, percent(completedCases, totalCases)),
                            completedBaselines, total, lastActiveBaseline, lastActiveSource,
                            completedCases, totalCases,
                            0, null, null, null, null, 0, 0,
                            "Cancellation completed after " + completedCases + " of "
                                    + totalCases + " case(s)" + failureSummary));
            throw cancellation;
        }
    }

    private static void emitCaseProgress(AdvancedRunProgressListener progress,
                                         AdvancedRunPerformanceTracker performance,
                                         GenerationCaseProgress caseProgress,
                                         int casesBeforeBaseline, int baselineStartedCases,
                                         int baselinePlannedCases, int totalCases,
                                         int completedBaselines, int totalBaselines,
                                         int baselineOrdinal, Path baseline) {
        // The generator's own case number is local to this baseline and is shifted by the cases of
        // earlier baselines.
        int overallCompleted = casesBeforeBaseline + caseProgress.completedCases();
        // The switch covers every case stage, so each event has exactly one matching progress
        // stage.
        AdvancedRunStage stage = switch (caseProgress.stage()) {
            case STARTED -> AdvancedRunStage.GENERATING_CASE;
            case RETRYING -> AdvancedRunStage.RETRYING_CASE;
            case COMPLETED -> AdvancedRunStage.CASE_COMPLETED;
        };
        // The default arm covers CASE_COMPLETED, the only stage left after the first two.
        String action = switch (stage) {
            case GENERATING_CASE -> "Generating";
            case RETRYING_CASE -> "Retrying attempt " + caseProgress.attemptNumber()
                    + " of " + caseProgress.maxAttempts() + " for";
            default -> "Completed";
        };
        // The case number is shifted onto the whole batch; with 8 cases started before and local
        // case 3, the text reads "case 11 of 20".
        String message = action + " case "
                + (baselineStartedCases + caseProgress.caseNumber())
                + " of " + totalCases + ": " + caseProgress.climateProduct().displayName()
                + ", " + caseProgress.scenario().trigger() + ", "
                + caseProgress.timeframe().trigger();
        // The generator's retry reason is added only for retries, and only when it is not blank.
        if (stage == AdvancedRunStage.RETRYING_CASE && !caseProgress.message().isBlank()) {
            message += " — " + caseProgress.message();
        }
        // The percentage counts completed cases of this baseline and always includes its whole
        // preparation share.
        publish(progress, performance,
                new AdvancedRunProgress(stage,
                        casePercent(baselineStartedCases, baselinePlannedCases,
                                caseProgress.completedCases(), totalCases),
                        completedBaselines, totalBaselines, baselineOrdinal, baseline,
                        overallCompleted, totalCases,
                        baselineStartedCases + caseProgress.caseNumber(),
                        caseProgress.climateProduct(), caseProgress.scenario(),
                        caseProgress.timeframe(), null, 0, 0, message));
    }

    private static void emitPreparationProgress(AdvancedRunProgressListener progress,
                                                AdvancedRunPerformanceTracker performance,
                                                GenerationPreparationProgress preparation,
                                                int casesBeforeBaseline,
                                                int baselineStartedCases,
                                                int baselinePlannedCases, int totalCases,
                                                int completedBaselines, int totalBaselines,
                                                int baselineOrdinal, Path baseline) {
        // Every preparation stage other than SOLAR_QC is shown as climate-data loading.
        AdvancedRunStage stage = preparation.stage() == GenerationPreparationStage.SOLAR_QC
                ? AdvancedRunStage.SOLAR_QC_PREPROCESSING
                : AdvancedRunStage.LOADING_CLIMATE_DATA;
        // Splits preparation onto one 0–100 scale: solar QC fills 0–35 and loading fills 35–100;
        // loading at 50% gives 35 + 32.5 = 67.5.
        double preparationPercent = preparation.stage()
                == GenerationPreparationStage.SOLAR_QC
                ? preparation.percent() * 0.35
                : 35 + preparation.percent() * 0.65;
        // Converts the preparation position into a percentage of the whole batch.
        int percent = preparationPercent(baselineStartedCases, baselinePlannedCases,
                preparationPercent, totalCases);
        publish(progress, performance,
                new AdvancedRunProgress(stage, percent,
                        completedBaselines, totalBaselines, baselineOrdinal, baseline,
                        casesBeforeBaseline, totalCases, 0,
                        preparation.climateProduct(), null, null,
                        preparation.climateVariable(),
                        preparation.completedVariables(),
                        preparation.totalVariables(),
                        preparation.message()));
    }

    /**
     * Preparation is counted as 15% of this baseline's cases. Example: 8 cases started before, 4
     * planned, preparation 67.5 and 20 in total give 8 + 4 × 0.15 × 0.675 = 8.405, shown as 42%.
     */
    private static int preparationPercent(int baselineStartedCases,
                                          int baselinePlannedCases,
                                          double preparationPercent,
                                          int totalCases) {
        // Guards against dividing by zero when nothing is planned.
        if (totalCases <= 0) {
            return 0;
        }
        double equivalentCases = baselineStartedCases
                + baselinePlannedCases * PREPARATION_SHARE
                * preparationPercent / 100.0;
        return Math.min(100, (int) Math.floor(equivalentCases * 100 / totalCases));
    }

    /**
     * Counts the full preparation share plus 85% of a case for each completed case. With 8 before,
     * 4 planned, 2 done and 20 in total: 8 + 0.6 + 1.7 = 10.3, shown as 51%. With all 4 done the
     * sum is 12, the same 60% that percent gives.
     */
    private static int casePercent(int baselineStartedCases,
                                   int baselinePlannedCases,
                                   int completedFutureCases,
                                   int totalCases) {
        if (totalCases <= 0) {
            return 0;
        }
        double equivalentCases = baselineStartedCases
                + baselinePlannedCases * PREPARATION_SHARE
                + completedFutureCases * (1 - PREPARATION_SHARE);
        return Math.min(100, (int) Math.floor(equivalentCases * 100 / totalCases));
    }

    /**
     * Integer division rounds down: 7 of 12 gives 58. The result is capped at 100 and is 0 when
     * nothing is planned.
     */
    private static int percent(int completedCases, int totalCases) {
        return totalCases <= 0 ? 0
                : Math.min(100, completedCases * 100 / totalCases);
    }

    /**
     * Builds an event that has no case or variable details.
     */
    private static void emit(AdvancedRunProgressListener listener,
                             AdvancedRunPerformanceTracker performance,
                             AdvancedRunStage stage, int percent, int completedBaselines,
                             int totalBaselines, int baselineOrdinal, Path baseline,
                             String message) {
        publish(listener, performance,
                new AdvancedRunProgress(stage, percent, completedBaselines,
                        totalBaselines, baselineOrdinal, baseline, message));
    }

    /**
     * Every event goes through this method, so each one the listener receives carries metrics
     * measured at that moment.
     */
    private static void publish(AdvancedRunProgressListener listener,
                                AdvancedRunPerformanceTracker performance,
                                AdvancedRunProgress progress) {
        AdvancedRunPerformance metrics = performance.measure(
                progress.stage(), progress.percent(),
                progress.completedBaselines(), progress.completedCases(),
                progress.completedVariables(), progress.totalVariables());
        listener.onProgress(progress.withPerformance(metrics));
    }

    /**
     * Collects user-facing messages in a fixed order; more than one can apply at once, and the
     * returned list is unmodifiable.
     */
    private List<String> validationIssues(AdvancedRunPlan plan, boolean checkOutput) {
        List<String> issues = new ArrayList<>();
        // Usability is checked only when the list is not empty, so an empty selection yields one
        // message rather than two.
        if (plan.baselineEpws().isEmpty()) {
            issues.add("Select at least one baseline EPW");
        } else if (!plan.baselinesUsable()) {
            issues.add("One or more selected EPWs are not ready for morphing");
        }
        if (plan.outputRoot() == null) {
            issues.add("Select an output folder");
        }
        // Rejects an output folder inside the baseline folder, where generated EPWs could be
        // picked up as inputs next time.
        if (plan.baselineFolder() != null && plan.outputRoot() != null
                && plan.outputRoot().toAbsolutePath().normalize()
                .startsWith(plan.baselineFolder())) {
            issues.add("Choose an output folder outside the selected baseline folder "
                    + "to avoid processing generated EPWs as inputs");
        }
        if (plan.climateModels().isEmpty()) {
            issues.add("Select at least one installed climate model");
        }
        if (plan.scenarios().isEmpty()) {
            issues.add("Select at least one climate scenario");
        }
        if (plan.timeframes().isEmpty()) {
            issues.add("Select at least one future period");
        }
        if (plan.temperatureAdjustment().active()
                && plan.uncertaintyVariant() != UncertaintyVariant.CENTRAL) {
            issues.add("Use either custom seasonal temperature spread or a general "
                    + "uncertainty variant, not both");
        }
        // When checkOutput is true, review creates the output folder on disk before it tests
        // whether the folder is writable.
        if (checkOutput && plan.outputRoot() != null) {
            try {
                Files.createDirectories(plan.outputRoot());
                if (!Files.isWritable(plan.outputRoot())) {
                    issues.add("The output folder is not writable");
                }
            } catch (IOException exception) {
                issues.add("The output folder cannot be created: " + exception.getMessage());
            }
        }
        // With more than one baseline, any layout other than per-run organized is reported as an
        // issue.
        if (plan.baselineEpws().size() > 1
                && plan.outputOptions().layout() != OutputLayout.PER_RUN_ORGANIZED) {
            issues.add("Multiple EPWs require the Per-run organized output layout "
                    + "to prevent overwritten artifacts");
        }
        // Two baselines that resolve to the same run folder, such as EPWs with equal names in the
        // same subfolder, make the distinct count smaller than the list size.
        if (plan.outputRoot() != null && plan.baselineEpws().size() > 1
                && plan.outputOptions().layout() == OutputLayout.PER_RUN_ORGANIZED) {
            long distinctRuns = plan.baselineEpws().stream()
                    .map(epw -> OutputDirectories.resolve(plan.outputRootFor(epw),
                            epw, plan.outputOptions().layout()).runRoot())
                    .distinct()
                    .count();
            if (distinctRuns != plan.baselineEpws().size()) {
                issues.add("Selected EPWs would use duplicate output run folders; "
                        + "rename colliding files within the same subfolder");
            }
        }
        return List.copyOf(issues);
    }

    private String summary(AdvancedRunPlan plan, List<String> issues) {
        // Scenario-period combinations per baseline and model; the planned EPW total shown further
        // down comes from the plan itself.
        int cases = plan.scenarios().size() * plan.timeframes().size();
        return "Baselines\n"
                + (plan.baselineEpws().isEmpty() ? "Not selected"
                : plan.baselineEpws().size() + " selected")
                + "\n\nClimate models\n"
                + plan.climateModels().size() + " selected\n"
                + plan.modelOutputMode()
                + "\n\nFuture cases\n"
                + plan.scenarios().size() + " scenarios × "
                + plan.timeframes().size() + " periods\n"
                + cases + " combinations"
                + "\n\nTemperature spread\n"
                + plan.temperatureSpreadBasis().displayName() + "\n"
                + "Winter " + formatSigma(plan.temperatureAdjustment().winterSigma())
                + ", summer " + formatSigma(plan.temperatureAdjustment().summerSigma())
                + "\n\nPlanned future EPWs\n"
                + plan.plannedFutureEpwCount()
                + "\n\nStatus\n" + readinessLabel(issues);
    }

    /**
     * Builds the long review text in sections, ending with the validation issues and method
     * warnings.
     */
    private String details(AdvancedRunPlan plan, List<String> issues) {
        StringBuilder text = new StringBuilder();
        text.append("BASELINES\n");
        if (plan.baselineEpws().isEmpty()) {
            text.append("• Not selected\n");
        } else {
            plan.baselineEpws().forEach(path -> text.append("• ").append(path).append('\n'));
        }
        // The soil preset line is added only when a preset is set; all other lines always appear,
        // some as "Not selected" or empty.
        text.append("• Validation: ").append(plan.baselinesUsable() ? "ready" : "not ready")
                .append("\n\nCLIMATE MODELS\n")
                .append("• Selected: ").append(plan.climateModels().size()).append("\n")
                .append("• Product: ").append(plan.modelOutputMode()).append("\n")
                .append("• Temperature spread basis: ")
                .append(plan.temperatureSpreadBasis().displayName()).append("\n\n")
                .append("FUTURE CASES\n")
                .append("• Scenarios: ").append(ClimateScenario.triggers(plan.scenarios())).append("\n")
                .append("• Periods: ").append(ClimateTimeframe.triggers(plan.timeframes())).append("\n")
                .append("• General signal variant: ")
                .append(plan.uncertaintyVariant().displayName()).append("\n")
                .append("• Winter temperature multiplier: ")
                .append(formatSigma(plan.temperatureAdjustment().winterSigma())).append("\n")
                .append("• Summer temperature multiplier: ")
                .append(formatSigma(plan.temperatureAdjustment().summerSigma())).append("\n")
                .append("• Monthly multipliers: ").append(monthlyPlainText(plan)).append("\n\n")
                .append("METHODS\n")
                .append("• Climate-grid interpolation method: ")
                .append(gridMethodName(plan.gridInterpolation())).append("\n")
                .append("• Morphing method: ")
                .append(plan.morphingMethod().displayName()).append("\n")
                .append("• ").append(plan.solarQcPolicy().summary()).append("\n")
                .append("• Solar decomposition method: ")
                .append(plan.decompositionModel().displayName()).append("\n")
                .append("• Illuminance method: ")
                .append(plan.illuminanceModel().displayName()).append("\n")
                .append("• Wind-speed rounding: ").append(plan.windSpeedRounding()).append("\n")
                .append("• Opaque sky-cover rounding: ")
                .append(plan.opaqueSkyCoverRounding()).append("\n")
                .append("• Total sky-cover rounding: ")
                .append(plan.cloudCoverRounding()).append("\n")
                .append("• Ground-temperature method: ")
                .append(plan.groundOptions().method().displayName()).append("\n")
                .append(plan.groundOptions().soilPreset() == null ? ""
                        : "• Soil preset: " + plan.groundOptions().soilPreset().displayName()
                        + " (" + plan.groundOptions().soilPreset().diffusivityM2S()
                        + " m²/s)\n")
                .append("• Infrared radiation method: ")
                .append(plan.infraredModel().displayName()).append("\n")
                .append("OUTPUT\n")
                .append("• Destination: ")
                .append(plan.outputRoot() == null ? "Not selected" : plan.outputRoot()).append("\n")
                .append("• Layout: ").append(plan.outputOptions().layout()).append("\n")
                .append("• Profile: ").append(plan.outputOptions().profile()).append("\n")
                .append("• Planned future EPWs: ").append(plan.plannedFutureEpwCount()).append("\n\n")
                .append("VALIDATION\n");
        // A check mark appears only when the issue list is empty; otherwise each issue gets its
        // own line.
        if (issues.isEmpty()) {
            text.append("✓ No blocking problems detected.\n");
        } else {
            issues.forEach(issue -> text.append("✕ ").append(issue).append('\n'));
        }
        // These warnings are added whether or not there are blocking issues.
        if (plan.morphingMethod() == MorphingMethod.DISTRIBUTION_AWARE) {
            text.append("⚠ Distribution-aware morphing is experimental.\n");
        }
        if (plan.illuminanceModel() == IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY) {
            text.append("⚠ Source-calibrated illuminance requires adequate baseline photometry.\n");
        }
        return text.toString();
    }

    /**
     * The multipliers depend on the plan's preview latitude; each value is paired with a month
     * label in list order.
     */
    private static String monthlyPlainText(AdvancedRunPlan plan) {
        double[] values = plan.temperatureAdjustment()
                .monthlyMultipliers(plan.previewLatitude());
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                text.append(", ");
            }
            text.append(months[index]).append('=')
                    .append(formatSigma(values[index]));
        }
        return text.toString();
    }

    /**
     * The ready label appears only when there are no issues; otherwise it shows how many issues
     * remain.
     */
    private static String readinessLabel(List<String> issues) {
        return issues.isEmpty() ? "Ready to validate and generate"
                : issues.size() + " required item(s) remain";
    }

    /**
     * Always shows a sign and one decimal with a dot separator, whatever the default locale: 0.5
     * becomes "+0.5σ" and -1 becomes "-1.0σ".
     */
    private static String formatSigma(double value) {
        return String.format(Locale.ROOT, "%+.1fσ", value);
    }

    /**
     * A null method shows as an empty string in the details.
     */
    private static String gridMethodName(GridInterpolationMethod method) {
        return method == null ? "" : method.displayName();
    }

    /**
     * Default verifier: it resolves the run folder the same way execute does for a single
     * baseline, and fails if any scenario-period pair has no matching EPW.
     */
    private static void verifyRequestedCases(AdvancedRunConfiguration configuration) throws IOException {
        Path runFolder = OutputDirectories.resolve(configuration.outputRoot(),
                configuration.baselineEpw(), configuration.outputOptions().layout()).runRoot();
        if (!containsRequestedCases(runFolder, configuration.scenarios(),
                configuration.timeframes())) {
            throw new IllegalStateException("Future Weather Generator finished without "
                    + "creating every requested scenario-period output for "
                    + configuration.baselineEpw().getFileName()
                    + ". Review the audit report and application log.");
        }
    }

    /**
     * Returns false when the folder is missing; otherwise every scenario-period pair needs at
     * least one EPW file whose name holds both triggers.
     */
    private static boolean containsRequestedCases(Path runFolder,
                                                  Iterable<ClimateScenario> scenarios,
                                                  Iterable<ClimateTimeframe> timeframes)
            throws IOException {
        if (!Files.isDirectory(runFolder)) {
            return false;
        }
        List<String> files;
        // Searches at most five directory levels below the run folder, lowercases file names, and
        // keeps only .epw files; the stream is closed after the list is collected.
        try (Stream<Path> paths = Files.walk(runFolder, 5)) {
            files = paths.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT))
                    .filter(name -> name.endsWith(".epw"))
                    .toList();
        }
        // Stops at the first pair with no match; with no scenarios or no timeframes, the loop
        // finds nothing missing and returns true.
        for (ClimateScenario scenario : scenarios) {
            for (ClimateTimeframe timeframe : timeframes) {
                boolean found = files.stream().anyMatch(name -> name.contains(scenario.trigger())
                        && name.contains(timeframe.trigger()));
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Generation step for one baseline, given the request produced by the shared climate-data
     * session and the per-baseline execution context.
     */
    @FunctionalInterface
    interface ConfigurationRunner {
        void run(AdvancedRunConfiguration configuration,
                 GenerationRequest request,
                 GenerationExecutionContext executionContext) throws Exception;
    }

    /**
     * Check run after each successful generation; any exception it throws is recorded as an
     * OUTPUT_VERIFICATION failure.
     */
    @FunctionalInterface
    interface OutputVerifier {
        void verify(AdvancedRunConfiguration configuration) throws Exception;
    }
}
