/*
 * Backs a three-column Swing table in which each row pairs a climate model descriptor with a
 * selection flag that can be changed, and only the first column can be edited. Rows are built
 * once, in a constructor, and every row starts selected. The bulk actions rewrite every flag and
 * then fire a full data change so that attached views repaint. selectedModels and
 * selectedDescriptors read the current flags in row order.
 */
package fenravo.gui;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Checkbox backing model for climate model selection tables. */
final class ClimateModelSelectionTableModel extends AbstractTableModel {
    /**
     * Row indexes passed in by the table map directly into this list, and the list never grows or
     * shrinks after construction.
     */
    private final List<ModelRow> rows = new ArrayList<>();

    ClimateModelSelectionTableModel() {
        // Keeps the order in which the default registry lists its models.
        ClimateModelRegistry.defaultRegistry().models()
                .forEach(descriptor -> rows.add(new ModelRow(descriptor, true)));
    }

    /**
     * A null list gives an empty table, and offered models are shown sorted by id rather than in
     * the given order.
     */
    ClimateModelSelectionTableModel(List<ClimateModelDescriptor> offered) {
        if (offered != null) {
            offered.stream()
                    .sorted((a, b) -> a.id().compareTo(b.id()))
                    .forEach(descriptor -> rows.add(new ModelRow(descriptor, true)));
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int column) {
        return switch (column) {
            case 0 -> "Use";
            case 1 -> "Climate model";
            default -> "Resource";
        };
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring column 2 as Boolean makes the table draw it as a checkbox, and that checkbox
        // is always ticked because getValueAt returns TRUE for it.
        return column == 0 || column == 2 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ModelRow model = rows.get(row);
        return switch (column) {
            case 0 -> model.selected;
            case 1 -> model.descriptor.displayName();
            default -> Boolean.TRUE;
        };
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            // A null or non-Boolean value clears the row's selection instead of throwing.
            rows.get(row).selected = Boolean.TRUE.equals(value);
            fireTableRowsUpdated(row, row);
        }
    }

    List<ClimateModelId> selectedModels() {
        return rows.stream().filter(row -> row.selected)
                .map(row -> row.descriptor.id()).toList();
    }

    List<ClimateModelDescriptor> selectedDescriptors() {
        return rows.stream().filter(row -> row.selected)
                .map(row -> row.descriptor).toList();
    }

    void selectInstalled() {
        rows.forEach(row -> row.selected = true);
        fireTableDataChanged();
    }

    void selectRecommended() {
        // Rows that are not ensembleEligible are actively deselected, so any earlier manual choice
        // is replaced.
        rows.forEach(row -> row.selected = row.descriptor.ensembleEligible());
        fireTableDataChanged();
    }

    void clear() {
        rows.forEach(row -> row.selected = false);
        fireTableDataChanged();
    }

    void invertAvailable() {
        // Flips every row, so a second call restores the previous selection.
        rows.forEach(row -> row.selected = !row.selected);
        fireTableDataChanged();
    }

    private static final class ModelRow {
        private final ClimateModelDescriptor descriptor;
        private boolean selected;

        private ModelRow(ClimateModelDescriptor descriptor, boolean selected) {
            this.descriptor = descriptor;
            this.selected = selected;
        }
    }
}
