/*
 * Runs the action strip of the SolarQC workbench: saving the assessment, saving the Automatic
 * corrected candidate, applying a user-specified shift, and choosing which EPW goes on to
 * generation. reset() clears state and assessed() then adds the original input as the first
 * choice. Saved candidates are added after they are hashed and compared. All file work goes
 * through run(), a SwingWorker tagged with the sequence counter. A newer run or a reset makes
 * older results be ignored, and updateActions() keeps the buttons off while there is no result or
 * a worker is busy. Before the hand-off, useSelected rehashes the chosen file and its records.
 */
package fenravo.gui;

import fenravo.audit.AuditChecksum;
import fenravo.solarqc.DocumentedSolarShift;
import fenravo.solarqc.SolarQcAssessmentReview;
import fenravo.solarqc.SolarQcCandidateComparison;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarQcWorkbenchResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

final class SolarQcWorkbenchActions extends JPanel
{
    /**
     * One entry in the generation combo box; hash and decisionHash are recorded when the entry is
     * made, and useSelected later compares the files on disk against them.
     */
    private record Choice(String role, Path path, String hash, Path decision, String decisionHash,
                          boolean manual, String residual,
                          SolarQcCandidateComparison.Comparison comparison)
    {
        @Override
        public String toString()
        {
            // The original input has no decision record and shows only its role and file name;
            // candidates also show the first eight characters of their hash, to tell apart saves
            // with the same file name.
            return role + (decision == null ? "" : " [" + hash.substring(0, 8) + "]") + " · "
                + path.getFileName();
        }
    }

    private final JButton save = button("Save assessment…", "workbench.save");
    private final JButton automatic = button("Save Automatic correction…", "workbench.automatic");
    private final JButton manual = button("Apply user-specified solar shift…", "workbench.documented");
    private final JButton use;
    private final JComboBox<Choice> choices = new JComboBox<>();
    private final JLabel residualSummary = new JLabel();
    private final JTable months = new JTable() {
        @Override public boolean getScrollableTracksViewportWidth() {
            // Fill the viewport only while every column fits; otherwise scroll horizontally.
            return getParent() != null && getParent().getWidth() >= getPreferredSize().width;
        }
    };
    private final JPanel comparison = new JPanel(new BorderLayout(0, 8));
    private final BiConsumer<Path, Path> handoff;
    private final Runnable close;
    private final SolarQcConfiguration settings;
    private final JTextArea status = message();
    private final JTabbedPane tabs;
    private Path folder;
    private int sequence;
    private SwingWorker<?, ?> worker;
    private SolarQcWorkbenchResult result;

    SolarQcWorkbenchActions(boolean fromAdvanced, Path folder, SolarQcConfiguration settings,
                            JTabbedPane tabs, BiConsumer<Path, Path> handoff, Runnable close)
    {
        super(new BorderLayout(0, 5));
        this.folder = folder;
        // Only the decomposition and illuminance models are taken from the caller's settings;
        // every other setting is reset to its default before being passed to the documented-shift
        // dialog.
        this.settings = SolarQcConfiguration.defaults(settings.decompositionModel(), settings.illuminanceModel());
        this.tabs = tabs;
        this.handoff = handoff; this.close = close;
        use = button(fromAdvanced ? "Use in this run" : "Use for generation", "workbench.use");
        // Report the wrapped height so the action buttons stay visible when the panel is narrow.
        JPanel corrections = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2)) {
            @Override public Dimension getPreferredSize()
            {
                // The single-row size is kept when the panel has no width yet (before the first
                // layout) or when all buttons fit on one line.
                Dimension single = super.getPreferredSize();
                if (getWidth() <= 0 || getWidth() >= single.width) return single;
                int used = 4, rows = 1, height = 0;
                for (Component child : getComponents())
                {
                    Dimension size = child.getPreferredSize();
                    // Wraps like FlowLayout with 4-pixel gaps: with width 300 and buttons 120, 150
                    // and 200 wide, used grows 4→128→282, the third would reach 486, so it opens
                    // row 2 and the height is 2 × (tallest + 2) + 2.
                    if (used > 4 && used + size.width + 4 > getWidth()) { rows++; used = 4; }
                    height = Math.max(height, size.height); used += size.width + 4;
                }
                return new Dimension(single.width, rows * (height + 2) + 2);
            }
        };
        corrections.add(save); corrections.add(automatic); corrections.add(manual);
        // The preferred height depends on the current width, so every resize asks the enclosing
        // panel to lay out again and pick up the new row count.
        corrections.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { revalidate(); }
        });
        add(corrections, BorderLayout.NORTH);
        status.setName("workbench.status");
        status.getAccessibleContext().setAccessibleName("SolarQC workspace status");
        // The status area is shown one row tall; longer messages scroll, and note() also puts the
        // full text in the tooltip.
        add(textScroll(status, 1), BorderLayout.CENTER);
        JPanel selection = new JPanel(new BorderLayout(6, 0));
        JLabel label = new JLabel("EPW for generation");
        label.setLabelFor(choices); choices.setName("workbench.generation.epw");
        choices.setPreferredSize(new Dimension(240, choices.getPreferredSize().height));
        // The small minimum width lets the combo shrink on a narrow panel instead of pushing the
        // Use and Close buttons out of view.
        choices.setMinimumSize(new Dimension(20, choices.getPreferredSize().height));
        selection.add(label, BorderLayout.WEST); selection.add(choices);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0)); actions.add(use);
        JButton dismiss = button("Close", "review.close");
        dismiss.addActionListener(e -> close.run());
        actions.add(dismiss);
        selection.add(actions, BorderLayout.EAST);
        add(selection, BorderLayout.SOUTH);

        comparison.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        JPanel summary = new JPanel(new BorderLayout(4, 0));
        residualSummary.setName("workbench.residual"); summary.add(residualSummary);
        JButton details = button("Details…", "workbench.comparison.details");
        details.addActionListener(e -> showComparisonDetails()); summary.add(details, BorderLayout.EAST);
        comparison.add(summary, BorderLayout.NORTH);
        months.setName("workbench.comparison.months"); months.setFillsViewportHeight(true);
        // Columns keep their computed widths; the table override decides whether they fill the
        // viewport or scroll horizontally.
        months.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        comparison.add(new JScrollPane(months), BorderLayout.CENTER);
        // Changing the selection rebuilds or removes the comparison tab, including the automatic
        // selection made when the first item is added.
        choices.addActionListener(e -> showSelected());
        save.addActionListener(e -> chooseOutput(false));
        automatic.addActionListener(e -> chooseOutput(true));
        manual.addActionListener(e -> documented());
        use.addActionListener(e -> useSelected());
        // Starts with every action disabled until assessed() supplies a result.
        reset();
    }

    private static JTextArea message()
    {
        JTextArea field = new JTextArea(); field.setEditable(false); field.setOpaque(false);
        field.setFont(UIManager.getFont("Label.font"));
        field.setLineWrap(true); field.setWrapStyleWord(true); field.setRows(2); return field;
    }

    /**
     * Sets the visible row count and turns horizontal scrolling off, so the wrapped text follows
     * the viewport width and only vertical scrolling remains.
     */
    private static JScrollPane textScroll(JTextArea field, int rows)
    {
        field.setRows(rows);
        JScrollPane scroll = new JScrollPane(field,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder()); scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false); return scroll;
    }

    private static JButton button(String text, String name)
    {
        JButton button = new JButton(text); button.setName(name); return button;
    }

    /**
     * The caret moves to the start so a long message shows its opening line, and the tooltip shows
     * the whole message.
     */
    private void note(String text) { status.setText(text); status.setCaretPosition(0); status.setToolTipText(text); }

    void reset()
    {
        // Raising the sequence makes any pending worker's done() return early, so a late result
        // cannot repopulate the cleared choices.
        sequence++; if (worker != null) worker.cancel(true); worker = null; result = null;
        choices.removeAllItems(); tabs.remove(comparison); note(" "); updateActions();
    }

    void assessed(SolarQcWorkbenchResult value)
    {
        // Expects reset() to have run first, because this only adds the original input and does
        // not clear earlier entries.
        result = value; SolarQcAssessmentReview.Assessment assessment = value.assessment();
        choices.addItem(new Choice("Original input", assessment.source(), assessment.sourceSha256(),
            null, null, false, "", null));
        note(value.hasAutomaticCandidate()
            ? "Automatic approved a correction. You can save and compare the candidate."
            : "The assessment is ready. You can save it or enter an externally documented shift.");
        updateActions();
    }

    private void updateActions()
    {
        // Every action needs an assessment, and all of them wait while a worker runs, so two file
        // operations never overlap.
        boolean ready = result != null && worker == null;
        choices.setEnabled(ready); save.setEnabled(ready); manual.setEnabled(ready);
        automatic.setEnabled(ready && result.hasAutomaticCandidate());
        use.setEnabled(ready && choices.getSelectedItem() != null);
    }

    private Path defaultFolder()
    {
        // Uses the last save folder, or the one given to the constructor; otherwise it needs a
        // result so it can fall back to the source EPW's folder.
        return folder == null ? result.assessment().source().getParent() : folder;
    }

    private void chooseOutput(boolean corrected)
    {
        JFileChooser chooser = new JFileChooser(defaultFolder().toFile());
        chooser.setName("workbench.output"); chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(corrected ? "Save corrected EPW and assessment" : "Save SolarQC assessment");
        if (chooser.showDialog(this, "Save here") == JFileChooser.APPROVE_OPTION)
            saveTo(chooser.getSelectedFile().toPath(), corrected);
    }

    void saveTo(Path output, boolean automaticCorrection)
    {
        // The result is taken into a local first, so the background task keeps the assessment it
        // started with even if reset() clears the field.
        SolarQcWorkbenchResult current = result;
        if (current == null || worker != null) return;
        // The folder is remembered before the save runs, so the next chooser opens there even if
        // this save fails.
        folder = output;
        if (!automaticCorrection)
        {
            run("Saving assessment…", () -> current.save(output, false),
                saved -> note("Assessment saved: " + saved.report()));
            return;
        }
        run("Saving and comparing the Automatic candidate…", () -> {
            var saved = current.save(output, true);
            Map<String, Object> report = current.assessment().report();
            Object timing = report.get("residualTiming");
            // residualTiming is read from the top of the report or, when absent there, from its
            // exportAssurance map.
            if (timing == null && report.get("exportAssurance") instanceof Map<?, ?> assurance)
                timing = assurance.get("residualTiming");
            String residual = "See the Automatic decision and saved-file validation checks.";
            // Either true flag yields the material-finding text; any other value, including a
            // missing flag, yields the no-flag text.
            if (timing instanceof Map<?, ?> t)
                residual = Boolean.TRUE.equals(t.get("supportedMaterialDisplacement"))
                    || Boolean.TRUE.equals(t.get("unresolvedMaterialTiming"))
                    ? "The saved candidate has a material or unresolved timing finding."
                    : "The saved-file validation recorded no material or unresolved timing flag.";
            // The decision record is taken to be SolarQC-assessment.json beside the saved report,
            // and the monthly shifts come from the Automatic report.
            return candidate(current, "Automatic correction", saved.candidate(),
                saved.report().resolveSibling("SolarQC-assessment.json"), false, residual,
                SolarQcCandidateComparison.automaticShifts(report));
        }, this::added);
    }

    private void documented()
    {
        if (result == null || worker != null) return;
        var current = result;
        DocumentedSolarShiftDialog dialog = new DocumentedSolarShiftDialog(this,
            List.of(current.assessment().source()), defaultFolder(), settings, true);
        dialog.setVisible(true);
        // Reads the dialog's saved result after setVisible returns; a null result means nothing
        // was saved.
        var saved = dialog.savedResult();
        // Stops if reset() or a new assessment replaced the result while the dialog was open, so
        // the candidate never attaches to another source.
        if (saved == null || result != current) return;
        run("Verifying and comparing the saved shift…", () -> {
            String hash = AuditChecksum.sha256(saved.candidate());
            Map<String, Object> lineage = DocumentedSolarShift.lineage(saved.candidate(), hash);
            // The candidate's lineage must name the assessed source's SHA-256 and carry the
            // monthly shift list; otherwise the save is refused before any comparison.
            if (!current.assessment().sourceSha256().equals(lineage.get("sourceSha256"))
                || !(lineage.get("signedMonthlyMinutes") instanceof List<?> list))
                throw new IOException("The saved shift does not match the assessed source. Reopen the EPW.");
            // Each signed monthly shift in minutes is turned into an int for the comparison.
            List<Integer> shifts = list.stream().map(v -> ((Number) v).intValue()).toList();
            String residual = saved.residualTimingFlag()
                ? "Residual timing: material or unresolved finding."
                : "Residual timing: no material or unresolved finding.";
            return candidate(current, "User-specified shift", saved.candidate(),
                saved.decision(), true, residual, shifts);
        }, this::added);
    }

    private Choice candidate(SolarQcWorkbenchResult current, String role, Path candidate, Path decision,
                             boolean manualShift, String residual, List<Integer> shifts) throws Exception
    {
        // Checks the source before comparing; any exception here fails the whole run and its
        // message becomes the status text.
        current.checkSource();
        String hash = AuditChecksum.sha256(candidate);
        var comparison = SolarQcCandidateComparison.read(current.assessment().source(), candidate, shifts);
        // Hashing before and after the comparison ensures the table describes exactly the bytes
        // whose hash is stored for the later check.
        if (!hash.equals(AuditChecksum.sha256(candidate)))
            throw new IOException("The candidate changed during comparison.");
        return new Choice(role, candidate, hash, decision,
            AuditChecksum.sha256(decision), manualShift, residual, comparison);
    }

    private void added(Choice value)
    {
        // Goes downward so removals leave the lower indices valid, and stops above index 0 so the
        // original input is never replaced; a re-save to the same path replaces the older entry.
        for (int i = choices.getItemCount() - 1; i > 0; i--)
            if (choices.getItemAt(i).path().equals(value.path())) choices.removeItemAt(i);
        choices.addItem(value); choices.setSelectedItem(value);
        note("Candidate saved. Select the original or a saved candidate for generation.");
    }

    private void showSelected()
    {
        Choice value = (Choice) choices.getSelectedItem();
        if (value == null) return;
        choices.setToolTipText(value.path().toString());
        // The original input has no comparison, so the tab is removed; candidates add it once and
        // then refresh it.
        if (value.comparison() == null) { tabs.remove(comparison); return; }
        if (tabs.indexOfComponent(comparison) < 0) tabs.addTab("Candidate comparison", comparison);
        DefaultTableModel model = new DefaultTableModel(new String[] {
            "Month", "Shift (min)", "Paired hours", "Original GHI (kWh/m²)",
            "Candidate GHI (kWh/m²)", "Changed hours", "Max |Δ| (Wh/m²)"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        for (var month : value.comparison().months())
        {
            // A month with no paired hours shows dashes rather than zero totals.
            boolean any = month.hours() > 0;
            // Month names are short US English, and Locale.ROOT keeps a decimal point; a shift of
            // 15 shows "+15", 0 shows "0", null shows "—", and 123456 Wh shows as "123.457".
            model.addRow(new Object[] {
                Month.of(month.number()).getDisplayName(TextStyle.SHORT, Locale.US),
                month.shift() == null ? "—" : month.shift() == 0 ? "0" : String.format(Locale.ROOT, "%+d", month.shift()),
                month.hours(), any ? String.format(Locale.ROOT, "%.3f", month.sourceWh() / 1000.0) : "—",
                any ? String.format(Locale.ROOT, "%.3f", month.candidateWh() / 1000.0) : "—",
                any ? month.changedHours() : "—",
                any ? String.format(Locale.ROOT, "%.1f", month.largestChangeWh()) : "—"});
        }
        months.setModel(model);
        FontMetrics header = months.getTableHeader().getFontMetrics(months.getTableHeader().getFont());
        for (int column = 0; column < model.getColumnCount(); column++)
        {
            // Each column is wide enough for its header plus 20 pixels, with at least 45 pixels
            // for Month and Shift and 66 for the others.
            int width = header.stringWidth(model.getColumnName(column)) + 20;
            TableColumn tableColumn = months.getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(Math.max(width,
                column == 0 || column == 1 ? 45 : 66));
        }
        residualSummary.setText(value.residual()); residualSummary.setToolTipText(value.residual());
        tabs.setSelectedComponent(comparison);
    }

    private void showComparisonDetails()
    {
        Choice value = (Choice) choices.getSelectedItem();
        // Does nothing for the original input, because only candidates carry comparison data.
        if (value == null || value.comparison() == null) return;
        JTextArea details = message(); details.setName("workbench.comparison.detail.text");
        details.setText(value.residual() + "\n\n" + value.comparison().note()
            + " Each monthly GHI total is in kWh/m². The largest hourly difference is in Wh/m².\n\n"
            + "Original EPW\n" + result.assessment().source() + "\nSHA-256  "
            + result.assessment().sourceSha256() + "\n\n"
            + value.role() + "\n" + value.path() + "\nSHA-256  " + value.hash()
            + "\n\nDecision record\n" + value.decision());
        details.setCaretPosition(0);
        JScrollPane scroll = textScroll(details, 11);
        // The dialog width follows the panel, clamped between 220 and 540 pixels; a 400-pixel
        // panel gives 320.
        scroll.setPreferredSize(new Dimension(Math.min(540, Math.max(220, getWidth() - 80)),
            scroll.getPreferredSize().height));
        JOptionPane.showMessageDialog(this, scroll, "Candidate comparison details", JOptionPane.PLAIN_MESSAGE);
    }

    private void useSelected()
    {
        SolarQcWorkbenchResult current = result; Choice value = (Choice) choices.getSelectedItem();
        if (current == null || value == null || worker != null) return;
        // Every check runs again in the background right before the hand-off, because files may
        // have changed since the choice was made.
        run("Checking the selected EPW…", () -> {
            current.checkSource();
            if (!value.hash().equals(AuditChecksum.sha256(value.path())))
                throw new IOException("The selected EPW changed. Assess it again before using it.");
            // The decision-record check applies only to candidates; the original input has no
            // decision record.
            if (value.decision() != null && !value.decisionHash().equals(
                AuditChecksum.sha256(value.decision())))
                throw new IOException("The saved decision record no longer matches this candidate. Save or assess it again.");
            // Documented shifts are checked against their own lineage and Automatic candidates
            // against the Automatic lineage, so each needs a record naming the assessed source.
            if (value.manual() && !current.assessment().sourceSha256().equals(
                DocumentedSolarShift.lineage(value.path(), value.hash()).get("sourceSha256")))
                throw new IOException("The documented-shift record no longer matches this candidate.");
            if (value.comparison() != null && !value.manual() && !current.assessment().sourceSha256().equals(
                SolarQcWorkbenchResult.automaticLineage(value.path(), value.hash()).get("sourceSha256")))
                throw new IOException("The Automatic assessment record no longer matches this candidate.");
            return value.path();
        }, runPath -> {
            // The hand-off receives the assessed source and the chosen path, which is the source
            // itself when the original input was chosen, and the workbench then closes.
            handoff.accept(current.assessment().source(), runPath);
            close.run();
        });
    }

    private <T> void run(String startMessage, Callable<T> task, Consumer<T> success)
    {
        // Raising the sequence marks this worker as the current one; an earlier worker's done()
        // will find its id stale and skip its callbacks.
        int id = ++sequence; note(startMessage);
        worker = new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return task.call(); }
            @Override protected void done()
            {
                // Results from cancelled or replaced workers are dropped so they cannot overwrite
                // newer state.
                if (id != sequence || isCancelled()) return;
                try { success.accept(get()); }
                catch (CancellationException ignored) { }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                catch (ExecutionException | RuntimeException failure)
                {
                    // Failures from the task arrive wrapped in ExecutionException; the cause's
                    // message is shown, or its toString when it has no message.
                    Throwable cause = failure instanceof ExecutionException ? failure.getCause() : failure;
                    note(cause.getMessage() == null ? cause.toString() : cause.getMessage());
                }
                finally { if (id == sequence) { worker = null; updateActions(); } }
            }
        };
        // Calling updateActions after the worker is assigned disables the buttons before the task
        // starts.
        updateActions(); worker.execute();
    }

}
