/*
 * Gives a JTabbedPane a flat tab style whatever look-and-feel is installed. Tabs have no borders,
 * and the selected tab gets the WorkspaceProgressBar.TRACK background and bold text. The content
 * edge is drawn as a one-pixel rule across the pane, with a three-pixel bar under the selected
 * tab.
 */
package fenravo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Reusable tab chrome with flat tabs and an underlined selected tab.
 */
final class WorkspaceTabs extends JTabbedPane {
    /**
     * Colour of the one-pixel line drawn under the tab row.
     */
    static final Color RULE = new Color(155, 167, 179);

    @Override
    public void updateUI() {
        setUI(new TabsUI());
    }

    private static final class TabsUI extends BasicTabbedPaneUI {
        @Override
        protected void installDefaults() {
            super.installDefaults();
            tabPane.setBackground(UIManager.getColor("Panel.background"));
            tabInsets = new Insets(4, 11, 4, 11);
            selectedTabPadInsets = new Insets(0, 0, 0, 0);
            tabAreaInsets = new Insets(0, 0, 0, 0);
            // The top inset of 3 leaves room for the three-pixel selection bar drawn in
            // paintContentBorder.
            contentBorderInsets = new Insets(3, 0, 0, 0);
        }

        @Override
        protected void paintTabBorder(Graphics g, int placement, int index,
                int x, int y, int w, int h, boolean selected) {
        }

        @Override
        protected void paintTabBackground(Graphics g, int placement, int index,
                int x, int y, int w, int h, boolean selected) {
            g.setColor(selected ? WorkspaceProgressBar.TRACK : tabPane.getBackground());
            g.fillRect(x, y, w, h);
        }

        @Override
        protected void paintText(Graphics g, int placement, Font font, FontMetrics metrics,
                int index, String title, Rectangle bounds, boolean selected) {
            Font labelFont = font.deriveFont(selected ? Font.BOLD : Font.PLAIN);
            // Metrics come from the derived font, so what super receives matches the bold or plain
            // face actually drawn.
            super.paintText(g, placement, labelFont, g.getFontMetrics(labelFont), index, title, bounds, selected);
        }

        @Override
        protected void paintContentBorder(Graphics g, int placement, int selected) {
            // A negative index means no tab is selected, so neither the rule nor the bar is drawn.
            if (selected < 0) {
                return;
            }
            Rectangle tab = getTabBounds(tabPane, selected);
            // Both the rule and the bar start at the bottom edge of the selected tab's bounds.
            int y = tab.y + tab.height;
            g.setColor(RULE);
            g.fillRect(0, y, tabPane.getWidth(), 1);
            // The bar is clipped to the pane. Example: a tab at x = -5 with width 50 on a
            // 300-pixel pane gives x = 0 and end = 45, so the bar is 45 pixels wide.
            int x = Math.max(0, tab.x);
            int end = Math.min(tabPane.getWidth(), tab.x + tab.width);
            g.setColor(WorkspaceProgressBar.BLUE);
            g.fillRect(x, y, Math.max(0, end - x), 3);
        }
    }
}
