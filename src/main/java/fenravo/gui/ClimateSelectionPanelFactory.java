/*
 * Builds a titled section with one checkbox per value, all checked at first, and puts each
 * checkbox into the caller's map so the caller can read the selection by value later. Labels come
 * from a scenario's display name, a period label with its year range, or toString. Component names
 * use a separate identifier so they do not depend on the label text. Every checkbox action runs
 * onSelectionChange, and the grid cell width is the widest checkbox plus 4 pixels.
 */
package fenravo.gui;

import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ClimateSelectionPanelFactory {
    private ClimateSelectionPanelFactory() {
    }

    static <E> JPanel create(String title, E[] values, Map<E, JCheckBox> checks,
                             Runnable onSelectionChange) {
        JPanel panel = GuiComponentNames.name(new JPanel(),
                GuiComponentNames.id("section", title));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        panel.getAccessibleContext().setAccessibleName(title);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setLayout(new BorderLayout(0, 2));
        JPanel checkBoxes = GuiComponentNames.name(new JPanel(),
                GuiComponentNames.id("panel", title));
        checkBoxes.getAccessibleContext().setAccessibleName(title);
        // Starts at 1 so that an empty values array still gives a positive cell width.
        int cellWidth = 1;
        JLabel header = new JLabel(title);
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(header, BorderLayout.NORTH);
        for (E value : values) {
            String label = value instanceof ClimateScenario scenario
                    ? scenario.displayName()
                    : value instanceof ClimateTimeframe period
                    ? periodLabel(period) : value.toString();
            JCheckBox check = GuiComponentNames.name(new JCheckBox(label, true),
                    GuiComponentNames.id("check", title + "." + identifier(value)));
            check.setAlignmentX(Component.LEFT_ALIGNMENT);
            check.addActionListener(event -> onSelectionChange.run());
            // If two values are equal, the later checkbox replaces the earlier one in the map, but
            // both stay in the panel.
            checks.put(value, check);
            checkBoxes.add(check);
            // The preferred width is measured after the label is set, so the widest label decides
            // the cell width for every checkbox.
            cellWidth = Math.max(cellWidth, check.getPreferredSize().width);
        }
        // The layout is set after the loop so that it uses the final width across all checkboxes.
        checkBoxes.setLayout(new ResponsiveGridLayout(2, cellWidth + 4, 2));
        panel.add(checkBoxes, BorderLayout.CENTER);
        return panel;
    }

    /** Stable identity of a value for component names. */
    private static String identifier(Object value) {
        if (value instanceof ClimateScenario scenario) {
            return scenario.trigger();
        }
        if (value instanceof ClimateTimeframe timeframe) {
            return timeframe.trigger();
        }
        if (value instanceof Enum<?> enumeration) {
            return enumeration.name();
        }
        // Any other value falls back to String.valueOf, so a null value becomes "null".
        return String.valueOf(value);
    }

    /** Human label for a period, appending its precise horizon only if needed. */
    static String periodLabel(ClimateTimeframe period) {
        // For example, displayName "Mid century" with years 2041 and 2070 becomes "Mid century
        // (2041–2070)". A label that already contains both years is left unchanged.
        String label = period.displayName();
        // If either year is zero or negative, nothing is added.
        if (period.startYear() > 0 && period.endYear() > 0
                && (!label.contains(Integer.toString(period.startYear()))
                    || !label.contains(Integer.toString(period.endYear())))) {
            label = label + " (" + period.startYear() + "\u2013" + period.endYear() + ")";
        }
        return label;
    }

}
