/*
 * Shows a modal dialog that assesses a chosen EPW file on a background SwingWorker and presents
 * the findings on Decision, Monthly evidence and Validation checks tabs. A card layout switches
 * between a progress card and the tabs; read() starts each assessment, and the sequence counter
 * lets only the most recent worker touch the UI. showResult wraps the assessment in
 * SolarQcReviewDetails, then refreshMonths and refreshChecks rebuild the table models from it,
 * filtered by the two checkboxes, and table selection drives the detail text. In workbench mode a
 * SolarQcWorkbenchActions bar replaces the Close button, is reset before each read and on dispose,
 * and receives the workbench snapshot after a successful run.
 */
package fenravo.gui;

import fenravo.solarqc.SolarQcAssessmentReview;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarQcDecision;
import fenravo.solarqc.SolarQcMode;
import fenravo.solarqc.SolarQcReviewDetails;
import fenravo.solarqc.SolarQcStatus;
import fenravo.solarqc.SolarQcWorkbenchResult;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/** Reviewable SolarQC findings. */
final class SolarQcAssessmentDialog extends JDialog {
    /**
     * Matches three letters and an underscore, an optional upper-case alphanumeric or hyphen
     * segment with its underscore, a place part (group 1), a dot and 5 to 8 digits, "_TMYx", an
     * optional dotted year range (group 2) and ".epw", ignoring case. Example:
     * "XXX_ST_Some.Place.AP.123456_TMYx.2009-2023.epw" gives group 1 "Some.Place.AP" and group 2
     * "2009-2023".
     */
    private static final Pattern TMY_NAME = Pattern.compile(
            "^[A-Z]{3}_(?:[A-Z0-9-]+_)?(.+)\\.[0-9]{5,8}_TMYx(?:\\.([0-9]{4}-[0-9]{4}))?\\.epw$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Candidate EPW paths; after construction every selection change starts a new read().
     */
    private final JComboBox<Path> files;
    private final SolarQcWorkbenchActions workbench;
    private final JTabbedPane tabs = new JTabbedPane();
    private final SolarQcConfiguration settings;
    private final boolean limits;
    /**
     * Holds two cards, "progress" while an assessment runs or no file is chosen, and "review" for
     * the tabs.
     */
    private final JPanel body = new JPanel(new CardLayout());
    private final JLabel activity = new JLabel("Assessing the EPW…");
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final SolarQcReviewEvidence decisionPage = new SolarQcReviewEvidence();
    private final JTextArea monthDetail = text("review.month.detail");
    private final JTextArea checkDetail = text("review.check.detail");
    private final JTextArea monthCalendar = text("review.month.calendar");
    private final JLabel monthIntro = new JLabel();
    private final JLabel checkIntro = new JLabel();
    private final JCheckBox allMonths = new JCheckBox("Show all 12 months");
    private final JCheckBox passed = new JCheckBox("Show passed checks");
    private final JTable monthTable = table("review.months");
    private final JTable checkTable = table("review.checks");
    /**
     * Null while an assessment is pending or has failed; refreshMonths and refreshChecks then do
     * nothing, so toggling the checkboxes meanwhile has no effect.
     */
    private SolarQcReviewDetails view;
    /**
     * Rows currently shown, in table order, so a selected row index maps directly into this list;
     * visibleChecks plays the same role for the checks table.
     */
    private List<SolarQcReviewDetails.MonthRow> visibleMonths = List.of();
    private List<SolarQcReviewDetails.Check> visibleChecks = List.of();
    private SwingWorker<SolarQcAssessmentReview.Assessment, Integer> worker;
    /**
     * Incremented by every read() and dispose(); each worker keeps its own ticket and drops its
     * progress and result when the two no longer match.
     */
    private int sequence;
    /**
     * Header for the post-correction column, chosen per result in showResult.
     */
    private String afterColumn;

    /**
     * Review-only constructor: with no handoff the workbench bar is never created.
     */
    SolarQcAssessmentDialog(Window owner, List<Path> inputs, Path initial,
                            SolarQcConfiguration settings, boolean limits, boolean runSettings) {
        this(owner, inputs, initial, settings, limits, runSettings, null, null, false);
    }

    /**
     * Workbench factory; the first source becomes the initial selection, or none when the list is
     * empty, and runSettings is always false.
     */
    static SolarQcAssessmentDialog workbench(Window owner, List<Path> sources, Path output,
                                              SolarQcConfiguration settings, boolean limits,
                                              boolean fromAdvanced,
                                              BiConsumer<Path, Path> handoff) {
        return new SolarQcAssessmentDialog(owner, sources, sources.isEmpty() ? null : sources.get(0),
                settings, limits, false, output, handoff, fromAdvanced);
    }

    private SolarQcAssessmentDialog(Window owner, List<Path> inputs, Path initial,
                            SolarQcConfiguration settings, boolean limits, boolean runSettings,
                            Path output, BiConsumer<Path, Path> handoff,
                            boolean fromAdvanced) {
        super(owner, handoff == null ? "SolarQC assessment" : "EPW SolarQC",
                Dialog.ModalityType.APPLICATION_MODAL);
        // The workbench bar exists only when a handoff is given, and it receives dispose as its
        // way to close the dialog.
        workbench = handoff == null ? null : new SolarQcWorkbenchActions(fromAdvanced, output,
                settings, tabs, handoff, this::dispose);
        this.settings = settings;
        this.limits = limits;
        setName(workbench == null ? "solarqc.review" : "solarqc.workbench");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(new EmptyBorder(14, 16, 12, 16));
        JPanel top = new JPanel(new BorderLayout(8, 4));
        files = new JComboBox<>(inputs.toArray(Path[]::new));
        files.setName("review.files");
        files.setMaximumRowCount(12);
        // Display names are counted so the renderer can spot collisions: two paths in different
        // folders that both render as "Some Place  ·  full record" reach a count of 2, and each is
        // then shown as file name plus parent folder.
        HashMap<Path, String> names = new HashMap<>();
        HashMap<String, Integer> frequencies = new HashMap<>();
        for (Path input : inputs) {
            String name = displayName(input);
            names.put(input, name);
            frequencies.merge(name, 1, Integer::sum);
        }
        files.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                           int index, boolean selected,
                                                           boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
                        index, selected, focus);
                if (value instanceof Path p) {
                    // Paths added later by openSource are missing from both maps, so their name is
                    // computed on the spot and its count defaults to 0, which shows the plain
                    // display name.
                    String name = names.getOrDefault(p, SolarQcAssessmentDialog.displayName(p));
                    label.setText(frequencies.getOrDefault(name, 0) > 1
                            ? p.getFileName() + "  ·  " + p.getParent() : name);
                }
                return label;
            }
        });
        JLabel fileLabel = new JLabel(workbench == null ? "Baseline EPW" : "Source EPW");
        fileLabel.setLabelFor(files);
        top.add(fileLabel, BorderLayout.WEST);
        top.add(files, BorderLayout.CENTER);
        // The Open button appears only in a workbench that was not opened from the advanced
        // settings.
        if (workbench != null && !fromAdvanced) {
            JButton open = new JButton("Open EPW…");
            open.setName("workbench.open");
            open.addActionListener(e -> {
                Path selected = (Path) files.getSelectedItem();
                // The chooser starts in the folder of the selected file, or in its default
                // directory when nothing is selected.
                JFileChooser chooser = new JFileChooser(selected == null ? null
                        : selected.toAbsolutePath().getParent().toFile());
                chooser.setFileFilter(new FileNameExtensionFilter("EPW weather files (*.epw)", "epw"));
                if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    openSource(chooser.getSelectedFile().toPath());
                }
            });
            top.add(open, BorderLayout.EAST);
        }
        String policy = settings.policy().mode() == SolarQcMode.AUTOMATIC
                ? "Automatic" : "Assess only";
        // Context line: workbench mode lists the models (plus the policy when opened from advanced
        // settings), otherwise it shows the policy, noting a fresh assessment when runSettings is
        // set.
        String context = workbench != null
                ? "Automatic assessment" + (fromAdvanced ? " · Generation policy: " + policy : "")
                + " · " + settings.decompositionModel().displayName()
                + " · " + settings.illuminanceModel().displayName()
                : runSettings ? policy + "  ·  Fresh assessment using this run’s settings"
                : "Policy  ·  " + policy;
        JLabel contextLabel = new JLabel(context);
        contextLabel.setToolTipText(context);
        top.add(contextLabel, BorderLayout.SOUTH);
        content.add(top, BorderLayout.NORTH);
        tabs.setName("review.tabs");
        tabs.addTab("Decision", decisionPage);
        tabs.addTab("Monthly evidence", evidencePage(true));
        tabs.addTab("Validation checks", evidencePage(false));
        JPanel pending = new JPanel(new GridBagLayout());
        JPanel progressBlock = new JPanel(new BorderLayout(0, 8));
        activity.setName("review.activity");
        progressBlock.add(activity, BorderLayout.NORTH);
        progressBlock.add(progress, BorderLayout.CENTER);
        pending.add(progressBlock);
        body.add(pending, "progress");
        body.add(tabs, "review");
        content.add(body, BorderLayout.CENTER);
        if (workbench == null) {
            JButton close = new JButton("Close");
            close.setName("review.close");
            close.addActionListener(e -> dispose());
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            actions.add(close);
            content.add(actions, BorderLayout.SOUTH);
        } else {
            content.add(workbench, BorderLayout.SOUTH);
        }
        setContentPane(content);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Size is capped by the usable screen area minus margins; with a usable height of 700, a
        // workbench gets min(690, 660) = 660.
        Rectangle area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(Math.min(workbench == null ? 860 : 940, area.width - 32),
                Math.min(workbench == null ? 570 : 690, area.height - 40));
        setLocationRelativeTo(owner);
        // The initial item is selected before the action listener is attached, so only the
        // explicit read() below starts the first assessment.
        files.setSelectedItem(initial);
        files.addActionListener(e -> read());
        allMonths.addActionListener(e -> refreshMonths());
        passed.addActionListener(e -> refreshChecks());
        monthTable.getSelectionModel().addListSelectionListener(e -> showMonth());
        checkTable.getSelectionModel().addListSelectionListener(e -> showCheck());
        read();
    }

    /**
     * Normalises the path so one file reached two ways matches an existing entry. Re-selecting the
     * current file calls read() directly; an existing entry is selected through the combo, whose
     * listener then reads it.
     */
    void openSource(Path path) {
        Path chosen = path.toAbsolutePath().normalize();
        if (chosen.equals(files.getSelectedItem())) {
            read();
            return;
        }
        for (int i = 0; i < files.getItemCount(); i++) {
            if (chosen.equals(files.getItemAt(i))) {
                files.setSelectedIndex(i);
                return;
            }
        }
        // Adding to an empty combo can already select the new item, so it is selected only when
        // that did not happen.
        files.addItem(chosen);
        if (!chosen.equals(files.getSelectedItem())) {
            files.setSelectedItem(chosen);
        }
    }

    /**
     * Builds one evidence tab: the intro label and its filter checkbox on top (plus the calendar
     * advisory for the monthly tab), the table in the middle, and the detail text for the selected
     * row at the bottom.
     */
    private JPanel evidencePage(boolean monthly) {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBorder(new EmptyBorder(9, 12, 10, 12));
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.add(monthly ? monthIntro : checkIntro, BorderLayout.CENTER);
        JCheckBox toggle = monthly ? allMonths : passed;
        toggle.setName(monthly ? "review.allMonths" : "review.passed");
        bar.add(toggle, BorderLayout.EAST);
        if (monthly) {
            JPanel summary = new JPanel(new BorderLayout(0, 4));
            summary.add(bar, BorderLayout.NORTH);
            summary.add(monthCalendar, BorderLayout.CENTER);
            panel.add(summary, BorderLayout.NORTH);
        } else {
            panel.add(bar, BorderLayout.NORTH);
        }
        panel.add(new JScrollPane(monthly ? monthTable : checkTable), BorderLayout.CENTER);
        JPanel explain = new JPanel(new BorderLayout(0, 3));
        JLabel label = new JLabel(monthly ? "Selected month" : "Why this matters");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        explain.add(label, BorderLayout.NORTH);
        JTextArea detail = monthly ? monthDetail : checkDetail;
        JScrollPane scroll = new JScrollPane(detail);
        scroll.setBorder(null);
        scroll.setPreferredSize(new Dimension(320, 68));
        explain.add(scroll, BorderLayout.CENTER);
        panel.add(explain, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The new ticket is taken before the old worker is cancelled, so even a worker that finishes
     * regardless sees a stale ticket in done() and returns.
     */
    private void read() {
        int ticket = ++sequence;
        if (worker != null) {
            worker.cancel(true);
        }
        Path source = (Path) files.getSelectedItem();
        if (workbench != null) {
            workbench.reset();
        }
        // With no file there is nothing to assess: the progress card shows a prompt with the bar
        // hidden and no worker starts.
        if (source == null) {
            activity.setText("Open an EPW to assess its solar timing.");
            progress.setVisible(false);
            ((CardLayout) body.getLayout()).show(body, "progress");
            return;
        }
        files.setToolTipText(source.toString());
        // Clearing the view makes filter toggles inert until the new result arrives.
        view = null;
        tabs.setSelectedIndex(0);
        activity.setText("Assessing " + displayName(source) + "…");
        // The bar stays indeterminate until the first published percentage arrives.
        progress.setIndeterminate(true);
        progress.setVisible(true);
        ((CardLayout) body.getLayout()).show(body, "progress");
        worker = new SwingWorker<>() {
            // Filled only in workbench mode during doInBackground and handed to the workbench bar
            // in done() once the result is shown.
            private SolarQcWorkbenchResult snapshot;

            @Override
            protected SolarQcAssessmentReview.Assessment doInBackground() throws Exception {
                if (workbench != null) {
                    snapshot = SolarQcAssessmentReview.workbench(source, settings, limits,
                            update -> publish(update.percent()));
                    return snapshot.assessment();
                }
                return SolarQcAssessmentReview.read(source, settings, limits,
                        update -> publish(update.percent()));
            }

            @Override
            protected void process(List<Integer> values) {
                // Published values may arrive batched, so only the last one is applied, and only
                // for the current, uncancelled run.
                if (ticket == sequence && !isCancelled() && !values.isEmpty()) {
                    progress.setIndeterminate(false);
                    progress.setValue(values.get(values.size() - 1));
                }
            }

            @Override
            protected void done() {
                if (ticket != sequence || isCancelled()) {
                    return;
                }
                try {
                    // The result is shown before the workbench bar is told about the snapshot.
                    showResult(get());
                    if (workbench != null) {
                        workbench.assessed(snapshot);
                    }
                } catch (CancellationException ignored) {
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    String explanation = cause.getMessage() == null
                            ? "The file could not be assessed." : cause.getMessage();
                    decisionPage.showDecision(new SolarQcDecision("", "Assessment unavailable",
                            "What happened", List.of(explanation), List.of()));
                    clearTables();
                    ((CardLayout) body.getLayout()).show(body, "review");
                }
            }
        };
        worker.execute();
    }

    private void showResult(SolarQcAssessmentReview.Assessment result) {
        view = new SolarQcReviewDetails(result);
        decisionPage.showDecision(view.decision);
        // Results that cannot be corrected label the after column as a candidate instead of a
        // correction.
        afterColumn = result.status() == SolarQcStatus.NOT_CORRECTABLE
                ? "Candidate offset" : "Corrected offset";
        long attention = view.months.stream()
                .filter(SolarQcReviewDetails.MonthRow::attention).count();
        // When no month needs attention all months are shown and the toggle is hidden; it is
        // offered only for a mix. Example: 3 of 12 flagged leaves it unchecked and visible, and
        // the table shows 3 rows.
        allMonths.setSelected(attention == 0);
        allMonths.setVisible(attention > 0 && attention < view.months.size());
        // Same rule for checks: if every check passed they are all shown and the toggle is hidden;
        // a mix of passed and other states shows the toggle, unchecked.
        boolean hasPassed = view.checks.stream().anyMatch(c -> c.state().equals("Passed"));
        boolean hasOthers = view.checks.stream().anyMatch(c -> !c.state().equals("Passed"));
        passed.setSelected(!hasOthers);
        passed.setVisible(hasPassed && hasOthers);
        refreshMonths();
        refreshChecks();
        tabs.setSelectedIndex(0);
        ((CardLayout) body.getLayout()).show(body, "review");
    }

    /**
     * Used after a failure: leaves minimal two-column headers, hides the filters and calendar
     * advisory, and explains that evidence is unavailable.
     */
    private void clearTables() {
        visibleMonths = List.of();
        visibleChecks = List.of();
        monthTable.setModel(model("Month", "Source offset"));
        checkTable.setModel(model("Check", "Result"));
        monthCalendar.setVisible(false);
        allMonths.setVisible(false);
        passed.setVisible(false);
        monthIntro.setText("Monthly evidence is unavailable.");
        checkIntro.setText("Validation checks are unavailable.");
        set(monthDetail, "");
        set(checkDetail, "");
    }

    /**
     * Columns vary per result: the after column appears only outside assess-only mode when some
     * month has a value other than "—", and the ERA5 column only when some month has a reference;
     * each row is built in the same order as the headers.
     */
    private void refreshMonths() {
        if (view == null) {
            return;
        }
        visibleMonths = view.months.stream()
                .filter(m -> allMonths.isSelected() || m.attention()).toList();
        boolean after = !view.assessOnly && view.months.stream()
                .anyMatch(m -> !m.after().equals("—"));
        boolean hasReference = view.months.stream().anyMatch(m -> !m.reference().equals("—"));
        ArrayList<String> columns = new ArrayList<>(List.of("Month", "Source offset"));
        if (after) {
            columns.add(afterColumn);
        }
        columns.add("Internal evidence");
        if (hasReference) {
            columns.add("ERA5 reference");
        }
        DefaultTableModel model = model(columns.toArray(String[]::new));
        // Selection is cleared before the model swap; afterwards the first visible row is
        // selected, and showMonth is called explicitly so the detail also empties when no row is
        // visible.
        monthTable.clearSelection();
        monthTable.setModel(model);
        for (SolarQcReviewDetails.MonthRow m : visibleMonths) {
            ArrayList<String> row = new ArrayList<>(List.of(m.month(), m.source()));
            if (after) {
                row.add(m.after());
            }
            row.add(m.evidence());
            if (hasReference) {
                row.add(m.reference());
            }
            model.addRow(row.toArray());
        }
        monthCalendar.setText(view.calendarAdvisory);
        monthCalendar.setVisible(!view.calendarAdvisory.isEmpty());
        // Example intro: 3 flagged months shown out of 12 reads "3 of 12 months" followed by the
        // sign convention for offsets.
        monthIntro.setText(view.months.isEmpty()
                ? "Monthly evidence was unavailable for this file."
                : visibleMonths.size() + " of " + view.months.size()
                + " months  ·  − earlier, + later than the EPW hour");
        if (!visibleMonths.isEmpty()) {
            monthTable.setRowSelectionInterval(0, 0);
        }
        showMonth();
    }

    /**
     * Rebuilds the checks table with four fixed columns, showing passed checks only when the
     * toggle is checked.
     */
    private void refreshChecks() {
        if (view == null) {
            return;
        }
        visibleChecks = view.checks.stream()
                .filter(c -> passed.isSelected() || !c.state().equals("Passed")).toList();
        DefaultTableModel rows = model("Result", "Check",
                "Measured or observed", "Requirement");
        checkTable.clearSelection();
        checkTable.setModel(rows);
        for (SolarQcReviewDetails.Check c : visibleChecks) {
            rows.addRow(new Object[]{c.state(), c.label(), c.measured(), c.requirement()});
        }
        // Widths are applied after every setModel because a new model rebuilds the table's
        // columns.
        setWidths(checkTable, new int[]{80, 240, 150, 210});
        checkIntro.setText(visibleChecks.size() + " of " + view.checks.size() + " recorded checks");
        if (!visibleChecks.isEmpty()) {
            checkTable.setRowSelectionInterval(0, 0);
        }
        showCheck();
    }

    /**
     * A selected row of -1 or outside the visible list leaves the detail empty.
     */
    private void showMonth() {
        int i = monthTable.getSelectedRow();
        set(monthDetail, i >= 0 && i < visibleMonths.size() ? visibleMonths.get(i).detail() : "");
    }

    /**
     * Shows the reason for the selected check, followed by a line with the measured value and
     * requirement unless the requirement is just "See detail".
     */
    private void showCheck() {
        int i = checkTable.getSelectedRow();
        if (i >= 0 && i < visibleChecks.size()) {
            SolarQcReviewDetails.Check c = visibleChecks.get(i);
            set(checkDetail, c.why() + ("See detail".equals(c.requirement()) ? ""
                    : "\n" + c.measured() + "  ·  " + c.requirement()));
        } else {
            set(checkDetail, "");
        }
    }

    /**
     * Moving the caret to 0 scrolls the wrapped text back to its start.
     */
    private static void set(JTextArea field, String value) {
        field.setText(value);
        field.setCaretPosition(0);
    }

    /**
     * Table model whose cells can never be edited.
     */
    private static DefaultTableModel model(String... names) {
        return new DefaultTableModel(names, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
    }

    /**
     * The array must not be longer than the table's column count.
     */
    private static void setWidths(JTable table, int[] widths) {
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * Read-only, word-wrapped, transparent text area in the label font, so it reads like a
     * multi-line label.
     */
    private static JTextArea text(String name) {
        JTextArea field = new JTextArea();
        field.setName(name);
        field.setEditable(false);
        field.setLineWrap(true);
        field.setWrapStyleWord(true);
        field.setOpaque(false);
        field.setFont(UIManager.getFont("Label.font"));
        return field;
    }

    /**
     * Single-selection table with fixed column order; rows are at least 25 pixels high, or the
     * font height plus 8 when that is larger.
     */
    private static JTable table(String name) {
        JTable t = new JTable();
        t.setName(name);
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        t.setRowHeight(Math.max(25, t.getFontMetrics(t.getFont()).getHeight() + 8));
        t.setFillsViewportHeight(true);
        t.getTableHeader().setReorderingAllowed(false);
        return t;
    }

    /**
     * Non-matching names are returned unchanged. Example: "XXX_Some.Place.AP.123456_TMYx.epw"
     * gives group 1 "Some.Place.AP", which becomes "Some Place Airport" plus "  ·  full record"
     * because there is no year range; the AP replacement is case-sensitive and whole-word only.
     */
    static String displayName(Path path) {
        String file = path.getFileName().toString();
        Matcher matcher = TMY_NAME.matcher(file);
        if (!matcher.matches()) {
            return file;
        }
        return matcher.group(1).replace('.', ' ')
                .replaceAll("\\bAP\\b", "Airport") + "  ·  "
                + (matcher.group(2) == null ? "full record" : matcher.group(2));
    }

    /**
     * Escape, Close, the window close box and the workbench's close callback all end here; bumping
     * the sequence makes any pending worker ignore its result, then the worker is cancelled and
     * the workbench bar reset.
     */
    @Override
    public void dispose() {
        sequence++;
        if (worker != null) {
            worker.cancel(true);
        }
        if (workbench != null) {
            workbench.reset();
        }
        super.dispose();
    }
}
