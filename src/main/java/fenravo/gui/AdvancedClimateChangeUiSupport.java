/*
 * Static Swing helpers that give the advanced climate-change pages a consistent look: named page
 * and titled panels, sizing rules for vertical BoxLayout stacks, GridBag row builders, a half-step
 * slider, and text and list formatting. Panels are left-aligned so they line up inside the
 * vertical box of a page. Their maximum sizes are set explicitly because BoxLayout grows children
 * up to their maximum size. The GridBag helpers all mutate one shared constraints object from
 * constraints(): each row resets position, span and weight, while fill, anchor and insets carry
 * over.
 */
package fenravo.gui;

import fenravo.models.GridInterpolationMethod;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

final class AdvancedClimateChangeUiSupport {
    private AdvancedClimateChangeUiSupport() { }

    static JPanel pagePanel(String title) {
        // Names are built from a kind plus the title, so two pages with the same title get the
        // same name.
        JPanel page = GuiComponentNames.name(new JPanel(), GuiComponentNames.id("page", title));
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        page.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel heading = GuiComponentNames.name(
                new JLabel(title, SwingConstants.LEFT), GuiComponentNames.id("heading", title));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16f));
        heading.setHorizontalAlignment(SwingConstants.LEFT);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Width may stretch, but the maximum height is pinned to the preferred height so the box
        // gives the heading no extra vertical space.
        heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, heading.getPreferredSize().height));
        page.add(heading);
        page.add(Box.createVerticalStrut(5));
        return page;
    }

    static JPanel titledPanel(String title) {
        JPanel panel = GuiComponentNames.name(new JPanel(), GuiComponentNames.id("panel", title));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    static JPanel scrollPanel(String title, Component component) {
        JPanel panel = titledPanel(title);
        panel.setLayout(new BorderLayout());
        panel.add(new JScrollPane(component), BorderLayout.CENTER);
        return panel;
    }

    static JPanel infoPanel(String title, String text) {
        JPanel panel = titledPanel(title);
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setVerticalAlignment(SwingConstants.TOP);
        panel.add(label, BorderLayout.NORTH);
        // Fill the available width while capping the height near the preferred size.
        stretchToAvailableWidth(panel);
        // The height cap is max(95, preferred height) and is computed once here. A preferred
        // height of 60 gives a cap of 95; 140 gives 140.
        limitHeight(panel, 95);
        return panel;
    }

    static JPanel expandingInfoPanel(String title, String text) {
        JPanel panel = titledPanel(title);
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setVerticalAlignment(SwingConstants.TOP);
        panel.add(label, BorderLayout.NORTH);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded in both directions, unlike infoPanel, so this panel takes all the space the
        // box layout offers.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return panel;
    }

    static <E> JPanel checkBoxPanel(String title, E[] values, Map<E, JCheckBox> target,
            Runnable onChange) {
        return ClimateSelectionPanelFactory.create(title, values, target, onChange);
    }

    /**
     * Keeps the current maximum height. infoPanel calls this before limitHeight, which then
     * overrides the height.
     */
    static void stretchToAvailableWidth(JComponent component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        component.setMaximumSize(new Dimension(
                Integer.MAX_VALUE, component.getMaximumSize().height));
    }

    /**
     * Despite its name, minimumHeight is a floor for the maximum height, not a minimum size.
     */
    static void limitHeight(JComponent component, int minimumHeight) {
        Dimension preferred = component.getPreferredSize();
        component.setMaximumSize(new Dimension(
                Integer.MAX_VALUE, Math.max(minimumHeight, preferred.height)));
    }

    /**
     * The ampersand is replaced first so entities produced by later replacements are not escaped
     * again; "<" becomes "&lt;", not "&amp;lt;".
     */
    static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Each call returns a fresh object: 2-pixel vertical and 4-pixel horizontal insets, horizontal
     * fill, west anchor.
     */
    static GridBagConstraints constraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }

    /**
     * Column 0 holds the label with no weight, column 1 the field with weight 1 so it absorbs
     * extra width, and column 2 an optional action. gridx is left at 1 or 2 afterwards; the next
     * call resets it.
     */
    static void addRow(JPanel panel, GridBagConstraints c, int row,
            String label, Component field, Component action) {
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
        if (action != null) {
            c.gridx = 2;
            c.weightx = 0;
            panel.add(action, c);
        }
    }

    /**
     * Same layout as addRow, except the value label always fills column 2.
     */
    static void addSliderRow(JPanel panel, GridBagConstraints c, int row, String label,
            JSlider slider, JLabel value) {
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(slider, c);
        c.gridx = 2;
        c.weightx = 0;
        panel.add(value, c);
    }

    /**
     * Integer positions from -4 to 4 are labelled at half their value: position 2 shows "1". With
     * snapping and a minor spacing of 1, the slider moves in half-label steps, so position -3 sits
     * midway at -1.5 and callers must halve the value.
     */
    static JSlider sigmaSlider() {
        JSlider slider = new JSlider(-4, 4, 0);
        slider.setMajorTickSpacing(2);
        slider.setMinorTickSpacing(1);
        slider.setSnapToTicks(true);
        slider.setPaintTicks(true);
        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        labels.put(-4, new JLabel("-2"));
        labels.put(-2, new JLabel("-1"));
        labels.put(0, new JLabel("0"));
        labels.put(2, new JLabel("1"));
        labels.put(4, new JLabel("2"));
        slider.setLabelTable(labels);
        slider.setPaintLabels(true);
        return slider;
    }

    static JTextArea textArea(int rows, int columns) {
        JTextArea area = new JTextArea(rows, columns);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        return area;
    }

    /**
     * The sign is always printed, with one decimal: 1.5 gives "+1.5σ" and 0 gives "+0.0σ".
     * Locale.ROOT keeps a period as the decimal separator.
     */
    static String formatSigma(double value) {
        return String.format(Locale.ROOT, "%+.1fσ", value);
    }

    /**
     * A null method renders as an empty string rather than throwing.
     */
    static String gridMethodName(GridInterpolationMethod method) {
        return method == null ? "" : method.displayName();
    }

    static <E> DefaultListCellRenderer displayRenderer(Class<E> type, Function<E, String> label) {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Values of another type keep the text the default renderer set from toString.
                if (type.isInstance(value)) setText(label.apply(type.cast(value)));
                return this;
            }
        };
    }

    /**
     * Only the first entry gets the bullet: ["a", "b"] becomes ["• a", "b"]. An empty list comes
     * back as the same instance; otherwise a new list is returned.
     */
    static List<String> prependBullet(List<String> values) {
        if (values.isEmpty()) return values;
        List<String> result = new ArrayList<>();
        result.add("• " + values.get(0));
        for (int i = 1; i < values.size(); i++) result.add(values.get(i));
        return result;
    }
}
