/*
 * Restricts a grid-interpolation selector to the methods that every selected climate model
 * supports; when no models are selected, every method is offered. The previous choice is kept when
 * it is still offered. Otherwise GEODESIC_IDW_4 is chosen when it is compatible, and failing that
 * the new model's default first item remains selected.
 */
package fenravo.gui;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.models.GridInterpolationMethod;

import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

final class GridMethodCompatibility {
    private GridMethodCompatibility() {}

    static void refresh(final JComboBox<GridInterpolationMethod> selector,
                        final List<ClimateModelDescriptor> selectedModels) {
        // Read before setModel, because replacing the model discards the current selection.
        final GridInterpolationMethod current = (GridInterpolationMethod) selector.getSelectedItem();
        final List<GridInterpolationMethod> compatible = Arrays.stream(GridInterpolationMethod.values())
                .filter(method -> selectedModels.isEmpty()
                        || selectedModels.stream().allMatch(model -> model.supports(method)))
                .toList();
        selector.setModel(new DefaultComboBoxModel<>(compatible.toArray(GridInterpolationMethod[]::new)));
        if (current != null && compatible.contains(current)) {
            selector.setSelectedItem(current);
        } else if (compatible.contains(GridInterpolationMethod.GEODESIC_IDW_4)) {
            selector.setSelectedItem(GridInterpolationMethod.GEODESIC_IDW_4);
        }
        // The count may be zero when no method suits every selected model, in which case the
        // selector is left empty.
        selector.setToolTipText(compatible.size() + " spatial method(s) compatible with all selected climate products");
    }
}
