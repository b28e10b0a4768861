/*
 * Sizes and places windows within the usable area of their display. responsiveWorkspace wraps the
 * whole workspace in a scroll pane, and useCompactVerticalLayout reports whether the usable height
 * is under 900 px. constrainAndCenter takes the screen from the owner or the window itself,
 * subtracts screen insets such as taskbars, clamps the size through centeredBounds and lowers a
 * frame's minimum size so it can fit. packConstrainAndCenter packs first so that the preferred
 * size is what gets clamped.
 */
package fenravo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class GuiWindowSupport {
    /**
     * Gap kept on every side between a clamped window and the edge of the usable area.
     */
    private static final int SCREEN_MARGIN = 16;

    private GuiWindowSupport() {}

    /**
     * Wraps the complete workspace in a scroll pane so that content stays reachable
     * on small screens and after the user shrinks the window.
     */
    static JPanel responsiveWorkspace(Component content) {
        JPanel workspace = new JPanel(new BorderLayout());
        workspace.setName("workspace.responsive");
        workspace.setBorder(BorderFactory.createEmptyBorder());
        JScrollPane scroll = new JScrollPane(new WorkspaceLayout.View(content),
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 20 px per wheel or arrow step in both directions.
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setUnitIncrement(20);
        workspace.add(scroll, BorderLayout.CENTER);
        return workspace;
    }

    /** Detects low vertical space on the usable desktop area. */
    static boolean useCompactVerticalLayout() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return environment.getMaximumWindowBounds().height < 900;
    }

    /**
     * Packs a top-level window, constrains it to the usable bounds of its current
     * display and centres it there.
     */
    static void packConstrainAndCenter(Window window) {
        window.pack();
        constrainAndCenter(window);
    }

    static void constrainAndCenter(Window window) {
        // A dialog goes on its owner's screen; with no configuration at all, the local
        // environment's maximum window bounds are used instead.
        GraphicsConfiguration configuration = window.getOwner() == null
            ? window.getGraphicsConfiguration() : window.getOwner().getGraphicsConfiguration();
        Rectangle usable;
        if (configuration == null) {
            usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } else {
            usable = new Rectangle(configuration.getBounds());
            var insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            usable.x += insets.left;
            usable.y += insets.top;
            usable.width -= insets.left + insets.right;
            usable.height -= insets.top + insets.bottom;
        }

        Rectangle bounds = centeredBounds(window.getSize(), usable);
        // Floors of 320 by 240 apply even on tiny screens, so a window can then exceed the usable
        // area.
        int maximumWidth = Math.max(320, usable.width - 2 * SCREEN_MARGIN);
        int maximumHeight = Math.max(240, usable.height - 2 * SCREEN_MARGIN);
        if (window instanceof JFrame frame) {
            // A frame cannot be set smaller than its minimum size, so the minimum is lowered to
            // the clamped limits before setBounds.
            var minimum = frame.getMinimumSize();
            frame.setMinimumSize(new Dimension(Math.min(minimum.width, maximumWidth),
                Math.min(minimum.height, maximumHeight)));
        }
        window.setBounds(bounds);
        window.validate();
    }

    /**
     * Example: a packed size of 1400 by 1000 on a usable area of 1280 by 1000 at the origin is
     * clamped to 1248 by 968 and placed at 16, 16. When a floor makes the window larger than the
     * area, Math.max(0, ...) pins it to the top-left corner.
     */
    static Rectangle centeredBounds(Dimension packed, Rectangle usable) {
        int maximumWidth = Math.max(320, usable.width - 2 * SCREEN_MARGIN);
        int maximumHeight = Math.max(240, usable.height - 2 * SCREEN_MARGIN);
        int width = Math.min(packed.width, maximumWidth);
        int height = Math.min(packed.height, maximumHeight);
        int x = usable.x + Math.max(0, (usable.width - width) / 2);
        int y = usable.y + Math.max(0, (usable.height - height) / 2);
        return new Rectangle(x, y, width, height);
    }
}
