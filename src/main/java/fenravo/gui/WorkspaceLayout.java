/*
 * Static layout helpers shared by the workspaces: a two-row button strip, a button that opens a
 * details dialog, a navigation list with a summary toggle, and a scrollable root panel that
 * reflows to its viewport's width.
 */
package fenravo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/** Shared layout helpers for the workspaces. */
final class WorkspaceLayout {
    private WorkspaceLayout() { }

    /** Splits the buttons into two right-aligned rows, keeping their order. */
    static JPanel actionRows(JButton... buttons) {
        // Two equal-height rows with a 3-pixel vertical gap.
        JPanel rows = new JPanel(new GridLayout(2, 1, 0, 3));
        // Integer division puts the extra button of an odd count on the second row: 5 buttons
        // split 2/3, and 1 button leaves the first row empty.
        int split = buttons.length / 2;
        JPanel first = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        JPanel second = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        for (int i = 0; i < buttons.length; i++) {
            (i < split ? first : second).add(buttons[i]);
        }
        rows.add(first);
        rows.add(second);
        return rows;
    }

    static JButton detailsButton(String title, JComponent details) {
        JButton button = new JButton(title);
        // Every click shows the same details component in the dialog, with this button as the
        // dialog's parent.
        button.addActionListener(event ->
                MessageDialogs.showDetails(button, details, title));
        return button;
    }

    /** Wraps the list in a scroll pane with a button that toggles the summary pane. */
    static JPanel navigation(JList<?> list, JPanel summary, JPanel workspace) {
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        JButton toggle = new JButton("Show summary");
        // Flips the summary's visibility and labels the button for the next action. Revalidating
        // the workspace makes the layout give the space to, or take it from, the summary.
        toggle.addActionListener(event -> {
            summary.setVisible(!summary.isVisible());
            toggle.setText(summary.isVisible() ? "Hide summary" : "Show summary");
            workspace.revalidate();
        });
        panel.add(toggle, BorderLayout.SOUTH);
        return panel;
    }

    /** A reflow root: it tracks the viewport width but scrolls rather than crushing. */
    static final class View extends JPanel implements Scrollable {
        /**
         * Wraps content in a BorderLayout so the content fills whatever size the viewport grants.
         */
        View(Component content) {
            super(new BorderLayout());
            add(content, BorderLayout.CENTER);
        }
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        @Override public int getScrollableUnitIncrement(
                Rectangle visible, int orientation, int direction) {
            // Scrolls 20 pixels per unit step in either direction.
            return 20;
        }
        @Override public int getScrollableBlockIncrement(
                Rectangle visible, int orientation, int direction) {
            // A block step scrolls one visible extent minus a 20-pixel overlap, never less than
            // 20; orientation 1 is SwingConstants.VERTICAL. For example, a 300-pixel-high view
            // scrolls 280.
            return Math.max(20, (orientation == 1 ? visible.height : visible.width) - 20);
        }
        /**
         * Always matching the viewport width makes content reflow to the window width and removes
         * horizontal scrolling.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        @Override public boolean getScrollableTracksViewportHeight() {
            // Stretches to the viewport height only when the viewport is at least as tall as the
            // preferred height. Otherwise the view keeps its preferred height and scrolls
            // vertically.
            return getParent() instanceof JViewport viewport
                    && viewport.getHeight() >= getPreferredSize().height;
        }
    }
}
