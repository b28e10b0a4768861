/*
 * Tracks one generation run in three tabs: requested cases, files found on disk, and run details.
 * begin lays out one queued row per baseline, product, pathway and period, and records each row's
 * composite key. progress uses that key to move single rows through their states, and finish
 * settles whatever is still open before listing the output folders. The listing runs on a
 * SwingWorker and is tied to the run that started it by a generation counter, so results from an
 * older or canceled scan are dropped. Tab changes, selections and scans all pass through
 * updateFileActions and publishStatus, which keep the buttons and the status listener in step.
 */
package fenravo.gui;

import fenravo.advanced.AdvancedRunPlan;
import fenravo.advanced.AdvancedRunProgress;
import fenravo.advanced.AdvancedRunStage;
import fenravo.advanced.ClimateModelOutputMode;
import fenravo.climate.ClimateModelId;
import fenravo.output.OutputDirectories;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/** Configured cases, generating progress, and persisted run artefacts. */
final class WorkspaceResultsPanel extends JPanel {
    /**
     * Column 4 ("This run") holds the state string that progress, finish and completedCount
     * compare against the exact literals used here.
     */
    private final DefaultTableModel cases = readOnlyModel(
            "Baseline", "Climate product", "Pathway", "Period", "This run");
    private final DefaultTableModel files = readOnlyModel("Baseline", "Type", "File");
    private final JTable caseTable = table(cases, "workspace.results.cases");
    private final JTable fileTable = table(files, "workspace.results.files");
    private final JButton openFile = new JButton("Open selected file");
    private final JButton review = new JButton("Review SolarQC assessment…");
    /**
     * Parallel to the rows of cases in model order, so one baseline path repeats across all of its
     * product, pathway and period rows.
     */
    private final List<Path> casePaths = new ArrayList<>();
    private BiConsumer<AdvancedRunPlan, Path> assessmentAction;
    /**
     * Starts true because tab 0 is selected when the panel is built, while browsingFiles starts
     * false.
     */
    private boolean browsingCases = true;
    private boolean runFinished;
    private final JButton refresh = new JButton("Refresh files");
    /**
     * Maps the composite key from key() to a model row index in cases.
     */
    private final LinkedHashMap<String, Integer> rowByKey = new LinkedHashMap<>();
    /**
     * Parallel to the rows of files in model order, and read by selectedFile after converting the
     * view index.
     */
    private final List<Path> filePaths = new ArrayList<>();
    private String status = "No run started.";
    private String fileStatus = "";
    private boolean browsingFiles;
    /**
     * A no-op default lets publishStatus run safely before onStatus has registered a listener.
     */
    private Consumer<String> statusListener = message -> { };
    private final JTextArea runDetails = WorkspaceShell.text("", 12);
    private List<OutputDirectories> directories = List.of();
    private AdvancedRunPlan plan;
    /**
     * Non-null only while a listing is running, and the open and refresh buttons stay disabled
     * during that time.
     */
    private SwingWorker<List<FileEntry>, Void> scan;
    /**
     * Raised by begin and dispose, and each scan keeps the value it started with so done can tell
     * whether its results are still current.
     */
    private int generation;
    private Path batchSummary;

    /** Creates an empty results panel. */
    WorkspaceResultsPanel() {
        super(new BorderLayout(0, 6));
        setName("workspace.results");
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("workspace.results.tabs");
        tabs.addTab("Current run", new JScrollPane(caseTable));
        JPanel browser = new JPanel(new BorderLayout(0, 4));
        browser.add(new JScrollPane(fileTable), BorderLayout.CENTER);
        tabs.addTab("Weather and reports", browser);
        add(tabs, BorderLayout.CENTER);
        runDetails.setName("workspace.results.diagnostics");
        tabs.addTab("Run details", new JScrollPane(runDetails));
        // Index 0 is Current run and index 1 is Weather and reports, while Run details (index 2)
        // leaves both flags false and hides or disables every file and review action.
        tabs.addChangeListener(event -> {
            browsingCases = tabs.getSelectedIndex() == 0;
            browsingFiles = tabs.getSelectedIndex() == 1;
            updateFileActions();
            publishStatus();
        });
        caseTable.getSelectionModel().addListSelectionListener(event -> updateFileActions());
        caseTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only double clicks on an actual row count, because the table fills the viewport
                // and clicks on empty space give row -1.
                if (event.getClickCount() == 2 && caseTable.rowAtPoint(event.getPoint()) >= 0) {
                    reviewSelected();
                }
            }
        });
        // Bound in the ancestor map, so Enter on the focused table opens a review of the selected
        // case.
        caseTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke("ENTER"), "reviewBaseline");
        caseTable.getActionMap().put("reviewBaseline", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                reviewSelected();
            }
        });
        review.setName("workspace.results.solarqc");
        review.addActionListener(event -> reviewSelected());
        fileTable.getSelectionModel().addListSelectionListener(event -> updateFileActions());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        openFile.setName("workspace.results.open");
        openFile.addActionListener(event -> {
            Path selected = selectedFile();
            // Repeats the same conditions updateFileActions uses to enable this button, so nothing
            // is opened during a scan or from another tab.
            if (browsingFiles && scan == null && selected != null) {
                open(selected);
            }
        });
        refresh.setName("workspace.results.refresh");
        refresh.addActionListener(event -> {
            if (browsingFiles && scan == null) {
                refreshFiles();
            }
        });
        JButton folder = new JButton("Open output folder");
        folder.addActionListener(event -> {
            // The plan may have no output root, and then the button does nothing.
            if (plan != null && plan.outputRoot() != null) {
                open(plan.outputRoot());
            }
        });
        actions.add(review);
        actions.add(openFile);
        actions.add(refresh);
        actions.add(folder);
        add(actions, BorderLayout.SOUTH);
        updateFileActions();
    }

    /** Starts a fresh result set from a plan snapshot. */
    void begin(AdvancedRunPlan snapshot) {
        batchSummary = null;
        runFinished = false;
        casePaths.clear();
        plan = snapshot;
        // The old scan is canceled after the counter is raised, so even a worker already inside
        // done sees a ticket mismatch and leaves the new tables alone.
        generation++;
        if (scan != null) {
            scan.cancel(true);
        }
        scan = null;
        // refreshFiles pairs directory i with plan.baselineEpws().get(i), so configurations and
        // baseline EPWs must line up by position.
        directories = snapshot.configurations().stream()
                .map(configuration -> OutputDirectories.resolve(
                        configuration.outputRoot(), configuration.baselineEpw(),
                        configuration.outputOptions().layout()))
                .toList();
        fileTable.clearSelection();
        cases.setRowCount(0);
        files.setRowCount(0);
        filePaths.clear();
        rowByKey.clear();
        // Ensemble mean only collapses to one "Ensemble" product when more than one model is
        // chosen, for example three models give one product, but a single model keeps its own id.
        List<String> products = snapshot.modelOutputMode() == ClimateModelOutputMode.ENSEMBLE_MEAN
                && snapshot.climateModels().size() > 1
                        ? List.of("Ensemble")
                        : snapshot.climateModels().stream().map(ClimateModelId::value).toList();
        // The number of rows is baselines × products × pathways × periods, for example 2 × 3 × 2 ×
        // 2 gives 24. Sorting the pathways and periods keeps the row order stable.
        for (Path baseline : snapshot.baselineEpws()) {
            for (String model : products) {
                for (ClimateScenario pathway : snapshot.scenarios().stream().sorted().toList()) {
                    for (ClimateTimeframe period : snapshot.timeframes().stream().sorted().toList()) {
                        // The key must match what progress rebuilds from event values, and because
                        // key() normalizes case and underscores, "Ensemble" and "ensemble" map to
                        // the same row.
                        rowByKey.put(key(baseline, model, pathway.trigger(), period.trigger()),
                                cases.getRowCount());
                        casePaths.add(baseline);
                        cases.addRow(new Object[] {baselineLabel(snapshot, baseline),
                                model,
                                pathway.displayName(),
                                ClimateSelectionPanelFactory.periodLabel(period),
                                "Queued"});
                    }
                }
            }
        }
        fileStatus = "";
        updateFileActions();
        status = "Current run: " + cases.getRowCount() + " requested EPW + STAT pairs.";
        publishStatus();
    }

    /** Updates the status of a specific case. */
    void progress(AdvancedRunProgress event) {
        // A failed baseline marks every one of its rows that is not yet saved. The trailing
        // newline in the prefix stops /a/x.epw from matching the rows of /a/x.epw2.
        if (event.stage() == AdvancedRunStage.BASELINE_FAILED && event.baselineEpw() != null) {
            String prefix = event.baselineEpw().toAbsolutePath().normalize() + "\n";
            rowByKey.forEach((key, caseRow) -> {
                if (key.startsWith(prefix)
                        && !"Saved and validated".equals(cases.getValueAt(caseRow, 4))) {
                    cases.setValueAt("Failed / incomplete", caseRow, 4);
                }
            });
            return;
        }
        // Events that lack any part of the key cannot name a row and are ignored.
        if (event.baselineEpw() == null || event.climateProduct() == null
                || event.scenario() == null || event.timeframe() == null) {
            return;
        }
        Integer row = rowByKey.get(key(event.baselineEpw(), event.climateProduct().value(),
                event.scenario().trigger(), event.timeframe().trigger()));
        // Events for cases that were never requested in begin find no row and change nothing.
        if (row == null) {
            return;
        }
        // Any other stage maps to null and leaves the row as it is.
        String state = switch (event.stage()) {
            case GENERATING_CASE -> "Running";
            case RETRYING_CASE -> "Retrying";
            case CASE_COMPLETED -> "Saved and validated";
            default -> null;
        };
        // "Saved and validated" is final, so a late Running or Retrying event cannot downgrade a
        // completed row.
        if (state != null && !"Saved and validated".equals(cases.getValueAt(row, 4))) {
            cases.setValueAt(state, row, 4);
        }
    }

    /** Settles unfinished cases and refreshes the file list. */
    void finish(String outcome) {
        runFinished = true;
        updateFileActions();
        // Rows that are saved or failed are left alone. For the rest, a canceled run marks every
        // row Canceled, while otherwise a row caught Running or Retrying becomes failed and a
        // still-queued row becomes "Completion not observed" after Completed or "Not completed"
        // after any other outcome.
        for (int row = 0; row < cases.getRowCount(); row++) {
            // Column 4 is always filled by begin, so toString has a value here.
            String state = cases.getValueAt(row, 4).toString();
            if (!state.equals("Saved and validated") && !state.equals("Failed / incomplete")) {
                if (outcome.equals("Canceled")) {
                    state = "Canceled";
                } else if (state.equals("Running") || state.equals("Retrying")) {
                    state = "Failed / incomplete";
                } else {
                    state = outcome.equals("Completed")
                            ? "Completion not observed" : "Not completed";
                }
                cases.setValueAt(state, row, 4);
            }
        }
        status = "Last run: " + outcome + " · " + completedCount() + " of "
                + cases.getRowCount() + " EPW + STAT pairs saved and validated.";
        publishStatus();
        // The list is rebuilt once the run ends so that newly written outputs appear.
        refreshFiles();
    }

    /** Returns the number of completed requested scenario pairs. */
    int completedCount() {
        int count = 0;
        for (int row = 0; row < cases.getRowCount(); row++) {
            if ("Saved and validated".equals(cases.getValueAt(row, 4))) {
                count++;
            }
        }
        return count;
    }

    /** Rescans output folders without blocking the event dispatch thread. */
    void refreshFiles() {
        if (plan == null) {
            return;
        }
        // Canceling the previous worker makes its done return early, both because it is canceled
        // and because scan no longer points to it.
        if (scan != null) {
            scan.cancel(true);
        }
        // Copies of the fields are taken for the worker, because begin can replace them while the
        // walk is still running.
        int ticket = generation;
        List<OutputDirectories> roots = directories;
        List<Path> baselines = plan.baselineEpws();
        Path summary = batchSummary;
        scan = new SwingWorker<>() {
            @Override
            protected List<FileEntry> doInBackground() throws Exception {
                List<FileEntry> found = new ArrayList<>();
                // The batch summary is listed first under the label "Batch", and the later path
                // check keeps it from being listed twice when it sits inside a run root.
                if (summary != null && Files.isRegularFile(summary)) {
                    found.add(new FileEntry("Batch", summary, "JSON"));
                }
                for (int i = 0; i < roots.size(); i++) {
                    Path root = roots.get(i).runRoot();
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    // The walk goes at most 5 levels below each run root, and try-with-resources
                    // closes the directory stream even when the walk fails.
                    try (Stream<Path> walk = Files.walk(root, 5)) {
                        for (Path path : walk.filter(Files::isRegularFile).sorted().toList()) {
                            // Cancellation is checked for each file, and the empty result is never
                            // shown because done discards canceled workers.
                            if (isCancelled()) {
                                return List.of();
                            }
                            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            // Hidden names are skipped and the type comes from the lowercased
                            // extension, so "Report.Html" is listed with type "HTML".
                            if (!name.startsWith(".") && (name.endsWith(".epw")
                                    || name.endsWith(".stat")
                                    || name.endsWith(".csv")
                                    || name.endsWith(".html")
                                    || name.endsWith(".txt")
                                    || name.endsWith(".json"))
                                    && !path.equals(summary)) {
                                found.add(new FileEntry(baselineLabel(plan, baselines.get(i)), path,
                                        name.substring(name.lastIndexOf('.') + 1)
                                                .toUpperCase(Locale.ROOT)));
                            }
                        }
                    }
                }
                return List.copyOf(found);
            }

            @Override
            protected void done() {
                // Results are dropped if the worker was canceled, if begin or dispose raised the
                // generation, or if a newer refresh replaced this worker.
                if (isCancelled() || ticket != generation || scan != this) {
                    return;
                }
                try {
                    // get() rethrows a failure from doInBackground, such as an I/O error during
                    // the walk. The earlier rows are only cleared after it succeeds, so a failed
                    // listing keeps the previous list and shows the message in fileStatus.
                    List<FileEntry> found = get();
                    fileTable.clearSelection();
                    files.setRowCount(0);
                    filePaths.clear();
                    for (FileEntry entry : found) {
                        filePaths.add(entry.path());
                        files.addRow(new Object[] {entry.baseline(), entry.type(),
                                entry.path().getFileName()});
                    }
                    fileStatus = "";
                } catch (Exception error) {
                    fileStatus = "File listing failed: " + error.getMessage();
                }
                // Clearing scan here is what enables open and refresh again.
                scan = null;
                updateFileActions();
                publishStatus();
            }
        };
        // scan is already set at this point, so this call disables the file actions for the
        // duration of the scan.
        updateFileActions();
        scan.execute();
    }

    private static String baselineLabel(AdvancedRunPlan plan, Path baseline) {
        return plan.baselineDisplayPath(baseline).toString();
    }

    /** Cancels any outstanding filesystem scan and disables the file actions. */
    void dispose() {
        // Raising the generation makes any worker that is still finishing drop its results.
        generation++;
        if (scan != null) {
            scan.cancel(true);
        }
        scan = null;
        openFile.setEnabled(false);
        refresh.setEnabled(false);
    }

    private Path selectedFile() {
        int row = fileTable.getSelectedRow();
        if (row < 0 || row >= fileTable.getRowCount()) {
            return null;
        }
        // The tables sort rows automatically, so the view index is converted to the model index
        // before looking up filePaths.
        int modelRow = fileTable.convertRowIndexToModel(row);
        return modelRow >= 0 && modelRow < filePaths.size() ? filePaths.get(modelRow) : null;
    }

    /** Registers the action that opens a review for a selected baseline. */
    void onAssessment(BiConsumer<AdvancedRunPlan, Path> action) {
        assessmentAction = action;
        updateFileActions();
    }

    private void reviewSelected() {
        int row = caseTable.getSelectedRow();
        // A review needs a finished run, the Current run tab, a selected row and a registered
        // action. Otherwise the double click, the Enter key and the button all do nothing.
        if (!runFinished || !browsingCases || row < 0 || assessmentAction == null) {
            return;
        }
        // The row is converted to the model index because casePaths follows model order, not
        // sorted view order.
        int index = caseTable.convertRowIndexToModel(row);
        if (index >= 0 && index < casePaths.size()) {
            assessmentAction.accept(plan, casePaths.get(index));
        }
    }

    private void updateFileActions() {
        review.setVisible(browsingCases);
        review.setEnabled(browsingCases && runFinished && assessmentAction != null
                && caseTable.getSelectedRow() >= 0);
        boolean available = browsingFiles && scan == null;
        openFile.setEnabled(available && selectedFile() != null);
        refresh.setEnabled(available && plan != null);
        // When unavailable the tooltip explains why: a different tab comes first, then a scan in
        // progress, and only after that does it depend on the selection or the plan.
        String unavailable = !browsingFiles ? "Available in Weather and reports."
                : scan != null ? "Refreshing the file list…" : null;
        openFile.setToolTipText(unavailable != null ? unavailable
                : openFile.isEnabled() ? "Open the selected file with its default application."
                : "Select a file to open.");
        refresh.setToolTipText(unavailable != null ? unavailable
                : plan == null ? "No run is available to browse."
                : "Refresh the weather and report file list.");
    }

    void onStatus(Consumer<String> listener) {
        // The current text is sent at once, so a newly registered listener does not wait for the
        // next change.
        statusListener = Objects.requireNonNull(listener);
        publishStatus();
    }

    /** Returns the complete banner fact set, including file-scan failures. */
    String statusText() {
        // The middle line depends on the active tab, and a file-scan failure, if any, is added as
        // a third line.
        return status + "\n"
                + (browsingFiles
                        ? "Files may include previous runs. Only generation events establish "
                                + "this run's completion."
                        : "These results describe the configuration recorded in Run details.")
                + (fileStatus.isBlank() ? "" : "\n" + fileStatus);
    }

    private void publishStatus() {
        statusListener.accept(statusText());
    }

    void details(String configuration, String diagnostics) {
        runDetails.setText("REVIEWED CONFIGURATION\n" + configuration + "\n\nRUN DIAGNOSTICS\n"
                + diagnostics);
        // Moving the caret back to the start scrolls the text to its top after it is replaced.
        runDetails.setCaretPosition(0);
    }

    private void open(Path path) {
        try {
            // Missing paths and missing desktop support become IOExceptions, so every failure,
            // including runtime errors from Desktop.open, ends in the same error dialog.
            if (!Files.exists(path)) {
                throw new IOException("The selected file or folder no longer exists: " + path);
            }
            if (!Desktop.isDesktopSupported()) {
                throw new IOException(
                        "Desktop integration is unavailable. Open this path manually: " + path);
            }
            Desktop.getDesktop().open(path.toFile());
        } catch (IOException | RuntimeException error) {
            MessageDialogs.showMessageDialog(this, error.getMessage(),
                    "Open output", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Example: in/a.epw with product "Model_X" gives "<absolute normalized
     * path>/in/a.epw\nmodel-x\n<scenario>\n<period>". The newlines separate the parts for the
     * prefix match in progress.
     */
    private static String key(Path baseline, String product, String scenario, String period) {
        return baseline.toAbsolutePath().normalize() + "\n"
                + product.replace('_', '-').toLowerCase(Locale.ROOT)
                + "\n" + scenario + "\n" + period;
    }

    /** Registers the batch summary for later rescans. */
    void batchSummary(Path summary) {
        batchSummary = summary;
    }

    /**
     * Cells cannot be edited, so the text shown is always the value that code last wrote.
     */
    private static DefaultTableModel readOnlyModel(String... columns) {
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    private static JTable table(DefaultTableModel model, String name) {
        JTable table = new JTable(model);
        table.setName(name);
        table.setFillsViewportHeight(true);
        // With the automatic sorter, view rows can differ from model rows, which is why every
        // selection lookup converts the index.
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each row is at least 24 pixels high, or the font height plus 8 when that is taller.
        table.setRowHeight(Math.max(24,
                table.getFontMetrics(table.getFont()).getHeight() + 8));
        return table;
    }

    /**
     * One row of the file listing, built on the worker thread and added to the table in done.
     */
    private record FileEntry(String baseline, Path path, String type) { }
}
