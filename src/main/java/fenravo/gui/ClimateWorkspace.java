/*
 * Swing panel that turns a baseline EPW selection, climate-model, scenario, method and output
 * choices into an AdvancedRunPlan, checks it, and runs it in the background. Every control
 * listener ends in refreshAll, which rebuilds the plan from the live controls through
 * currentRunPlan. When the plan no longer equals the one stored by the last successful check, that
 * stored validatedPlan is dropped. Next runs validateAndReport to store a new validatedPlan, and
 * Generate starts only while the current plan still equals it. Choosing baselines starts a
 * folder-scan worker and/or an assessment worker, and assessmentTicket makes their late results be
 * ignored once a newer selection exists. The running flag locks the configuration and suppresses
 * refreshes until the worker controller reports it is idle, at which point any pending close
 * action runs.
 */
package fenravo.gui;

import fenravo.advanced.AdvancedRunBatchException;
import fenravo.advanced.AdvancedRunConfiguration;
import fenravo.advanced.AdvancedRunOrchestrator;
import fenravo.advanced.AdvancedRunPlan;
import fenravo.advanced.AdvancedRunProgress;
import fenravo.advanced.AdvancedRunStage;
import fenravo.advanced.ClimateModelOutputMode;
import fenravo.advanced.SeasonalTemperatureAdjustment;
import fenravo.advanced.TemperatureSpreadBasis;
import fenravo.audit.ClimatePeriodAssessment;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelRegistry;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionRuntime;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputLayout;
import fenravo.output.OutputOptions;
import fenravo.output.OutputProfile;
import fenravo.quick.QuickGenerationDefaults;
import fenravo.request.GenerationRequestValidator;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionGuidance;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarQcMode;
import fenravo.uncertainty.UncertaintyVariant;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Workspace for baseline selection, climate configuration, outputs, execution, and results. */
final class ClimateWorkspace extends JPanel {
    /**
     * Runs once per baseline EPW inside the assessment worker; its results feed usability,
     * latitude, period and infrared state.
     */
    private final AdvancedBaselineAssessmentService baselineAssessmentService =
            new AdvancedBaselineAssessmentService();
    /**
     * Shared by the review text, the validation issues and, by default, the run worker controller,
     * so all three judge plans with the same orchestrator.
     */
    private final AdvancedRunOrchestrator runOrchestrator = new AdvancedRunOrchestrator();
    /**
     * Either the injected controller or one built on runOrchestrator; it owns the background run
     * and reports back through AdvancedRunWorkerListener.
     */
    private final AdvancedRunWorkerController runWorkerController;
    private final JFileChooser epwChooser = new JFileChooser();
    private final JFileChooser folderChooser = new JFileChooser();
    private final JFileChooser outputChooser = new JFileChooser();
    private final JTextField epwPath = new JTextField();
    private final JTextField outputPath = new JTextField();
    /**
     * Holds the per-file preflight text or the latest error; updateRunSummary and
     * validateAndReport append it to the Checks text.
     */
    private final JTextArea baselineStatus = AdvancedClimateChangeUiSupport.textArea(8, 52);
    private final JLabel baselineSummary = new JLabel("No baseline selected");
    private final JButton chooseEpwButton = new JButton("Select EPW…");
    private final JButton chooseFolderButton = new JButton("Select folder…");
    private final JButton chooseOutputButton = new JButton("Browse…");
    private final ClimateModelSelectionTableModel modelTableModel;
    private final JTable modelTable;
    private final JComboBox<ClimateModelOutputMode> modelOutputMode =
            new JComboBox<>(ClimateModelOutputMode.values());
    private final JLabel spreadBasisLabel = new JLabel();
    /**
     * Insertion order is kept, so selectedScenarios returns scenarios in the order their boxes
     * were added, and plan equality sees a stable order.
     */
    private final Map<ClimateScenario, JCheckBox> scenarioChecks = new LinkedHashMap<>();
    private final Map<ClimateTimeframe, JCheckBox> timeframeChecks = new LinkedHashMap<>();
    private final JComboBox<UncertaintyVariant> uncertaintyVariant =
            new JComboBox<>(UncertaintyVariant.values());
    private final JTextArea uncertaintyExplanation = new JTextArea(8, 48);
    /**
     * Slider positions are half-sigma steps: seasonalAdjustment and the value labels divide them
     * by 2.0, so position 3 means 1.5σ.
     */
    private final JSlider winterSigma = AdvancedClimateChangeUiSupport.sigmaSlider();
    private final JSlider summerSigma = AdvancedClimateChangeUiSupport.sigmaSlider();
    private final JLabel winterValue = new JLabel("+0.0σ");
    private final JLabel summerValue = new JLabel("+0.0σ");
    private final JPanel monthlyPreview = new JPanel(new GridLayout(2, 12, 4, 2));
    /**
     * Filled by configureMonthlyPreview with one label per month; updateMonthlyPreview only
     * rewrites their text.
     */
    private final JLabel[] monthlyValueLabels = new JLabel[12];
    private final JLabel temperatureInterpretation = new JLabel();
    private final JComboBox<GridInterpolationMethod> gridMethod =
            new JComboBox<>(GridInterpolationMethod.values());
    /**
     * Lists a single method, which is also what restoreRecommended selects;
     * refreshMethodAdvisories chooses its explanation text from the selected value.
     */
    private final JComboBox<MorphingMethod> morphingMethod =
            new JComboBox<>(new MorphingMethod[] {MorphingMethod.BELCHER_HACKER_POWELL_2005});
    private final JComboBox<SolarDecompositionModel> decompositionModel =
            new JComboBox<>(SolarDecompositionModel.userInterfaceOrder());
    private final JComboBox<IlluminanceModel> illuminanceModel =
            new JComboBox<>(IlluminanceModel.values());
    /**
     * Month-transition smoothing in hours: default 72, allowed 0 to 336 in steps of 1;
     * currentRunPlan reads it as an int.
     */
    private final JSpinner smoothingHours = new JSpinner(new SpinnerNumberModel(72, 0, 336, 1));
    private final JCheckBox multithread = new JCheckBox("Use multithreading", true);
    private final JCheckBox epwLimits =
            new JCheckBox("Enforce EPW physical limits and consistency checks", true);
    private final JTextArea morphingExplanation =
            AdvancedClimateChangeUiSupport.textArea(4, 60);
    private final JLabel methodAdvisory = new JLabel();
    private final JTextArea solarDecompositionExplanation =
            AdvancedClimateChangeUiSupport.textArea(6, 60);
    private final JTextArea illuminanceExplanation =
            AdvancedClimateChangeUiSupport.textArea(4, 60);
    private final JComboBox<OutputLayout> outputLayout =
            new JComboBox<>(OutputLayout.values());
    private final JComboBox<OutputProfile> outputProfile =
            new JComboBox<>(OutputProfile.values());
    private final JCheckBox savePresentDay = new JCheckBox("Present-day control", true);
    private final JCheckBox saveScenarioComparison =
            new JCheckBox("Scenario comparison HTML", true);
    private final JCheckBox saveAuditHtml = new JCheckBox("Audit HTML", true);
    private final JCheckBox saveRunManifest = new JCheckBox("Run manifest", true);
    private final JCheckBox saveScenarioManifests =
            new JCheckBox("Scenario manifests", true);
    private final JCheckBox saveSolarQcReport = new JCheckBox("SolarQC report", true);
    private final JCheckBox saveSolarQcFlags = new JCheckBox("Record-level SolarQC flags", false);
    private final JCheckBox saveSolarQcScientific =
            new JCheckBox("SolarQC scientific assessment", true);
    private final JCheckBox saveModelVariables =
            new JCheckBox("Climate-model variable tables", true);
    private final JCheckBox saveEpwComparisons = new JCheckBox("EPW comparison tables", false);
    private final JCheckBox saveTranscripts = new JCheckBox("Processing transcripts", false);
    private final JCheckBox saveWarnings = new JCheckBox("Morphing warnings", false);
    private final JCheckBox saveTechnicalLog =
            new JCheckBox("Technical application log", false);
    /**
     * The order matters: applyOutputProfile keeps the first two boxes (present-day control and
     * scenario comparison) editable under every profile, because it tests index i < 2, and
     * currentOutputOptions passes the boxes in this same order.
     */
    private final List<JCheckBox> outputChecks = List.of(
            savePresentDay, saveScenarioComparison, saveAuditHtml, saveRunManifest,
            saveScenarioManifests, saveSolarQcReport, saveSolarQcFlags,
            saveSolarQcScientific, saveModelVariables, saveEpwComparisons,
            saveTranscripts, saveWarnings, saveTechnicalLog);
    private final JTextArea reviewText =
            AdvancedClimateChangeUiSupport.textArea(24, 68);
    private final SolarQcPolicyPanel solarQcPolicy = new SolarQcPolicyPanel();
    private final JProgressBar progress = new WorkspaceProgressBar();
    private final JButton nextButton = new JButton("Next");
    private final JButton generateButton = new JButton("Generate");
    private final JButton cancelButton = new JButton("Cancel run");
    private final DistributionProfile profile;
    /**
     * Defensive copy of the descriptors; validationIssues checks it for emptiness, while the table
     * model is built from the list as passed.
     */
    private final List<ClimateModelDescriptor> installed;
    private final WorkspaceResultsPanel results = new WorkspaceResultsPanel();
    /**
     * Created by buildInterface; nearly every refresh and status method writes to it, so
     * buildInterface must run before anything that can call refreshAll.
     */
    private WorkspaceShell shell;
    /**
     * Stays false during construction, so the many listener-triggered refreshAll calls made while
     * controls are being configured return at once.
     */
    private boolean initialized;
    /**
     * Guards refreshAll against re-entry from listeners fired while it updates controls.
     * restoreRecommended also sets it to batch its changes and to stop edited output boxes from
     * switching the profile to CUSTOM.
     */
    private boolean refreshing;

    private final JComboBox<InfraredModel> infraredModel =
            new JComboBox<>(InfraredModel.values());
    private final RoundingSettingsPanel cloudRounding = new RoundingSettingsPanel();
    private final GroundSettingsPanel groundSettings = new GroundSettingsPanel();
    private final JTextArea infraredExplanation = new JTextArea();
    /**
     * One assessment per baseline, in selection order; cleared whenever the baselines change, so
     * infrared choices fall back to all models until a new preflight completes.
     */
    private List<InfraredCapabilityAssessment> infraredAssessments = List.of();
    /**
     * Set while refreshInfraredChoices swaps the combo model, so the resulting action event does
     * not call refreshAll again.
     */
    private boolean updatingInfrared;

    /**
     * True from the start of generation until the worker reports it is inactive; while true,
     * refreshAll and selection changes are ignored.
     */
    private boolean running;
    /**
     * Plan captured by the last check that found no issues; Generate is enabled only while an
     * equal plan is rebuilt from the controls.
     */
    private AdvancedRunPlan validatedPlan;
    /**
     * Pairs are counted from results.completedCount(); plannedPairs comes from the plan snapshot
     * and is the denominator for every percentage.
     */
    private int completedPairs;
    private int plannedPairs;
    /**
     * Incremented by every setBaselines call. Workers capture the value at start and discard their
     * results if it has changed by the time they finish.
     */
    private int assessmentTicket;
    private SwingWorker<List<AdvancedBaselineAssessmentService.Assessment>, Void> assessmentWorker;
    private SwingWorker<List<Path>, Void> folderScanWorker;
    /**
     * Defaults to a no-op so the shell's close callback can always run it.
     */
    private Runnable homeAction = () -> { };
    /**
     * Close action deferred until a cancelled run stops; runningChanged runs it once and clears
     * it.
     */
    private Runnable closeWhenIdle;

    /**
     * Absolute, normalized and de-duplicated paths in the order chosen; this list is what the plan
     * and the workbench see.
     */
    private List<Path> selectedEpws = List.of();
    /**
     * Non-null only when the baselines came from a folder scan; it chooses the output-root tooltip
     * and is passed into the plan.
     */
    private Path selectedInputFolder;
    /**
     * Maps a replacement EPW chosen in the SolarQC workbench back to the file it replaced in
     * folder mode; rebuilt by every setBaselines call.
     */
    private Map<Path, Path> baselineFolderOrigins = Map.of();
    private List<Double> baselineLatitudes = List.of();
    private Path selectedOutputRoot;
    /**
     * True once the user, or initialSelection, chose the output folder; later baseline changes
     * then leave the output root alone and folder scans skip it.
     */
    private boolean outputRootExplicit;
    private Path lastRunFolder;
    /**
     * False until every selected file passes preflight; it is reset whenever the selection changes
     * or the preflight fails.
     */
    private boolean baselineUsable;
    private boolean baselineNeedsTimestampRepair;
    /**
     * Latitude of the first assessed baseline; 45.0 is used when no assessments exist, and it
     * drives the monthly preview and the plan.
     */
    private double baselineLatitude = 45.0;
    /**
     * Set while temperatureChanged moves the uncertainty combo, so uncertaintyChanged ignores that
     * programmatic change.
     */
    private boolean updatingUncertaintyControls;

    /**
     * Uses the runtime distribution profile, the default registry's models and a controller built
     * on this panel's orchestrator.
     */
    ClimateWorkspace(boolean advanced) {
        this(DistributionRuntime.profile(), ClimateModelRegistry.defaultRegistry().models(), advanced, null);
    }

    /**
     * The order is required: the interface and shell are built before the component names and
     * listeners, initialized is set only after all controls are configured, then one refreshAll
     * computes the first state before the shell switches to the requested view.
     */
    ClimateWorkspace(
            DistributionProfile profile,
            List<ClimateModelDescriptor> descriptors,
            boolean advanced,
            AdvancedRunWorkerController worker) {
        super(new BorderLayout());
        this.profile = Objects.requireNonNull(profile);
        this.installed = List.copyOf(descriptors);
        this.modelTableModel = new ClimateModelSelectionTableModel(descriptors);
        this.modelTable = new JTable(modelTableModel);
        this.runWorkerController = worker == null ? new AdvancedRunWorkerController(runOrchestrator) : worker;
        buildInterface();
        nameComponents();
        configureControls();
        initialized = true;
        refreshAll();
        shell.setAdvanced(advanced);
    }

    /**
     * The output is applied first so it counts as explicit. Baselines then move the output root
     * only when no output was given: with baselines [/d/a.epw] and no output, the root becomes /d.
     */
    void initialSelection(List<Path> baselines, Path output) {
        if (output != null) setOutputRoot(output);
        if (baselines != null && !baselines.isEmpty()) {
            setBaselines(baselines, output == null);
        }
    }

    void setHomeAction(Runnable action) { this.homeAction = action; }

    /**
     * Gives the main controls stable component names and accessible descriptions; nothing here
     * changes behavior.
     */
    private void nameComponents() {
        epwPath.setName("advanced.baseline.path");
        chooseFolderButton.setName("workspace.baseline.folder");
        chooseFolderButton.getAccessibleContext().setAccessibleDescription(
                "Select a folder and include EPW files in all nested subfolders");
        outputPath.setName("advanced.output.path");
        modelTable.setName("advanced.climate.models.table");
        modelOutputMode.setName("advanced.climate.models.output");
        winterSigma.setName("advanced.temperature.winter.sigma");
        summerSigma.setName("advanced.temperature.summer.sigma");
        monthlyPreview.setName("advanced.temperature.monthly.preview");
        morphingMethod.setName("advanced.morphing.method");
        morphingExplanation.setName("advanced.morphing.explanation");
        cloudRounding.setName("advanced.cloud.cover.rounding");
        infraredModel.setName("advanced.infrared.method");
        infraredExplanation.setName("advanced.infrared.explanation");
        infraredModel.getAccessibleContext().setAccessibleDescription(
                "Infrared method retained in both views. Unavailable choices are omitted; reasons are in Method details and Checks.");
        decompositionModel.setName("advanced.solar.decomposition.method");
        solarDecompositionExplanation.setName("advanced.solar.decomposition.explanation");
        progress.setName("workspace.progress");
        reviewText.setName("advanced.review");
        generateButton.setName("workspace.generate");
    }

    /**
     * Hands every control and the action callbacks to WorkspaceShell, then wires the SolarQC,
     * results and navigation listeners.
     */
    private void buildInterface() {
        shell = new WorkspaceShell(profile, new AdvancedWorkspacePages.Components(
                epwPath, outputPath, chooseEpwButton, chooseFolderButton, chooseOutputButton,
                baselineSummary, baselineStatus,
                modelTable, modelTableModel, modelOutputMode, spreadBasisLabel, scenarioChecks,
                timeframeChecks, uncertaintyVariant, uncertaintyExplanation,
                winterSigma, summerSigma, winterValue, summerValue,
                temperatureInterpretation, monthlyPreview, gridMethod, morphingMethod,
                decompositionModel,
                illuminanceModel, infraredModel, infraredExplanation,
                smoothingHours, multithread, epwLimits, morphingExplanation, methodAdvisory,
                solarDecompositionExplanation, illuminanceExplanation, outputLayout,
                outputProfile, outputChecks, reviewText, progress, solarQcPolicy, groundSettings,
                cloudRounding), new AdvancedWorkspacePages.Actions(
                        this::chooseEpw, this::chooseFolder, this::chooseOutput, this::refreshAll,
                        this::configureMonthlyPreview), nextButton, generateButton, cancelButton, results,
                this::restoreRecommended, () -> requestClose(homeAction));
        add(shell, BorderLayout.CENTER);
        shell.onAdvancedChanged(this::refreshAll);
        solarQcPolicy.onChange(this::refreshAll);
        // Ignored while running or with no baselines. The workbench gets SolarQC settings built
        // from the current plan, and useWorkbenchBaseline as its callback so it can swap one
        // baseline for a candidate.
        solarQcPolicy.onWorkbench(() -> {
            if (running || selectedEpws.isEmpty()) return;
            AdvancedRunPlan plan = currentRunPlan();
            SolarQcConfiguration config = SolarQcConfiguration
                    .defaults(plan.decompositionModel(), plan.illuminanceModel())
                    .withPolicy(plan.solarQcPolicy());
            SolarQcAssessmentDialog.workbench(
                    SwingUtilities.getWindowAncestor(this), selectedEpws, selectedOutputRoot, config,
                    plan.enforceEpwLimits(), true, this::useWorkbenchBaseline).setVisible(true);
        });
        solarQcPolicy.onReview(() -> {
            // Review opens for the first selected baseline only, with run settings off;
            // assessments opened from Results pass true instead.
            if (!running && !selectedEpws.isEmpty()) openAssessment(currentRunPlan(), selectedEpws.get(0), false);
        });
        results.onAssessment((plan, source) -> openAssessment(plan, source, true));
        results.onStatus(shell::resultsStatus);
        nextButton.addActionListener(event -> advanceStep());
        generateButton.addActionListener(event -> startGeneration());
        cancelButton.addActionListener(event -> requestCancellation());
        cancelButton.setEnabled(false);
        progress.setName("workspace.progress");
        nextButton.setName("workspace.next");
        generateButton.setName("workspace.generate");
        cancelButton.setName("workspace.cancel");
    }

    /**
     * Listeners are attached before the defaults are applied; the refreshAll calls those defaults
     * trigger return early because initialized is still false.
     */
    private void configureControls() {
        epwChooser.setFileFilter(new FileNameExtensionFilter("EnergyPlus Weather File (*.epw)", "epw"));
        epwChooser.setMultiSelectionEnabled(true);
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        folderChooser.setAcceptAllFileFilterUsed(false);
        outputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        outputChooser.setAcceptAllFileFilterUsed(false);
        modelOutputMode.setSelectedItem(ClimateModelOutputMode.ENSEMBLE_MEAN);
        uncertaintyVariant.setRenderer(AdvancedClimateChangeUiSupport
                .displayRenderer(UncertaintyVariant.class, UncertaintyVariant::displayName));
        morphingMethod.setRenderer(AdvancedClimateChangeUiSupport
                .displayRenderer(MorphingMethod.class, MorphingMethod::displayName));
        gridMethod.setRenderer(AdvancedClimateChangeUiSupport
                .displayRenderer(GridInterpolationMethod.class,
                        AdvancedClimateChangeUiSupport::gridMethodName));
        decompositionModel.setSelectedItem(SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE);
        illuminanceModel.setSelectedItem(IlluminanceModel.PEREZ_1990);
        outputProfile.addActionListener(event -> applyOutputProfile(
                (OutputProfile) outputProfile.getSelectedItem()));
        modelOutputMode.addActionListener(event -> refreshAll());
        uncertaintyVariant.addActionListener(event -> uncertaintyChanged());
        winterSigma.addChangeListener(event -> temperatureChanged());
        summerSigma.addChangeListener(event -> temperatureChanged());
        gridMethod.addActionListener(event -> refreshAllWithoutMethods());
        morphingMethod.addActionListener(event -> refreshMethodAdvisories());
        decompositionModel.addActionListener(event -> refreshMethodAdvisories());
        illuminanceModel.addActionListener(event -> refreshMethodAdvisories());
        cloudRounding.onChange(this::refreshAll);
        groundSettings.onChange(this::refreshAll);
        infraredModel.addActionListener(event -> {
            if (!updatingInfrared) refreshAll();
        });
        modelTableModel.addTableModelListener(event -> refreshAll());
        for (JCheckBox box : scenarioChecks.values()) box.addActionListener(event -> refreshAll());
        for (JCheckBox box : timeframeChecks.values()) box.addActionListener(event -> refreshAll());
        // Editing an output box by hand switches the profile to CUSTOM, which through the profile
        // listener makes every box editable. The initialized and refreshing checks keep changes
        // made during construction or a refresh from doing this.
        for (JCheckBox box : outputChecks) box.addActionListener(event -> {
            if (initialized && !refreshing
                    && outputProfile.getSelectedItem() != OutputProfile.CUSTOM) {
                outputProfile.setSelectedItem(OutputProfile.CUSTOM);
            }
            refreshAll();
        });
        smoothingHours.addChangeListener(event -> refreshAll());
        multithread.addActionListener(event -> refreshAll());
        epwLimits.addActionListener(event -> refreshAll());
        outputLayout.addActionListener(event -> refreshAll());
        applyOutputProfile(OutputProfile.STANDARD);
        modelTableModel.selectRecommended();
        gridMethod.setSelectedItem(GridInterpolationMethod.GEODESIC_IDW_4);
        refreshMethodAdvisories();
    }

    /**
     * Some look-and-feels leave getSelectedFiles empty for a single pick, so getSelectedFile is
     * used instead; nulls are dropped and the output root follows the first file unless chosen
     * explicitly.
     */
    private void chooseEpw() {
        epwChooser.setDialogTitle("Select one or more baseline EPWs");
        if (epwChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File[] selectedFiles = epwChooser.getSelectedFiles();
        if (selectedFiles == null || selectedFiles.length == 0) {
            selectedFiles = new File[] { epwChooser.getSelectedFile() };
        }
        setBaselines(Arrays.stream(selectedFiles).filter(Objects::nonNull)
                .map(File::toPath).toList(), true);
    }

    private void chooseFolder() {
        folderChooser.setDialogTitle("Select a folder containing baseline EPWs (including subfolders)");
        if (folderChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        setBaselineFolder(folderChooser.getSelectedFile().toPath());
    }

    /**
     * Clears the current baselines first, which raises assessmentTicket and cancels earlier
     * workers; the ticket captured after that lets the scan result be discarded if another
     * selection happens. An explicit output root is excluded from the search so earlier outputs
     * are not picked up as baselines.
     */
    void setBaselineFolder(Path folder) {
        if (running || folder == null) return;
        setBaselines(List.of(), false);
        final Path root = folder.toAbsolutePath().normalize();
        final int ticket = assessmentTicket;
        epwPath.setText(root.toString());
        baselineSummary.setText("Finding baseline EPWs in subfolders…");
        baselineStatus.setText("Searching " + root + " recursively. Links are not followed.");
        final Path excluded = outputRootExplicit ? selectedOutputRoot : null;
        folderScanWorker = new SwingWorker<>() {
            @Override
            protected List<Path> doInBackground() throws IOException {
                return BaselineEpwDiscovery.find(root, excluded);
            }

            @Override
            protected void done() {
                // A stale or cancelled scan changes nothing, so a newer selection's state is never
                // overwritten.
                if (ticket != assessmentTicket || isCancelled()) return;
                folderScanWorker = null;
                try {
                    List<Path> files = get();
                    if (files.isEmpty()) {
                        baselineSummary.setText("No EPW files found in the selected folder.");
                        baselineStatus.setText("No regular .epw files were found in " + root
                                + " or its subfolders. Select another folder.");
                        shell.diagnostics(baselineStatus.getText());
                    } else {
                        // setBaselines resets selectedInputFolder to null, so the folder and the
                        // summary text must be set after it. applyOutputRoot is called after that,
                        // so its tooltip sees folder mode.
                        setBaselines(files, false);
                        selectedInputFolder = root.toRealPath();
                        epwPath.setText(files.size() + " baseline EPW files from " + root);
                        epwPath.setToolTipText(root.toString());
                        if (!outputRootExplicit) {
                            // With no explicit output, a scan of /data/epw writes to the sibling
                            // /data/epw_FWG_outputs.
                            applyOutputRoot(root.resolveSibling(root.getFileName() + "_FWG_outputs"));
                        }
                    }
                } catch (Exception error) {
                    // get() wraps failures from doInBackground, so the cause's message is shown
                    // when there is one.
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    baselineSummary.setText("Could not search the selected folder.");
                    baselineStatus.setText(cause.getMessage() == null ? cause.toString()
                            : cause.getMessage());
                    shell.diagnostics(baselineStatus.getText());
                }
                refreshAll();
            }
        };
        folderScanWorker.execute();
        // Refreshes at once so validation reports the scan as still running and blocks Next until
        // done() completes.
        refreshAll();
    }

    /**
     * Swaps one baseline for a workbench candidate while keeping its position, then reruns
     * preflight for the whole selection. It rejects the call while running, when the source is no
     * longer selected, or when the candidate is already another baseline. Choosing the original
     * again only reports status.
     */
    void useWorkbenchBaseline(Path source, Path candidate) {
        if (running)
            throw new IllegalStateException("Finish the active generation before changing its baseline.");
        final Path original = source.toAbsolutePath().normalize();
        final Path selected = candidate.toAbsolutePath().normalize();
        int position = selectedEpws.indexOf(original);
        if (position < 0)
            throw new IllegalStateException("This EPW is no longer in the current baseline selection.");
        if (original.equals(selected)) {
            shell.status("Using the selected original EPW.");
            return;
        }
        if (selectedEpws.contains(selected))
            throw new IllegalArgumentException("The candidate is already selected as a different baseline.");
        ArrayList<Path> next = new ArrayList<>(selectedEpws);
        next.set(position, selected);
        HashMap<Path, Path> origins = new HashMap<>(baselineFolderOrigins);
        Path origin = origins.remove(original);
        // In folder mode the candidate inherits the replaced file's origin, or the replaced file
        // itself, so after A is replaced by B and then B by C, C still maps to A.
        if (selectedInputFolder != null) origins.put(selected, origin == null ? original : origin);
        setBaselines(next, false, selectedInputFolder, origins);
        shell.status("Using " + selected.getFileName()
                + " for this baseline. Checking the selected EPWs.");
    }

    /**
     * Plain selections carry no input folder and no origin map.
     */
    void setBaselines(List<Path> paths, boolean synchronizeOutputRoot) {
        setBaselines(paths, synchronizeOutputRoot, null, Map.of());
    }

    private void setBaselines(
            List<Path> paths,
            boolean synchronizeOutputRoot,
            Path inputFolder,
            Map<Path, Path> folderOrigins) {
        // Ignored while running so the plan of an active run cannot be changed underneath it.
        if (running) return;
        if (folderScanWorker != null) folderScanWorker.cancel(true);
        folderScanWorker = null;
        selectedInputFolder = inputFolder;
        baselineFolderOrigins = Map.copyOf(folderOrigins);
        // Paths are made absolute and normalized before de-duplication, so d/x/../a.epw and
        // d/a.epw collapse into one entry; a null list becomes empty.
        selectedEpws = paths == null ? List.of() : paths.stream()
                .filter(Objects::nonNull).map(path -> path.toAbsolutePath().normalize())
                .distinct().toList();
        solarQcPolicy.filesAvailable(!selectedEpws.isEmpty());
        // The new ticket invalidates any assessment still in flight, and the stale worker is also
        // cancelled.
        int ticket = ++assessmentTicket;
        if (assessmentWorker != null) assessmentWorker.cancel(true);
        baselineUsable = false;
        infraredAssessments = List.of();
        epwPath.setText(selectedEpws.size() == 1 ? selectedEpws.get(0).toString()
                : selectedEpws.size() + " baseline EPW files selected");
        epwPath.setToolTipText(null);
        // Output root follows the first baseline only when the caller asks to synchronize and the
        // user has not picked a folder.
        Path outputRoot = outputRootAfterBaselineSelection(selectedEpws,
                selectedOutputRoot, synchronizeOutputRoot && !outputRootExplicit);
        if (outputRoot != null) applyOutputRoot(outputRoot);
        if (selectedEpws.isEmpty()) {
            assessmentWorker = null;
            epwPath.setText("");
            baselineSummary.setText("No baseline selected");
            baselineStatus.setText("");
            refreshAll();
            return;
        }
        baselinePeriods = List.of();
        baselineSummary.setText("Checking baseline EPW files…");
        shell.diagnostics("Baseline preflight is running. SolarQC and actual grid/mask coverage are verified before morphing.");
        // The worker keeps its own copy of the selection, because selectedEpws may be replaced
        // before it finishes.
        List<Path> snapshot = selectedEpws;
        assessmentWorker = new SwingWorker<>() {
            @Override protected List<AdvancedBaselineAssessmentService.Assessment> doInBackground() {
                List<AdvancedBaselineAssessmentService.Assessment> assessed =
                        new ArrayList<>();
                for (Path path : snapshot) {
                    // Cancellation is checked between files, so a long list stops after the
                    // current file finishes.
                    if (isCancelled()) break;
                    assessed.add(baselineAssessmentService.assess(path));
                }
                return List.copyOf(assessed);
            }

            @Override protected void done() {
                // Results from an older selection are dropped. On success or failure the worker is
                // cleared in finally, so validation stops reporting it as pending.
                if (ticket != assessmentTicket || isCancelled()) return;
                try {
                    applyAssessments(snapshot, get());
                } catch (Exception error) {
                    baselineUsable = false;
                    baselineSummary.setText("Baseline preflight failed; open Checks for details.");
                    baselineStatus.setText(error.getMessage() == null ? error.toString() : error.getMessage());
                    shell.diagnostics(baselineStatus.getText());
                } finally {
                    assessmentWorker = null;
                    refreshAll();
                }
            }
        };
        assessmentWorker.execute();
        refreshAll();
    }

    /**
     * Filled from the latest assessments; any relationship other than "MATCH" produces the
     * climate-period limitation message, which does not block the run.
     */
    private List<ClimatePeriodAssessment> baselinePeriods = List.of();

    /**
     * The selection counts as usable only when there is exactly one assessment per path and all of
     * them pass. For example, with 3 files and 2 passing, the summary reads "2 of 3 passed…" and
     * baselineUsable is false.
     */
    private void applyAssessments(List<Path> paths,
            List<AdvancedBaselineAssessmentService.Assessment> assessments) {
        baselineNeedsTimestampRepair = assessments.stream()
                .anyMatch(AdvancedBaselineAssessmentService.Assessment::correctionExpected);
        baselineUsable = !paths.isEmpty()
                && assessments.size() == paths.size()
                && assessments.stream().allMatch(AdvancedBaselineAssessmentService.Assessment::usable);
        // Null periods and infrared results are filtered out, so infraredAssessments can be
        // shorter than the selection; refreshInfraredChoices then treats the inputs as unassessed
        // and offers every model.
        baselinePeriods = assessments.stream()
                .map(AdvancedBaselineAssessmentService.Assessment::periods)
                .filter(Objects::nonNull).toList();
        infraredAssessments = assessments.stream()
                .map(AdvancedBaselineAssessmentService.Assessment::infrared)
                .filter(Objects::nonNull).toList();
        baselineLatitudes = assessments.stream()
                .map(AdvancedBaselineAssessmentService.Assessment::latitude).toList();
        baselineLatitude = baselineLatitudes.isEmpty() ? 45.0 : baselineLatitudes.get(0);
        long passed = assessments.stream()
                .filter(AdvancedBaselineAssessmentService.Assessment::usable).count();
        baselineSummary.setText(passed + " of " + paths.size()
                + " passed initial EPW preflight. Baseline-policy and spatial verification follow.");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < assessments.size(); i++) {
            text.append(paths.get(i)).append('\n')
                    .append(assessments.get(i).details())
                    .append("\n\n");
        }
        baselineStatus.setText(text.toString());
        shell.diagnostics(text.toString());
    }

    private void chooseOutput() {
        outputChooser.setDialogTitle("Select output folder");
        if (outputChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        setOutputRoot(outputChooser.getSelectedFile().toPath());
    }

    /**
     * Parent of the first baseline: [/data/site/a.epw] gives /data/site. An empty list, a null
     * first entry or a path with no parent yields null.
     */
    static Path defaultOutputRoot(List<Path> baselines) {
        if (baselines == null || baselines.isEmpty() || baselines.get(0) == null) return null;
        Path normalized = baselines.get(0).toAbsolutePath().normalize();
        return normalized.getParent();
    }

    /**
     * With no default the current root is kept. Otherwise the current root is kept only when not
     * synchronizing and one exists; for example, synchronizing from /out with baseline /data/a.epw
     * gives /data.
     */
    static Path outputRootAfterBaselineSelection(List<Path> baselines,
            Path currentOutputRoot, boolean synchronizeOutputRoot) {
        Path defaultRoot = defaultOutputRoot(baselines);
        if (defaultRoot == null) return currentOutputRoot;
        return !synchronizeOutputRoot && currentOutputRoot != null
                ? currentOutputRoot.toAbsolutePath().normalize() : defaultRoot;
    }

    /**
     * Ignored while running. The explicit flag is set before applying, so the tooltip says the
     * folder is kept and later baseline changes leave it in place.
     */
    void setOutputRoot(Path path) {
        if (running) return;
        outputRootExplicit = true;
        applyOutputRoot(path);
    }

    /**
     * Normalizes the path, chooses one of three tooltips (explicit, follows first EPW, sibling of
     * scanned folder), and opens the output chooser there next time.
     */
    private void applyOutputRoot(Path path) {
        selectedOutputRoot = path.toAbsolutePath().normalize();
        outputPath.setText(selectedOutputRoot.toString());
        outputPath.setToolTipText(outputRootExplicit
                ? "Chosen output folder; retained when baseline EPWs change."
                : selectedInputFolder == null
                ? "Follows the folder of the first selected baseline EPW."
                : "Sibling output folder for the selected baseline folder; input subfolders are preserved.");
        outputChooser.setCurrentDirectory(selectedOutputRoot.toFile());
        refreshAll();
    }

    /**
     * The labels show half the slider value, so 3 reads 1.5σ. Any non-zero seasonal adjustment
     * pins the uncertainty variant to CENTRAL and disables it, with the guard flag stopping
     * uncertaintyChanged from reacting.
     */
    private void temperatureChanged() {
        winterValue.setText(AdvancedClimateChangeUiSupport.formatSigma(winterSigma.getValue() / 2.0));
        summerValue.setText(AdvancedClimateChangeUiSupport.formatSigma(summerSigma.getValue() / 2.0));
        boolean active = seasonalAdjustment().active();
        updatingUncertaintyControls = true;
        try {
            if (active) uncertaintyVariant.setSelectedItem(UncertaintyVariant.CENTRAL);
            uncertaintyVariant.setEnabled(!active);
        } finally {
            updatingUncertaintyControls = false;
        }
        refreshAll();
    }

    /**
     * A noncentral variant and custom seasonal multipliers exclude each other, so choosing one
     * while the sliders are active resets both sliders to zero.
     */
    private void uncertaintyChanged() {
        if (updatingUncertaintyControls) return;
        if (uncertaintyVariant.getSelectedItem() != UncertaintyVariant.CENTRAL
                && seasonalAdjustment().active()) {
            winterSigma.setValue(0);
            summerSigma.setValue(0);
        }
        refreshAll();
    }

    /**
     * Does nothing before construction ends, during a refresh or while running. Grid and infrared
     * choices are fixed first because they can change selections that currentRunPlan reads; the
     * stored plan is then compared, and the generate state is updated last so it sees the result.
     */
    private void refreshAll() {
        if (!initialized || refreshing || running) return;
        refreshing = true;
        try {
            refreshGridMethods();
            refreshInfraredChoices();
            if (validatedPlan != null && !validatedPlan.equals(currentRunPlan())) {
                validatedPlan = null;
                shell.validation(false);
            }
            updateSpreadBasis();
            updateUncertaintyExplanation();
            updateTemperaturePreview();
            updateRunSummary();
            updateReview();
            updateGenerateState();
        } finally {
            refreshing = false;
        }
    }

    /**
     * Rebuilds the infrared combo each refresh. Every model is listed until one assessment exists
     * per baseline; after that, only models eligible for every baseline are listed. The previous
     * selection is kept in the model even when no longer listed, so the user must change it
     * explicitly.
     */
    private void refreshInfraredChoices() {
        if (updatingInfrared) return;
        updatingInfrared = true;
        try {
            InfraredModel selected = (InfraredModel) infraredModel.getSelectedItem();
            if (selected == null) selected = InfraredModel.FWG_CURRENT;
            boolean assessed = !selectedEpws.isEmpty()
                    && infraredAssessments.size() == selectedEpws.size();
            InfraredModel[] allowed = Arrays.stream(InfraredModel.values())
                    .filter(option -> !assessed || infraredAssessments.stream()
                            .allMatch(assessment -> assessment.eligible(option)))
                    .toArray(InfraredModel[]::new);
            DefaultComboBoxModel<InfraredModel> model = new DefaultComboBoxModel<>(allowed);
            model.setSelectedItem(selected);
            infraredModel.setModel(model);
            boolean selectionAllowed = Arrays.asList(allowed).contains(selected);
            // Disabled while running, assessing or with nothing allowed. A single option that is
            // already selected leaves nothing to change, but when the retained selection is not
            // allowed the combo stays enabled so it can be replaced.
            infraredModel.setEnabled(!running && assessmentWorker == null
                    && allowed.length > 0 && (allowed.length > 1 || !selectionAllowed));
            String text = "Brutsaert (1975) + linear total-cloud correction is the default. "
                    + "Standard and Advanced retain the selected model. Clark & Allen + Walton "
                    + "follows the EnergyPlus 26.1 reference equations for valid temperatures; "
                    + "missing opaque cloud uses the previous value, initially 5/10, internally. "
                    + "This is not measured cloud or proof of greater accuracy.\n";
            // The explanation lists every model's result for each baseline, so the user can see
            // why a choice is missing.
            if (!assessed) {
                text += "Select an EPW to assess effective moisture/cloud inputs.\n";
            } else {
                for (int i = 0; i < infraredAssessments.size(); i++) {
                    text += "\n" + selectedEpws.get(i).getFileName() + "\n";
                    for (InfraredModel choice : InfraredModel.values()) {
                        text += infraredAssessments.get(i).explanation(choice) + "\n";
                    }
                }
                if (!selectionAllowed) {
                    text += "\nThe retained selection cannot calculate infrared for these inputs. Select an available method explicitly. Brutsaert calculations may retain missing infrared when required inputs are unavailable.\n";
                }
                if (allowed.length == 0) text += "Infrared cannot be calculated from these inputs.\n";
            }
            infraredExplanation.setText(text);
            infraredExplanation.setCaretPosition(0);
        } finally { updatingInfrared = false; }
    }

    /**
     * Lets GridMethodCompatibility adjust the grid combo to the models currently selected in the
     * table.
     */
    private void refreshGridMethods() {
        GridMethodCompatibility.refresh(gridMethod, modelTableModel.selectedDescriptors());
    }

    /**
     * Shows the basis chosen by currentSpreadBasis with a count, for example "1 selected model" or
     * "3 selected models".
     */
    private void updateSpreadBasis() {
        TemperatureSpreadBasis basis = currentSpreadBasis();
        int selected = modelTableModel.selectedModels().size();
        String modelText = selected == 1 ? "1 selected model" : selected + " selected models";
        spreadBasisLabel.setText("<html><b>Temperature spread basis:</b> "
                + basis.displayName() + " — " + modelText
                + "<br>" + basis.explanation() + "</html>");
    }

    /**
     * Invoked through the shell's actions; it swaps the initial grid for ResponsiveGridLayout(12,
     * 48, 4) and creates the twelve month labels that updateMonthlyPreview writes into.
     */
    private void configureMonthlyPreview() {
        monthlyPreview.removeAll();
        monthlyPreview.setLayout(new ResponsiveGridLayout(12, 48, 4));
        monthlyPreview.setName("advanced.temperature.monthly.preview");
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int i = 0; i < months.length; i++) {
            JPanel cell = new JPanel(new BorderLayout(0, 2));
            cell.add(new JLabel(months[i], JLabel.CENTER), BorderLayout.NORTH);
            monthlyValueLabels[i] = new JLabel("+0.0σ", JLabel.CENTER);
            monthlyValueLabels[i].getAccessibleContext()
                    .setAccessibleName(months[i] + " temperature spread multiplier");
            cell.add(monthlyValueLabels[i], BorderLayout.CENTER);
            monthlyPreview.add(cell);
        }
    }

    /**
     * Stops at the shorter of the labels and the values, so a short multiplier array leaves later
     * months as they are.
     */
    private void updateMonthlyPreview(double[] values) {
        for (int i = 0; i < monthlyValueLabels.length && i < values.length; i++) {
            monthlyValueLabels[i].setText(AdvancedClimateChangeUiSupport
                    .formatSigma(values[i]));
        }
    }

    private void updateTemperaturePreview() {
        SeasonalTemperatureAdjustment adjustment = seasonalAdjustment();
        TemperatureSpreadBasis basis = currentSpreadBasis();
        // Both flags are false when nothing has been assessed, and the default latitude 45.0 then
        // gives the Northern text. Mixed hemispheres say each EPW uses its own, and the preview
        // still uses the first baseline's latitude.
        boolean north = baselineLatitudes.stream().anyMatch(latitude -> latitude >= 0.0);
        boolean south = baselineLatitudes.stream().anyMatch(latitude -> latitude < 0.0);
        String hemisphere = north && south
                ? "Each EPW uses its own hemisphere (preview shown for the first baseline)"
                : baselineLatitude >= 0.0 ? "Northern Hemisphere" : "Southern Hemisphere";
        temperatureInterpretation.setText("<html><b>Active basis:</b> "
                + basis.displayName() + "<br>" + basis.explanation()
                + "<br><b>Interpolation:</b> " + hemisphere + " annual cycle</html>");
        updateMonthlyPreview(adjustment.monthlyMultipliers(baselineLatitude));
    }

    private void updateUncertaintyExplanation() {
        UncertaintyVariant variant = (UncertaintyVariant)
                uncertaintyVariant.getSelectedItem();
        // A null selection is treated as CENTRAL; the switch covers every variant.
        String effect = switch (variant == null ? UncertaintyVariant.CENTRAL : variant) {
            case CENTRAL -> "Uses the unmodified mean climate signals for all variables.";
            case PLUS_ONE_SIGMA -> "Adds one model-spread standard deviation to temperature, "
                    + "precipitation, solar radiation, cloud, snow, humidity, pressure, "
                    + "and wind signals.";
            case MINUS_ONE_SIGMA -> "Subtracts one model-spread standard deviation from "
                    + "temperature, precipitation, solar radiation, cloud, snow, humidity, "
                    + "pressure, and wind signals.";
            case WARM_DRY -> "Warmer and drier sensitivity case: temperature and solar increase; "
                    + "precipitation, cloud, snow, and humidity decrease.";
            case WARM_HUMID -> "Warmer and more humid sensitivity case: temperature, precipitation, "
                    + "cloud, and humidity increase; solar and snow decrease.";
            case HIGH_SOLAR -> "High-solar sensitivity case: solar increases while precipitation, "
                    + "cloud, snow, and humidity decrease.";
            case LOW_SOLAR -> "Low-solar sensitivity case: solar decreases while precipitation, "
                    + "cloud, snow, and humidity increase.";
        };
        // The sentence starts with a space and is trimmed before use, so it starts its own
        // paragraph cleanly.
        String availability = seasonalAdjustment().active()
                ? " Custom dry-bulb seasonal multipliers are active, so this control is fixed to the central variant."
                : " Selecting a noncentral variant resets the custom dry-bulb seasonal multipliers.";
        uncertaintyExplanation.setText("Applied effect: " + effect + "\n\n"
                + "These are deterministic sensitivity cases based on model spread, "
                + "not confidence intervals.\n\n" + availability.trim());
        uncertaintyExplanation.setCaretPosition(0);
    }

    /**
     * Rewrites the morphing, decomposition and illuminance explanations for the current
     * selections, resets each to the top, then refreshes the plan state.
     */
    private void refreshMethodAdvisories() {
        MorphingMethod method = (MorphingMethod) morphingMethod.getSelectedItem();
        morphingExplanation.setText(
            method == MorphingMethod.DISTRIBUTION_AWARE
                ? "How it works: starts with classic monthly morphing, then adjusts each month’s dry-bulb temperature distribution to the projected mean and spread while preserving the standardized hourly ordering. It also changes wet-interval occurrence while preserving each month’s precipitation total."
                : "Basis: Belcher, Hacker & Powell (2005), Constructing design weather data for future climates.\nhttps://doi.org/10.1191/0143624405bt112oa\n\nHow it works: applies the projected monthly climate-change signals to every hourly EPW record, with smooth transitions between months. Temperature-like variables are shifted or rescaled and other weather variables are transformed with their corresponding monthly factors, while the original chronological sequence is preserved.\n\nFWG adaptations: configurable month-transition smoothing, variable-specific processing, derived-field calculations and physical-consistency checks are documented separately from the published morphing approach.");
        morphingExplanation.setCaretPosition(0);
        methodAdvisory.setText(method == MorphingMethod.DISTRIBUTION_AWARE
            ? "<html><font color='#8a5b00'><b>Experimental:</b> use this method for research sensitivity analysis because its validation is less mature.</font></html>"
            : "<html><font color='#146c37'><b>Production default:</b> this is the established and most extensively validated workflow.</font></html>");
        SolarDecompositionModel solarModel =
            (SolarDecompositionModel) decompositionModel.getSelectedItem();
        solarDecompositionExplanation.setText("Solar decomposition: "
                + SolarDecompositionGuidance.explanation(solarModel));
        solarDecompositionExplanation.setCaretPosition(0);
        IlluminanceModel illum = (IlluminanceModel) illuminanceModel.getSelectedItem();
        illuminanceExplanation.setText(illum == IlluminanceModel.PEREZ_1990
                ? "Illuminance: Perez (1990) recalculates N16–N19 for the processed control and future EPWs; SolarQC reconstructs baseline photometry only when its correction policy requires it."
                : "Illuminance: source-calibrated efficacy requires adequate source N16–N19 data and is applied consistently to baseline and future EPWs.");
        illuminanceExplanation.setCaretPosition(0);
        refreshAllWithoutMethods();
    }

    /**
     * Listener entry for grid-method changes; it refreshes state without rewriting the method
     * explanation texts.
     */
    private void refreshAllWithoutMethods() {
        refreshAll();
    }

    /**
     * Computed fresh from the current plan each time, so its issues always match the controls.
     */
    private WorkspaceConfigurationSummary.Summary configurationSummary() {
        return WorkspaceConfigurationSummary.describe(
                currentRunPlan(), modelTableModel.selectedDescriptors());
    }

    private void updateRunSummary() {
        WorkspaceConfigurationSummary.Summary summary = configurationSummary();
        List<String> issues = validationIssues(false);
        // Priority of the one-line status: the first issue; otherwise a period mismatch warning;
        // otherwise a prompt for Next until a plan is checked; otherwise ready to run.
        shell.summary(summary.settings(), summary.count(), issues.isEmpty()
                ? baselinePeriods.stream().anyMatch(period -> !"MATCH".equals(period.relationship()))
                ? "Climate-period limitation: review Checks. You may continue; the signal is not rebased."
                : validatedPlan == null
                ? "Select Next to check the configuration and continue to Run."
                : "Configuration checked. Select Run when ready." : issueMessage(issues));
        shell.configurationChecks((issues.isEmpty()
                ? "Preliminary configuration checks passed."
                : "Configuration requires attention:\n• "
                        + String.join("\n• ", issues))
                + "\n\n" + baselineStatus.getText()
                + "\n\nCLIMATE RESOURCE DIAGNOSTICS\n" + String.join("\n",
                        QuickGenerationDefaults.catalogDiagnostics()));
    }

    /**
     * Uses the orchestrator review without the execution-level checks, then adds the distribution
     * name, version and resolution and the resource selection issues.
     */
    private void updateReview() {
        reviewText.setText(runOrchestrator.review(currentRunPlan(), false).details()
                + "\n\nDISTRIBUTION\n" + profile.name() + ' ' + profile.displayVersion()
                + "\n" + profile.domain().resolutionLabel()
                + "\n\nRESOURCE SELECTION CHECKS\n"
                + String.join("\n", configurationSummary().issues()));
        reviewText.setCaretPosition(0);
    }

    /**
     * The parameter hides the distribution profile field here. Fixed profiles overwrite the boxes
     * from OutputOptions for the chosen layout and lock all but the first two; CUSTOM keeps the
     * current ticks and unlocks every box.
     */
    private void applyOutputProfile(OutputProfile profile) {
        if (profile == null) return;
        OutputOptions options = switch (profile) {
            case MINIMAL -> OutputOptions.minimal((OutputLayout) outputLayout
                    .getSelectedItem(), true);
            case STANDARD -> OutputOptions.standard((OutputLayout) outputLayout
                    .getSelectedItem(), true);
            case FULL -> OutputOptions.full((OutputLayout)
                    outputLayout.getSelectedItem(), true);
            case CUSTOM -> null;
        };
        if (options != null) setOutputChecks(options);
        boolean editable = profile == OutputProfile.CUSTOM;
        for (int i = 0; i < outputChecks.size(); i++) {
            outputChecks.get(i).setEnabled(editable || i < 2);
        }
        refreshAll();
    }

    /**
     * Copies each OutputOptions flag onto its box; setSelected fires no action events, so the
     * profile is not switched to CUSTOM.
     */
    private void setOutputChecks(OutputOptions o) {
        savePresentDay.setSelected(o.savePresentDayControl());
        saveScenarioComparison.setSelected(o.saveScenarioComparisonReport());
        saveAuditHtml.setSelected(o.saveAuditHtml());
        saveRunManifest.setSelected(o.saveRunManifest());
        saveScenarioManifests.setSelected(o.saveScenarioManifests());
        saveSolarQcReport.setSelected(o.saveSolarQcReport());
        saveSolarQcFlags.setSelected(o.saveSolarQcFlags());
        saveSolarQcScientific.setSelected(o.saveSolarQcScientificAssessment());
        saveModelVariables.setSelected(o.saveModelVariables());
        saveEpwComparisons.setSelected(o.saveEpwComparisons());
        saveTranscripts.setSelected(o.saveProcessingTranscripts());
        saveWarnings.setSelected(o.saveMorphingWarnings());
        saveTechnicalLog.setSelected(o.saveTechnicalLog());
    }

    /**
     * Arguments follow the same box order as outputChecks, together with the selected layout and
     * profile.
     */
    private OutputOptions currentOutputOptions() {
        return new OutputOptions((OutputLayout) outputLayout.getSelectedItem(),
                (OutputProfile) outputProfile.getSelectedItem(),
                savePresentDay.isSelected(), saveScenarioComparison.isSelected(),
                saveAuditHtml.isSelected(), saveRunManifest.isSelected(),
                saveScenarioManifests.isSelected(), saveSolarQcReport.isSelected(),
                saveSolarQcFlags.isSelected(), saveSolarQcScientific.isSelected(),
                saveModelVariables.isSelected(), saveEpwComparisons.isSelected(),
                saveTranscripts.isSelected(), saveWarnings.isSelected(),
                saveTechnicalLog.isSelected());
    }

    /**
     * Built anew from the controls on every call, which is why equality with validatedPlan detects
     * any change. Cloud-cover rounding comes from its panel only in the advanced view; the
     * standard view always sends HOURLY_NEAREST for total, opaque and wind.
     */
    AdvancedRunPlan currentRunPlan() {
        return new AdvancedRunPlan(selectedEpws, baselineUsable, baselineLatitude,
                selectedOutputRoot, modelTableModel.selectedModels(),
                (ClimateModelOutputMode) modelOutputMode.getSelectedItem(),
                selectedScenarios(), selectedTimeframes(), seasonalAdjustment(),
                (GridInterpolationMethod) gridMethod.getSelectedItem(),
                (MorphingMethod) morphingMethod.getSelectedItem(),
                (UncertaintyVariant) uncertaintyVariant.getSelectedItem(),
                (SolarDecompositionModel) decompositionModel.getSelectedItem(),
                (IlluminanceModel) illuminanceModel.getSelectedItem(),
                ((Number) smoothingHours.getValue()).intValue(), multithread.isSelected(),
                epwLimits.isSelected(), currentOutputOptions(),
                (InfraredModel) infraredModel.getSelectedItem(), selectedInputFolder,
                solarQcPolicy.selection(shell.advanced()), groundSettings.options(),
                shell.advanced() ? cloudRounding.total() : CloudCoverRounding.HOURLY_NEAREST,
                shell.advanced() ? cloudRounding.opaque() : CloudCoverRounding.HOURLY_NEAREST,
                shell.advanced() ? cloudRounding.wind() : CloudCoverRounding.HOURLY_NEAREST,
                baselineFolderOrigins);
    }

    /**
     * Collects blocking issues in order: missing climate catalog, pending scan or assessment,
     * timestamp repair needing Automatic SolarQC, orchestrator review, resource selection, then
     * ineligible infrared choices. Duplicates are removed while the first order is kept.
     */
    private List<String> validationIssues(boolean checkOutput) {
        List<String> issues = new ArrayList<>();
        // Only the first catalog diagnostic is reported, and only when no models are installed and
        // the catalog has no valid model.
        if (installed.isEmpty() && QuickGenerationDefaults.validCatalogModelCount() == 0) {
            List<String> diagnostics = QuickGenerationDefaults.catalogDiagnostics();
            if (!diagnostics.isEmpty()) issues.add(diagnostics.get(0));
        }
        if (folderScanWorker != null) {
            issues.add("Finding baseline EPW files; wait for the folder search to finish.");
        }
        if (assessmentWorker != null) issues.add("Checking baseline EPW files; wait for the assessment to finish.");
        if (baselineUsable && baselineNeedsTimestampRepair
                && currentRunPlan().solarQcPolicy().mode() != SolarQcMode.AUTOMATIC) {
            issues.add("The baseline requires timestamp normalization. Select "
                    + "Automatic SolarQC or supply a canonical EPW; Assess only "
                    + "does not repair timestamps.");
        }
        issues.addAll(runOrchestrator.review(currentRunPlan(), false).issues());
        issues.addAll(configurationSummary().issues());
        InfraredModel infrared = (InfraredModel) infraredModel.getSelectedItem();
        // FWG_CURRENT is never reported here, whatever the assessments say.
        if (infrared != InfraredModel.FWG_CURRENT) {
            for (InfraredCapabilityAssessment assessment : infraredAssessments) {
                if (!assessment.eligible(infrared)) {
                    issues.add(assessment.explanation(infrared)
                            + " Select an available method explicitly.");
                }
            }
        }
        // The per-configuration execution checks run only when asked and nothing else failed, and
        // a runtime error from building a request becomes an issue text.
        if (checkOutput && issues.isEmpty()) {
            try {
                for (AdvancedRunConfiguration configuration
                        : currentRunPlan().configurations()) {
                    issues.addAll(GenerationRequestValidator.validateForExecution(
                            configuration.toGenerationRequest()).issues());
                }
            } catch (RuntimeException error) {
                issues.add(error.getMessage() == null ? error.toString() : error.getMessage());
            }
        }
        return issues.stream().distinct().toList();
    }

    /**
     * Requires a non-empty list. "Select a scenario" becomes "Select a scenario. Open Checks for
     * details."; an existing full stop is not doubled.
     */
    private static String issueMessage(List<String> issues) {
        String first = issues.get(0);
        return first + (first.endsWith(".") ? "" : ".") + " Open Checks for details.";
    }

    /**
     * On Configure, Next checks the plan, or only shows Run while a run is active. On Run it moves
     * to Results only after a finished, idle run.
     */
    private void advanceStep() {
        if (shell.currentPage().equals("Configure")) {
            if (running) {
                shell.showPage("Run");
            } else {
                validateAndReport();
            }
        } else if (shell.currentPage().equals("Run") && shell.runFinished() && !running) {
            shell.showPage("Results");
        }
    }

    /**
     * Full check including execution validation; it stores the plan only when nothing failed,
     * resets the progress bar and clock, writes the checks text, and switches to Run or back to
     * Configure.
     */
    private boolean validateAndReport() {
        if (running) return false;
        List<String> issues = validationIssues(true);
        updateReview();
        shell.reviewedConfiguration(reviewText.getText());
        validatedPlan = issues.isEmpty() ? currentRunPlan() : null;
        shell.validation(issues.isEmpty());
        progress.setIndeterminate(false);
        progress.setValue(0);
        progress.setString(issues.isEmpty() ? "Ready to generate"
                : "Configuration requires attention");
        shell.resetClock();
        shell.diagnostics((issues.isEmpty()
                ? "Configuration validation passed. SolarQC assessment and spatial coverage remain engine checks."
                : "Configuration requires attention:\n• "
                + String.join("\n• ", issues))
                + "\n\n" + baselineStatus.getText()
                + "\n\nCLIMATE RESOURCE DIAGNOSTICS\n" + String.join("\n",
                        QuickGenerationDefaults.catalogDiagnostics()));
        shell.configurationChecks(shell.diagnosticText());
        shell.configurationStatus(issues.isEmpty() ? "Configuration checked. Select Run when ready."
                : issueMessage(issues));
        shell.status(issues.isEmpty()
                ? "Ready to generate. Review the configuration below, then select Generate."
                : issues.get(0) + "  Open Checks for all "
                + issues.size() + " issue(s).");
        shell.showPage(issues.isEmpty() ? "Run" : "Configure");
        updateGenerateState();
        return issues.isEmpty();
    }

    void showSolarQcMethods() {
        shell.showSolarQcMethods();
    }

    /**
     * SolarQC settings are taken from the given plan, not the live controls, so Results can reopen
     * a finished run's settings.
     */
    private void openAssessment(AdvancedRunPlan plan, Path source, boolean runSettings) {
        SolarQcConfiguration config = SolarQcConfiguration
                .defaults(plan.decompositionModel(), plan.illuminanceModel())
                .withPolicy(plan.solarQcPolicy());
        new SolarQcAssessmentDialog(SwingUtilities.getWindowAncestor(this), plan.baselineEpws(),
                source, config, plan.enforceEpwLimits(), runSettings).setVisible(true);
    }

    /**
     * Starts only when the shell allows it, nothing runs, the stored plan still matches, and a
     * fresh full check passes. That check runs last, so it is skipped when an earlier condition
     * already fails.
     */
    private void startGeneration() {
        if (!shell.canGenerate() || running || runWorkerController.active()
                || validatedPlan == null || !validatedPlan.equals(currentRunPlan()) || !validateAndReport()) {
            return;
        }
        // The run works from this snapshot; later control changes cannot reach it because
        // configuration is locked once running is set.
        AdvancedRunPlan snapshot = currentRunPlan();
        plannedPairs = snapshot.plannedFutureEpwCount();
        completedPairs = 0;
        results.begin(snapshot);
        results.details(reviewText.getText(), shell.diagnosticText());
        shell.resultsAvailable(false, false);
        running = true;
        setControlsEnabled(false);
        shell.startClock();
        progress.setIndeterminate(true);
        progress.setValue(0);
        progress.setString("Preparing");
        shell.status("Preparing " + snapshot.baselineEpws().size() + " baseline EPW(s).");
        try {
            runWorkerController.start(snapshot, new AdvancedRunWorkerListener() {
                @Override public void progress(AdvancedRunProgress update) {
                    applyProgress(update);
                }
                @Override public void completed(Path folder) {
                    lastRunFolder = folder;
                    results.finish("Completed");
                    completedPairs = results.completedCount();
                    progress.setIndeterminate(false);
                    // Shows 100 only when every planned pair was observed; otherwise it stays at
                    // the current value, capped at 99.
                    progress.setValue(completedPairs == plannedPairs ? 100
                            : Math.min(99, progress.getValue()));
                    progress.setString(completedPairs + " / " + plannedPairs
                            + " pairs saved");
                    shell.status(completedPairs == plannedPairs
                            ? "Generation completed. Weather and reports are available in Results."
                            : "Execution ended, but not every case completion was observed. Review diagnostics and outputs.");
                    recordRunDetails();
                    shell.resultsAvailable(true, completedPairs == plannedPairs);
                }

                @Override public void cancelled() {
                    results.finish("Canceled");
                    progress.setString("Canceled · " + results.completedCount() + " pairs saved");
                    shell.status("Run canceled after cleanup. Saved cases and diagnostics are available in Results.");
                    recordRunDetails();
                    shell.resultsAvailable(true, false);
                }

                @Override public void completedWithFailures(
                        AdvancedRunBatchException batch) {
                    lastRunFolder = batch.outputFolder();
                    results.batchSummary(batch.summaryPath());
                    results.finish("Completed with failures");
                    completedPairs = results.completedCount();
                    progress.setIndeterminate(false);
                    // Integer percentage: 4 of 6 pairs gives 400/6 = 66. A zero plan shows 0
                    // rather than dividing by zero.
                    progress.setValue(plannedPairs == 0 ? 0
                            : Math.min(99, completedPairs * 100 / plannedPairs));
                    progress.setString("Completed with failures · " + completedPairs
                            + " / " + plannedPairs + " pairs saved");
                    shell.status(batch.completed().size() + " of "
                            + batch.totalBaselines() + " baselines completed; "
                            + batch.failures().size() + " failed. Review Results and the batch summary.");
                    shell.appendDiagnostic(batch.getMessage());
                    recordRunDetails();
                    shell.resultsAvailable(true, false);
                }

                @Override public void failed(Throwable error) {
                    results.finish("Failed");
                    String message = error == null ? "Unknown generation error" : error.toString();
                    progress.setString("Failed · " + results.completedCount() + " pairs saved");
                    shell.status("Generation failed. Review Run diagnostics and completed cases in Results.");
                    shell.appendDiagnostic(message);
                    recordRunDetails();
                    shell.resultsAvailable(true, false);
                }

                // Only the transition to idle matters. Controls are unlocked, and a deferred close
                // runs once after the results panel is disposed; the field is cleared first so it
                // cannot run twice.
                @Override public void runningChanged(boolean active) {
                    if (active) return;
                    running = false;
                    progress.setIndeterminate(false);
                    shell.stopClock();
                    setControlsEnabled(true);
                    if (closeWhenIdle != null) {
                        Runnable action = closeWhenIdle;
                        closeWhenIdle = null;
                        results.dispose();
                        action.run();
                    }
                }
            });
        } catch (RuntimeException error) {
            running = false;
            progress.setIndeterminate(false);
            shell.stopClock();
            setControlsEnabled(true);
            results.finish("Failed");
            shell.appendDiagnostic(error.toString());
            shell.status("Unable to start generation.");
            recordRunDetails();
            shell.resultsAvailable(true, false);
        }
    }

    /**
     * The bar is indeterminate while preparing or generating the baseline, and during SolarQC
     * preprocessing or climate loading until the first pair is saved. The value is capped at 99,
     * so only completion shows 100; 3 of 8 pairs shows 37.
     */
    private void applyProgress(AdvancedRunProgress update) {
        results.progress(update);
        completedPairs = results.completedCount();
        progress.setIndeterminate(update.stage() == AdvancedRunStage.PREPARING
                || update.stage() == AdvancedRunStage.GENERATING_BASELINE
                || (completedPairs == 0 && (update.stage() == AdvancedRunStage.SOLAR_QC_PREPROCESSING
                || update.stage() == AdvancedRunStage.LOADING_CLIMATE_DATA)));
        progress.setValue(plannedPairs == 0 ? 0 : Math.min(99, completedPairs * 100 / plannedPairs));
        progress.setString(completedPairs + " / " + plannedPairs + " EPW + STAT pairs saved");
        String message = update.message();
        // After a cancel request every status line says the run is waiting for a safe boundary.
        if (runWorkerController.cancellationRequested()) message = "Canceling after a safe boundary · " + message;
        String performance = update.performance().displaySuffix();
        if (!performance.isBlank()) message += "\n" + performance;
        shell.status(message);
        // Only case and baseline milestones are added to the diagnostics log; other progress only
        // updates the status line.
        if (update.stage() == AdvancedRunStage.CASE_COMPLETED
                || update.stage() == AdvancedRunStage.RETRYING_CASE
                || update.stage() == AdvancedRunStage.BASELINE_COMPLETED
                || update.stage() == AdvancedRunStage.BASELINE_FAILED) {
            shell.appendDiagnostic(message);
        }
        recordRunDetails();
    }

    private void recordRunDetails() {
        results.details(reviewText.getText(), shell.diagnosticText());
    }

    /**
     * Does nothing if the controller declines; otherwise the button is disabled so the request
     * cannot be sent twice.
     */
    private void requestCancellation() {
        if (!runWorkerController.requestCancellation()) return;
        cancelButton.setEnabled(false);
        progress.setString("Canceling…");
        shell.status("Cancellation requested. Waiting for a safe execution boundary and cleanup.");
    }

    private void setControlsEnabled(boolean enabled) {
        shell.lockConfiguration(!enabled);
        // Cancel is usable only while the configuration is locked and no cancellation is pending.
        // Infrared choices are refreshed here because refreshAll is skipped while running.
        cancelButton.setEnabled(!enabled && !runWorkerController.cancellationRequested());
        refreshInfraredChoices();
        updateGenerateState();
    }

    /**
     * Configuration readiness ignores the stored plan, but generation also needs a checked plan
     * equal to the current one.
     */
    private void updateGenerateState() {
        boolean ready = !running && validationIssues(false).isEmpty();
        shell.configurationReady(ready);
        shell.generationReady(!running && validatedPlan != null
                && validatedPlan.equals(currentRunPlan()) && ready);
    }

    /**
     * The refreshing flag makes listener-triggered refreshes return while many controls change,
     * and keeps output edits from switching to CUSTOM; one full refresh follows after it is
     * cleared.
     */
    private void restoreRecommended() {
        if (running) return;
        refreshing = true;
        try {
            solarQcPolicy.reset();
            cloudRounding.setModes(CloudCoverRounding.HOURLY_NEAREST,
                    CloudCoverRounding.HOURLY_NEAREST, CloudCoverRounding.HOURLY_NEAREST);
            groundSettings.setOptions(GroundOptions.legacy());
            modelTableModel.selectRecommended();
            modelOutputMode.setSelectedItem(ClimateModelOutputMode.ENSEMBLE_MEAN);
            winterSigma.setValue(0); summerSigma.setValue(0);
            uncertaintyVariant.setSelectedItem(UncertaintyVariant.CENTRAL);
            morphingMethod.setSelectedItem(MorphingMethod.BELCHER_HACKER_POWELL_2005);
            gridMethod.setSelectedItem(GridInterpolationMethod.GEODESIC_IDW_4);
            decompositionModel.setSelectedItem(SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE);
            illuminanceModel.setSelectedItem(IlluminanceModel.PEREZ_1990);
            infraredModel.setSelectedItem(InfraredModel.FWG_CURRENT);
            // JComboBox.setSelectedItem ignores values missing from its list, so the model is also
            // set directly in case FWG_CURRENT was filtered out.
            infraredModel.getModel().setSelectedItem(InfraredModel.FWG_CURRENT);
            smoothingHours.setValue(72); multithread.setSelected(true); epwLimits.setSelected(true);
            outputLayout.setSelectedItem(OutputLayout.PER_RUN_ORGANIZED);
            outputProfile.setSelectedItem(OutputProfile.STANDARD); applyOutputProfile(OutputProfile.STANDARD);
        } finally { refreshing = false; }
        refreshMethodAdvisories();
        refreshAll();
    }

    boolean running() { return running; }

    /**
     * True while either the folder scan or the preflight is still pending.
     */
    boolean assessing() { return folderScanWorker != null || assessmentWorker != null; }

    void requestClose(Runnable action) {
        requestClose(action, () -> MessageDialogs.confirm(this,
                "Cancel the active run and close after cleanup? Completed outputs will remain available.",
                "Run in progress"));
    }

    /**
     * A second request is ignored while one is pending. While running, a confirmed request cancels
     * the run and defers the action until idle; otherwise any preflight is cancelled and the
     * action runs at once.
     */
    void requestClose(Runnable action, BooleanSupplier confirmCancellation) {
        if (closeWhenIdle != null) return;
        if (running) {
            if (confirmCancellation.getAsBoolean()) {
                closeWhenIdle = action;
                requestCancellation();
            }
            return;
        }
        if (assessmentWorker != null) assessmentWorker.cancel(true);
        results.dispose(); action.run();
    }

    /**
     * LinkedHashSet keeps the order of the checkboxes.
     */
    private Set<ClimateScenario> selectedScenarios() {
        Set<ClimateScenario> selected = new LinkedHashSet<>();
        scenarioChecks.forEach((value, check) -> {
            if (check.isSelected()) selected.add(value);
        });
        return selected;
    }

    private Set<ClimateTimeframe> selectedTimeframes() {
        Set<ClimateTimeframe> selected = new LinkedHashSet<>();
        timeframeChecks.forEach((value, check) -> {
            if (check.isSelected()) selected.add(value);
        });
        return selected;
    }

    /**
     * Slider positions are halved, so winter 2 and summer -1 give 1.0σ and -0.5σ.
     */
    private SeasonalTemperatureAdjustment seasonalAdjustment() {
        return new SeasonalTemperatureAdjustment(
                winterSigma.getValue() / 2.0, summerSigma.getValue() / 2.0);
    }

    /**
     * Zero or one model always uses single-model period variability; several models use
     * inter-model dispersion for an ensemble mean and within-model variability for any other
     * output mode.
     */
    private TemperatureSpreadBasis currentSpreadBasis() {
        int selected = modelTableModel.selectedModels().size();
        if (selected <= 1) return TemperatureSpreadBasis.SINGLE_MODEL_PERIOD_VARIABILITY;
        return modelOutputMode.getSelectedItem() == ClimateModelOutputMode.ENSEMBLE_MEAN
                ? TemperatureSpreadBasis.INTER_MODEL_DISPERSION
                : TemperatureSpreadBasis.WITHIN_MODEL_PERIOD_VARIABILITY;
    }

    /**
     * Uses the title as the text when the message is null.
     */
    private void showError(String title, String message) {
        MessageDialogs.showMessageDialog(this, message == null ? title : message,
                title, JOptionPane.ERROR_MESSAGE);
    }
}
