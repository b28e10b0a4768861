/*
 * Runs one weather-generation request from validation to published files. `execute` checks the
 * request, resolves the run folder and opens an output guard for it. When no model-data folder is
 * given and model data is not preserved, it also opens a run-scoped climate-data workspace.
 * `executePrepared` then carries out the run in a fixed order: it records processing choices,
 * prepares and parses the SolarQC baseline, resolves ground settings, and optionally writes a
 * present-day control. After that it loads and morphs each selected climate model, builds the
 * optional ensemble, and writes comparison and audit reports. Scenario-period failures are turned
 * into a failure summary and a failed-run manifest before being rethrown. Shared state runs
 * through the request, the execution context and the run context's provenance, which is updated
 * step by step as results become known.
 */
package fenravo.pipeline;

import fenravo.FenraVo;
import fenravo.audit.AuditReportRequest;
import fenravo.audit.AuditReportResult;
import fenravo.audit.AuditReportService;
import fenravo.audit.AuditRunOutcome;
import fenravo.audit.ClimatePeriodAssessment;
import fenravo.batch.RunClimateDataWorkspace;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.epw.EPW;
import fenravo.epw.otherfiles.FileType;
import fenravo.exceptions.GenerationException;
import fenravo.execution.ClimateProductId;
import fenravo.execution.GenerationCaseBatchException;
import fenravo.execution.GenerationCaseFailureReportWriter;
import fenravo.execution.GenerationExecutionContext;
import fenravo.execution.GenerationPreparationProgress;
import fenravo.execution.GenerationPreparationStage;
import fenravo.execution.GenerationRunContext;
import fenravo.functions.ground.ResolvedGroundConfiguration;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.io.GridCache;
import fenravo.logging.FWGLogger;
import fenravo.logging.ThreadSafeOutput;
import fenravo.models.ClimateModel;
import fenravo.models.GridInterpolationMethod;
import fenravo.models.ModelVariablesHTMLGenerator;
import fenravo.morphing.MorphingConfiguration;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputDirectories;
import fenravo.output.OutputOptions;
import fenravo.output.OutputRuntime;
import fenravo.output.OutputSourceGuard;
import fenravo.request.GenerationRequest;
import fenravo.request.GenerationRequestValidator;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.scenario.PresentDayControlResult;
import fenravo.scenario.PresentDayControlService;
import fenravo.scenario.PresentDayOutputPolicy;
import fenravo.solarqc.BaselinePreparationService;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarDecompositionProvenance;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarQcFailureReporter;
import fenravo.solarqc.SolarQcMode;
import fenravo.solarqc.SolarQcProvenance;
import fenravo.solarqc.SolarQcResult;
import fenravo.solarqc.SolarQcStatus;
import fenravo.uncertainty.ScenarioUncertaintyConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the end-to-end weather-generation pipeline for one request and one execution context.
 */
public final class GenerationPipeline {

    /**
     * Executes one complete generation request and closes all run-scoped resources.
     *
     * @param request generation request.
     * @param executionContext execution context; may be null.
     * @throws GenerationException when generation cannot complete.
     * @throws GenerationCaseBatchException when scenario-period generation fails.
     */
    public void execute(GenerationRequest request, GenerationExecutionContext executionContext) {
        // Validation runs before any folder is resolved or opened, so an invalid request never
        // touches the output tree.
        GenerationRequestValidator.validateForExecution(request).throwIfInvalid();
        // Only the run root is used here; it depends on the output root, the baseline EPW and the
        // layout, so the same inputs always resolve to the same folder.
        Path runRoot = OutputDirectories
                .resolve(request.outputRoot(), request.baselineEpw(), request.outputOptions().layout())
                .runRoot();
        // The guard is tied to the run root and baseline and stays open for the whole run; its
        // `beforePublication` and `published` callbacks are registered with provenance inside
        // `executePrepared`.
        try (OutputSourceGuard outputGuard = OutputSourceGuard.open(runRoot, request.baselineEpw())) {
            // Leftovers from an interrupted earlier run are cleared before anything new is
            // written. The model-data root is passed as given, which may be null.
            outputGuard.cleanInterruptedArtifacts(request.modelDataRoot());
            // A temporary workspace is used only when the request names no model-data folder and
            // does not ask to keep model data; every other combination uses the request unchanged.
            if (request.modelDataRoot() == null && !request.preserveModelData()) {
                try (RunClimateDataWorkspace workspace =
                        new RunClimateDataWorkspace(runRoot)) {
                    // The request is rewritten to point at the workspace root. The workspace is
                    // closed by try-with-resources when `executePrepared` returns or throws.
                    executePrepared(request.withModelDataRoot(workspace.root(), true),
                            executionContext, outputGuard);
                }
            } else {
                executePrepared(request, executionContext, outputGuard);
            }
        } catch (IOException ex) {
            // Checked I/O failures from opening or closing the guard or workspace, or from
            // cleaning leftovers, are rethrown unchecked, because `execute` declares no checked
            // exceptions.
            throw new UncheckedIOException("Cannot manage interrupted-run artifacts", ex);
        }
    }

    /**
     * Does the real work for a request whose model-data location is already settled. It relies on
     * `outputGuard` being open for its whole duration.
     */
    private void executePrepared(GenerationRequest request, GenerationExecutionContext executionContext,
            OutputSourceGuard outputGuard) {
        // A null context is replaced by the no-op context, so every later call on
        // `executionContext` can skip null checks.
        executionContext = executionContext == null
                ? GenerationExecutionContext.none() : executionContext;
        // The parameter is reassigned above, so it is not effectively final; this copy lets the
        // SolarQC progress lambda capture it.
        GenerationExecutionContext runContext = executionContext;
        //******************************************************************************************//
        //GENERATION PARAMETERS
        String PATH_EPW_FILE_1 = request.baselineEpw().toString();
        Path ORIGINAL_EPW_PATH = request.baselineEpw();
        FileType OUTPUT_FILE_TYPE = request.outputType();
        String MODELS = request.modelNames();
        List<ClimateModelId> selectedModels = request.climateModels();
        boolean ENSEMBLE = request.ensemble();
        // Temperature sigma shifts arrive as doubles and are narrowed to float, the type that
        // `generate` takes.
        float TEMP_WINTER_SD_SHIFT = (float) request.morphing().winterTemperatureSigma();
        float TEMP_SUMMER_SD_SHIFT = (float) request.morphing().summerTemperatureSigma();
        float NUMBER_OF_HOURS_TO_SMOOTH = request.morphing().smoothingHours();
        OutputOptions outputOptions = request.outputOptions();
        try (GenerationRunContext generationContext = GenerationRunContext.open(request, runContext)) {
            OutputRuntime.State outputState = generationContext.outputState();
            outputState.provenance().onWeatherPublishing(outputGuard::beforePublication);
            outputState.provenance().onWeatherPublished(outputGuard::published);
            OutputDirectories outputDirectories = outputState.directories();
            // The output folder string always ends with the platform separator.
            String PATH_OUTPUT_FOLDER = outputDirectories.runRoot().toString() + File.separator;
            String PATH_MODEL_DATA_FOLDER = request.effectiveModelDataRoot().toString();
            boolean PRESERVE_MODEL_DATA = request.preserveModelData();
            int NUMBER_OF_CPU_THREADS = request.execution().cpuThreads();
            GridInterpolationMethod method = request.gridInterpolation();
            boolean EPW_VARIABLE_LIMITS = request.enforceEpwLimits();
            SolarDecompositionModel decompositionModel = request.solarQc().decompositionModel();
            IlluminanceModel illuminanceModel = request.solarQc().illuminanceModel();
            MorphingMethod morphingMethod = request.morphing().method();
            ScenarioUncertaintyConfiguration uncertaintyConfiguration =
                    new ScenarioUncertaintyConfiguration(request.morphing().uncertaintyVariant(),
                            request.morphing().uncertaintySigma());
            // Copying into `LinkedHashSet` drops duplicate scenarios while keeping the request's
            // order. The same order is used for logging, model loading and generation.
            Set<ClimateScenario> selectedScenarios = new LinkedHashSet<>(request.scenarios());
            Set<ClimateTimeframe> selectedTimeframes = new LinkedHashSet<>(request.timeframes());
            boolean SAVE_EPW_COMPARISON = outputOptions.saveEpwComparisons();
            // Errors and warnings are saved when either morphing warnings or processing
            // transcripts are requested.
            boolean SAVE_ERRORS_WARNINGS = outputOptions.saveMorphingWarnings()
                    || outputOptions.saveProcessingTranscripts();
            boolean SAVE_MODEL_VARIABLES = outputOptions.saveModelVariables();
            boolean SAVE_PRESENT_DAY = outputOptions.savePresentDayControl();
            // One flag covers both audit outputs, so the audit service runs if either the HTML
            // audit or the run manifest is requested.
            boolean SAVE_AUDIT_REPORT = outputOptions.saveAuditHtml() || outputOptions.saveRunManifest();
        //******************************************************************************************//

        FWGLogger.configure(PATH_OUTPUT_FOLDER, outputOptions.saveTechnicalLog());
        // Pool sizes are read straight from the request's execution settings rather than from the
        // derived `NUMBER_OF_CPU_THREADS`.
        ThreadSafeOutput.info("Execution pools: CPU=%d; I/O=%d; queue=%d",
                request.execution().cpuThreads(), request.execution().ioThreads(),
                request.execution().queueCapacity());
        ThreadSafeOutput.info("Output layout: %s; profile: %s; run folder: %s",
                outputOptions.layout(), outputOptions.profile(), outputDirectories.runRoot());
        ThreadSafeOutput.info("Selected solar decomposition: %s; illuminance: %s",
                decompositionModel.displayName(), illuminanceModel.displayName());
        ThreadSafeOutput.info("Selected pathways: %s; timeframes: %s",
                ClimateScenario.triggers(selectedScenarios),
                ClimateTimeframe.triggers(selectedTimeframes));
        // The retry policy comes from the execution context, not the request, so a null context
        // logs the description of the `none()` policy.
        ThreadSafeOutput.info("Scenario-period retry policy: %s",
                executionContext.retryPolicy().description());

        // Record the processing choices in the run provenance.
        LinkedHashMap<String, Object> processingConfiguration = new LinkedHashMap<>();
        // Provenance uses the enum `name()` constants here, while log lines use display names.
        processingConfiguration.put("morphingMethod", morphingMethod.name());
        processingConfiguration.put("transitionHours", NUMBER_OF_HOURS_TO_SMOOTH);
        processingConfiguration.put("solarDecomposition", decompositionModel.name());
        processingConfiguration.put("illuminance", illuminanceModel.name());
        processingConfiguration.put("windSpeedRounding", request.morphing().windSpeedRounding().name());
        processingConfiguration.put("experimentalTotalCoverResidual",
                request.morphing().experimentalTotalCoverResidual());
        processingConfiguration.put("opaqueSkyCoverRounding", request.morphing().opaqueSkyCoverRounding().name());
        processingConfiguration.put("cloudCoverRounding", request.morphing().cloudCoverRounding().name());
        processingConfiguration.put("infrared", request.morphing().infraredModel().name());
        // The first SolarQC snapshot has no result (null). It is replaced at the later `put` once
        // the baseline has been prepared, so the recorded policy exists even if preparation fails.
        processingConfiguration.put("solarQc", SolarQcProvenance.snapshot(
                request.solarQc().policy(), null, ORIGINAL_EPW_PATH));
        ThreadSafeOutput.info("%s", request.solarQc().policy().summary());
        // In assess-only mode the warning makes clear that findings are informational and that the
        // original EPW drives generation.
        if (request.solarQc().policy().mode() == SolarQcMode.ASSESS_ONLY) {
            ThreadSafeOutput.warning("%s", "SolarQC: assessment only. Findings will be saved for inspection. "
                    + "Generation will use the original EPW without SolarQC corrections, "
                    + "including when potential inconsistencies are identified. Essential input requirements still apply.");
        }

        // Method-specific details of the selected solar decomposition, if any.
        Map<String, Object> solarMethodDetail = SolarDecompositionProvenance.detail(decompositionModel);
        // Some decomposition models have no extra detail; the key is then left out rather than
        // stored as null.
        if (solarMethodDetail != null) {
            processingConfiguration.put("solarDecompositionMethod", solarMethodDetail);
        }
        // The map is pushed to provenance now and pushed again after each later change, so
        // provenance always holds the latest version.
        outputState.provenance().configuration(processingConfiguration);
        // Assess the climate period covered by the original EPW.
        ClimatePeriodAssessment periodAssessment = ClimatePeriodAssessment.assess(ORIGINAL_EPW_PATH);
        ThreadSafeOutput.info("%s", periodAssessment.message());

        //******************* EPW FILE PROCESSING BEGINNING *******************//
        SolarQcResult solarQcResult = null;
        Path correctedBaselinePath = ORIGINAL_EPW_PATH;
        // The catch and finally of this try cover everything from baseline preparation to the
        // reports. Any exit, including a present-day control failure, reaches the finally.
        try {
            // Infrared checks that depend only on the request run before SolarQC; checks that need
            // the parsed baseline run later.
            GenerationRequestValidator.validateInfraredSource(request);
            // SolarQC progress is reported under the SOLAR_QC stage as step 1 of 1, labelled with
            // the original file name. The progress lambda uses `runContext` because
            // `executionContext` cannot be captured.
            solarQcResult = new BaselinePreparationService().prepare(Paths.get(PATH_EPW_FILE_1),
                    outputDirectories, outputOptions,
                    SolarQcConfiguration.defaults(decompositionModel, illuminanceModel)
                            .withPolicy(request.solarQc().policy())
                            .withBaselineInfrared(request.solarQc().baselineInfrared()),
                    EPW_VARIABLE_LIMITS,
                    solarProgress -> runContext.reportPreparation(new GenerationPreparationProgress(
                            GenerationPreparationStage.SOLAR_QC, solarProgress.percent(), 1, 1,
                            ORIGINAL_EPW_PATH.getFileName().toString(), solarProgress.message()))).solarQcResult();
            // The snapshot is rebuilt with the actual result so provenance shows what SolarQC
            // decided.
            processingConfiguration.put("solarQc", SolarQcProvenance.snapshot(
                    request.solarQc().policy(), solarQcResult, ORIGINAL_EPW_PATH));
            outputState.provenance().configuration(processingConfiguration);
            // Usability is checked after the result is recorded in provenance, so the recorded
            // state exists whatever the check decides.
            SolarQcFailureReporter.requireUsable(solarQcResult, outputDirectories.metadata());
            // From here on, `PATH_EPW_FILE_1` is the baseline that SolarQC selected, and all later
            // parsing reads that file.
            PATH_EPW_FILE_1 = solarQcResult.baselinePath().toString();
            // When SolarQC returns no decision, its message is logged instead.
            ThreadSafeOutput.info("%s", solarQcResult.decision() == null
                    ? solarQcResult.message() : solarQcResult.decision().text());
            // Findings are logged a second time as a warning so they stand out from the
            // informational line above.
            if (solarQcResult.status() == SolarQcStatus.ASSESSED_WITH_FINDINGS) {
                ThreadSafeOutput.warning("%s", solarQcResult.message());
            }
            ThreadSafeOutput.info("SolarQC baseline: %s (%s)", PATH_EPW_FILE_1, solarQcResult.status());
            if (solarQcResult.reportPath() != null) {
                ThreadSafeOutput.info("SolarQC report: %s", solarQcResult.reportPath());
            }
            if (solarQcResult.flagsPath() != null) {
                ThreadSafeOutput.info("SolarQC record flags: %s", solarQcResult.flagsPath());
            }
            // `correctedBaselinePath` starts as the original EPW. It changes only once SolarQC has
            // succeeded, so the failure audit reports whichever baseline was in effect.
            correctedBaselinePath = Paths.get(PATH_EPW_FILE_1);
            outputState.provenance().effectiveBaseline(correctedBaselinePath);
            // Parse the effective baseline selected by SolarQC.
            EPW correctedBaseline = new EPW(new StringBuffer(), PATH_EPW_FILE_1,
                    SolarHourAdjustment.None, decompositionModel, illuminanceModel,
                    request.solarQc().policy().mode() == SolarQcMode.AUTOMATIC && EPW_VARIABLE_LIMITS, true,
                    request.solarQc().policy().inputTimePolicy());
            // The provenance snapshot is attached to the parsed EPW as well as to the run
            // configuration.
            correctedBaseline.setSolarQcProvenance(SolarQcProvenance.snapshot(request.solarQc().policy(), solarQcResult, ORIGINAL_EPW_PATH));
            EPW epw = correctedBaseline;
            // Ground settings are resolved against the original EPW path even though the parsed
            // data comes from the SolarQC baseline.
            ResolvedGroundConfiguration ground = ResolvedGroundConfiguration.resolveSource(
                    request.morphing().groundOptions(), ORIGINAL_EPW_PATH);
            // These settings must be applied to `epw` before the present-day control and the
            // climate models use it.
            epw.setGroundConfiguration(ground);
            epw.setWindSpeedRounding(request.morphing().windSpeedRounding());
            epw.setExperimentalTotalCoverResidual(request.morphing().experimentalTotalCoverResidual());
            epw.setOpaqueSkyCoverRounding(request.morphing().opaqueSkyCoverRounding());
            epw.setCloudCoverRounding(request.morphing().cloudCoverRounding());
            processingConfiguration.put("groundTemperature", ground.toMap());
            outputState.provenance().configuration(processingConfiguration);
            ThreadSafeOutput.info("Ground temperatures: %s; soil parameters: %s",
                    ground.options().method().displayName(), ground.parameterSource());
            // Every notice from ground resolution is surfaced as a warning; an empty list logs
            // nothing.
            for (String notice : ground.notices()) {
                ThreadSafeOutput.warning("%s", notice);
            }
            // This second infrared check needs the parsed baseline, which is why it runs only
            // after parsing.
            InfraredCapabilityAssessment infraredAssessment =
                    GenerationRequestValidator.validateInfraredBaseline(request, epw);
            // The explanation is logged for the requested infrared model.
            ThreadSafeOutput.info("%s", infraredAssessment.explanation(request.morphing().infraredModel()));

            // The control is built only when requested and when the baseline was read
            // successfully.
            if (SAVE_PRESENT_DAY && epw.isEPW_READ()) {
                // The control is parsed again from the same baseline. Here limits follow
                // `EPW_VARIABLE_LIMITS` alone, and it reuses the time policy the baseline parse
                // resolved, not the one from the request.
                EPW control = new EPW(new StringBuffer(), PATH_EPW_FILE_1,
                        SolarHourAdjustment.None, decompositionModel, illuminanceModel,
                        EPW_VARIABLE_LIMITS, false, correctedBaseline.getInputTimePolicy());
                Path reusableBaseline = correctedBaselinePath;
                // With both temperature sigma shifts set to 0, the control uses the selected
                // morphing method and rounding options; the output may reuse the baseline when it
                // is identical.
                PresentDayControlResult controlResult = new PresentDayControlService().generate(epw, control,
                        reusableBaseline,
                        outputDirectories.weather(), outputDirectories.reports(), outputOptions.saveRunManifest(),
                        OUTPUT_FILE_TYPE, PresentDayOutputPolicy.AUTO_REUSE_IF_IDENTICAL,
                        new MorphingConfiguration(morphingMethod, 0f, 0f,
                                NUMBER_OF_HOURS_TO_SMOOTH, true,
                                request.morphing().infraredModel(), ground,
                                request.morphing().cloudCoverRounding(),
                                request.morphing().opaqueSkyCoverRounding(),
                                request.morphing().windSpeedRounding()));
                // A failed control raises `GenerationException`. The catch below does not handle
                // it, so it leaves the method after the finally.
                if (!controlResult.success()) {
                    throw new GenerationException(
                            "Present-day control generation failed: " + controlResult.message());
                }
                // The provenance records whether the control output is a reused copy of the
                // corrected baseline.
                outputState.provenance().control(controlResult.outputPath(),
                        controlResult.reusedCorrectedBaseline());
                OutputRuntime.recordArtifact(controlResult.reportPath());
                // Ground audit data is taken from the `control` EPW, not from the baseline EPW.
                outputState.provenance().ground(controlResult.outputPath(), control.getGroundAudit());
                ThreadSafeOutput.info("Present-day control: %s (%s)",
                        controlResult.outputPath(), controlResult.status());
                if (controlResult.reportPath() != null) {
                    ThreadSafeOutput.info("Present-day control report: %s", controlResult.reportPath());
                }
            }
        
        //********* Create an instance of ClimateModel class for each selected GCM *********//
                List<ClimateModel> models = new ArrayList<ClimateModel>();
                // No model is loaded when the baseline was not read or no model was selected;
                // `models` then stays empty.
                if (epw.isEPW_READ() && !selectedModels.isEmpty()) {
                    int modelCount = selectedModels.size();
                    // `modelNumber` counts from 1. `activeModelNumber` is its effectively final
                    // copy for the progress calls.
                    int modelNumber = 0;
                    ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
                    for (ClimateModelId modelId : selectedModels) {
                        modelNumber++;
                        int activeModelNumber = modelNumber;
                        // An unregistered model id stops the run here, before any data is prepared
                        // for it.
                        ClimateModelDescriptor descriptor = registry.require(modelId);
                        ClimateProductId climateProduct = ClimateProductId.of(modelId);
                        // Each model gets an equal share of 0–100%, and the markers below fall
                        // inside that share. For model 2 of 4: start 25, archive ready 31, grid
                        // 35, loaded 50. With a single model the values are 0, 25, 40, 100.
                        int loadingStart = (activeModelNumber - 1) * 100 / modelCount;
                        executionContext.reportPreparation(GenerationPreparationProgress.climateProduct(loadingStart,
                                activeModelNumber, modelCount, climateProduct,
                                "Preparing verified climate data and loading site signals for "
                                        + descriptor.displayName()));
                        // The model receives the shared executors, climate repository and output
                        // state from the run context, so all models use the same pools and
                        // provenance.
                        ClimateModel model = new ClimateModel(descriptor, MODELS, epw, PATH_OUTPUT_FOLDER, PATH_MODEL_DATA_FOLDER,
                                PRESERVE_MODEL_DATA, SAVE_EPW_COMPARISON, SAVE_ERRORS_WARNINGS, SAVE_MODEL_VARIABLES,
                                generationContext.executors(), generationContext.climateRepository(), generationContext.outputState());
                        // Integer division rounds down, and the cap of 99 keeps intermediate steps
                        // below 100%, which only the final "loaded" marker reaches.
                        int extractedPercent = Math.min(99, ((activeModelNumber - 1) * 100 + 25) / modelCount);
                        executionContext.reportPreparation(GenerationPreparationProgress.climateProduct(
                                extractedPercent, activeModelNumber, modelCount, climateProduct,
                                "Climate archive ready; loading grid for " + descriptor.displayName()));

                        //********* Read climate grid data *********//
                        model.readModelGrid(method);
                        int gridPercent = Math.min(99, ((activeModelNumber - 1) * 100 + 40) / modelCount);
                        executionContext.reportPreparation(GenerationPreparationProgress.climateProduct(
                                gridPercent, activeModelNumber, modelCount, climateProduct,
                                "Loading monthly climate signals for " + descriptor.displayName()));

                        //********* Read climate model data *********//
                        model.readModelData(NUMBER_OF_CPU_THREADS, method, executionContext, activeModelNumber,
                                modelCount, selectedScenarios, selectedTimeframes);
                        // For the last model this gives exactly 100.
                        int loadedPercent = activeModelNumber * 100 / modelCount;
                        executionContext.reportPreparation(GenerationPreparationProgress.climateProduct(
                                loadedPercent, activeModelNumber, modelCount, climateProduct,
                                "Climate data loaded for " + descriptor.displayName()));

                        //********* Generate future EPW files for current model using the selected morphing method *********//
                        model.generate(ENSEMBLE, OUTPUT_FILE_TYPE, TEMP_WINTER_SD_SHIFT,
                                TEMP_SUMMER_SD_SHIFT, EPW_VARIABLE_LIMITS, NUMBER_OF_HOURS_TO_SMOOTH,
                                morphingMethod, uncertaintyConfiguration,
                                selectedScenarios, selectedTimeframes, executionContext,
                                request.morphing().infraredModel());

                        // Models are kept only when an ensemble is requested; otherwise each model
                        // is dropped once its files are generated.
                        if (ENSEMBLE) {
                            models.add(model);
                        }

                      }
                    }
        //******************** EPW FILE PROCESSING ENDING ********************//
        //********* Generate ensemble future EPW files from the morphings of all the climate models *********//
                if (ENSEMBLE) {
                    // Recorded scenario-period failures stop the run before the ensemble is built
                    // from incomplete member results.
                    executionContext.throwIfFailures();
                }
                if (ENSEMBLE) {
                    // The ensemble is built from the retained members and the same baseline,
                    // output settings and selected cases.
                    ClimateModel model_ensemble = new EnsembleCalculationService().create(models, epw, NUMBER_OF_CPU_THREADS, PATH_OUTPUT_FOLDER,
                            PATH_MODEL_DATA_FOLDER, PRESERVE_MODEL_DATA, SAVE_EPW_COMPARISON, SAVE_ERRORS_WARNINGS, SAVE_MODEL_VARIABLES,
                            generationContext.executors(), generationContext.climateRepository(), generationContext.outputState(),
                            selectedScenarios, selectedTimeframes);
                    // The ensemble is generated with the ensemble flag false, and the ensemble
                    // model is not added to any list.
                    model_ensemble.generate(false, OUTPUT_FILE_TYPE, TEMP_WINTER_SD_SHIFT, TEMP_SUMMER_SD_SHIFT,
                            EPW_VARIABLE_LIMITS, NUMBER_OF_HOURS_TO_SMOOTH, morphingMethod,
                            uncertaintyConfiguration, selectedScenarios, selectedTimeframes, executionContext,
                            request.morphing().infraredModel());
                }
                // This check runs whether or not an ensemble was built, so the reports below are
                // written only when no failures were recorded.
                executionContext.throwIfFailures();
                GridCache.logStatistics();
                // The scenario comparison report reads from the model-variable and weather folders
                // that generation has already filled.
                if (outputOptions.saveScenarioComparisonReport()) {
                    ModelVariablesHTMLGenerator.generateHTML(outputDirectories.modelVariables(),
                            outputDirectories.weather(),
                            outputDirectories.reports(),
                            "FenraVo_Scenario_Comparison.html",
                            outputState.provenance());
                }
                // On this path `solarQcResult` has been set by baseline preparation, so its report
                // paths are read without null checks.
                if (SAVE_AUDIT_REPORT) {
                    AuditReportRequest auditRequest = new AuditReportRequest(
                            FenraVo.ENGINE_VERSION, ORIGINAL_EPW_PATH,
                            correctedBaselinePath,
                            outputDirectories.runRoot(), solarQcResult.reportPath(), solarQcResult.flagsPath(),
                            solarQcResult.scientificReportPath(), MODELS, ENSEMBLE,
                            ClimateScenario.triggers(selectedScenarios), ClimateTimeframe.triggers(selectedTimeframes),
                            morphingMethod, uncertaintyConfiguration,
                            decompositionModel, illuminanceModel,
                            SAVE_PRESENT_DAY,
                            (request.solarQc().policy().mode() == SolarQcMode.ASSESS_ONLY
                                    ? "Climate-change generation uses the original EPW. SolarQC assessment is informational; findings do not gate generation. "
                                    : "Climate-change generation uses the validated SolarQC baseline. ")
                            + "Requested infrared model: "
                            + request.morphing().infraredModel().displayName()
                            + " [" + request.morphing().infraredModel().name() + "]",
                            AuditRunOutcome.completed(executionContext.retryPolicy()));
                    // An audit failure is only logged here; a completed run is not turned into a
                    // failure.
                    AuditReportResult audit = new AuditReportService().generate(auditRequest,
                            outputDirectories, outputOptions);
                    // Each output path is logged only when it was produced, matching which audit
                    // outputs were requested.
                    if (audit.success()) {
                        if (audit.htmlPath() != null) {
                            ThreadSafeOutput.info("Future Weather Generator audit report: %s", audit.htmlPath());
                        }
                        if (audit.jsonPath() != null) {
                            ThreadSafeOutput.info("Future Weather Generator run manifest: %s", audit.jsonPath());
                        }
                    } else {
                        ThreadSafeOutput.error("Future Weather Generator audit generation failed: %s", audit.message());
                    }
                }
        } catch (GenerationCaseBatchException caseFailures) {
            Path failureReport = null;
            // If the summary cannot be written, the original exception is rethrown unchanged.
            GenerationCaseBatchException reportedFailure = caseFailures;
            try {
                failureReport = new GenerationCaseFailureReportWriter().write(
                        caseFailures.failures(), outputDirectories.metadata(), ORIGINAL_EPW_PATH,
                        FenraVo.ENGINE_VERSION);
                ThreadSafeOutput.error("Scenario-period failure summary: %s", failureReport);
                reportedFailure = new GenerationCaseBatchException(caseFailures.failures(), failureReport);
            } catch (IOException reportError) {
                // The write error is kept as a suppressed exception on the original failure, which
                // is the one rethrown in that case.
                caseFailures.addSuppressed(reportError);
                ThreadSafeOutput.error("Unable to write scenario-period failure summary: %s",
                        reportError.getMessage());
            }
            // The failed-run manifest uses the same fields as the success audit, with a failed
            // outcome that carries the summary path, which may be null, and the failure list.
            if (SAVE_AUDIT_REPORT) {
                AuditRunOutcome outcome = AuditRunOutcome.failed(executionContext.retryPolicy(),
                        failureReport, caseFailures.failures());
                // SolarQC fields are null-guarded because `solarQcResult` starts as null and the
                // baseline stays the original EPW until SolarQC succeeds.
                AuditReportRequest failedRequest = new AuditReportRequest(
                        FenraVo.ENGINE_VERSION, ORIGINAL_EPW_PATH,
                        correctedBaselinePath, outputDirectories.runRoot(),
                        solarQcResult == null ? null : solarQcResult.reportPath(),
                        solarQcResult == null ? null : solarQcResult.flagsPath(),
                        solarQcResult == null ? null : solarQcResult.scientificReportPath(),
                        MODELS, ENSEMBLE, ClimateScenario.triggers(selectedScenarios),
                        ClimateTimeframe.triggers(selectedTimeframes), morphingMethod,
                        uncertaintyConfiguration, decompositionModel, illuminanceModel,
                        SAVE_PRESENT_DAY, "Generation stopped after one or more scenario-period failures. Requested infrared model: "
                                + request.morphing().infraredModel().displayName()
                                + " [" + request.morphing().infraredModel().name() + "].", outcome);
                AuditReportResult failedAudit = new AuditReportService().generate(failedRequest,
                        outputDirectories, outputOptions);
                // Only a produced JSON manifest is logged. A failed manifest is attached as a
                // suppressed exception instead, so it travels with the rethrown failure.
                if (failedAudit.success() && failedAudit.jsonPath() != null) {
                    ThreadSafeOutput.error("Failed-run manifest: %s", failedAudit.jsonPath());
                } else if (!failedAudit.success()) {
                    reportedFailure.addSuppressed(new IOException(
                            "Failed-run manifest generation failed: " + failedAudit.message()));
                }
            }
            // Rethrows the wrapped failure when the summary was written, otherwise the original.
            throw reportedFailure;
        } finally {
            // Output processing stops on every exit from the try: success, case failure or any
            // other exception. This runs before the run context's resources are closed.
            ThreadSafeOutput.getCoordinator().stopProcessing();
        }
        }
        
    }
}
