/*
 * One climate model at one weather-file site, from verified archive to future weather files. The
 * constructor has the repository verify and extract the model's archive into the model-data
 * folder. readModelGrid loads the grid through GridCache, selects the grid points of the chosen
 * interpolation method at the site, builds the shared interpolation plan and, for each variable
 * with a validity mask, a plan that leaves the masked records out. readModelData reads every
 * variable file of every selected scenario and timeframe on the I/O pool (one ReadFileThread per
 * file) and keeps one Scenario per target. generate runs one TimeframeThread per scenario and
 * timeframe on the CPU pool and waits for all of them; each thread retries and records its own
 * failures through the execution context. An ensemble is a ClimateModel built from the averaged
 * scenarios of its members: it has no archive or grid and only generates.
 */
package fenravo.models;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateVariableMaskMetadata;
import fenravo.epw.EPW;
import fenravo.epw.otherfiles.FileType;
import fenravo.exceptions.ClimateCacheException;
import fenravo.exceptions.ClimateResourceException;
import fenravo.exceptions.GridException;
import fenravo.execution.ClimateProductId;
import fenravo.execution.ClimateVariableLoadTracker;
import fenravo.execution.ExecutorProvider;
import fenravo.execution.GenerationExecutionContext;
import fenravo.functions.longwave.InfraredModel;
import fenravo.io.ClimateModelRepository;
import fenravo.io.ClimateVariableMaskFile;
import fenravo.io.GridCache;
import fenravo.logging.ThreadSafeOutput;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputRuntime;
import fenravo.scenario.ClimateGenerationTarget;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.uncertainty.ScenarioUncertaintyConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class ClimateModel {
    /** Type string and product id of the ensemble; the scenario manifest keys on the prefix. */
    private static final String ENSEMBLE = "Ensemble";

    /** The installed model; null for an ensemble. */
    private final ClimateModelDescriptor descriptor;
    private final String models_string;
    private final EPW epw;
    private final String pathOutputFolder;
    private final boolean preserveModelData;
    private final boolean saveEpwComparison;
    private final boolean saveErrorsWarnings;
    private final boolean saveModelVariables;
    private final ExecutorProvider executors;
    private final OutputRuntime.State outputState;
    /** Extracted, verified model data; null for an ensemble. */
    private final Path modelDirectory;

    private SpatialInterpolationPlan spatialInterpolationPlan;
    private Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolationPlans = Map.of();
    private final Map<ClimateGenerationTarget, Scenario> scenarios = new LinkedHashMap<>();

    /**
     * Prepares one installed model: the repository verifies the archive and extracts it to
     * pathModelDataFolder/&lt;cache key&gt;, or reuses a verified earlier extraction.
     */
    public ClimateModel(ClimateModelDescriptor descriptor, String modelsString, EPW epw, String pathOutputFolder,
                        String pathModelDataFolder, boolean preserveModelData, boolean saveEpwComparison,
                        boolean saveErrorsWarnings, boolean saveModelVariables, ExecutorProvider executors,
                        ClimateModelRepository repository, OutputRuntime.State outputState) {
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.models_string = modelsString;
        this.epw = Objects.requireNonNull(epw, "epw");
        this.pathOutputFolder = pathOutputFolder;
        this.preserveModelData = preserveModelData;
        this.saveEpwComparison = saveEpwComparison;
        this.saveErrorsWarnings = saveErrorsWarnings;
        this.saveModelVariables = saveModelVariables;
        this.executors = executors;
        this.outputState = Objects.requireNonNull(outputState, "outputState");
        try {
            this.modelDirectory = repository.prepare(descriptor, Path.of(pathModelDataFolder));
        } catch (IOException ex) {
            throw new ClimateCacheException("Cannot prepare climate data for " + descriptor.displayName()
                    + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Ensemble of already loaded models: one averaged Scenario per target, and the plan that
     * records how the members were interpolated (SpatialInterpolationPlan.ensemble). It needs
     * neither readModelGrid nor readModelData.
     */
    public ClimateModel(String modelsString, EPW epw, String pathOutputFolder, boolean saveEpwComparison,
                        boolean saveErrorsWarnings, boolean saveModelVariables, ExecutorProvider executors,
                        OutputRuntime.State outputState, SpatialInterpolationPlan ensemblePlan,
                        Map<ClimateGenerationTarget, Scenario> ensembleScenarios) {
        this.descriptor = null;
        this.models_string = modelsString;
        this.epw = Objects.requireNonNull(epw, "epw");
        this.pathOutputFolder = pathOutputFolder;
        this.preserveModelData = true;
        this.saveEpwComparison = saveEpwComparison;
        this.saveErrorsWarnings = saveErrorsWarnings;
        this.saveModelVariables = saveModelVariables;
        this.executors = executors;
        this.outputState = Objects.requireNonNull(outputState, "outputState");
        this.modelDirectory = null;
        this.spatialInterpolationPlan = ensemblePlan;
        this.scenarios.putAll(ensembleScenarios);
    }

    /**
     * Loads the grid, selects the points of the method at the weather-file site and builds the
     * shared and per-variable interpolation plans.
     */
    public void readModelGrid(GridInterpolationMethod method) {
        requireModelData();
        String name = descriptor.displayName();
        if (!descriptor.supports(method)) {
            throw new ClimateResourceException(method.displayName() + " is not supported by the "
                    + descriptor.grid().topology() + " grid of " + name);
        }
        float longitude = epw.getEpw_location().getN3_longitude();
        float latitude = epw.getEpw_location().getN2_latitude();
        try {
            GridData gridData = GridCache.getOrLoadGrid(getModel_type_string(), modelDirectory.toString(),
                    descriptor.gridFileName(), descriptor.grid());
            Grid grid = new Grid(gridData.getGridPoints(), gridData.getNumXPoints(), gridData.getNumYPoints(),
                    gridData.getXStep(), gridData.getYStep());
            ArrayList<GridPoint> points = selectPoints(grid, method, longitude, latitude);
            spatialInterpolationPlan = grid.createInterpolationPlan(method, longitude, latitude, points);

            Map<ClimateVariableMaskMetadata, VariableValidityMask> masks = new LinkedHashMap<>();
            for (ClimateVariableMaskMetadata mask : descriptor.uniqueVariableMasks()) {
                masks.put(mask, ClimateVariableMaskFile.load(modelDirectory.resolve(mask.file()), mask,
                        descriptor.grid()));
            }
            Map<ClimateVariable, SpatialInterpolationPlan> plans = new LinkedHashMap<>();
            for (ClimateVariable variable : ClimateVariable.values()) {
                ClimateVariableMaskMetadata mask = descriptor.maskFor(variable).orElse(null);
                plans.put(variable, mask == null
                        ? spatialInterpolationPlan.withVariableContext(variable, "", 0)
                        : grid.createMaskedInterpolationPlan(spatialInterpolationPlan, longitude, latitude,
                                variable, masks.get(mask)));
            }
            variableSpatialInterpolationPlans = Collections.unmodifiableMap(plans);
        } catch (GridException | IOException ex) {
            throw new ClimateResourceException("Cannot prepare the grid of " + name + ": "
                    + ex.getMessage(), ex);
        }
        GridPoint nearest = spatialInterpolationPlan.points().get(0);
        ThreadSafeOutput.info("%s grid: %s; first point [%d,%d] (%.3f°E, %.3f°N)", name,
                spatialInterpolationPlan.summary(), nearest.getXIndex(), nearest.getYIndex(),
                nearest.getLongitude(), nearest.getLatitude());
    }

    /**
     * Reads every variable file of the selected targets on the I/O pool and keeps one Scenario
     * per target, using the plans that readModelGrid built for the same method. The thread
     * counts come from the shared executors.
     */
    public void readModelData(int cpuThreads, GridInterpolationMethod method, GenerationExecutionContext context,
                              int modelNumber, int modelCount, Set<ClimateScenario> selectedScenarios,
                              Set<ClimateTimeframe> selectedTimeframes) {
        requireModelData();
        if (spatialInterpolationPlan == null) {
            throw new IllegalStateException("readModelGrid must run before readModelData");
        }
        GenerationExecutionContext executionContext = context == null ? GenerationExecutionContext.none() : context;
        List<ClimateGenerationTarget> targets = targets(selectedScenarios, selectedTimeframes);
        ArrayList<Settings> settings = new ArrayList<>();
        for (ClimateGenerationTarget target : targets) {
            for (ClimateVariable variable : ClimateVariable.values()) {
                SpatialInterpolationPlan plan = variableSpatialInterpolationPlans.get(variable);
                settings.add(new Settings(modelDirectory.toString() + File.separator,
                        new ArrayList<>(plan.points()), target, variable, plan));
            }
        }
        if (settings.isEmpty()) return;
        Variable[][] loaded = new Variable[settings.size()][];
        CountDownLatch latch = new CountDownLatch(settings.size());
        ConcurrentLinkedQueue<RuntimeException> failures = new ConcurrentLinkedQueue<>();
        ClimateVariableLoadTracker tracker = new ClimateVariableLoadTracker(executionContext, descriptor.id(),
                modelNumber, modelCount, settings.size());
        try {
            for (int index = 0; index < settings.size(); index++) {
                submit(executors.ioExecutor(), new ReadFileThread(getModel_type_string(), index, loaded, settings,
                        latch, tracker, failures));
            }
            await(latch);
            for (RuntimeException failure : failures) {
                if (failure instanceof CancellationException) throw failure;
            }
            if (!failures.isEmpty()) {
                ClimateResourceException error = new ClimateResourceException("Climate data of "
                        + descriptor.displayName() + " could not be loaded: " + failures.peek().getMessage(),
                        failures.peek());
                failures.stream().skip(1).forEach(error::addSuppressed);
                throw error;
            }
            for (int t = 0; t < targets.size(); t++) {
                Map<ClimateVariable, Variable[]> variables = new LinkedHashMap<>();
                for (int v = 0; v < ClimateVariable.values().length; v++) {
                    int index = t * ClimateVariable.values().length + v;
                    variables.put(settings.get(index).variable(), loaded[index]);
                }
                scenarios.put(targets.get(t), new Scenario(targets.get(t), variables));
            }
        } finally {
            if (!preserveModelData) deleteModelData();
        }
    }

    /**
     * Runs one TimeframeThread per selected scenario and timeframe on the CPU pool and waits until
     * every case has finished; case failures are recorded in the execution context.
     */
    public void generate(boolean ensemble, FileType outputFileType, float temperatureWinterSdShift,
                         float temperatureSummerSdShift, boolean epwVariableLimits, float numberOfHoursToSmooth,
                         MorphingMethod morphingMethod, ScenarioUncertaintyConfiguration uncertaintyConfiguration,
                         Set<ClimateScenario> selectedScenarios, Set<ClimateTimeframe> selectedTimeframes,
                         GenerationExecutionContext context, InfraredModel infraredModel) {
        List<ClimateGenerationTarget> targets = targets(selectedScenarios, selectedTimeframes);
        CountDownLatch latch = new CountDownLatch(targets.size());
        for (ClimateGenerationTarget target : targets) {
            submit(executors.cpuExecutor(), new TimeframeThread(ensemble, outputFileType, temperatureWinterSdShift,
                    temperatureSummerSdShift, pathOutputFolder, epwVariableLimits, target, this,
                    numberOfHoursToSmooth, latch, saveEpwComparison, saveErrorsWarnings, saveModelVariables,
                    morphingMethod, uncertaintyConfiguration, context, outputState, infraredModel));
        }
        await(latch);
        // Cancelled cases end silently in their threads, so a cancelled run is stopped here rather
        // than carrying on as if every case had been written.
        if (context != null) {
            context.checkCancellation();
        }
    }

    public ClimateProductId getClimateProductId() {
        return descriptor == null ? ClimateProductId.parse(ENSEMBLE) : ClimateProductId.of(descriptor.id());
    }

    /** The file stem of the model (its file-name prefix), or "Ensemble". */
    public String getModel_type_string() {
        return descriptor == null ? ENSEMBLE : descriptor.id().fileStem();
    }

    /** The models of the whole request as given, for labels and manifests. */
    public String getModels_string() {
        return models_string;
    }

    public EPW getEpw() {
        return epw;
    }

    public Scenario getScenario(ClimateGenerationTarget target) {
        Scenario scenario = scenarios.get(target);
        if (scenario == null) {
            throw new IllegalStateException("No climate data loaded for " + getModel_type_string() + " "
                    + target.scenario().trigger() + " " + target.timeframe().trigger());
        }
        return scenario;
    }

    public SpatialInterpolationPlan getSpatialInterpolationPlan() {
        return spatialInterpolationPlan;
    }

    public Map<ClimateVariable, SpatialInterpolationPlan> getVariableSpatialInterpolationPlans() {
        return variableSpatialInterpolationPlans;
    }

    /**
     * Nearest-point methods use the four nearest records; BI the enclosing rectilinear cell; the
     * structured methods the structured cell, except that SCI falls back to the four nearest
     * records when the site is in no cell.
     */
    private static ArrayList<GridPoint> selectPoints(Grid grid, GridInterpolationMethod method, float longitude,
                                                     float latitude) throws GridException {
        switch (method) {
            case RECTILINEAR_BILINEAR:
                return grid.selectEnclosingGridCell(longitude, latitude);
            case STRUCTURED_GRID_BILINEAR:
            case STRUCTURED_TRIANGULAR_BARYCENTRIC:
                return grid.selectStructuredGridCell(longitude, latitude);
            case STRUCTURED_CELL_INTERPOLATION:
                try {
                    return grid.selectStructuredGridCell(longitude, latitude);
                } catch (GridException outside) {
                    return grid.selectNearestFourGridPoints(longitude, latitude);
                }
            default:
                return grid.selectNearestFourGridPoints(longitude, latitude);
        }
    }

    private static List<ClimateGenerationTarget> targets(Set<ClimateScenario> selectedScenarios,
                                                         Set<ClimateTimeframe> selectedTimeframes) {
        List<ClimateGenerationTarget> targets = new ArrayList<>();
        for (ClimateScenario scenario : selectedScenarios) {
            for (ClimateTimeframe timeframe : selectedTimeframes) {
                targets.add(new ClimateGenerationTarget(scenario, timeframe));
            }
        }
        return targets;
    }

    /** A full queue runs the task on the calling thread, so every latch still counts down. */
    private static void submit(ExecutorService executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException full) {
            task.run();
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Climate-change generation was interrupted");
        }
    }

    private void requireModelData() {
        if (descriptor == null) {
            throw new IllegalStateException("An ensemble has no climate data of its own to read");
        }
    }

    /** Removes the extracted data once it is loaded, when the request does not keep it. */
    private void deleteModelData() {
        fenravo.File.deleteDirectory(modelDirectory.toFile());
        if (Files.exists(modelDirectory)) {
            ThreadSafeOutput.warning("Could not remove extracted climate data %s", modelDirectory);
        }
    }
}
