/*
 * Builds a Swing panel that edits ground soil options and turns the edits back into GroundOptions.
 * The constructor fills a source combo, a preset combo and six text fields from an existing
 * GroundOptions and picks the source from whichever option is set. refreshSource then enables only
 * the fields that source uses. The shared updating flag stops listeners from reacting to changes
 * that refreshSource makes itself. options() rebuilds a key-value map from the current selection
 * and passes it to GroundOptions.parse.
 */
package fenravo.gui;

import fenravo.functions.ground.GroundModel;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.GroundSoilPreset;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class GroundSoilSettingsEditor extends JPanel {
    /**
     * Index positions matter: 0 automatic, 1 preset, 2 custom diffusivity, 3 custom conductivity,
     * density and specific heat; refreshSource, the listeners and options() all test these
     * numbers.
     */
    private final JComboBox<String> source = new JComboBox<>(new String[] {
        "Automatic: source EPW, otherwise fallback", "Soil preset",
        "Custom diffusivity", "Custom conductivity, density and specific heat"});
    private final JComboBox<GroundSoilPreset> preset = new JComboBox<>(GroundSoilPreset.values());
    /**
     * Order must match the labels and values arrays in the constructor: index 0 is diffusivity, 1
     * to 3 the thermal properties, 4 depths and 5 the surface offset, and options() selects keys
     * by these indices.
     */
    private static final String[] KEYS = {
        "ground_diffusivity_m2_s", "ground_conductivity_w_m_k", "ground_density_kg_m3",
        "ground_specific_heat_j_kg_k", "ground_depths_m", "ground_surface_offset_c"};
    private final JTextField[] fields = new JTextField[KEYS.length];
    /**
     * True only while refreshSource is changing widgets, so the listeners ignore those
     * programmatic changes and refreshSource cannot re-enter itself.
     */
    private boolean updating;

    GroundSoilSettingsEditor(GroundOptions options) {
        super(new GridBagLayout());
        source.setName("advanced.ground.soil.source"); preset.setName("ground_soil_preset");
        String[] labels = {"Diffusivity (m²/s)", "Conductivity (W/m·K)", "Density (kg/m³)",
            "Specific heat (J/kg·K)", "Depths (m, comma separated)", "Surface − air mean offset (°C)"};
        // A null option becomes an empty field when the fields are built below; depths are joined
        // with commas, so a list of 0.5 and 2.0 shows as "0.5,2.0".
        Object[] values = {options.diffusivityM2S(), options.conductivityWMK(), options.densityKgM3(),
            options.specificHeatJKgK(), options.depthsM().stream().map(Object::toString).collect(Collectors.joining(",")),
            options.surfaceOffsetC()};
        addRow(0, "Soil parameter source", source);
        addRow(1, "Soil preset", preset);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new JTextField(values[i] == null ? "" : values[i].toString(), 22);
            fields[i].setName(KEYS[i]); addRow(i + 2, labels[i], fields[i]);
        }
        JTextArea note = new JTextArea("Presets are nominal annual-average diffusivities, not measured site properties. "
            + "Damp uses the existing 6.4516e-7 m²/s fallback (published nominal value: 6.45e-7); extra digits preserve compatibility, not accuracy. "
            + "Editing a preset value selects Custom diffusivity. Automatic uses complete consistent source EPW soil properties, otherwise the fallback. "
            + "Monthly air temperatures are a surface proxy; snow, changing moisture, layered soil and foundations are outside this method.", 6, 48);
        note.setLineWrap(true); note.setWrapStyleWord(true); note.setEditable(false); note.setOpaque(false);
        GridBagConstraints g = constraints(8, 0); g.gridwidth = 2; add(note, g);
        // A preset wins over a custom diffusivity, which wins over a conductivity; with none set
        // the source is automatic. The listeners are attached only afterwards, so this selection
        // fires nothing and refreshSource is called explicitly at the end.
        source.setSelectedIndex(options.soilPreset() != null ? 1 : options.diffusivityM2S() != null ? 2 : options.conductivityWMK() != null ? 3 : 0);
        preset.setSelectedItem(options.soilPreset());
        source.addActionListener(e -> refreshSource());
        // Changing the preset only matters in preset mode, where it copies the new preset's
        // diffusivity into the first field.
        preset.addActionListener(e -> { if (!updating && source.getSelectedIndex() == 1) refreshSource(); });
        // Hand-editing a preset's diffusivity switches the source to custom diffusivity.
        fields[0].getDocument().addDocumentListener(new DocumentListener() {
            // The updating check keeps refreshSource's own setText on this field from switching
            // the mode, so only user typing does.
            private void edited() { if (!updating && source.getSelectedIndex() == 1) source.setSelectedIndex(2); }
            @Override public void insertUpdate(DocumentEvent event) { edited(); }
            @Override public void removeUpdate(DocumentEvent event) { edited(); }
            @Override public void changedUpdate(DocumentEvent event) { edited(); }
        });
        refreshSource();
    }

    private void refreshSource() {
        // Re-entry guard: setSelectedItem and setSelectedIndex inside this method fire the combo
        // listeners, which call back here.
        if (updating) return; updating = true;
        try {
            int mode = source.getSelectedIndex(); preset.setEnabled(mode == 1);
            if (mode == 1) {
                // Entering preset mode with nothing chosen defaults to HEAVY_DAMP, so the cast on
                // the next line never sees null.
                if (preset.getSelectedItem() == null) preset.setSelectedItem(GroundSoilPreset.HEAVY_DAMP);
                fields[0].setText(Double.toString(((GroundSoilPreset) preset.getSelectedItem()).diffusivityM2S()));
            } else preset.setSelectedItem(null);
            // The diffusivity field is editable in preset and custom diffusivity modes, and the
            // three thermal fields only in mode 3; depths and offset are never disabled.
            fields[0].setEnabled(mode == 1 || mode == 2);
            for (int i = 1; i < 4; i++) fields[i].setEnabled(mode == 3);
        } finally { updating = false; }
    }
    /**
     * Column 1 takes all extra horizontal width, so the labels stay narrow and the inputs stretch.
     */
    private static GridBagConstraints constraints(int row, int column) {
        GridBagConstraints g = new GridBagConstraints(); g.insets = new Insets(4, 4, 4, 4);
        g.fill = GridBagConstraints.HORIZONTAL; g.anchor = GridBagConstraints.WEST;
        g.gridy = row; g.gridx = column; g.weightx = column == 1 ? 1 : 0; return g;
    }
    private void addRow(int row, String label, JComponent component) {
        JLabel heading = new JLabel(label); heading.setLabelFor(component);
        add(heading, constraints(row, 0)); add(component, constraints(row, 1));
    }
    GroundOptions options() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("ground_method", GroundModel.KUSUDA_ACHENBACH_1965.name());
        int mode = source.getSelectedIndex();
        // Automatic mode sends the literal "automatic", and preset mode sends the preset's id; the
        // custom modes send no preset key.
        if (mode == 0 || mode == 1) map.put("ground_soil_preset", mode == 0 ? "automatic" : ((GroundSoilPreset) preset.getSelectedItem()).id());
        // Depths and offset are always sent; soil properties only for the matching custom mode.
        for (int i = 0; i < fields.length; i++) if (i >= 4 || i == 0 && mode == 2 || i >= 1 && i <= 3 && mode == 3)
            map.put(KEYS[i], fields[i].getText().trim());
        // For example, in mode 3 the map holds ground_method, the conductivity, density and
        // specific heat, depths and offset, but no diffusivity. Text is trimmed but otherwise
        // unchecked here, and any validation is left to parse.
        return GroundOptions.parse(map);
    }
}
