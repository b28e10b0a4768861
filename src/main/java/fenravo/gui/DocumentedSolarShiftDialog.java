/*
 * Modal dialog for choosing a source EPW, an output folder, a month-by-month shift schedule and
 * evidence text, which then writes a shifted candidate through DocumentedSolarShift.apply on a
 * SwingWorker. Every edit calls refresh, which parses the schedule into a twelve-month preview and
 * enables Apply only when parsing succeeds and evidence and folder are both non-blank. While a run
 * is in progress, inputs are disabled and Close becomes Cancel. done reports the outcome and turns
 * the controls back on.
 */
package fenravo.gui;

import fenravo.solarqc.DocumentedSolarShift;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarShiftSchedule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Saves a solar-shifted candidate EPW with its decision record. */
final class DocumentedSolarShiftDialog extends JDialog {
    /**
     * Stays null until a run succeeds. A later cancelled or failed run leaves the earlier value in
     * place.
     */
    DocumentedSolarShift.Result savedResult() {
        return saved;
    }
    private final JComboBox<Path> source;
    private final JTextField folder;
    private final JTextField schedule = new JTextField(24);
    private final JTextArea evidence = new JTextArea(3, 36);
    private final JTextArea preview = new JTextArea(6, 40);
    private final JButton apply = new JButton("Apply");
    private final JButton browse = new JButton("Browse…");
    private final JButton close = new JButton("Close");
    private final JLabel status = new JLabel(" ");
    private final SolarQcConfiguration config;
    /** When true, a successful save disposes the dialog. */
    private final boolean returnOnSave;
    /**
     * Written only in done, on the event thread.
     */
    private DocumentedSolarShift.Result saved;
    /**
     * Non-null exactly while a run is in progress. refresh and closeDialog use it to tell whether
     * a run is active.
     */
    private SwingWorker<DocumentedSolarShift.Result, Void> worker;
    /**
     * Holds the background thread so that closeDialog, on the event thread, can interrupt it. It
     * is volatile because it is written on the worker thread and read on the event thread.
     */
    private volatile Thread calculation;
    /**
     * Read by the background task before it starts applying, and by done to treat a failure as a
     * cancellation.
     */
    private volatile boolean cancelRequested;

    DocumentedSolarShiftDialog(Component owner, List<Path> files, Path initialDirectory,
                               SolarQcConfiguration config) {
        this(owner, files, initialDirectory, config, false);
    }

    /**
     * @param returnOnSave when {@code true} a successful save disposes the
     *        dialog instead of showing the saved candidate.
     */
    DocumentedSolarShiftDialog(Component owner, List<Path> files, Path initialDirectory,
                               SolarQcConfiguration config, boolean returnOnSave) {
        super(SwingUtilities.getWindowAncestor(owner), "Apply user-specified solar shift",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.config = config;
        this.returnOnSave = returnOnSave;
        // files must not be empty, because its first entry sets the tooltip and the default
        // folder.
        source = new JComboBox<>(files.toArray(Path[]::new));
        // File names can be long; keep the field constrainable so the
        // dialog can respect the screen bounds. Full paths stay in the
        // tooltip rather than widening the form.
        source.setPreferredSize(new Dimension(360, source.getPreferredSize().height));
        source.setMinimumSize(new Dimension(0, source.getPreferredSize().height));
        source.setToolTipText(files.get(0).toString());
        source.addActionListener(event -> source.setToolTipText(
                String.valueOf(source.getSelectedItem())));
        // Without an initial directory, the default is the folder that contains the first file.
        folder = new JTextField((initialDirectory == null
                ? files.get(0).toAbsolutePath().getParent()
                : initialDirectory).toString(), 26);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));
        int row = 0;
        addRow(form, row++, "Source EPW", source);
        JPanel destination = new JPanel(new BorderLayout(6, 0));
        destination.add(folder);
        destination.add(browse, BorderLayout.EAST);
        addRow(form, row++, "Output directory", destination);
        addRow(form, row++, "Month schedule", schedule);
        addRow(form, row++, "", new JLabel("Examples  all=+30   •   11,12=+30   •   1,2=-15;11,12=+30"));
        addRow(form, row++, "External evidence", textPane(evidence));
        preview.setEditable(false);
        addRow(form, row++, "Candidate preview", textPane(preview));
        // Keep a long status message from widening the dialog.
        status.setPreferredSize(new Dimension(450, 24));
        status.setMinimumSize(new Dimension(0, status.getPreferredSize().height));
        addRow(form, row, "", status);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        buttons.add(apply);
        add(GuiWindowSupport.responsiveWorkspace(form));
        add(buttons, BorderLayout.SOUTH);
        source.setName("documented.source");
        folder.setName("documented.output");
        schedule.setName("documented.schedule");
        evidence.setName("documented.evidence");
        preview.setName("documented.preview");
        apply.setName("documented.apply");
        // Changing the source changes the candidate filename shown in the preview.
        source.addActionListener(e -> refresh());
        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refresh(); }
            @Override public void removeUpdate(DocumentEvent e) { refresh(); }
            @Override public void changedUpdate(DocumentEvent e) { refresh(); }
        };
        for (JTextComponent text : List.of(schedule, evidence, folder)) text.getDocument().addDocumentListener(listener);
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().toString());
            }
        });
        apply.addActionListener(e -> start());
        close.addActionListener(e -> closeDialog());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                closeDialog();
            }
        });
        // Fills the preview and sets the Apply state before packing, so the first size includes
        // the preview text.
        refresh();
        GuiWindowSupport.packConstrainAndCenter(this);
    }

    /**
     * With no run active, this closes the dialog. Otherwise it only asks for cancellation, and the
     * dialog stays open until done has restored the controls.
     */
    private void closeDialog() {
        if (worker == null) {
            dispose();
        } else {
            cancelRequested = true;
            Thread running = calculation;
            // The thread can be null if the task has not started or has already finished. In the
            // first case, the cancelRequested check at the start of doInBackground stops it.
            if (running != null) running.interrupt();
            // Disabled so that repeated clicks cannot issue more interrupts while cancellation is
            // under way.
            close.setEnabled(false);
            status.setText("Cancelling…");
        }
    }

    /** A multi-line explanation or decision record must not widen the dialog. */
    private static JScrollPane textPane(JTextArea area) {
        // Let long text wrap and scroll vertically instead of demanding width.
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        JScrollPane pane = new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setMinimumSize(new Dimension(0, pane.getPreferredSize().height));
        return pane;
    }

    private static void addRow(JPanel panel, int row, String label, JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(4, 3, 4, 7);
        JLabel rowLabel = new JLabel(label);
        rowLabel.setLabelFor(component);
        panel.add(rowLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        if (component instanceof JScrollPane scroll
                && scroll.getViewport().getView() instanceof JTextArea text) {
            // Text areas absorb extra vertical space in proportion to their rows.
            constraints.weighty = text.getRows();
            constraints.fill = GridBagConstraints.BOTH;
        }
        panel.add(component, constraints);
    }

    private void showPreview(String text) {
        preview.setText(text);
        preview.setCaretPosition(0);
    }

    private void refresh() {
        // Inputs are disabled while a run is active, so the preview is left as it is.
        if (worker != null) return;
        try {
            SolarShiftSchedule parsed = SolarShiftSchedule.parse(schedule.getText());
            StringBuilder text = new StringBuilder(
                    DocumentedSolarShift.filename((Path) source.getSelectedItem())).append("\n");
            for (int month = 0; month < 12; ++month) {
                int minutes = parsed.minutes().get(month);
                // Puts four months on each line, with a line break after Apr, Aug and Dec.
                // Positive shifts get an explicit "+", for example schedule "11,12=+30" shows "Nov
                // +30" and "Dec +30", and zero or negative values are shown as they are.
                text.append(Month.of(month + 1).getDisplayName(TextStyle.SHORT, Locale.US))
                        .append(' ').append(minutes > 0 ? "+" : "").append(minutes)
                        .append(month % 4 == 3 ? "\n" : "     ");
            }
            text.append("Positive minutes move energy later. Negative minutes move it earlier.");
            showPreview(text.toString());
            // A valid schedule alone is not enough; Apply also needs non-blank evidence and a
            // non-blank folder.
            apply.setEnabled(!evidence.getText().isBlank() && !folder.getText().isBlank());
        } catch (IllegalArgumentException ex) {
            // A parse error message takes the place of the preview, and Apply stays off until the
            // text parses.
            showPreview(ex.getMessage());
            apply.setEnabled(false);
        }
    }

    private void start() {
        Path input = (Path) source.getSelectedItem();
        Path output;
        try {
            // Path.of reports a malformed path as an IllegalArgumentException, and its message is
            // shown in the status line.
            output = Path.of(folder.getText());
        } catch (IllegalArgumentException ex) {
            status.setText(ex.getMessage());
            return;
        }
        SolarShiftSchedule parsed = SolarShiftSchedule.parse(schedule.getText());
        String note = evidence.getText();
        // The inputs are locked so that the values already captured for the run cannot be changed
        // on screen.
        for (JComponent control : List.of(source, folder, schedule, evidence, browse)) control.setEnabled(false);
        cancelRequested = false;
        apply.setEnabled(false);
        close.setText("Cancel");
        status.setText("Validating the written candidate…");
        worker = new SwingWorker<>() {
            @Override protected DocumentedSolarShift.Result doInBackground() throws Exception {
                // The thread is published before any work, so a cancel that arrives from now on
                // can interrupt it.
                calculation = Thread.currentThread();
                try {
                    // Handles a cancel that came before this thread was published and so could not
                    // interrupt it.
                    if (cancelRequested) {
                        throw new CancellationException();
                    }
                    return DocumentedSolarShift.apply(input, output, parsed, note, config);
                } finally {
                    // Cleared so that a later cancel does not interrupt this worker thread after
                    // the task is over.
                    calculation = null;
                }
            }
            @Override protected void done() {
                try {
                    // get throws if the task was cancelled, interrupted, or failed.
                    DocumentedSolarShift.Result result = get();
                    saved = result;
                    if (returnOnSave) {
                        // The finally block below still runs after dispose and resets worker and
                        // the controls.
                        dispose();
                        return;
                    }
                    showPreview("Candidate EPW\n" + result.candidate()
                            + "\n\nDecision record\n" + result.decision()
                            + (result.residualTimingFlag()
                            ? "\n\nThe saved candidate still has a material or unresolved profile-timing finding."
                            : ""));
                    status.setText("Candidate saved. Select it explicitly to use it in a generation run.");
                } catch (CancellationException cancelled) {
                    status.setText("Cancelled.");
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    status.setText("Interrupted.");
                } catch (ExecutionException ex) {
                    // An interrupt caused by Cancel reaches here wrapped as a failure, so
                    // cancelRequested decides whether to report a cancellation or the underlying
                    // error.
                    if (cancelRequested) status.setText("Cancelled.");
                    else {
                        showPreview(ex.getCause().getMessage());
                        status.setText("Candidate creation failed.");
                    }
                } finally {
                    // Clearing worker lets refresh and closeDialog act normally again.
                    worker = null;
                    close.setText("Close");
                    close.setEnabled(true);
                    for (JComponent control : List.of(source, folder, schedule, evidence, browse)) control.setEnabled(true);
                    apply.setEnabled(true);
                }
            }
        };
        worker.execute();
    }
}
