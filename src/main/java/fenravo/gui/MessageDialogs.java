/*
 * Shows modal dialogs built on JOptionPane: a yes/no confirmation, a details viewer and a
 * scrollable message box with an optional extra button. Each one creates the dialog, fits it to
 * the owner's screen and shows it modally. It then reads the pane's value and disposes the dialog
 * in finally. showDetails accepts textDetails panels and tabbed panes as they are and wraps any
 * other content in a scroll pane.
 */
package fenravo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

final class MessageDialogs {
    private MessageDialogs() {}

    static boolean confirm(Component owner, String message, String title) {
        JTextArea text = WorkspaceShell.text(message, 3);
        // Forty columns sets the dialog's width for the wrapped question.
        text.setColumns(40);
        JOptionPane pane = new JOptionPane(text, JOptionPane.QUESTION_MESSAGE,
            JOptionPane.YES_NO_OPTION);
        JDialog dialog = pane.createDialog(owner, title);
        GuiWindowSupport.constrainAndCenter(dialog);
        try {
            dialog.setVisible(true);
            // Closing the window leaves the value null; comparing from the Integer side avoids a
            // NullPointerException and counts closing as No.
            return Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
        } finally {
            dialog.dispose();
        }
    }

    /** Shows tabbed or text-detail content directly, without nesting a second scroll pane. */
    static void showDetails(Component owner, JComponent content, String title) {
        JComponent body = content instanceof JTabbedPane
            || content instanceof TextDetailsPanel ? content : new JScrollPane(content);
        // The fixed 580 by 320 preferred size sets the initial dialog size, and the dialog is made
        // resizable so the user can enlarge it.
        body.setPreferredSize(new Dimension(580, 320));
        JOptionPane pane = new JOptionPane(body, JOptionPane.PLAIN_MESSAGE);
        JDialog dialog = pane.createDialog(owner, title);
        dialog.setResizable(true);
        GuiWindowSupport.constrainAndCenter(dialog);
        try { dialog.setVisible(true); } finally { dialog.dispose(); }
    }

    /** Supplies the themed panel accepted by {@link #showDetails(Component, JComponent, String)}. */
    static JPanel textDetails(JTextArea area, String accessibleName) {
        return new TextDetailsPanel(area, accessibleName);
    }

    /** Read-only, selectable text area in a scroller that uses the panel's theme background. */
    private static final class TextDetailsPanel extends JPanel {
        TextDetailsPanel(JTextArea area, String accessibleName) {
            super(new BorderLayout(0, 8));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            // Match the surrounding dialog background while keeping the text selectable.
            area.setBackground(getBackground());
            area.setForeground(UIManager.getColor("Label.foreground"));
            area.setEditable(false);
            // Focusable but not editable, so the text can still be selected and copied.
            area.setFocusable(true);
            area.setOpaque(true);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setBorder(null);
            area.setFont(UIManager.getFont("Label.font"));
            area.getAccessibleContext().setAccessibleName(accessibleName);
            // Resetting the caret makes the scroller start at the top of the text.
            area.setCaretPosition(0);
            JScrollPane scroll = new JScrollPane(area,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(null);
            // The viewport shows wherever the text is shorter than the scroller, so it gets the
            // same background.
            scroll.getViewport().setBackground(getBackground());
            add(scroll, BorderLayout.CENTER);
        }
    }

    /**
     * With no action the result is always false, so it is discarded.
     */
    static void showMessageDialog(Component owner, String message, String title, int type) {
        showMessageWithAction(owner, message, title, type, null);
    }

    /**
     * Shows a message in a vertically scrollable, selectable text block sized to the
     * owner's display; optionally offers an extra action and reports whether it was chosen.
     */
    static boolean showMessageWithAction(Component owner, String message,
            String title, int type, String action) {
        // A null owner, or an owner without a configuration, falls back to the local environment's
        // maximum window bounds.
        GraphicsConfiguration configuration = owner == null
            ? null : owner.getGraphicsConfiguration();
        Rectangle usable;
        if (configuration == null) {
            usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } else {
            usable = new Rectangle(configuration.getBounds());
            var insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            usable.x += insets.left; usable.y += insets.top;
            usable.width -= insets.left + insets.right;
            usable.height -= insets.top + insets.bottom;
        }
        // Width is 560 px, or the usable width minus 160 on narrow screens (a usable width of 600
        // gives 440), and never below 1.
        int width = Math.max(1, Math.min(560, usable.width - 160));
        JTextArea text = new JTextArea(message == null ? "" : message);
        text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true);
        text.setFont(UIManager.getFont("Label.font"));
        text.setBackground(UIManager.getColor("Panel.background"));
        text.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        text.getAccessibleContext().setAccessibleName(title);
        // Giving the area a fixed width and an unbounded height makes its preferred height reflect
        // the wrapped lines at that width.
        text.setSize(width, Integer.MAX_VALUE);
        // The visible height is capped at 360 px, or at the usable height minus 180; longer text
        // scrolls.
        int height = Math.min(text.getPreferredSize().height,
            Math.max(1, Math.min(360, usable.height - 180)));
        JScrollPane scroll = new JScrollPane(text,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(width, Math.max(1, height + 8)));
        JOptionPane pane = new JOptionPane(scroll, type, JOptionPane.DEFAULT_OPTION);
        if (action != null) {
            // With custom options the pane's value becomes the clicked string, and "Close" starts
            // as the default button.
            pane.setOptions(new Object[] { action, "Close" });
            pane.setInitialValue("Close");
        }
        JDialog dialog = pane.createDialog(owner, title);
        dialog.setResizable(true);
        // Clamps the packed dialog to the usable area less 32 px, then centres it on that area.
        dialog.setSize(Math.min(dialog.getWidth(), Math.max(1, usable.width - 32)),
            Math.min(dialog.getHeight(), Math.max(1, usable.height - 32)));
        dialog.setLocation(usable.x + (usable.width - dialog.getWidth()) / 2,
            usable.y + (usable.height - dialog.getHeight()) / 2);
        text.setCaretPosition(0);
        try {
            dialog.setVisible(true);
            // Returns true only when the extra action button was clicked; Close or closing the
            // window gives false.
            return action != null && action.equals(pane.getValue());
        } finally {
            dialog.dispose();
        }
    }
}
