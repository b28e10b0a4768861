/*
 * A toggle button that paints its own pill-shaped switch icon and keeps its label and accessible
 * name in step with the on/off state. The icon reads isSelected() each time it paints, while an
 * item listener rewrites the text on every state change. The UI delegate is pinned to the basic
 * one, and a focus ring is drawn by hand because the content area and border are not painted.
 */
package fenravo.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicButtonUI;

final class AdvancedControlsSwitch extends JToggleButton {
    AdvancedControlsSwitch() {
        // A fixed component name, so every instance shares it.
        setName("workspace.mode.advanced");
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
        setIconTextGap(8);
        setIcon(new Icon() {
            @Override
            public int getIconWidth() {
                return 42;
            }

            @Override
            public int getIconHeight() {
                return 22;
            }

            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                // Works on a copy of the graphics context so the antialiasing hint does not leak;
                // the copy is disposed in finally.
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(isSelected() ? WorkspaceProgressBar.BLUE
                            : new Color(110, 121, 132));
                    g.fillRoundRect(x, y, 42, 22, 22, 22);
                    g.setColor(Color.WHITE);
                    // The 16-pixel knob sits at offset 3 when off and 23 when on: 3+16+3 = 22 and
                    // 23+16+3 = 42, leaving a 3-pixel margin at either end of the track.
                    g.fillOval(x + (isSelected() ? 23 : 3), y + 3, 16, 16);
                } finally {
                    g.dispose();
                }
            }
        });
        addItemListener(event -> updateText());
        // Sets the initial text, because the listener fires only on later changes.
        updateText();
        setToolTipText("Show or hide advanced controls. Your selected settings are retained.");
    }

    private void updateText() {
        setText("Advanced controls · " + (isSelected() ? "On" : "Off"));
        getAccessibleContext().setAccessibleName(getText());
    }

    @Override
    public void updateUI() {
        // Ignores the current look and feel, so the switch keeps its flat appearance after a
        // look-and-feel change.
        setUI(new BasicButtonUI());
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (hasFocus()) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setColor(WorkspaceProgressBar.BLUE);
                g.setStroke(new BasicStroke(2f));
                // Inset by 1 and shrunk by 3 so the 2-pixel stroke stays inside the component
                // bounds.
                g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 8, 8);
            } finally {
                g.dispose();
            }
        }
    }
}
