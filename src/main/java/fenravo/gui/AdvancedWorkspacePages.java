/*
 * Assembles the Advanced workspace pages as Swing panels, built from widgets and callbacks that
 * the caller creates and passes in. The Components record carries every shared widget and the
 * Actions record carries the Runnables the pages invoke. Each page method lays those widgets out,
 * sets display properties and attaches listeners that call back into Actions, mostly refresh after
 * a selection changes. Because the widgets are shared, building a page changes them: a Swing
 * component has only one parent container at a time, and listeners pile up on every call, so each
 * page should be built once per Components instance.
 */
package fenravo.gui;

import fenravo.advanced.ClimateModelOutputMode;
import fenravo.functions.longwave.InfraredModel;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputLayout;
import fenravo.output.OutputProfile;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.uncertainty.UncertaintyVariant;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Builds the pages of the Advanced workspace from shared components and actions.
 */
final class AdvancedWorkspacePages {

    /**
     * Widgets shared by all pages; the page builders change their properties, listeners and
     * parents in place, so every other holder of these instances sees those changes.
     */
    private final Components c;
    /**
     * Callbacks supplied by the caller; page listeners look them up and run them when the user
     * acts.
     */
    private final Actions actions;

    /**
     * Stores both records as given; no widget is laid out until a page method is called.
     */
    AdvancedWorkspacePages(Components components, Actions actions) {
        this.c = components;
        this.actions = actions;
    }

    /**
     * Builds the file-selection page: a Files panel with EPW and output-folder rows and a summary
     * line, followed by a scrollable validation text area. Each call adds another action listener
     * to both chooser buttons, so building this page twice would run each chooser twice per click.
     */
    JPanel baseline() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Baseline EPW and output destination");
        JPanel files = AdvancedClimateChangeUiSupport.titledPanel("Files");
        files.setLayout(new GridBagLayout());
        // Both path fields are display-only, so their text can change only through code such as
        // the chooser actions, not by typing.
        c.epwPath.setEditable(false);
        c.outputPath.setEditable(false);
        // The listener only runs the Runnable held in Actions, so choosing files and filling the
        // path fields is left to the caller.
        c.chooseEpwButton.addActionListener(e -> actions.chooseEpw().run());
        c.chooseOutputButton.addActionListener(e -> actions.chooseOutput().run());
        // Rows 0 and 1 go through addRow; later rows reuse the same constraints object, so each
        // field they depend on is set again explicitly.
        GridBagConstraints gbc = AdvancedClimateChangeUiSupport.constraints();
        AdvancedClimateChangeUiSupport.addRow(files, gbc, 0, "Baseline EPW(s):", c.epwPath, c.chooseEpwButton);
        AdvancedClimateChangeUiSupport.addRow(files, gbc, 1, "Output folder:", c.outputPath, c.chooseOutputButton);
        // The summary sits in column 1 and spans two columns, so it lines up under the path fields
        // rather than under the row labels in column 0.
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        files.add(c.baselineSummary, gbc);
        // Row 3 is glue spanning all three columns with weighty 1, so spare vertical space
        // collects below the rows and keeps them at the top-left.
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        files.add(Box.createGlue(), gbc);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(files);
        AdvancedClimateChangeUiSupport.limitHeight(files, 145);
        // The status area is read-only and wraps at word boundaries, so long validation messages
        // flow onto new lines instead of running off sideways.
        c.baselineStatus.setEditable(false);
        c.baselineStatus.setLineWrap(true);
        c.baselineStatus.setWrapStyleWord(true);
        // Placeholder prompt that stays until the status area is written again.
        c.baselineStatus.setText("Select an EPW. Future Weather Generator will validate the time axis, location metadata, and preprocessing capability before generation.");
        p.add(files);
        p.add(Box.createVerticalStrut(5));
        p.add(AdvancedClimateChangeUiSupport.scrollPanel("Validation", c.baselineStatus));
        return p;
    }

    /**
     * Builds the model page: bulk-selection buttons above a scrollable model table, with a product
     * panel below holding the output-mode combo and the spread-basis label. The table must have at
     * least three columns, because columns 0 and 2 are configured by index and getColumn throws
     * for a missing index.
     */
    JPanel models() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Climate models and product");
        JTable table = c.modelTable;
        // Filling the viewport height makes the empty space below the last row part of the table
        // rather than the scroll pane's background.
        table.setFillsViewportHeight(true);
        table.setRowHeight(24);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(2).setPreferredWidth(260);
        // Only column 2 gets the status renderer; the other columns keep the table's default
        // renderers.
        table.getColumnModel().getColumn(2).setCellRenderer(new ResourceStatusTableRenderer());
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(650, 230));
        tableScroll.setMinimumSize(new Dimension(400, 140));
        // Buttons sit left-aligned with 7-pixel horizontal gaps and no vertical gap.
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        JButton installed = new JButton("Select installed");
        JButton clear = new JButton("Clear");
        JButton invert = new JButton("Invert available");
        // Each button changes the selection in the table model first and runs refresh second, so
        // anything derived from the selected models is recomputed from the new selection and not
        // the old one.
        installed.addActionListener(e -> { c.modelTableModel.selectInstalled(); actions.refresh().run(); });
        clear.addActionListener(e -> { c.modelTableModel.clear(); actions.refresh().run(); });
        invert.addActionListener(e -> { c.modelTableModel.invertAvailable(); actions.refresh().run(); });
        actionPanel.add(installed); actionPanel.add(clear); actionPanel.add(invert);
        // BorderLayout gives the buttons their preferred height at the top and the table scroll
        // pane all remaining space.
        JPanel modelList = new JPanel(new BorderLayout(0, 5));
        modelList.add(actionPanel, BorderLayout.NORTH);
        modelList.add(tableScroll, BorderLayout.CENTER);
        JPanel product = AdvancedClimateChangeUiSupport.titledPanel("Climate-model output");
        product.setLayout(new GridBagLayout());
        GridBagConstraints gbc = AdvancedClimateChangeUiSupport.constraints();
        // The null last argument means the product row has no button, unlike the file rows on the
        // baseline page.
        AdvancedClimateChangeUiSupport.addRow(product, gbc, 0, "Product:", c.modelOutputMode, null);
        // The spread-basis label takes row 1 across all three columns, under the product combo.
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        product.add(c.spreadBasisLabel, gbc);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(product);
        // In body's BorderLayout the south slot gets this panel's preferred height and the centre
        // model list takes the rest.
        product.setMinimumSize(new Dimension(400, 80));
        product.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
        // An unbounded maximum size lets a size-respecting page layout give body all remaining
        // space.
        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        body.add(modelList, BorderLayout.CENTER);
        body.add(product, BorderLayout.SOUTH);
        p.add(body);
        return p;
    }

    /**
     * Builds the futures page: scenario and period check boxes side by side, the general
     * climate-signal variant, and the dry-bulb spread sliders with interpretation, monthly preview
     * and a details button. It places the same shared widgets as temperature(); since a component
     * has only one parent, whichever of the two pages is built last holds them.
     */
    JPanel futures() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Climate futures and temperature spread");
        // One row, two columns, 10-pixel gap: scenarios on the left, periods on the right.
        JPanel selections = new JPanel(new GridLayout(1, 2, 10, 0));
        selections.setAlignmentX(Component.LEFT_ALIGNMENT);
        selections.add(AdvancedClimateChangeUiSupport.checkBoxPanel("Climate scenarios", ClimateScenario.values(), c.scenarioChecks, actions.refresh()));
        selections.add(AdvancedClimateChangeUiSupport.checkBoxPanel("Future periods", ClimateTimeframe.values(), c.timeframeChecks, actions.refresh()));
        // Maximum height is frozen at the preferred height measured now, after the check boxes are
        // in place; the row can widen but not grow taller, and it does not follow later changes in
        // preferred height.
        selections.setMaximumSize(new Dimension(Integer.MAX_VALUE, selections.getPreferredSize().height));
        p.add(selections);
        p.add(Box.createVerticalStrut(5));
        JPanel uncertainty = AdvancedClimateChangeUiSupport.titledPanel("General climate-signal variant (all climate variables)");
        uncertainty.setLayout(new BorderLayout(8, 5));
        uncertainty.add(c.uncertaintyVariant, BorderLayout.NORTH);
        // The explanation area is not placed on the page itself; it is reached only through the
        // details button.
        uncertainty.add(WorkspaceLayout.detailsButton("Climate-signal details…", MessageDialogs.textDetails(c.uncertaintyExplanation, "Climate-signal explanation")), BorderLayout.CENTER);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(uncertainty);
        AdvancedClimateChangeUiSupport.limitHeight(uncertainty, 155);
        p.add(uncertainty);
        p.add(Box.createVerticalStrut(5));
        JPanel temperature = AdvancedClimateChangeUiSupport.titledPanel("Dry-bulb temperature climate-signal spread adjustment");
        temperature.setLayout(new GridBagLayout());
        GridBagConstraints gbc = AdvancedClimateChangeUiSupport.constraints();
        // NORTHWEST is set before the slider rows are added, so it applies to any constraint field
        // the helper leaves unchanged.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        AdvancedClimateChangeUiSupport.addSliderRow(temperature, gbc, 0, "Winter / cool-season anchor:", c.winterSigma, c.winterValue);
        AdvancedClimateChangeUiSupport.addSliderRow(temperature, gbc, 1, "Summer / warm-season anchor:", c.summerSigma, c.summerValue);
        c.temperatureInterpretation.setHorizontalAlignment(SwingConstants.LEFT);
        c.temperatureInterpretation.setVerticalAlignment(SwingConstants.TOP);
        // The monthly preview is configured before it is placed in the grid.
        actions.configureMonthlyPreview().run();
        // Row 2 spans all three columns and fills horizontally with no vertical weight, so the
        // interpretation label gets the full width but only its preferred height.
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        temperature.add(c.temperatureInterpretation, gbc);
        // Row 3 keeps the span, fill and weights of row 2.
        gbc.gridy = 3;
        // Wrap the preview in its own row panel so it is laid out below the interpretation text.
        JPanel monthlyPreviewRow = new JPanel(new BorderLayout());
        monthlyPreviewRow.setOpaque(false);
        monthlyPreviewRow.add(c.monthlyPreview);
        temperature.add(monthlyPreviewRow, gbc);
        gbc.gridy = 4;
        // Three rows by sixty columns set the note's preferred size; it is shown only behind the
        // details button, not inline.
        JTextArea note = new JTextArea("The two anchors are interpolated using Future Weather Generator's existing cyclic monthly method. The values are multipliers, not direct °C changes, probabilities, percentiles, or return periods.", 3, 60);
        // These settings make the text area read like an italic wrapping label: not editable, not
        // focusable, no background and no border.
        note.setEditable(false); note.setFocusable(false); note.setOpaque(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBorder(null); note.setFont(note.getFont().deriveFont(Font.ITALIC));
        temperature.add(WorkspaceLayout.detailsButton("Temperature adjustment details…", note), gbc);
        // Row 5 glue with weighty 1 takes the leftover height, so rows 0 to 4 stay at the top.
        gbc.gridy = 5;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        temperature.add(Box.createGlue(), gbc);
        // An unbounded maximum size lets the temperature box take the page's remaining space.
        temperature.setAlignmentX(Component.LEFT_ALIGNMENT);
        temperature.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        p.add(temperature);
        return p;
    }

    /** Temperature page with responsive layouts for the climate-signal variant and seasonal spread. */
    JPanel temperature() {
        // Uses the same shared widgets as futures(), arranged differently: the anchors become
        // titled slider blocks in a grid and the rest stack vertically. Building this page takes
        // those widgets away from any futures page built earlier.
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Temperature and climate-signal spread");
        // The layout set by pagePanel is replaced, so the page's children are arranged by
        // ResponsiveVerticalLayout instead.
        p.setLayout(new ResponsiveVerticalLayout(0));
        JPanel uncertainty = AdvancedClimateChangeUiSupport.titledPanel("General climate-signal variant (all climate variables)");
        uncertainty.setLayout(new BorderLayout(8, 5));
        uncertainty.add(c.uncertaintyVariant, BorderLayout.NORTH);
        uncertainty.add(WorkspaceLayout.detailsButton("Climate-signal details…", MessageDialogs.textDetails(c.uncertaintyExplanation, "Climate-signal explanation")), BorderLayout.CENTER);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(uncertainty);
        AdvancedClimateChangeUiSupport.limitHeight(uncertainty, 155);
        p.add(uncertainty);
        p.add(Box.createVerticalStrut(5));
        JPanel temperature = AdvancedClimateChangeUiSupport.titledPanel("Seasonal dry-bulb spread");
        temperature.setLayout(new ResponsiveVerticalLayout(6));

        // Each anchor block wraps the shared slider and value label, so moving a slider here
        // changes the same widgets the rest of the program reads.
        JPanel anchors = new JPanel(new ResponsiveGridLayout(2, 340, 6));
        anchors.add(anchor("Winter / cool-season anchor", c.winterSigma, c.winterValue));
        anchors.add(anchor("Summer / warm-season anchor", c.summerSigma, c.summerValue));
        temperature.add(anchors);
        c.temperatureInterpretation.setHorizontalAlignment(SwingConstants.LEFT);
        c.temperatureInterpretation.setVerticalAlignment(SwingConstants.TOP);
        // As on the futures page, the preview is configured before it is added.
        actions.configureMonthlyPreview().run();
        temperature.add(c.temperatureInterpretation);
        // Unlike futures(), the preview is added directly, with no wrapping row panel.
        temperature.add(c.monthlyPreview);
        JTextArea note = new JTextArea("The two anchors are interpolated using Future Weather Generator's existing cyclic monthly method. The values are multipliers, not direct °C changes, probabilities, percentiles, or return periods.", 3, 60);
        note.setEditable(false); note.setFocusable(false); note.setOpaque(false); note.setLineWrap(true); note.setWrapStyleWord(true); note.setBorder(null); note.setFont(note.getFont().deriveFont(Font.ITALIC));
        temperature.add(WorkspaceLayout.detailsButton("Temperature adjustment details…", note));
        p.add(temperature);
        return p;
    }

    /**
     * Lays out one seasonal anchor: title above, slider in the centre taking the spare width,
     * value label on the right at its preferred width. The slider and label are moved into this
     * panel and leave any earlier parent.
     */
    private static JPanel anchor(String title, JSlider slider, JLabel value) {
        JPanel panel = new JPanel(new BorderLayout(4, 3));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        panel.add(slider, BorderLayout.CENTER);
        panel.add(value, BorderLayout.EAST);
        return panel;
    }

    /**
     * Builds the methods page: the solar QC policy panel, then a Scientific methods box of eight
     * labelled selectors, two check boxes and a details button that opens tabbed explanations.
     */
    JPanel methods() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Transformation and derived-field methods");
        JPanel methods = AdvancedClimateChangeUiSupport.titledPanel("Scientific methods");
        methods.setLayout(new GridBagLayout());
        GridBagConstraints gbc = AdvancedClimateChangeUiSupport.constraints();
        // Rows 0 to 7 each pair a label with a control; the null last argument leaves the button
        // column empty.
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 0, "Climate-grid interpolation method:", c.gridMethod, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 1, "Morphing method:", c.morphingMethod, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 2, "Solar decomposition method:", c.decompositionModel, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 3, "Illuminance method:", c.illuminanceModel, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 4, "Infrared radiation method:", c.infraredModel, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 5, "Ground-temperature method:", c.groundSettings, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 6, "Month-transition smoothing (h):", c.smoothingHours, null);
        AdvancedClimateChangeUiSupport.addRow(methods, gbc, 7, "Rounding:", c.cloudRounding, null);
        // The two check boxes start in column 1 and span two columns, lining up with the controls
        // rather than the labels.
        gbc.gridx = 1;
        gbc.gridy = 8;
        gbc.gridwidth = 2;
        methods.add(c.multithread, gbc);
        gbc.gridy = 9;
        methods.add(c.epwLimits, gbc);
        // Row 10 sets column, span and fill again because the constraints object still holds row
        // 9's values.
        gbc.gridx = 0;
        gbc.gridy = 10;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The five explanations share one tabbed pane behind a single details button.
        JTabbedPane explanation = new JTabbedPane();
        explanation.setName("advanced.methods.details.tabs");
        JPanel morphingNotes = MessageDialogs.textDetails(c.morphingExplanation, "Morphing method explanation");
        // The advisory label is added at BorderLayout.SOUTH, so this needs the panel from
        // textDetails to use a BorderLayout.
        morphingNotes.add(c.methodAdvisory, BorderLayout.SOUTH);
        explanation.addTab("Morphing", morphingNotes);
        // Gives the decomposition combo an accessible description, so assistive technology can say
        // what the selector controls.
        c.decompositionModel.getAccessibleContext().setAccessibleDescription("Select the method used to separate global horizontal solar radiation into direct-normal and diffuse-horizontal components.");
        explanation.addTab("Solar", MessageDialogs.textDetails(c.solarDecompositionExplanation, "Solar decomposition method explanation"));
        explanation.addTab("Illuminance", MessageDialogs.textDetails(c.illuminanceExplanation, "Illuminance method explanation"));
        explanation.addTab("Infrared", MessageDialogs.textDetails(c.infraredExplanation, "Infrared method availability and missing-data policy"));
        // Ground settings supply their explanation through the panel's own explanation() method,
        // not through a text area in Components.
        explanation.addTab("Ground temperatures", MessageDialogs.textDetails(c.groundSettings.explanation(), "Ground-temperature method explanation"));
        JButton details = WorkspaceLayout.detailsButton("Method details…", explanation);
        // Component names give the tab pane and the button fixed identifiers that can be looked up
        // by name.
        details.setName("advanced.methods.details");
        methods.add(details, gbc);
        // Row 11 glue takes the spare height below the details button.
        gbc.gridx = 0;
        gbc.gridy = 11;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        methods.add(Box.createGlue(), gbc);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(methods);
        AdvancedClimateChangeUiSupport.limitHeight(methods, 490);
        // The QC policy panel is added before the methods box, so it appears above it.
        p.add(c.solarQcPolicy);
        p.add(Box.createVerticalStrut(5));
        p.add(methods);
        return p;
    }

    /**
     * Builds the output page: organization and profile combos, a grid of artifact check boxes and
     * a preview panel describing the organization.
     */
    JPanel outputs() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Output organization and artifacts");
        p.setLayout(new ResponsiveVerticalLayout(0));
        JPanel selectors = AdvancedClimateChangeUiSupport.titledPanel("Layout and profile");
        selectors.setLayout(new GridBagLayout());
        GridBagConstraints gbc = AdvancedClimateChangeUiSupport.constraints();
        // Both combos are reset to per-run organized and standard each time this page is built,
        // overwriting whatever they held before.
        c.outputLayout.setSelectedItem(OutputLayout.PER_RUN_ORGANIZED);
        c.outputProfile.setSelectedItem(OutputProfile.STANDARD);
        AdvancedClimateChangeUiSupport.addRow(selectors, gbc, 0, "Organization:", c.outputLayout, null);
        AdvancedClimateChangeUiSupport.addRow(selectors, gbc, 1, "Profile:", c.outputProfile, null);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        selectors.add(Box.createGlue(), gbc);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(selectors);
        AdvancedClimateChangeUiSupport.limitHeight(selectors, 125);
        p.add(selectors);
        p.add(Box.createVerticalStrut(5));
        JPanel artifacts = AdvancedClimateChangeUiSupport.titledPanel("Artifacts");
        artifacts.setLayout(new ResponsiveGridLayout(2, 250, 3));
        // Check boxes are added in list order, so the order of outputChecks sets their order in
        // the grid.
        for (JCheckBox box : c.outputChecks) artifacts.add(box);
        AdvancedClimateChangeUiSupport.stretchToAvailableWidth(artifacts);
        p.add(artifacts);
        p.add(Box.createVerticalStrut(5));
        // The preview is a fixed HTML string about the per-run organized layout; nothing here ties
        // it to the organization combo.
        p.add(AdvancedClimateChangeUiSupport.expandingInfoPanel("Organization preview", "<html><b>Per-run organized</b> creates weather, reports, metadata, data, and logs folders only when enabled artifacts are written.</html>"));
        return p;
    }

    /**
     * Builds the final page: a read-only wrapping review area that takes the available height,
     * with the progress bar below it.
     */
    JPanel review() {
        JPanel p = AdvancedClimateChangeUiSupport.pagePanel("Review and run");
        c.reviewText.setEditable(false);
        c.reviewText.setLineWrap(true);
        c.reviewText.setWrapStyleWord(true);
        JScrollPane reviewScroll = new JScrollPane(c.reviewText);
        reviewScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets the review scroll pane take all spare space on the page.
        reviewScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        p.add(reviewScroll);
        p.add(Box.createVerticalStrut(8));
        GuiBranding.configureProgressBar(c.progress);
        c.progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The progress bar may stretch to full width, but its height is capped at its preferred
        // height, measured after the branding call above.
        c.progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.progress.getPreferredSize().height));
        p.add(c.progress);
        return p;
    }

    /**
     * Every widget the pages lay out, created by the caller; the record only groups references,
     * and the page builders change the referenced objects in place.
     */
    record Components(JTextField epwPath, JTextField outputPath, JButton chooseEpwButton, JButton chooseFolderButton,
                      JButton chooseOutputButton, JLabel baselineSummary, JTextArea baselineStatus,
                      JTable modelTable, ClimateModelSelectionTableModel modelTableModel,
                      JComboBox<ClimateModelOutputMode> modelOutputMode, JLabel spreadBasisLabel,
                      Map<ClimateScenario, JCheckBox> scenarioChecks, Map<ClimateTimeframe, JCheckBox> timeframeChecks,
                      JComboBox<UncertaintyVariant> uncertaintyVariant, JTextArea uncertaintyExplanation,
                      JSlider winterSigma, JSlider summerSigma, JLabel winterValue, JLabel summerValue,
                      JLabel temperatureInterpretation, JPanel monthlyPreview,
                      JComboBox<GridInterpolationMethod> gridMethod,
                      JComboBox<MorphingMethod> morphingMethod,
                      JComboBox<SolarDecompositionModel> decompositionModel,
                      JComboBox<IlluminanceModel> illuminanceModel,
                      JComboBox<InfraredModel> infraredModel,
                      JTextArea infraredExplanation, JSpinner smoothingHours,
                      JCheckBox multithread, JCheckBox epwLimits, JTextArea morphingExplanation,
                      JLabel methodAdvisory, JTextArea solarDecompositionExplanation,
                      JTextArea illuminanceExplanation, JComboBox<OutputLayout> outputLayout,
                      JComboBox<OutputProfile> outputProfile, List<JCheckBox> outputChecks,
                      JTextArea reviewText, JProgressBar progress,
                      SolarQcPolicyPanel solarQcPolicy, GroundSettingsPanel groundSettings,
                      RoundingSettingsPanel cloudRounding) {
    }

    /**
     * Callbacks the pages run: refresh after model-selection changes and handed to the check-box
     * panels, configureMonthlyPreview once per futures or temperature build, and the chooser
     * actions from button listeners.
     */
    record Actions(Runnable chooseEpw, Runnable chooseFolder, Runnable chooseOutput, Runnable refresh,
                   Runnable configureMonthlyPreview) {
    }

}
