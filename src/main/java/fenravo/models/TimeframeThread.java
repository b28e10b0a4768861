/*
 * Runs one generation case (one climate model, scenario, timeframe and uncertainty variant) as a
 * Runnable. run asks the execution context for a case token, registers a named output thread, and
 * hands each attempt to GenerationCaseRetrier, which calls executeAttempt; the completion latch is
 * counted down on every exit path. executeAttempt builds a new morphed EPW and applies the
 * uncertainty service to the interpolated climate signal. Outside ensemble mode it morphs the
 * weather and stages the weather, stat, comparison, audit and manifest files in one
 * GenerationOutputTransaction, committed only after every write has succeeded. Two StringBuffers
 * collect warnings and progress text from every step and feed the error logger and transcript once
 * the commit is done.
 */
package fenravo.models;

import fenravo.FenraVo;
import fenravo.distribution.DistributionRuntime;
import fenravo.epw.EPW;
import fenravo.epw.EpwArtifactWriter;
import fenravo.epw.EpwComparisonCsv;
import fenravo.epw.EpwComparisonInput;
import fenravo.epw.EpwWriter;
import fenravo.epw.PhotometricAudit;
import fenravo.epw.SerializedWeatherValidator;
import fenravo.epw.otherfiles.FileType;
import fenravo.epw.otherfiles.Portugal_CSV;
import fenravo.epw.otherfiles.Spain_MET;
import fenravo.execution.GenerationCaseRetrier;
import fenravo.execution.GenerationCaseToken;
import fenravo.execution.GenerationExecutionContext;
import fenravo.functions.longwave.InfraredModel;
import fenravo.json.JsonOutput;
import fenravo.logging.MorphingErrorLogger;
import fenravo.logging.ProcessingTranscript;
import fenravo.logging.ThreadSafeOutput;
import fenravo.morphing.MorphingMethod;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;
import fenravo.output.OutputDirectories;
import fenravo.output.OutputOptions;
import fenravo.output.OutputRuntime;
import fenravo.output.OutputSourceGuard;
import fenravo.scenario.ClimateGenerationTarget;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.uncertainty.ScenarioManifest;
import fenravo.uncertainty.ScenarioManifestWriter;
import fenravo.uncertainty.ScenarioUncertaintyConfiguration;
import fenravo.uncertainty.ScenarioUncertaintyService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

/**
 * The TimeframeThread class implements a runnable process for generating future weather data
 * based on specific climate change scenarios and a timeframe.
 *
 * It manages the process of dynamically morphing weather data from EPW files using the specified
 * climate model, scenario, timeframe, and output settings. The process involves interpolating
 * climate variables, generating output files in different formats, and managing output options,
 * such as error logging and comparisons between the original and morphed weather files.
 */
public class TimeframeThread implements Runnable {

    /**
     * When true, executeAttempt writes only the optional grid point table and skips morphing and
     * all weather outputs; the negated value is also passed to beforeCase.
     */
    private final boolean ENSEMBLE; // Flag to determine if ensemble mode is enabled
    /**
     * Chooses both the output extension and the writer; only EPW, SPAIN_MET and PORTUGAL_CSV are
     * handled, and any other value ends the attempt with an AssertionError.
     */
    private final FileType OUTPUT_FILE_TYPE; // The format of the output file (e.g., EPW, MET, CSV)

    /**
     * Passed unchanged to the morphing step and recorded in the scenario manifest.
     */
    private final float TEMP_WINTER_SD_SHIFT; // Standard deviation shift for winter temperature adjustments

    private final float TEMP_SUMMER_SD_SHIFT; // Standard deviation shift for summer temperature adjustments

    /**
     * Base folder given to MorphingErrorLogger and ProcessingTranscript; weather files and reports
     * are placed through outputDirectories instead.
     */
    private final String PATH_OUTPUT_FOLDER; // Directory where the output files will be saved

    /**
     * Passed to the constructor of the morphed EPW.
     */
    private final boolean EPW_VARIABLE_LIMITS; // Flag to apply variable limits during EPW processing

    private final ClimateGenerationTarget target; // Climate generation combination

    private final ClimateModel model; // The climate model being used for data generation

    /**
     * Passed as-is to Morphing.createMorphedEPWFile; nothing here checks its range.
     */
    private final float numberOfHoursToSmooth; // The number of hours for temporal smoothing of climate variables

    /**
     * Counted down exactly once per run, whether the case is cancelled before it starts, succeeds
     * or fails, so a thread waiting on the latch is never left blocked by this case.
     */
    private final CountDownLatch completionLatch; // Latch to track completion of the thread process

    /**
     * Adds a staged original-versus-morphed comparison CSV to the output transaction.
     */
    private final boolean SAVE_EPW_COMPARISON; // Flag to save comparisons between original and morphed EPW files

    private final boolean SAVE_ERRORS_WARNINGS; // Flag to save errors and warnings from the morphing process

    /**
     * Writes the grid point variable table; this happens in ensemble mode too and sits outside the
     * output transaction.
     */
    private final boolean SAVE_MODEL_VARIABLES; // Flag to save variables generated by the model

    /**
     * Required non-null; handed to the morphing step, which may leave an infrared audit on the
     * morphed EPW.
     */
    private final InfraredModel infraredModel;
    /**
     * Never null after construction; a null argument falls back to BELCHER_HACKER_POWELL_2005.
     */
    private final MorphingMethod morphingMethod;
    /**
     * Its variant sets the thread name and the filename suffix, and the whole configuration scales
     * the scenario applied to the central signal.
     */
    private final ScenarioUncertaintyConfiguration uncertaintyConfiguration;
    /**
     * Supplies the retry policy and the case lifecycle hooks (beforeCase, afterCase,
     * recordFailure); a null argument becomes GenerationExecutionContext.none().
     */
    private final GenerationExecutionContext executionContext;
    /**
     * Supplies output directories, options and provenance tracking; fixed at construction and not
     * re-read at run time.
     */
    private final OutputRuntime.State outputState;

    /**
     * Deprecated constructor without morphing method specification.
     * Uses the default Belcher/Hacker/Powell morphing method.
     *
     * @deprecated Use constructor with MorphingMethod parameter for explicit control
     */
    @Deprecated
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            String timeframeTrigger, String scenarioTrigger, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables) {
        // Parses the two trigger strings into a ClimateGenerationTarget and fills the newer
        // arguments with defaults: the Belcher/Hacker/Powell method, central uncertainty and no
        // execution context.
        this(ensemble, outputFileType, temperatureWinterSdShift, temperatureSummerSdShift,
                pathOutputFolder, epwVariableLimits, new ClimateGenerationTarget(
                        ClimateScenario.parse(scenarioTrigger),
                        ClimateTimeframe.parse(timeframeTrigger)), model, numberOfHoursToSmooth, latch,
                saveEpwComparison, saveErrorsWarnings, saveModelVariables,
                MorphingMethod.BELCHER_HACKER_POWELL_2005, ScenarioUncertaintyConfiguration.central(),
                GenerationExecutionContext.none());
    }

    /**
     * Deprecated constructor without the explicit generation combination.
     *
     * @deprecated Use constructor with ClimateGenerationTarget for explicit control
     */
    @Deprecated
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            String timeframeTrigger, String scenarioTrigger, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables, MorphingMethod morphingMethod,
            ScenarioUncertaintyConfiguration uncertaintyConfiguration) {
        // Same parsing as above, with the caller's morphing method and uncertainty configuration
        // but no execution context.
        this(ensemble, outputFileType, temperatureWinterSdShift, temperatureSummerSdShift,
                pathOutputFolder, epwVariableLimits, new ClimateGenerationTarget(
                        ClimateScenario.parse(scenarioTrigger),
                        ClimateTimeframe.parse(timeframeTrigger)), model, numberOfHoursToSmooth, latch,
                saveEpwComparison, saveErrorsWarnings, saveModelVariables, morphingMethod,
                uncertaintyConfiguration, GenerationExecutionContext.none());
    }

    /**
     * Transitional constructor matching the legacy string-based generation target API.
     */
    @Deprecated
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            String timeframeTrigger, String scenarioTrigger, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables, MorphingMethod morphingMethod,
            ScenarioUncertaintyConfiguration uncertaintyConfiguration, GenerationExecutionContext executionContext) {
        // Parses the triggers and forwards everything else, so a parse failure in either trigger
        // surfaces here at construction rather than when the thread runs.
        this(ensemble, outputFileType, temperatureWinterSdShift, temperatureSummerSdShift,
                pathOutputFolder, epwVariableLimits, new ClimateGenerationTarget(
                        ClimateScenario.parse(scenarioTrigger),
                        ClimateTimeframe.parse(timeframeTrigger)), model, numberOfHoursToSmooth, latch,
                saveEpwComparison, saveErrorsWarnings, saveModelVariables, morphingMethod,
                uncertaintyConfiguration, executionContext);
    }

    /**
     * Constructor that uses the current output runtime state.
     */
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            ClimateGenerationTarget target, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables, MorphingMethod morphingMethod,
            ScenarioUncertaintyConfiguration uncertaintyConfiguration, GenerationExecutionContext executionContext) {
        // Takes a snapshot of OutputRuntime.current() when the thread is built; later changes to
        // the runtime do not affect this thread.
        this(ensemble, outputFileType, temperatureWinterSdShift, temperatureSummerSdShift,
                pathOutputFolder, epwVariableLimits, target, model, numberOfHoursToSmooth, latch,
                saveEpwComparison, saveErrorsWarnings, saveModelVariables, morphingMethod,
                uncertaintyConfiguration, executionContext, OutputRuntime.current());
    }

    /**
     * Defaults the infrared model to InfraredModel.FWG_CURRENT.
     */
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            ClimateGenerationTarget target, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables, MorphingMethod morphingMethod,
            ScenarioUncertaintyConfiguration uncertaintyConfiguration, GenerationExecutionContext executionContext,
            OutputRuntime.State outputState) {
        this(ensemble, outputFileType, temperatureWinterSdShift, temperatureSummerSdShift,
                pathOutputFolder, epwVariableLimits, target, model, numberOfHoursToSmooth,
                latch, saveEpwComparison, saveErrorsWarnings, saveModelVariables, morphingMethod,
                uncertaintyConfiguration, executionContext, outputState, InfraredModel.FWG_CURRENT);
    }

    /**
     * Canonical constructor; every other constructor delegates here. target, model, latch,
     * outputState and infraredModel are required, and the remaining nullable settings get
     * defaults.
     */
    public TimeframeThread(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
            float temperatureSummerSdShift, String pathOutputFolder, boolean epwVariableLimits,
            ClimateGenerationTarget target, ClimateModel model,
            float numberOfHoursToSmooth, CountDownLatch latch, boolean saveEpwComparison,
            boolean saveErrorsWarnings, boolean saveModelVariables, MorphingMethod morphingMethod,
            ScenarioUncertaintyConfiguration uncertaintyConfiguration, GenerationExecutionContext executionContext,
            OutputRuntime.State outputState, InfraredModel infraredModel) {
        // Throws NullPointerException with no message, unlike the named checks below.
        this.infraredModel = Objects.requireNonNull(infraredModel);
        this.ENSEMBLE = ensemble;
        this.OUTPUT_FILE_TYPE = outputFileType;
        this.TEMP_WINTER_SD_SHIFT = temperatureWinterSdShift;
        this.TEMP_SUMMER_SD_SHIFT = temperatureSummerSdShift;
        this.PATH_OUTPUT_FOLDER = pathOutputFolder;
        this.EPW_VARIABLE_LIMITS = epwVariableLimits;
        this.target = Objects.requireNonNull(target, "target");
        this.model = Objects.requireNonNull(model, "model");
        this.numberOfHoursToSmooth = numberOfHoursToSmooth;
        this.completionLatch = Objects.requireNonNull(latch, "latch");
        this.SAVE_EPW_COMPARISON = saveEpwComparison;
        this.SAVE_ERRORS_WARNINGS = saveErrorsWarnings;
        this.SAVE_MODEL_VARIABLES = saveModelVariables;
        // Null-tolerant defaults keep run and executeAttempt free of null checks on these three
        // settings.
        this.morphingMethod = morphingMethod != null ? morphingMethod : MorphingMethod.BELCHER_HACKER_POWELL_2005;
        this.uncertaintyConfiguration = uncertaintyConfiguration != null
                ? uncertaintyConfiguration
                : ScenarioUncertaintyConfiguration.central();
        this.executionContext = executionContext != null ? executionContext : GenerationExecutionContext.none();
        // Checked last, so when several arguments are null the first failing check decides which
        // exception message is seen.
        this.outputState = Objects.requireNonNull(outputState, "outputState");
    }

    /**
     * Executes the generation process by dynamically morphing EPW data based on the specified model,
     * scenario, timeframe, and configuration parameters.
     *
     * This method performs the following steps:
     * 1. Logs the start of the morphing process.
     * 2. Prepares and sets up various components for morphing, data interpolation, and logging.
     * 3. Interpolates and adjusts climate data using the specified scenario and timeframe.
     * 4. Generates output files in the desired format (EPW, MET, or CSV).
     * 5. Optionally, evaluates and saves comparison results between the original and morphed EPW files.
     * 6. Writes the climate variables to an output file, if enabled.
     * 7. Logs errors and warnings encountered during data processing, if enabled.
     * 8. Saves the processing transcript for future reference.
     * 9. Logs completion status.
     *
     * Handles exceptions and ensures proper cleanup by signaling the completion of the task.
     */
    @Override
    public void run() {
        // Trigger strings are resolved once here and reused for names, log messages and every
        // output filename.
        String scenarioTrigger = target.scenario().trigger();
        String timeframeTrigger = target.timeframe().trigger();
        final GenerationCaseToken caseToken;
        try {
            // beforeCase may throw CancellationException; the latch is then counted down and run
            // returns before any thread registration, so nothing needs unregistering.
            caseToken = executionContext.beforeCase(model.getClimateProductId(), target, !ENSEMBLE);
        } catch (CancellationException cancelled) {
            completionLatch.countDown();
            return;
        }
        OutputDirectories outputDirectories = outputState.directories();
        OutputOptions outputOptions = outputState.options();
        // The name joins the model type, scenario trigger, timeframe trigger and variant filename
        // token with hyphens; two threads with all four parts equal would share one name.
        String threadName = String.format(Locale.ROOT, "%s-%s-%s-%s", model.getModel_type_string(),
                scenarioTrigger, timeframeTrigger, uncertaintyConfiguration.variant().filenameToken());

        // Register thread with ThreadSafeOutput coordinator
        ThreadSafeOutput.getCoordinator().registerThread(threadName);

        try {
            // The retrier calls executeAttempt once per attempt under the context's retry policy;
            // each attempt creates its own logger, transcript and buffers, so a retry does not
            // inherit text from a failed attempt.
            new GenerationCaseRetrier().execute(
                    executionContext.retryPolicy(),
                    executionContext,
                    caseToken,
                    () -> executeAttempt(
                            outputDirectories, outputOptions, scenarioTrigger, timeframeTrigger));
            // Reached only when an attempt succeeded; a failure or cancellation skips afterCase.
            executionContext.afterCase(caseToken);
        } catch (CancellationException e) {
            // Cancelled cases end silently.
        } catch (Exception failure) {
            // A final failure is recorded and reported but not rethrown, so the executor running
            // this thread sees a normal return.
            executionContext.recordFailure(model.getClimateProductId(), target, failure);
            ThreadSafeOutput.error("Failed to generate %s scenario, %s timeframe using %s model; retry policy [%s]: %s",
                    scenarioTrigger, timeframeTrigger, model.getModel_type_string(),
                    executionContext.retryPolicy().description(), failure.getMessage());
        } finally {
            // Runs on success, failure and cancellation alike, pairing with the registration above
            // and releasing the latch.
            ThreadSafeOutput.getCoordinator().unregisterThread(threadName);
            completionLatch.countDown();
        }
    }

    /**
     * Performs one attempt: prepares the morphed EPW and scenario, writes outputs atomically
     * through the transaction, then saves logs and reports timing; any exception propagates to the
     * retrier.
     */
    private void executeAttempt(
            OutputDirectories outputDirectories,
            OutputOptions outputOptions,
            String scenarioTrigger,
            String timeframeTrigger) throws Exception {
        ClimateScenario climateScenario = target.scenario();
        ClimateTimeframe climateTimeframe = target.timeframe();

        // Wall-clock start used only for the completion message.
        long startTime = System.currentTimeMillis();

        // Create morphing error logger for this thread
        MorphingErrorLogger morphingLogger = new MorphingErrorLogger(
                model.getModel_type_string(),
                scenarioTrigger,
                timeframeTrigger,
                PATH_OUTPUT_FOLDER
        );

        // Create processing transcript for this case
        String inputEpw = model.getEpw().getPath_EPW();
        // Built per attempt; it receives the printOutputs text near the end and is always flushed,
        // but is saved only when the option is on.
        ProcessingTranscript transcript = new ProcessingTranscript(
                inputEpw,
                PATH_OUTPUT_FOLDER,
                model.getModel_type_string(),
                scenarioTrigger,
                timeframeTrigger
        );

        // Thread-safe buffers passed to many callees that append to them; errorsAndWarnings later
        // feeds the morphing logger, and printOutputs feeds the transcript.
        StringBuffer errorsAndWarnings = new StringBuffer();
        StringBuffer printOutputs = new StringBuffer();

        // Progress logging
        String locationInfo = String.format(Locale.ROOT, "%s, %s, %s",
                model.getEpw().getEpw_location().getA1_city(),
                model.getEpw().getEpw_location().getA2_region(),
                model.getEpw().getEpw_location().getA3_country());
        // Latitude and longitude are printed with fixed N and E labels, so southern or western
        // sites appear as negative numbers.
        ThreadSafeOutput.progress("Processing %s climate scenario for %s timeframe using %s model at %s (%.2f°N, %.2f°E)",
                scenarioTrigger, timeframeTrigger, model.getModel_type_string(), locationInfo,
                model.getEpw().getEpw_location().getN2_latitude(),
                model.getEpw().getEpw_location().getN3_longitude());

        // The input EPW's adjustment warnings seed the buffer, followed by a platform line
        // separator, so they come first in the error log.
        errorsAndWarnings.append(model.getEpw().getAdjustmentWarnings());
        errorsAndWarnings.append(String.format(Locale.ROOT, "%n"));

        // The morphed EPW is constructed from the same input path with the input EPW's solar-hour,
        // decomposition, illuminance and time-policy settings, so source and output share one
        // configuration.
        EPW morphedEPW = new EPW(errorsAndWarnings, model.getEpw().getPath_EPW(),
                model.getEpw().getSolarHourAdjustmentOption(), model.getEpw().getSolarDecompositionModel(),
                model.getEpw().getIlluminanceModel(), EPW_VARIABLE_LIMITS, false,
                model.getEpw().getInputTimePolicy());

        // The model resolves its climate signal from the full target, not from the trigger
        // strings.
        Scenario climateSignal = model.getScenario(target);
        printOutputs.append(String.format(Locale.ROOT, "\tLoading %s pathway ", DistributionRuntime.profile().scenarioFamily()))
                .append(scenarioTrigger).append(String.format(Locale.ROOT, "...%n"));

        // The central interpolated scenario is kept separately because morphing needs it as the
        // reference monthly signal and the manifest records it beside the variant.
        InterpolatedVariablesScenario centralScenario =
                new InterpolatedVariablesScenario(climateSignal);
        // The variant scenario actually drives morphing and the grid point table.
        InterpolatedVariablesScenario scenario =
                new ScenarioUncertaintyService().apply(centralScenario, uncertaintyConfiguration);
        // Central outputs keep unsuffixed names, and other variants get "_" plus their filename
        // token, so variants of one case do not overwrite each other's weather files.
        String variantSuffix = uncertaintyConfiguration.variant().isCentral()
                ? ""
                : "_" + uncertaintyConfiguration.variant().filenameToken();
        printOutputs.append(String.format(Locale.ROOT,
                "\tUncertainty variant: %s (%.2f SD)%n",
                uncertaintyConfiguration.variant().displayName(),
                uncertaintyConfiguration.sigmaMultiplier()));

        // Create output paths first
        outputDirectories.ensure(outputDirectories.weather());
        // Prefix is the weather directory, a separator, then country_region_city_ with each part
        // passed through ArtifactNames.safeStem; the directory is created first.
        String outputPathPrefix = outputDirectories.weather().toString() + File.separator
                + ArtifactNames.safeStem(model.getEpw().getEpw_location().getA3_country()) + "_"
                + ArtifactNames.safeStem(model.getEpw().getEpw_location().getA2_region()) + "_"
                + ArtifactNames.safeStem(model.getEpw().getEpw_location().getA1_city()) + "_";

        // Save the model grid point variables
        if (SAVE_MODEL_VARIABLES) {
            // A directory failure is logged into errorsAndWarnings rather than thrown, so a
            // missing model-variables folder does not fail the case.
            try {
                Path gcmVarsDir = outputDirectories.modelVariables();
                Files.createDirectories(gcmVarsDir);
                // The name is country_region_city_type_scenario_timeframe_GridPointVariables.csv
                // with no morphed-file suffix.
                String gcmVarsFilename = ArtifactNames.safeStem(model.getEpw().getEpw_location().getA3_country()) + "_"
                        + ArtifactNames.safeStem(model.getEpw().getEpw_location().getA2_region()) + "_"
                        + ArtifactNames.safeStem(model.getEpw().getEpw_location().getA1_city()) + "_"
                        + model.getModel_type_string() + "_" + scenarioTrigger + "_" + timeframeTrigger + "_GridPointVariables.csv";
                scenario.saveTable_GCM_variables(model.getModel_type_string(), printOutputs, errorsAndWarnings,
                        gcmVarsDir.resolve(gcmVarsFilename).toString());
            } catch (IOException e) {
                errorsAndWarnings.append(String.format(Locale.ROOT,
                        "ERROR: Failed to create %s directory: %s%n", "03_model_variables", e.getMessage()));
            }
        }

        // Generate and save output file
        Path weatherOutputPath = null;
        if (!ENSEMBLE) {
            // Inside this branch the condition is always true, so the label becomes the model type
            // followed by the model list in parentheses.
            String models_string = !ENSEMBLE ?
                    model.getModel_type_string() + " (" + model.getModels_string() + ")" :
                    model.getModel_type_string();

            // The central signal must be attached before morphing, since the morphing step runs on
            // this morphed EPW instance.
            morphedEPW.setCentralMonthlySignal(centralScenario);
            Morphing.createMorphedEPWFile(models_string, printOutputs, TEMP_WINTER_SD_SHIFT,
                    TEMP_SUMMER_SD_SHIFT, model.getEpw(), scenario, morphedEPW, numberOfHoursToSmooth,
                    morphingMethod, infraredModel);

            // For example, a prefix P, type T, file suffix S, scenario A, timeframe B and a
            // non-central token V give P + T + S + "_A_B_V", to which the extension is then added.
            String scenarioOutputBase = outputPathPrefix + model.getModel_type_string() + morphedEPW.getFile_suffix()
                    + "_" + scenarioTrigger + "_" + timeframeTrigger + variantSuffix;
            Path weatherPath;
            // Maps the output type to the extension of the final weather path.
            switch (OUTPUT_FILE_TYPE) {
                case EPW:
                    weatherPath = Path.of(scenarioOutputBase + ".epw");
                    break;
                case SPAIN_MET:
                    weatherPath = Path.of(scenarioOutputBase + ".met");
                    break;
                case PORTUGAL_CSV:
                    weatherPath = Path.of(scenarioOutputBase + ".csv");
                    break;
                default:
                    throw new AssertionError();
            }
            Path finalWeatherPath = weatherPath;
            // The final weather path is compared against the provenance source before anything is
            // staged or written.
            OutputSourceGuard.requireDifferentSource(
                    outputState.provenance().source(), finalWeatherPath);
            // The stat file shares the weather file's base name for every output type.
            Path finalStatPath = Path.of(scenarioOutputBase + ".stat");
            // In-memory validation runs before the transaction opens, so invalid data fails the
            // attempt with nothing staged.
            SerializedWeatherValidator.validateAll(morphedEPW);

            // Writers always target staged paths; the final paths serve only as names, labels and
            // provenance keys until commit.
            try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
                Path stagedWeather = transaction.stage(finalWeatherPath);
                Path stagedStat = transaction.stage(finalStatPath);
                switch (OUTPUT_FILE_TYPE) {
                    case EPW:
                        new EpwWriter()
                                .write(morphedEPW, stagedWeather);
                        break;
                    case SPAIN_MET:
                        Spain_MET.save(morphedEPW, printOutputs, errorsAndWarnings,
                                stagedWeather.toString());
                        break;
                    case PORTUGAL_CSV:
                        Portugal_CSV.save(morphedEPW, printOutputs, errorsAndWarnings,
                                stagedWeather.toString());
                        break;
                }
                // The stat text is built against the final weather path, not the staged one, so it
                // names the file as it will exist after commit.
                Files.writeString(stagedStat, EpwArtifactWriter.statText(morphedEPW, finalWeatherPath));
                if (OUTPUT_FILE_TYPE == FileType.EPW) {
                    // Only EPW output is read back and checked after writing; MET and CSV output
                    // rely on the in-memory validation above.
                    SerializedWeatherValidator.validateWritten(morphedEPW, stagedWeather);
                }

                if (SAVE_EPW_COMPARISON) {
                    Path referencePath = Path.of(model.getEpw().getPath_EPW());
                    // The reference is always the input EPW path, whatever the output format.
                    EpwComparisonInput reference = EpwComparisonInput.read(referencePath);
                    // For EPW output the staged file is read and labelled with its final path; for
                    // other formats the comparison uses the morphed data encoded as EPW in memory,
                    // because MET and CSV files are not EPW.
                    EpwComparisonInput targetWeather =
                            OUTPUT_FILE_TYPE == FileType.EPW
                                    ? EpwComparisonInput.read(
                                            stagedWeather,
                                            finalWeatherPath)
                                    : EpwComparisonInput.encoded(
                                            morphedEPW,
                                            "EPW representation of " + finalWeatherPath.toAbsolutePath());

                    String comparisonName = Path.of(scenarioOutputBase).getFileName()
                            + "_MorphedEPWsComparison.csv";
                    Path comparisonPath = outputDirectories.epwComparisons().resolve(comparisonName);
                    // The comparison is staged too, so it appears only if the whole transaction
                    // commits.
                    EpwComparisonCsv.write(reference, targetWeather, transaction.stage(comparisonPath));
                }

                if (OUTPUT_FILE_TYPE == FileType.EPW) {
                    // The photometric audit is staged only for EPW output and gets the staged
                    // file, the final path and the input EPW path.
                    PhotometricAudit.stage(
                            transaction,
                            morphedEPW,
                            finalWeatherPath,
                            stagedWeather,
                            outputDirectories.reports(),
                            Path.of(model.getEpw().getPath_EPW()));
                }

                // The ground audit file is written only when the audit has entries.
                if (!morphedEPW.getGroundAudit().isEmpty()) {
                    Files.writeString(
                            transaction.stage(outputDirectories.reports()
                                    .resolve(finalWeatherPath.getFileName() + ".ground-audit.json")),
                            JsonOutput.write(morphedEPW.getGroundAudit()));
                }
                // Infrared, moisture and climate-signal audits are each written only when the
                // morphed EPW carries one, each named after the final weather filename.
                if (morphedEPW.getInfraredAudit() != null) {
                    Path audit = outputDirectories.reports()
                            .resolve(finalWeatherPath.getFileName() + ".infrared-audit.json");
                    Files.writeString(transaction.stage(audit), morphedEPW.getInfraredAudit().toJson());
                }
                if (morphedEPW.getMoistureAudit() != null) {
                    Path audit = outputDirectories.reports()
                            .resolve(finalWeatherPath.getFileName() + ".moisture-audit.txt");
                    Files.writeString(transaction.stage(audit), morphedEPW.getMoistureAudit());
                    printOutputs.append(String.format(Locale.ROOT,
                            "\tMoisture consistency audit: %s%n", audit));
                }
                if (morphedEPW.getClimateSignalAudit() != null) {
                    Path finalAudit = outputDirectories.reports()
                            .resolve(finalWeatherPath.getFileName() + ".climate-signal-audit.txt");
                    Files.writeString(transaction.stage(finalAudit), morphedEPW.getClimateSignalAudit());
                }

                // Stays null when manifests are off, which also skips the manifest line after
                // commit.
                Path finalManifestPath = null;
                if (outputOptions.saveScenarioManifests()) {
                    ScenarioManifestWriter manifestWriter = new ScenarioManifestWriter();
                    finalManifestPath = manifestWriter.targetPath(
                            finalWeatherPath, outputDirectories.scenarioManifests());
                    Path stagedManifest = transaction.stage(finalManifestPath);
                    // The manifest is built from the staged weather file but records the final
                    // path, and includes both the central and the variant scenario plus the
                    // spatial interpolation plans.
                    ScenarioManifest manifest = manifestWriter.create(
                            Path.of(model.getEpw().getPath_EPW()),
                            finalWeatherPath,
                            stagedWeather,
                            FenraVo.ENGINE_VERSION,
                            model.getModel_type_string(),
                            model.getModels_string(),
                            scenarioTrigger,
                            timeframeTrigger,
                            morphingMethod,
                            uncertaintyConfiguration,
                            TEMP_WINTER_SD_SHIFT,
                            TEMP_SUMMER_SD_SHIFT,
                            model.getEpw().getEpw_location().getN2_latitude(),
                            String.valueOf(model.getEpw().getSolarDecompositionModel()),
                            String.valueOf(model.getEpw().getIlluminanceModel()),
                            model.getSpatialInterpolationPlan(),
                            model.getVariableSpatialInterpolationPlans(),
                            centralScenario,
                            scenario);
                    // Infrared, solar QC and ground provenance are added to the manifest before it
                    // is written to its staged path.
                    manifestWriter.writeToFile(
                            manifest.withInfrared(morphedEPW.getInfraredAudit())
                                    .withSolarQc(morphedEPW.getSolarQcProvenance())
                                    .withGround(morphedEPW.getGroundAudit()),
                            stagedManifest);
                }
                // Provenance is told about publishing before commit and about the published file
                // only after commit succeeds, so a failed commit never reports a published file.
                outputState.provenance().publishing(finalWeatherPath);
                transaction.commit();
                outputState.provenance().published(finalWeatherPath);
                outputState.provenance().ground(
                        finalWeatherPath,
                        morphedEPW.getGroundAudit());
                // Set only after a successful commit, so the completion message reports the size
                // of a committed file.
                weatherOutputPath = finalWeatherPath;
                if (finalManifestPath != null) {
                    printOutputs.append(String.format(Locale.ROOT,
                            "\tScenario manifest: %s%n", finalManifestPath));
                }
            }

            // Save morphing errors and warnings if enabled
            if (outputOptions.saveMorphingWarnings()) {
                // Parsed after commit, so messages written during staging and writing are
                // included; the log is written outside the transaction.
                morphingLogger.parseFromStringBuffer(errorsAndWarnings);
                String filename = model.getModel_type_string() + morphedEPW.getFile_suffix() + "_" +
                        scenarioTrigger + "_" + timeframeTrigger + variantSuffix + "_ErrorsAndWarnings.log";
                // Saving failures only suppress the confirmation line; they do not fail the
                // attempt.
                boolean saved = morphingLogger.saveToFile(filename);
                if (saved) {
                    printOutputs.append(String.format(Locale.ROOT,
                            "%n\tSaved morphing errors and warnings to: morphing_errors_and_warnings/%s%n", filename));
                }
            }

            // Save processing transcript if enabled
            transcript.appendFromStringBuffer(printOutputs);
            // Counts come from the parsed logger, so they are zero when warning saving is off and
            // the buffer was never parsed.
            transcript.setMorphingCounts(morphingLogger.getWarningCount(), morphingLogger.getErrorCount());
            // Flushed whether or not the transcript file is saved.
            transcript.flush();

            if (outputOptions.saveProcessingTranscripts()) {
                String transcriptFilename = model.getModel_type_string() + morphedEPW.getFile_suffix() + "_" +
                        scenarioTrigger + "_" + timeframeTrigger + variantSuffix + "_processing_transcript.txt";
                transcript.saveToFile(transcriptFilename);
            }
        }

        // Completion logging
        long processingTime = System.currentTimeMillis() - startTime;
        if (weatherOutputPath != null) {
            String outputFilename = weatherOutputPath.getFileName().toString();
            File outputFile = weatherOutputPath.toFile();
            // Size uses integer division, so 2,500,000 bytes shows as 2441 KB, and a missing file
            // shows as 0.
            long fileSizeKB = outputFile.exists() ? outputFile.length() / 1024 : 0;
            ThreadSafeOutput.success("Successfully generated %s (%d KB) for %s scenario, %s timeframe in %.1f seconds",
                    outputFilename, fileSizeKB, scenarioTrigger, timeframeTrigger, processingTime / 1000.0);
        } else {
            // Ensemble mode never sets the output path and ends here, with only the elapsed time
            // reported.
            ThreadSafeOutput.success("Prepared %s scenario, %s timeframe for ensemble aggregation in %.1f seconds",
                    scenarioTrigger, timeframeTrigger, processingTime / 1000.0);
        }
    }

}
