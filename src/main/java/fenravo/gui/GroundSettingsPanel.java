/*
 * A ground-temperature panel: a combo picks the model, a button opens the soil editor, and a text
 * area explains the current choice. Kusuda options live in a field separate from the combo, so
 * switching to Lawrie and back keeps the soil settings. setOptions uses the loading flag to mute
 * the combo listener's change callback and then reports exactly one change itself. save and load
 * round-trip options through a properties file, and the editor dialog offers apply, save and load.
 */
package fenravo.gui;

import fenravo.config.FWGConfig;
import fenravo.functions.ground.GroundModel;
import fenravo.functions.ground.GroundOptions;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class GroundSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Offers every GroundModel value.
     */
    private final JComboBox<GroundModel> method = new JComboBox<>(GroundModel.values());
    private final JButton edit = new JButton("Soil settings…");
    private final JTextArea explanation = new JTextArea(8, 48);
    /**
     * The last Kusuda options applied. setOptions replaces them only when given a Kusuda value, so
     * selecting Lawrie leaves them intact.
     */
    private GroundOptions kusuda = GroundOptions.kusuda();
    /**
     * A no-op until onChange installs a callback, so the constructor's own setOptions call can run
     * it safely.
     */
    private Runnable changed = () -> {};
    /**
     * True only inside setOptions's try block, while it changes the combo programmatically.
     */
    private boolean loading;

    GroundSettingsPanel() {
        super(new BorderLayout(6, 0));
        setName("advanced.ground.settings");
        method.setName("advanced.ground.method");
        edit.setName("advanced.ground.soil");
        method.getAccessibleContext().setAccessibleDescription(
                "Undisturbed ground-temperature method; retained in Standard and Advanced views.");
        add(method, BorderLayout.CENTER);
        add(edit, BorderLayout.EAST);
        method.addActionListener(e -> {
            // The soil button is enabled only for the Kusuda model, the only one that uses soil
            // settings.
            edit.setEnabled(method.getSelectedItem() == GroundModel.KUSUDA_ACHENBACH_1965);
            refreshExplanation();
            // Muted during setOptions, so one programmatic load reports a single change, fired by
            // setOptions itself.
            if (!loading) changed.run();
        });
        edit.addActionListener(e -> editSettings());
        // Loads the configured defaults. Any callback registered later through onChange does not
        // receive this initial notification, because changed is still the no-op here.
        setOptions(FWGConfig.getDefaultGroundOptions());
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    void onChange(final Runnable action) {
        changed = action;
    }

    /**
     * Lawrie yields the fixed legacy options and ignores the stored Kusuda fields; any other
     * selection yields the stored Kusuda options.
     */
    GroundOptions options() {
        return method.getSelectedItem() == GroundModel.LAWRIE_2003
                ? GroundOptions.legacy() : kusuda;
    }

    /**
     * A non-Kusuda value only moves the combo. The explanation refresh and change callback run
     * after loading is cleared, once per call.
     */
    void setOptions(final GroundOptions value) {
        loading = true;
        try {
            if (value.method() == GroundModel.KUSUDA_ACHENBACH_1965) kusuda = value;
            method.setSelectedItem(value.method());
        } finally {
            loading = false;
        }
        refreshExplanation();
        changed.run();
    }

    JTextArea explanation() { return explanation; }

    /**
     * Text follows the combo. The Kusuda branch describes the soil source in priority order:
     * preset, then explicit diffusivity, then conductivity-based properties, then automatic
     * selection.
     */
    private void refreshExplanation() {
        if (method.getSelectedItem() == GroundModel.LAWRIE_2003) {
            explanation.setText(GroundModel.LAWRIE_2003.displayName() + "\n\n"
                    + "FWG retains its adaptation of the ground-temperature routine attributed to Lawrie in "
                    + "the CCWeatherGen / CCWorldWeatherGen technical manual (2012, reference 4: "
                    + "CalcGroundTemps.f90, 2003).\n\n"
                    + "Monthly air temperatures define the annual mean and half the warmest-to-coldest monthly "
                    + "range as amplitude; the coldest hourly record's month sets the phase. The calculation "
                    + "uses fixed depths of 0.5, 2 and 4 m and diffusivity 0.055741824 m²/day "
                    + "(6.4516e-7 m²/s). FWG's existing calendar and numerical conventions are retained.\n\n"
                    + "This is an undisturbed-ground estimate, not a foundation or transient soil simulation. "
                    + "Soil settings apply to Kusuda & Achenbach (1965). The CLI and saved-settings "
                    + "identifier is LAWRIE_2003; FWG_LEGACY is accepted as an alias.");
        } else {
            final String soil;
            if (kusuda.soilPreset() != null) {
                soil = "Soil preset: " + kusuda.soilPreset().displayName() + "; "
                        + kusuda.soilPreset().diffusivityM2S() + " m²/s. "
                        + kusuda.soilPreset().representationNote();
            } else if (kusuda.diffusivityM2S() != null) {
                soil = "Specified diffusivity: " + kusuda.diffusivityM2S() + " m²/s.";
            } else if (kusuda.conductivityWMK() != null) {
                soil = "Specified soil properties: conductivity " + kusuda.conductivityWMK()
                        + " W/(m·K), density " + kusuda.densityKgM3() + " kg/m³, specific heat "
                        + kusuda.specificHeatJKgK() + " J/(kg·K).";
            } else {
                soil = "Automatic soil selection: complete consistent original EPW properties; "
                        + "otherwise an explicitly reported assumed diffusivity of 6.4516e-7 m²/s.";
            }
            explanation.setText(GroundModel.KUSUDA_ACHENBACH_1965.displayName() + "\n\n"
                    + "Fits a duration-weighted annual harmonic to monthly dry-bulb means as a soil-surface "
                    + "proxy. Point-depth temperatures include depth attenuation and phase lag, integrated "
                    + "over each normalized 365/366-day calendar month. Complete annual dry-bulb coverage is "
                    + "required.\n\n" + soil + "\nDepths: " + kusuda.depthsM() + " m. Surface − air mean offset: "
                    + kusuda.surfaceOffsetC() + " °C.\n\n"
                    + "Assumes homogeneous undisturbed soil under annual periodic forcing. Snow, changing "
                    + "moisture, layered soil, building-ground interaction and transient warming between "
                    + "future periods are outside the model.");
        }
        // Scrolls back to the top so the model heading is what shows first.
        explanation.setCaretPosition(0);
    }

    /**
     * Each argument has the form of one leading character, a key, '=' and a value; the key starts
     * after the first character and ends at the first '='. For example, "-a=b=c" stores key "a"
     * with value "b=c". An argument with no '=' makes substring throw.
     */
    static void save(final Path path, final GroundOptions options) throws IOException {
        final Properties p = new Properties();
        for (final String arg : options.arguments()) {
            final int split = arg.indexOf('=');
            p.setProperty(arg.substring(1, split), arg.substring(split + 1));
        }
        // newOutputStream with no options creates the file or truncates an existing one.
        try (OutputStream out = Files.newOutputStream(path)) {
            p.store(out, "FWG ground-temperature settings; units are explicit in keys");
        }
    }

    /**
     * Every key must be in GroundOptions.KEYS; a single unknown key rejects the whole file before
     * parse is reached.
     */
    static GroundOptions load(final Path path) throws IOException {
        final Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) { p.load(in); }
        final LinkedHashMap<String, String> parsed = new LinkedHashMap<>();
        for (final String key : p.stringPropertyNames()) {
            if (!GroundOptions.KEYS.contains(key))
                throw new IllegalArgumentException("Unknown ground setting: " + key);
            parsed.put(key, p.getProperty(key));
        }
        return GroundOptions.parse(parsed);
    }

    /**
     * Reopens the same editor panel in a loop, so edits survive a cancelled file dialog or a
     * reported error. It returns on Apply, a completed save, a completed load, Cancel, or closing
     * the dialog.
     */
    private void editSettings() {
        final GroundSoilSettingsEditor panel = new GroundSoilSettingsEditor(kusuda);
        final Object[] choices = {"Apply", "Save settings…", "Load settings…", "Cancel"};
        while (true) {
            final int choice = JOptionPane.showOptionDialog(this, panel,
                    "Ground-temperature settings", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
            // showOptionDialog returns -1 when the dialog is closed; index 3 is Cancel.
            if (choice < 0 || choice == 3) return;
            try {
                // Load applies the file's options directly and discards the editor's unapplied
                // edits; cancelling the picker reopens the dialog.
                if (choice == 2) {
                    final JFileChooser picker = new JFileChooser();
                    if (picker.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                        setOptions(load(picker.getSelectedFile().toPath()));
                        return;
                    }
                    continue;
                }
                // Reached by both Apply and Save, so saved and applied options are always the same
                // object.
                final GroundOptions candidate = panel.options();
                if (choice == 1) {
                    final JFileChooser picker = new JFileChooser();
                    picker.setSelectedFile(new File("fwg-ground.properties"));
                    // A cancelled save picker, like a declined overwrite below, reopens the dialog
                    // without applying anything.
                    if (picker.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) continue;
                    final Path path = picker.getSelectedFile().toPath();
                    if (Files.exists(path) && JOptionPane.showConfirmDialog(this,
                            "Replace existing settings file?", "Save settings",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) continue;
                    save(path, candidate);
                }
                setOptions(candidate);
                return;
            } catch (IOException | IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(),
                        "Ground settings", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
