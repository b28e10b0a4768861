/*
 * Stacks the host's visible children top to bottom at the full inner width, each one as tall as it
 * needs to be at that width, with a fixed gap between neighbours. Both preferred sizing and actual
 * layout use the static measure method, so the laid-out heights match the reported preferred
 * height. That method recurses into nested containers that use this layout, ResponsiveGridLayout
 * or BorderLayout. For a line-wrapping JTextArea it sets the width first, so its preferred height
 * is computed for that width.
 */
package fenravo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JTextArea;

final class ResponsiveVerticalLayout implements LayoutManager {
    private final int gap;

    /**
     * The gap is the number of pixels placed between two consecutive visible children, never
     * before the first or after the last.
     */
    ResponsiveVerticalLayout(int gap) { this.gap = gap; }
    @Override public void addLayoutComponent(String name, Component component) {}
    @Override public void removeLayoutComponent(Component component) {}
    /**
     * A minimum width of 0 lets the host shrink horizontally, while the height is still what the
     * children need at the host's current width.
     */
    @Override public Dimension minimumLayoutSize(Container host) {
        return new Dimension(0, preferredLayoutSize(host).height);
    }

    @Override public Dimension preferredLayoutSize(Container host) {
        Insets insets = host.getInsets();
        // Before the host has been sized (width 0), an inner width of 940 pixels is assumed.
        int width = host.getWidth() > 0 ? host.getWidth() : 940 + insets.left + insets.right;
        return measure(host, width);
    }

    Dimension measure(Container host, int availableWidth) {
        Insets insets = host.getInsets();
        // Clamping to 1 keeps children from being measured at a zero or negative width when the
        // insets exceed the available width.
        int width = Math.max(1, availableWidth - insets.left - insets.right);
        int height = insets.top + insets.bottom;
        boolean placed = false;
        for (Component child : host.getComponents()) {
            if (!child.isVisible()) continue;
            // Example: visible children of heights 20, 30 and 40 with a gap of 8 give 20 + 30 + 8
            // + 40 + 8 = 106, plus the top and bottom insets.
            height += measure(child, width).height + (placed ? gap : 0);
            placed = true;
        }
        return new Dimension(width + insets.left + insets.right, height);
    }

    @Override public void layoutContainer(Container host) {
        Insets insets = host.getInsets();
        // This clamps at 0, while measure clamps at 1.
        int width = Math.max(0, host.getWidth() - insets.left - insets.right);
        int y = insets.top;
        for (Component child : host.getComponents()) {
            if (!child.isVisible()) continue;
            int height = measure(child, width).height;
            child.setBounds(insets.left, y, width, height);
            y += height + gap;
        }
    }

    /**
     * The result's width is always the given width, and only the height depends on the component.
     */
    static Dimension measure(Component component, int width) {
        width = Math.max(1, width);
        if (component instanceof Container host) {
            if (host.getLayout() instanceof ResponsiveVerticalLayout layout)
                return layout.measure(host, width);
            if (host.getLayout() instanceof ResponsiveGridLayout layout)
                return layout.measure(host, width);
            // The north and south components each add their measured height plus the vertical gap,
            // and the center row is as tall as the taller of the center and the side components.
            if (host.getLayout() instanceof BorderLayout border) {
                Insets insets = host.getInsets();
                int inner = Math.max(1, width - insets.left - insets.right);
                int height = insets.top + insets.bottom;
                Component north = border.getLayoutComponent("North");
                Component south = border.getLayoutComponent("South");
                if (north != null && north.isVisible())
                    height += measure(north, inner).height + border.getVgap();
                if (south != null && south.isVisible())
                    height += measure(south, inner).height + border.getVgap();
                int sideWidth = 0;
                int centerHeight = 0;
                // Sides use their plain preferred size, and their widths plus the horizontal gap
                // are taken from the center. Example: a west component 100 wide with an hgap of 5
                // leaves the center inner - 105 pixels.
                for (String edge : new String[]{BorderLayout.WEST, BorderLayout.EAST}) {
                    Component side = border.getLayoutComponent(edge);
                    if (side != null && side.isVisible()) {
                        sideWidth += side.getPreferredSize().width + border.getHgap();
                        centerHeight = Math.max(centerHeight, side.getPreferredSize().height);
                    }
                }
                Component center = border.getLayoutComponent("Center");
                if (center != null && center.isVisible())
                    centerHeight = Math.max(centerHeight, measure(center, inner - sideWidth).height);
                return new Dimension(width, height + centerHeight);
            }
        }
        // Giving a wrapping text area the target width makes its preferred height follow the
        // wrapped lines. The height is kept at least 1.
        if (component instanceof JTextArea area && area.getLineWrap())
            area.setSize(width, Math.max(1, area.getHeight()));
        return new Dimension(width, component.getPreferredSize().height);
    }
}
