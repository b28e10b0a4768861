/*
 * Provides the advanced-settings panel for choosing the baseline SolarQC mode, with buttons that
 * open the assessment review and the EPW workbench. The caller supplies the button actions through
 * onReview and onWorkbench and enables both through filesAvailable. Changing the mode shows or
 * hides an amber warning that appears only for assess-only, and runs the callback given to
 * onChange. selection returns the chosen mode only when advanced is true; otherwise it is always
 * automatic.
 */
package fenravo.gui;

import fenravo.solarqc.SolarQcMode;
import fenravo.solarqc.SolarQcPolicy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class SolarQcPolicyPanel extends JPanel {
    private final JComboBox<SolarQcMode> mode = new JComboBox<>(SolarQcMode.values());
    private final JTextArea warning = warning("advanced.solarqc.warning");
    private final JButton review = new JButton("Review SolarQC assessment…");
    private final JButton workbench = new JButton("Open EPW SolarQC…");
    /**
     * Starts as a no-op so the mode listener can run before onChange has been called.
     */
    private Runnable changed = () -> { };

    SolarQcPolicyPanel() {
        super(new BorderLayout(0, 4));
        setName("advanced.solarqc.policy");
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBorder(BorderFactory.createTitledBorder("Baseline SolarQC policy"));
        mode.setName("advanced.solarqc.mode");
        mode.getAccessibleContext().setAccessibleDescription(
                "Automatic requires an accepted baseline. Assess only saves findings and uses the original EPW regardless of those findings.");
        JPanel choices = new JPanel(new BorderLayout(8, 0));
        choices.add(mode, BorderLayout.CENTER);
        review.setName("advanced.solarqc.review");
        review.setEnabled(false);
        choices.add(review, BorderLayout.EAST);
        add(choices, BorderLayout.NORTH);
        workbench.setName("advanced.solarqc.workbench");
        workbench.setEnabled(false);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        actions.add(workbench);
        add(actions, BorderLayout.CENTER);
        add(warning, BorderLayout.SOUTH);
        mode.addActionListener(event -> {
            updateWarning();
            changed.run();
        });
        // Brings the warning's visibility and the panel's maximum height in line with the initial
        // mode.
        updateWarning();
    }

    /**
     * Each call adds another listener, so registering twice runs both actions on one click.
     */
    void onReview(Runnable action) {
        review.addActionListener(event -> action.run());
    }

    boolean reviewAvailable() {
        return review.isEnabled();
    }

    /**
     * Fires the review button's listeners as if clicked, without a visible press delay.
     */
    void openReview() {
        review.doClick(0);
    }

    void onWorkbench(Runnable action) {
        workbench.addActionListener(event -> action.run());
    }

    void filesAvailable(boolean available) {
        review.setEnabled(available);
        workbench.setEnabled(available);
    }

    /**
     * Replaces any previously registered change callback.
     */
    void onChange(Runnable action) {
        changed = action;
    }

    /**
     * Ignores the combo box unless advanced is true, so a mode left as assess-only has no effect
     * outside advanced settings.
     */
    SolarQcPolicy selection(boolean advanced) {
        return advanced ? new SolarQcPolicy((SolarQcMode) mode.getSelectedItem())
                : SolarQcPolicy.AUTOMATIC;
    }

    /**
     * Selecting a different mode runs the combo's listener, which updates the warning and notifies
     * the change callback.
     */
    void reset() {
        mode.setSelectedItem(SolarQcMode.AUTOMATIC);
    }

    private void updateWarning() {
        warning.setVisible(mode.getSelectedItem() == SolarQcMode.ASSESS_ONLY);
        // The maximum height is pinned to the preferred height, which grows or shrinks with the
        // warning, so the parent layout does not stretch the panel vertically.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
        revalidate();
        repaint();
    }

    /**
     * Builds the assess-only warning as a four-row text with amber colours and padding, hidden
     * until updateWarning shows it.
     */
    private static JTextArea warning(String name) {
        JTextArea text = WorkspaceShell.text("SolarQC: assessment only. Findings will be saved for inspection. "
                + "Generation will use the original EPW without SolarQC corrections, including when potential "
                + "inconsistencies are identified. Essential input requirements still apply.", 4);
        text.setName(name);
        text.setOpaque(true);
        text.setBackground(new Color(255, 243, 205));
        text.setForeground(new Color(102, 77, 3));
        text.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        text.getAccessibleContext().setAccessibleName("SolarQC assessment-only warning");
        text.setVisible(false);
        return text;
    }
}
