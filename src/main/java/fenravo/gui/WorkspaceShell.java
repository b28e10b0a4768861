/*
 * Builds the generator's main workspace: a header, a card deck of Configure, Run and Results
 * pages, and a footer with a status area, progress and navigation buttons. The Configure page is a
 * tabbed pane that always holds an Overview tab; the four advanced pages are built once, kept in a
 * list, and added or removed as the advanced switch changes. Outside callers push state through
 * validation, resultsAvailable, generationReady, configurationReady and lockConfiguration, and
 * every one of these ends in updateNavigation, which recomputes button visibility, the step bar
 * and the footer text. Locking a run walks the configuration controls, records each one's enabled
 * state and disables it, and unlocking restores exactly those states. A one-second Swing timer
 * drives the elapsed-time label while a run is active.
 */
package fenravo.gui;

import fenravo.VersionInfo;
import fenravo.distribution.DistributionProfile;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

/**
 * Package-private panel whose page, lock and result flags decide which page may be shown and which
 * footer buttons appear; its methods touch Swing components directly, so callers invoke them on
 * the event thread.
 */
final class WorkspaceShell extends JPanel {
    /**
     * Card names "Configure", "Run" and "Results" must match the strings used by showPage,
     * refreshFooter and updateNavigation.
     */
    private final JPanel pages = new JPanel(new CardLayout());
    /**
     * Overview content, which stays at tab index 0 of advancedTabs in both views.
     */
    private final JPanel overview;
    private final JTabbedPane advancedTabs = new WorkspaceTabs();
    private final JPanel run;
    private final JPanel configuration = new JPanel(new BorderLayout(0, 6));
    private final JPanel configureBody = new JPanel(new BorderLayout());
    private final AdvancedControlsSwitch advanced = new AdvancedControlsSwitch();
    private final JTextArea settings = information("", 3);
    private final JTextArea readiness = information("Select a baseline EPW to begin.", 3);
    private final JPanel progressPanel = new JPanel(new BorderLayout(0, 6));
    /**
     * Never scrolls sideways because the text area wraps; its height is set per page by
     * sizeStatus.
     */
    private final JScrollPane statusScroll = new JScrollPane(readiness,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Each page keeps its own footer message; refreshFooter picks the one for the current page, so
     * updates for a hidden page are kept and not lost.
     */
    private String configurationStatus = "Select a baseline EPW to begin.";
    private String runStatus = "No run started.";
    private String resultsStatus = "No run started.";
    private String configurationChecks = "Select a baseline EPW to see configuration checks.";
    private static final String COVERAGE_NOTICE =
            "Grid and variable-mask coverage are checked by the engine before morphing.";
    private final JTextArea diagnostics = text("", 8);
    private final JTextArea reviewedConfiguration = text("No configuration reviewed yet.", 12);
    private final JLabel counts = new JLabel("No outputs requested");
    /**
     * Step clicks go through showPage, so they meet the same guards as the Back and Next buttons.
     */
    private final WorkspaceSteps steps = new WorkspaceSteps(this::showPage);
    private final JButton reset = new JButton("Restore recommended settings");
    private final JButton back = new JButton("Back to Configure");
    private final JButton next;
    private final JButton generate;
    private final JButton cancel;
    private final JLabel elapsed = new JLabel("Elapsed 00:00");
    /**
     * Fires every second on the event thread while a run is timed; start, stop and reset are
     * handled by the clock methods and by addNotify/removeNotify.
     */
    private final Timer elapsedTimer = new Timer(1000, event -> updateElapsed());
    /**
     * Holds the four advanced pages in the order Climate models, Temperature, Methods, Outputs;
     * setAdvanced pairs them by index with its own title array, so the two orders must agree.
     */
    private final List<Component> advancedPages = new ArrayList<>();
    /**
     * Identity maps key each component and button model by reference, so two controls that compare
     * equal still keep separate saved states.
     */
    private final Map<Component, Boolean> enabledBeforeRun = new IdentityHashMap<>();
    /**
     * Models are saved apart from buttons because the overview checkboxes share models with the
     * Outputs page; restoring only the buttons would leave a shared model disabled.
     */
    private final Map<ButtonModel, Boolean> buttonModelsBeforeRun = new IdentityHashMap<>();
    /**
     * No-op default, so setAdvanced can run before onAdvancedChanged has attached a listener.
     */
    private Runnable advancedChanged = () -> { /* No listener attached. */ };
    private boolean advancedView;
    private boolean validated;
    private boolean resultsAvailable;
    private boolean completed;
    private boolean locked;
    private boolean generationReady;
    private boolean runFinished;
    private boolean configurationReady;
    private String currentPage = "Configure";
    /**
     * System.nanoTime value at startClock; 0 means no run is being timed.
     */
    private long startedAt;

    WorkspaceShell(DistributionProfile profile,
            AdvancedWorkspacePages.Components components,
            AdvancedWorkspacePages.Actions actions,
            JButton next,
            JButton generate,
            JButton cancel,
            JPanel results,
            Runnable resetAction,
            Runnable homeAction) {
        super(new BorderLayout(0, 4));
        this.next = next;
        this.generate = generate;
        this.cancel = cancel;
        setName("workspace.root");
        setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

        JPanel header = new JPanel(new BorderLayout(8, 2));
        JPanel identity = new JPanel(new BorderLayout(0, 2));
        identity.setName("workspace.distribution.identity");
        JLabel title = new JLabel("Future Weather Generator");
        title.setName("workspace.application.title");
        // Title font is at least 21 points, or 6 points above the default label size if that is
        // larger.
        title.setFont(title.getFont().deriveFont(Font.BOLD,
                Math.max(21.0f, title.getFont().getSize2D() + 6.0f)));
        JLabel distribution = new JLabel(profile.name());
        distribution.setName("workspace.distribution.name");
        distribution.setFont(distribution.getFont().deriveFont(Font.BOLD));
        distribution.setToolTipText(profile.name());
        JLabel version = new JLabel("Distribution " + profile.displayVersion()
                + "  ·  Engine " + VersionInfo.tag());
        version.setName("workspace.distribution.version");
        identity.add(title, BorderLayout.NORTH);
        identity.add(distribution, BorderLayout.CENTER);
        identity.add(version, BorderLayout.SOUTH);
        JPanel brandedIdentity = new JPanel(new BorderLayout(8, 0));
        JLabel logo = GuiBranding.logoLabel(profile, 48);
        logo.setName("workspace.distribution.logo");
        brandedIdentity.add(logo, BorderLayout.WEST);
        brandedIdentity.add(identity, BorderLayout.CENTER);
        header.add(brandedIdentity, BorderLayout.CENTER);
        JButton home = new JButton("Main window");
        home.setName("workspace.home");
        home.addActionListener(event -> homeAction.run());
        JPanel homeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        homeRow.add(home);
        header.add(homeRow, BorderLayout.EAST);
        steps.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        header.add(steps, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        JPanel mode = new JPanel(new BorderLayout(4, 4));

        JPanel modeActions = new JPanel(new BorderLayout(4, 0));
        modeActions.add(advanced, BorderLayout.WEST);
        advanced.addActionListener(event -> setAdvanced(advanced.isSelected()));

        reset.setName("workspace.restore.defaults");
        reset.addActionListener(event -> resetAction.run());
        JPanel restore = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        restore.add(reset);
        JButton checks = new JButton("Checks…");
        checks.setName("workspace.checks");
        // The dialog offers the SolarQC review action only when no run holds the lock and the
        // policy reports a review is available; a true result means the user chose that action.
        checks.addActionListener(event -> {
            String action = !locked && components.solarQcPolicy().reviewAvailable()
                    ? "Review SolarQC assessment…" : null;
            if (MessageDialogs.showMessageWithAction(this, configurationChecks,
                    "Configuration checks", JOptionPane.INFORMATION_MESSAGE, action)) {
                components.solarQcPolicy().openReview();
            }
        });
        restore.add(checks);
        modeActions.add(restore, BorderLayout.EAST);
        mode.add(modeActions, BorderLayout.NORTH);
        configuration.add(mode, BorderLayout.NORTH);
        // Built after the mode row so the Overview content exists before it becomes the first tab.
        overview = overview(profile, components, actions);

        AdvancedWorkspacePages scientific = new AdvancedWorkspacePages(components, actions);
        advancedTabs.setName("workspace.advanced.sections");
        advancedTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        // The advanced pages are first added as tabs so each one is wrapped, then moved into
        // advancedPages and dropped from the pane, which leaves only Overview until the advanced
        // view is switched on.
        advancedTabs.addTab("Climate models", GuiWindowSupport.responsiveWorkspace(scientific.models()));
        advancedTabs.addTab("Temperature", GuiWindowSupport.responsiveWorkspace(scientific.temperature()));
        advancedTabs.addTab("Methods", GuiWindowSupport.responsiveWorkspace(scientific.methods()));
        advancedTabs.addTab("Outputs", GuiWindowSupport.responsiveWorkspace(scientific.outputs()));
        for (int index = 0; index < advancedTabs.getTabCount(); index++) {
            advancedPages.add(advancedTabs.getComponentAt(index));
        }
        advancedTabs.removeAll();
        advancedTabs.addTab("Overview", overview);
        configureBody.add(advancedTabs);
        configuration.add(configureBody, BorderLayout.CENTER);
        pages.add(configuration, "Configure");

        run = new JPanel(new BorderLayout(0, 8));
        run.setName("workspace.run");
        progressPanel.setName("workspace.progress.panel");
        JLabel progressText = new JLabel("Not started");
        progressText.setName("workspace.progress.detail");
        progressText.setFont(progressText.getFont().deriveFont(Font.BOLD));
        // Mirrors the progress bar's "string" property into the bold label and the bar's
        // accessible description, so both follow every progress text change.
        components.progress().addPropertyChangeListener("string", event -> {
            progressText.setText(components.progress().getString());
            components.progress().getAccessibleContext().setAccessibleDescription(
                    components.progress().getString());
        });
        elapsed.setName("workspace.elapsed");
        JPanel metrics = new JPanel(new BorderLayout(8, 0));
        metrics.add(progressText, BorderLayout.CENTER);
        metrics.add(elapsed, BorderLayout.EAST);
        progressPanel.add(metrics, BorderLayout.NORTH);
        progressPanel.add(components.progress(), BorderLayout.SOUTH);
        JTabbedPane details = new JTabbedPane();
        details.addTab("Diagnostics", new JScrollPane(diagnostics));
        details.addTab("Reviewed configuration", new JScrollPane(reviewedConfiguration));
        diagnostics.setName("workspace.diagnostics");
        run.add(details, BorderLayout.CENTER);
        pages.add(run, "Run");
        pages.add(results, "Results");
        add(pages, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(0, 4));
        footer.setName("workspace.footer");
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, WorkspaceTabs.RULE),
                BorderFactory.createEmptyBorder(6, 0, 0, 0)));
        readiness.setName("workspace.readiness");
        readiness.getAccessibleContext().setAccessibleName("Step status");
        statusScroll.setName("workspace.status.viewport");
        statusScroll.setBorder(BorderFactory.createEmptyBorder());
        statusScroll.setOpaque(false);
        statusScroll.getViewport().setOpaque(false);
        // Sized before the footer is laid out, so the status area starts at the Configure height.
        sizeStatus("Configure");
        footer.add(statusScroll, BorderLayout.NORTH);
        footer.add(progressPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new BorderLayout(0, 4));
        counts.setName("workspace.output.count");
        JPanel actionsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        back.setName("workspace.back");
        back.addActionListener(event -> showPage("Configure"));
        actionsRow.add(cancel);
        actionsRow.add(generate);
        actionsRow.add(next);
        JPanel navigation = new JPanel(new BorderLayout(8, 0));
        navigation.add(back, BorderLayout.WEST);
        navigation.add(counts, BorderLayout.CENTER);
        navigation.add(actionsRow, BorderLayout.EAST);
        buttons.add(navigation, BorderLayout.SOUTH);
        footer.add(buttons, BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        // The view is already basic and the Overview tab is present, so the guard in setAdvanced
        // returns at once; the call does not fire the change listener.
        setAdvanced(false);
        // Sets the first button visibility and footer text for the Configure page.
        updateNavigation();
    }

    /**
     * Returns the Overview tab: file choosers, baseline summary, reference period and domain,
     * scenario and period choices, and a mirror of the first two output options.
     */
    private JPanel overview(DistributionProfile profile,
            AdvancedWorkspacePages.Components components,
            AdvancedWorkspacePages.Actions actions) {
        JPanel content = new JPanel(new ResponsiveVerticalLayout(6));
        content.setName("workspace.overview");

        JPanel files = new JPanel();
        files.getAccessibleContext().setAccessibleName("Files");
        files.setLayout(new BorderLayout(0, 2));
        JPanel fields = new JPanel(new ResponsiveGridLayout(2, 290, 8));
        // fileField puts the EPW button in its east slot; adding that same button to
        // baselineButtons below moves it there, because a Swing component has only one parent,
        // while the listener fileField attached stays on it.
        JPanel baselines = fileField("Baseline EPW(s)", components.epwPath(),
                components.chooseEpwButton(), actions.chooseEpw());
        JPanel baselineButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        baselineButtons.add(components.chooseEpwButton());
        // The folder button gets its listener here, since it does not pass through fileField.
        components.chooseFolderButton().addActionListener(event -> actions.chooseFolder().run());
        baselineButtons.add(components.chooseFolderButton());
        baselines.add(baselineButtons, BorderLayout.EAST);
        fields.add(baselines);
        fields.add(fileField("Output folder", components.outputPath(),
                components.chooseOutputButton(), actions.chooseOutput()));
        files.add(fields, BorderLayout.NORTH);
        files.add(components.baselineSummary(), BorderLayout.CENTER);
        content.add(files);

        JPanel metadata = new JPanel(new ResponsiveGridLayout(2, 320, 4));
        metadata.setName("workspace.climate.metadata");
        metadata.add(metadata("Climate reference period",
                profile.referenceStartYear() + "–" + profile.referenceEndYear(),
                "workspace.climate.reference"));
        // A blank region shows as "Global" for a non-regional domain and as nothing for a regional
        // one.
        String region = profile.domain().region().isBlank()
                ? (profile.domain().regional() ? "" : "Global")
                : profile.domain().region();
        // The region is joined to the resolution label with " · " when present, so a global domain
        // reads "Global · " followed by the label; a blank region leaves the label alone.
        metadata.add(metadata("Domain",
                (region.isBlank() ? "" : region + " · ") + profile.domain().resolutionLabel(),
                "workspace.distribution.coverage"));
        content.add(metadata);

        JPanel climate = section("Future climate");
        climate.setLayout(new ResponsiveGridLayout(2, 290, 8));
        climate.add(ClimateSelectionPanelFactory.create("Climate scenarios",
                profile.scenarios().toArray(ClimateScenario[]::new),
                components.scenarioChecks(), actions.refresh()));
        climate.add(ClimateSelectionPanelFactory.create("Future periods",
                profile.timeframes().toArray(ClimateTimeframe[]::new),
                components.timeframeChecks(), actions.refresh()));
        content.add(climate);

        JPanel methods = section("Outputs and scientific settings");
        methods.setLayout(new BorderLayout(0, 4));
        settings.setName("workspace.settings.summary");
        methods.add(settings, BorderLayout.CENTER);
        JPanel options = new JPanel(new ResponsiveGridLayout(2, 290, 6));
        // Mirrors the first two output checkboxes; each copy takes the original's ButtonModel, so
        // ticking either box changes both, and outputChecks must hold at least two entries or the
        // get fails.
        for (int index = 0; index < 2; index++) {
            JCheckBox original = components.outputChecks().get(index);
            JCheckBox basic = new JCheckBox(original.getText());
            basic.setModel(original.getModel());
            basic.setName(index == 0 ? "workspace.present.day" : "workspace.comparison");
            options.add(basic);
        }
        methods.add(options, BorderLayout.NORTH);
        content.add(methods);
        return GuiWindowSupport.responsiveWorkspace(content);
    }

    /**
     * One "label: value" row whose value is a read-only wrapped text area, so long values wrap;
     * the heading is linked to it for accessibility.
     */
    private static JPanel metadata(String label, String value, String name) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        JLabel heading = new JLabel(label + ":");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        JTextArea display = information(value, 1);
        display.setName(name);
        display.setFont(display.getFont().deriveFont(Font.PLAIN));
        display.getAccessibleContext().setAccessibleName(label);
        heading.setLabelFor(display);
        row.add(heading, BorderLayout.WEST);
        row.add(display, BorderLayout.CENTER);
        return row;
    }

    /**
     * The path field is read-only and its minimum width is zero, so the grid can shrink it while
     * it keeps its height; the button runs the given action on each click.
     */
    private static JPanel fileField(String title, JTextField path, JButton choose, Runnable action) {
        JPanel panel = new JPanel(new BorderLayout(4, 3));
        JLabel label = new JLabel(title);
        label.setLabelFor(path);
        panel.add(label, BorderLayout.NORTH);
        path.setEditable(false);
        path.setMinimumSize(new Dimension(0, path.getPreferredSize().height));
        panel.add(path, BorderLayout.CENTER);
        panel.add(choose, BorderLayout.EAST);
        choose.addActionListener(event -> action.run());
        return panel;
    }

    static JPanel section(String title) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Makes a read-only, word-wrapped, transparent text area in the label font, so it looks like a
     * label that can wrap over several lines.
     */
    static JTextArea text(String value, int rows) {
        JTextArea text = new JTextArea(value, rows, 0);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setOpaque(false);
        return text;
    }

    /**
     * The caret policy is set before the text so later document changes, including ones made off
     * the event thread, also move the caret.
     */
    private static JTextArea information(String value, int rows) {
        JTextArea display = text("", rows);
        ((DefaultCaret) display.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        display.setText(value);
        return display;
    }

    /**
     * Returns early only if the view is unchanged and tabs exist; otherwise it rebuilds the tab
     * set and then notifies the listener.
     */
    void setAdvanced(boolean value) {
        if (advancedView == value && advancedTabs.getTabCount() > 0) {
            return;
        }
        advancedView = value;
        advanced.setSelected(value);
        // Selecting Overview first means removing tabs never leaves the selection on a tab that is
        // gone.
        advancedTabs.setSelectedIndex(0);
        if (value) {
            String[] titles = { "Climate models", "Temperature", "Methods", "Outputs" };
            for (int index = 0; index < titles.length; index++) {
                advancedTabs.addTab(titles[index], advancedPages.get(index));
            }
        } else {
            // Removes from index 1 until only Overview remains; the page objects stay in
            // advancedPages for the next switch.
            while (advancedTabs.getTabCount() > 1) {
                advancedTabs.removeTabAt(1);
            }
        }
        configureBody.revalidate();
        configureBody.repaint();
        advancedChanged.run();
    }

    void onAdvancedChanged(Runnable listener) {
        advancedChanged = listener;
    }

    boolean advanced() {
        return advancedView;
    }

    /**
     * Does nothing in the basic view, where the Methods tab is absent and indexOfTab returns -1.
     */
    void showSolarQcMethods() {
        int index = advancedTabs.indexOfTab("Methods");
        if (index >= 0) {
            advancedTabs.setSelectedIndex(index);
        }
    }

    /**
     * Configure needs two lines, its status plus the coverage notice; other pages get three. With
     * a 16-pixel line height that gives 32 or 48 pixels, and width 0 lets the layout stretch it.
     */
    private void sizeStatus(String page) {
        int lines = page.equals("Configure") ? 2 : 3;
        statusScroll.setPreferredSize(new Dimension(0, lines
                * readiness.getFontMetrics(readiness.getFont()).getHeight()));
    }

    /**
     * Because && binds tighter than ||, the guard rejects an unknown name, Run unless validated or
     * locked, and Results unless results exist and no run is locked; Configure is always allowed.
     */
    void showPage(String page) {
        if (!page.equals("Configure") && !page.equals("Run") && !page.equals("Results")
                || page.equals("Run") && !validated && !locked
                || page.equals("Results") && (!resultsAvailable || locked)) {
            return;
        }
        currentPage = page;
        sizeStatus(page);
        ((CardLayout) pages.getLayout()).show(pages, page);
        updateNavigation();
    }

    String currentPage() {
        return currentPage;
    }

    /**
     * Any new validation result clears completed and runFinished, so an earlier run's outcome
     * never applies to a changed configuration; losing validity while on Run with no active run
     * sends the user back to Configure.
     */
    void validation(boolean value) {
        validated = value;
        completed = false;
        runFinished = false;
        if (!value && !locked && currentPage.equals("Run")) {
            showPage("Configure");
        }
        updateNavigation();
    }

    /**
     * runFinished follows value, so clearing results also lets Generate appear again on Run.
     */
    void resultsAvailable(boolean value, boolean successful) {
        resultsAvailable = value;
        completed = successful;
        runFinished = value;
        updateNavigation();
    }

    void generationReady(boolean value) {
        generationReady = value;
        updateNavigation();
    }

    void configurationReady(boolean value) {
        configurationReady = value;
        updateNavigation();
    }

    boolean runFinished() {
        return runFinished;
    }

    /**
     * Generation is allowed only on the Run page, once ready, with no active run and no finished
     * run waiting to be reviewed.
     */
    boolean canGenerate() {
        return currentPage.equals("Run") && generationReady && !locked && !runFinished;
    }

    /**
     * Recomputes every footer control from the page and flags; it is the common tail of all state
     * setters.
     */
    private void updateNavigation() {
        boolean configuring = currentPage.equals("Configure");
        boolean reviewingRun = currentPage.equals("Run");
        back.setVisible(!configuring);
        next.setVisible(configuring || reviewingRun);
        // On Configure, Next is enabled when the setup is ready or a run is locked, in which case
        // it just returns to Run; on Run, it is enabled only after a run has finished and released
        // the lock.
        next.setEnabled(configuring && (locked || configurationReady)
                || reviewingRun && runFinished && !locked);
        String nextAction = configuring
                ? (locked ? "Return to the active run without changing its settings."
                : "Validate this configuration and continue to Run.")
                : (runFinished && !locked ? "Open results and diagnostics for this run."
                : "Available after generation and cleanup finish.");
        next.setToolTipText(nextAction);
        next.getAccessibleContext().setAccessibleDescription(nextAction);
        // Cancel shows for the whole locked period on Configure and Run but never on Results.
        cancel.setVisible(locked && !currentPage.equals("Results"));
        generate.setVisible(reviewingRun && !locked && !runFinished);
        generate.setEnabled(canGenerate());
        // The step bar treats results as reachable only when no run holds the lock, the same rule
        // showPage uses.
        steps.update(currentPage, validated, resultsAvailable && !locked, completed, locked);
        refreshFooter();
        revalidate();
        repaint();
    }

    /**
     * Uses the monotonic nanoTime clock, so changes to the wall clock do not affect the count; the
     * label is refreshed at once so it does not wait a second for the first tick.
     */
    void startClock() {
        startedAt = System.nanoTime();
        updateElapsed();
        elapsedTimer.start();
    }

    /**
     * Zeroing startedAt makes the label read 00:00 and stops addNotify from restarting the timer.
     */
    void resetClock() {
        elapsedTimer.stop();
        startedAt = 0L;
        updateElapsed();
    }

    /**
     * Keeps startedAt and refreshes once, so the label holds the final elapsed time.
     */
    void stopClock() {
        elapsedTimer.stop();
        updateElapsed();
    }

    boolean clockRunning() {
        return elapsedTimer.isRunning();
    }

    /**
     * Whole seconds split into minutes and seconds with no hour field: 125 s gives "Elapsed 02:05"
     * and 3725 s gives "Elapsed 62:05"; Locale.ROOT fixes the digit format.
     */
    private void updateElapsed() {
        long seconds = startedAt == 0L ? 0L : (System.nanoTime() - startedAt) / 1_000_000_000L;
        elapsed.setText(String.format(Locale.ROOT, "Elapsed %02d:%02d",
                seconds / 60, seconds % 60));
    }

    /**
     * Stops the timer while the panel is detached, so it does not keep firing for a hidden panel.
     */
    @Override
    public void removeNotify() {
        elapsedTimer.stop();
        super.removeNotify();
    }

    /**
     * Restarts the timer on reattach only if a run is locked and was started; startedAt is
     * unchanged, so the count goes on from the original start.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (locked && startedAt != 0L) {
            elapsedTimer.start();
        }
    }

    /**
     * The count text goes through escapeHtml and is wrapped in html tags so the label treats it as
     * HTML and can wrap it.
     */
    void summary(String settingsText, String countText, String ready) {
        settings.setText(settingsText);
        counts.setText("<html>" + AdvancedClimateChangeUiSupport.escapeHtml(countText) + "</html>");
        configurationStatus(ready);
    }

    /**
     * Stores the Configure message and refreshes the footer, which shows it only while Configure
     * is current.
     */
    void configurationStatus(String message) {
        configurationStatus = message;
        refreshFooter();
    }

    /**
     * Only stored here; the Checks button reads it when clicked, so no refresh is needed.
     */
    void configurationChecks(String message) {
        configurationChecks = message;
    }

    String configurationChecks() {
        return configurationChecks;
    }

    /**
     * Stores the Run message; it shows at once only while Run is the current page.
     */
    void status(String message) {
        runStatus = message;
        refreshFooter();
    }

    void resultsStatus(String message) {
        resultsStatus = message;
        refreshFooter();
    }

    /**
     * Chooses the message for the current page; on Configure a locked run replaces the status with
     * a read-only notice, and the coverage notice is always added as a second line.
     */
    private void refreshFooter() {
        String message = switch (currentPage) {
            case "Run" -> runStatus;
            case "Results" -> resultsStatus;
            default -> (locked
                    ? "Settings are read-only while generation and cleanup are active. "
                    + "Select Next to return to Run."
                    : configurationStatus) + "\n" + COVERAGE_NOTICE;
        };
        // The text is replaced and scrolled to the top only when it changes, so repeated identical
        // updates leave the user's scroll position alone.
        if (!message.equals(readiness.getText())) {
            readiness.setText(message);
            readiness.setCaretPosition(0);
            statusScroll.getViewport().setViewPosition(new Point(0, 0));
        }
        // The progress panel shows only on Run and the output count only on Configure.
        progressPanel.setVisible(currentPage.equals("Run"));
        counts.setVisible(currentPage.equals("Configure"));
    }

    /**
     * Moving the caret to 0 after replacing the text leaves the view scrolled to the top.
     */
    void reviewedConfiguration(String text) {
        reviewedConfiguration.setText(text);
        reviewedConfiguration.setCaretPosition(0);
    }

    void diagnostics(String message) {
        diagnostics.setText(message);
        diagnostics.setCaretPosition(0);
    }

    String diagnosticText() {
        return diagnostics.getText();
    }

    /**
     * Once the log passes 60,000 characters the first 30,000 are dropped before appending; at
     * 60,001 characters, 30,001 remain and the new line follows, and the cut may fall mid-line.
     */
    void appendDiagnostic(String message) {
        if (diagnostics.getDocument().getLength() > 60_000) {
            diagnostics.setText(diagnostics.getText().substring(30_000));
        }
        diagnostics.append(message + "\n");
    }

    /**
     * The parameter shadows the field. Locking walks the Configure body and every advanced page,
     * including pages not in the tab pane in the basic view; unlocking restores components and
     * then button models, and clears both maps for the next run.
     */
    void lockConfiguration(boolean locked) {
        this.locked = locked;
        if (locked) {
            rememberAndDisable(configureBody);
            advancedPages.forEach(this::rememberAndDisable);
            reset.setEnabled(false);
        } else {
            enabledBeforeRun.forEach(Component::setEnabled);
            buttonModelsBeforeRun.forEach(ButtonModel::setEnabled);
            enabledBeforeRun.clear();
            buttonModelsBeforeRun.clear();
            reset.setEnabled(true);
        }
        updateNavigation();
    }

    /**
     * Recursion reaches every nested control; putIfAbsent keeps the first state seen, so a second
     * lock before an unlock cannot save an already-disabled state as the one to restore.
     */
    private void rememberAndDisable(Component component) {
        if (component instanceof AbstractButton button) {
            buttonModelsBeforeRun.putIfAbsent(button.getModel(), button.getModel().isEnabled());
        }
        // Only these control types are disabled; plain panels and labels keep their state, and a
        // disabled JTabbedPane is still walked into as a container below.
        if (component instanceof AbstractButton || component instanceof JComboBox<?>
                || component instanceof JSlider || component instanceof JSpinner
                || component instanceof JTable || component instanceof JTextField
                || component instanceof JTabbedPane) {
            enabledBeforeRun.putIfAbsent(component, component.isEnabled());
            component.setEnabled(false);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                rememberAndDisable(child);
            }
        }
    }
}
