/*
 * Lays out the visible children in rows of equal-width cells, using as many columns as fit the
 * width, up to a maximum. measure computes the height needed at a given width, taking each child's
 * height at the cell width from ResponsiveVerticalLayout.measure. layoutContainer repeats the same
 * arithmetic on the real width and sets the bounds, making each row as tall as its tallest child.
 * Hidden children are skipped entirely.
 */
package fenravo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;

/**
 * A small grid layout that changes its column count according to the available
 * width rather than imposing a fixed width.
 */
final class ResponsiveGridLayout implements LayoutManager {
    private final int maximumColumns;
    private final int minimumCellWidth;
    private final int gap;

    ResponsiveGridLayout(int maximumColumns, int minimumCellWidth, int gap) {
        this.maximumColumns = maximumColumns;
        this.minimumCellWidth = minimumCellWidth;
        this.gap = gap;
    }

    /**
     * Nothing is tracked per component; every pass reads the parent's current children.
     */
    @Override public void addLayoutComponent(String name, Component component) {}
    @Override public void removeLayoutComponent(Component component) {}

    /**
     * A zero minimum width lets the parent shrink freely, and the column count then drops.
     */
    @Override public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, preferredLayoutSize(parent).height);
    }

    @Override public Dimension preferredLayoutSize(Container parent) {
        // Before the first layout the width is 0, so the full maximum width is assumed; for
        // example 3 columns of 200 with a 10 px gap give 620.
        return measure(parent, parent.getWidth() > 0 ? parent.getWidth()
            : maximumColumns * minimumCellWidth + (maximumColumns - 1) * gap);
    }

    Dimension measure(Container parent, int availableWidth) {
        Component[] children = children(parent);
        Insets insets = parent.getInsets();
        int width = Math.max(1, availableWidth - insets.left - insets.right);
        int columns = columns(width);
        // Example: a width of 500 with 2 columns and a 10 px gap gives cells of (500 - 10) / 2 =
        // 245.
        int cell = Math.max(1, (width - (columns - 1) * gap) / columns);
        int height = 0;
        for (int first = 0; first < children.length; first += columns) {
            int rowHeight = 0;
            for (int i = first; i < Math.min(first + columns, children.length); i++) {
                rowHeight = Math.max(rowHeight, ResponsiveVerticalLayout.measure(children[i], cell).height);
            }
            // Gaps are added only between rows, not above the first row.
            height += rowHeight + (first == 0 ? 0 : gap);
        }
        return new Dimension(Math.max(0, width) + insets.left + insets.right,
            height + insets.top + insets.bottom);
    }

    @Override public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
        int columns = columns(width);
        int cell = Math.max(0, (width - (columns - 1) * gap) / columns);
        Component[] children = children(parent);
        int y = insets.top;
        for (int first = 0; first < children.length; first += columns) {
            int rowHeight = 0;
            for (int i = first; i < Math.min(first + columns, children.length); i++) {
                rowHeight = Math.max(rowHeight, ResponsiveVerticalLayout.measure(children[i], cell).height);
            }
            for (int i = first; i < Math.min(first + columns, children.length); i++) {
                children[i].setBounds(insets.left + (i - first) * (cell + gap), y, cell, rowHeight);
            }
            y += rowHeight + gap;
        }
    }

    /**
     * Columns are (width + gap) / (minimum cell + gap), clamped to between 1 and the maximum; a
     * width of 500 with a 200 minimum and a 10 gap gives 510 / 210 = 2. A single column is used
     * even when the width is below the minimum cell.
     */
    private int columns(int width) {
        return Math.max(1, Math.min(maximumColumns,
            (Math.max(0, width) + gap) / (minimumCellWidth + gap)));
    }

    private static Component[] children(Container parent) {
        return Arrays.stream(parent.getComponents())
            .filter(Component::isVisible).toArray(Component[]::new);
    }
}
