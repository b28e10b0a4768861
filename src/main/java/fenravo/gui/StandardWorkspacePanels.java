/*
 * Builds the Standard Climate Change workspace as one Swing panel from widgets and callbacks that
 * the caller creates and keeps. build stacks a branded header, a centre column with the files,
 * future-climate and scientific-settings sections, and a footer holding the status area and the
 * action buttons. The compact flag tightens section spacing, shortens the settings text and
 * rearranges the output toggles. Wiring happens inside build: listeners are attached to the
 * buttons, the path fields are made read-only, the open-results button is disabled and the details
 * area gets its first text. build should therefore run once per Components instance, because a
 * second call would add every listener again.
 */
package fenravo.gui;

import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.SolarDecompositionGuidance;
import fenravo.solarqc.SolarDecompositionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Holds only static builders; the private constructor below blocks instantiation.
 */
final class StandardWorkspacePanels {
    /**
     * Groups the widgets this class arranges and wires but does not create. The two check-box maps
     * are keyed by enum constant and are passed to ClimateSelectionPanelFactory.create together
     * with every value of that enum.
     */
    record Components(JTextField epwPath, JTextField outputPath, JButton selectEpwButton,
            JButton selectOutputButton, JLabel validationStatus,
            Map<ClimateScenario, JCheckBox> scenarioChecks,
            Map<ClimateTimeframe, JCheckBox> timeframeChecks, JLabel plannedOutputs,
            JCheckBox presentDay, JCheckBox comparison, JLabel modelStatus,
            JTextArea details, JProgressBar progress, JButton backButton,
            JButton advancedButton, JButton openResults, JButton generate, JButton cancel) { }

    /**
     * Groups the callbacks that button listeners invoke. selectionChanged is given to both
     * selection panels, so a single handler hears changes to scenarios and to periods.
     */
    record Actions(Runnable chooseEpw, Runnable chooseOutput, Runnable selectionChanged,
            Runnable openMain, Runnable openAdvanced, Runnable openResults,
            Runnable generate) { }

    private StandardWorkspacePanels() { }

    /**
     * compact changes only the gap between sections, the option layout in the future-climate
     * section and the settings text. The status section is always built with compact set to true,
     * so the details area always shows two rows.
     */
    static JPanel build(Components c, Actions actions, boolean compact) {
        int gap = 5;
        int horizontalMargin = 10;
        int verticalMargin = 6;
        // Gives 5-pixel gaps between the border regions, a 6-pixel top and bottom margin and a
        // 10-pixel left and right margin.
        JPanel content = new JPanel(new BorderLayout(gap, gap));
        content.setName("standard.workspace.root");
        content.setBorder(BorderFactory.createEmptyBorder(verticalMargin, horizontalMargin,
                verticalMargin, horizontalMargin));
        content.add(GuiBranding.header("Standard Climate Change",
                "Generate ensemble weather with recommended scientific settings.", 36),
                BorderLayout.NORTH);
        JPanel center = new JPanel();
        center.setName("standard.workspace.content");
        // The order of adds is the on-screen order from top to bottom: files, future climate, then
        // settings.
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.add(input(c, actions));
        // The vertical strut is 5 pixels in compact mode and 10 pixels otherwise.
        int sectionGap = compact ? 5 : 10;
        center.add(Box.createVerticalStrut(sectionGap));
        center.add(selection(c, actions, compact));
        center.add(Box.createVerticalStrut(sectionGap));
        center.add(settings(c, compact));
        // Only the centre column goes through GuiWindowSupport.responsiveWorkspace; the header and
        // footer are added directly to the root BorderLayout.
        content.add(GuiWindowSupport.responsiveWorkspace(center), BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(0, 4));
        footer.setName("standard.footer");
        // Passes true explicitly rather than the compact flag, so the status area stays short in
        // both modes.
        footer.add(status(c, true), BorderLayout.CENTER);
        footer.add(buttons(c, actions), BorderLayout.SOUTH);
        content.add(footer, BorderLayout.SOUTH);
        return content;
    }

    private static JPanel input(Components c, Actions actions) {
        JPanel panel = titledPanel("Files");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = constraints();
        // The path fields are read-only, so paths can enter them only through the chooser
        // callbacks.
        c.epwPath().setEditable(false);
        c.outputPath().setEditable(false);
        c.selectEpwButton().addActionListener(event -> actions.chooseEpw().run());
        c.selectOutputButton().addActionListener(event -> actions.chooseOutput().run());
        // Each row puts its label in column 0, the stretching field in column 1 and its button in
        // column 2.
        addRow(panel, gbc, 0, "Baseline EPW(s):", c.epwPath(), c.selectEpwButton());
        addRow(panel, gbc, 1, "Output folder:", c.outputPath(), c.selectOutputButton());
        // Reuses the constraints that addRow left behind, so the insets, horizontal fill and west
        // anchor carry over. The status line sits on row 2 and spans columns 1–2, which aligns it
        // under the fields rather than under the labels.
        gbc.gridx = 1; gbc.gridy = 2; gbc.gridwidth = 2; gbc.weightx = 1; c.validationStatus().setForeground(new Color(80, 80, 80));
        panel.add(c.validationStatus(), gbc);
        return panel;
    }

    private static JPanel selection(Components c, Actions actions, boolean compact) {
        JPanel panel = titledPanel("Future climate");
        panel.setLayout(new BorderLayout(8, 8));
        // One row of two equal columns with a 12-pixel gap puts scenarios on the left and periods
        // on the right.
        JPanel choices = new JPanel(new GridLayout(1, 2, 12, 0));
        choices.add(ClimateSelectionPanelFactory.create("Climate scenarios", ClimateScenario.values(),
                c.scenarioChecks(), actions.selectionChanged()));
        choices.add(ClimateSelectionPanelFactory.create("Future periods", ClimateTimeframe.values(),
                c.timeframeChecks(), actions.selectionChanged()));
        panel.add(choices, BorderLayout.CENTER);
        JPanel options = new JPanel();
        // In compact mode the planned-outputs label sits above, and the two toggles share one
        // left-aligned row. Otherwise all three are stacked vertically.
        if (compact) {
            options.setLayout(new BorderLayout(4, 0));
            options.add(c.plannedOutputs(), BorderLayout.NORTH);
            JPanel toggles = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            toggles.add(c.presentDay()); toggles.add(c.comparison());
            options.add(toggles, BorderLayout.SOUTH);
        } else {
            options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
            options.add(c.plannedOutputs()); options.add(c.presentDay());
            options.add(c.comparison());
        }
        panel.add(options, BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel settings(Components c, boolean compact) {
        JPanel panel = titledPanel("Recommended scientific settings");
        panel.setLayout(new BorderLayout(8, 8));
        // The two HTML strings describe the same settings; the compact one merges lines and
        // shortens the solar and output entries. The entities &amp; and &nbsp; are required
        // because a JLabel renders text that begins with <html> as HTML.
        String summaryText = compact
                ? "<html><b>Climate signal:</b> ensemble mean of available climate-model resources "
                        + "(single-model fallback)<br><b>Morphing:</b> Belcher, Hacker &amp; Powell "
                        + "(2005) &nbsp; <b>Uncertainty:</b> central estimate &nbsp; "
                        + "<b>Solar:</b> constrained ensemble<br><b>Illuminance:</b> Perez (1990) "
                        + "&nbsp; <b>Output:</b> organized folders with manifests</html>"
                : "<html><b>Climate signal:</b> ensemble mean of available climate-model resources "
                        + "(single-model fallback)<br><b>Morphing:</b> Belcher, Hacker &amp; Powell "
                        + "(2005) &nbsp; <b>Uncertainty:</b> central estimate<br><b>Solar "
                        + "decomposition:</b> constrained multimodel ensemble<br><b>Illuminance:</b> "
                        + "Perez (1990)<br><b>Output:</b> one organized folder per EPW, with "
                        + "reproducibility manifests</html>";
        panel.add(new JLabel(summaryText), BorderLayout.NORTH);
        // Builds a text area of 3 or 6 rows and 54 columns. It is never added to this panel; it is
        // shown only through the details button below.
        JTextArea solarGuidance = new JTextArea(
                SolarDecompositionGuidance.explanation(
                        SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE),
                compact ? 3 : 6, 54);
        // Being read-only, non-focusable, transparent and in the label font lets the area read
        // like wrapped label text inside the dialog.
        solarGuidance.setEditable(false); solarGuidance.setFocusable(false);
        solarGuidance.setOpaque(false); solarGuidance.setLineWrap(true);
        solarGuidance.setWrapStyleWord(true);
        solarGuidance.setBorder(BorderFactory.createEmptyBorder(
                compact ? 2 : 6, 0, compact ? 2 : 6, 0));
        solarGuidance.setFont(UIManager.getFont("Label.font"));
        // Gets an accessible name because the area has no visible label of its own.
        solarGuidance.getAccessibleContext().setAccessibleName(
                "Constrained solar decomposition ensemble explanation");
        JPanel detailsRow = new JPanel(new BorderLayout(8, 0));
        // The details button takes the east edge, and the model status fills the remaining width.
        // Top alignment keeps a multi-line status starting at the top of the row.
        detailsRow.add(WorkspaceLayout.detailsButton("Solar method details…", solarGuidance),
                BorderLayout.EAST);
        c.modelStatus().setVerticalAlignment(SwingConstants.TOP);
        detailsRow.add(c.modelStatus(), BorderLayout.CENTER);
        panel.add(detailsRow, BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel status(Components c, boolean compact) {
        JPanel panel = titledPanel("Generation status");
        panel.setLayout(new BorderLayout(8, 8));
        GuiBranding.configureProgressBar(c.progress());
        // The details area shows 2 or 5 rows depending on compact, and wraps at word boundaries.
        c.details().setRows(compact ? 2 : 5); c.details().setEditable(false); c.details().setLineWrap(true); c.details().setWrapStyleWord(true);
        // Every build resets the details text to this introductory message.
        c.details().setText("Standard Climate Change applies the same SolarQC, morphing, physical-consistency, and audit pipeline as Advanced Climate Change.");
        // A scroll pane lets messages longer than the visible rows be scrolled.
        panel.add(new JScrollPane(c.details()), BorderLayout.CENTER);
        panel.add(c.progress(), BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel buttons(Components c, Actions actions) {
        // The argument order sets the layout: actionRows splits five buttons 2/3 (5 / 2 = 2). Back
        // and Advanced go on the first row, and Open results, Cancel and Generate go on the
        // second.
        JPanel panel = WorkspaceLayout.actionRows(c.backButton(), c.advancedButton(),
                c.openResults(), c.cancel(), c.generate());
        c.backButton().addActionListener(event -> actions.openMain().run());
        c.advancedButton().addActionListener(event -> actions.openAdvanced().run());
        // Open results starts disabled; enabling it is left to the caller.
        c.openResults().setEnabled(false);
        c.openResults().addActionListener(event -> actions.openResults().run());
        c.generate().setFont(c.generate().getFont().deriveFont(Font.BOLD));
        c.generate().addActionListener(event -> actions.generate().run());
        return panel;
    }

    private static JPanel titledPanel(String title) {
        // The component name is built from the title through GuiComponentNames, so changing a
        // section title also changes its name.
        JPanel panel = GuiComponentNames.name(new JPanel(), GuiComponentNames.id("panel", title));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    /**
     * The shared constraints give 2-pixel vertical and 4-pixel horizontal insets, fill
     * horizontally and anchor on the west edge.
     */
    private static GridBagConstraints constraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4); c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.WEST;
        return c;
    }

    /**
     * Mutates the constraints it is given and resets gridwidth to 1 on every call. Label and
     * button get weightx 0, so all extra width goes to the field. A null action leaves column 2 of
     * that row empty.
     */
    private static void addRow(JPanel panel, GridBagConstraints c, int row, String label,
            Component field, Component action) {
        c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.weightx = 0; panel.add(new JLabel(label), c);
        c.gridx = 1; c.weightx = 1; panel.add(field, c);
        if (action != null) { c.gridx = 2; c.weightx = 0; panel.add(action, c); }
    }
}
