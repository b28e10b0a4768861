/*
 * Shows the Configure, Run and Results steps as three chevron-shaped buttons in one row, and
 * reports a click by passing that step's title to the navigate callback. The owner calls update
 * with the current step title and the run flags. Each Step turns these into its enabled state,
 * label, colours, tooltip and accessible name, then repaints. Left and Right arrow keys move focus
 * between enabled steps. The titles are shared keys: update compares them with current, and the
 * callback receives them.
 */
package fenravo.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Segmented workflow navigation displaying exactly the three user-meaningful phases.
 */
final class WorkspaceSteps extends JPanel {
    /**
     * Each number is the digit shown before its title, and number 1 also gives the first step a
     * flat left edge in paintComponent.
     */
    private final Step[] steps = { new Step(1, "Configure"), new Step(2, "Run"), new Step(3, "Results") };

    WorkspaceSteps(Consumer<String> navigate) {
        // One row of three equal cells with a 2-pixel horizontal gap.
        super(new GridLayout(1, 3, 2, 0));
        setName("workspace.steps");
        for (int i = 0; i < steps.length; i++) {
            Step step = steps[i];
            add(step);
            // The lambda captures this step, so the callback receives the title text rather than
            // an index.
            step.addActionListener(event -> navigate.accept(step.title));
            bindArrow(step, i, "LEFT", -1);
            bindArrow(step, i, "RIGHT", 1);
        }
    }

    /**
     * Bindings go into the focused-component input map, so an arrow key acts only while that step
     * has focus; the key string also serves as the action name.
     */
    private void bindArrow(Step step, int index, String key, int direction) {
        step.getInputMap().put(KeyStroke.getKeyStroke(key), key);
        step.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Walks outward from the focused index, skips disabled steps and never wraps.
                // Example: with Configure focused, Run locked and Results enabled, RIGHT tries
                // index 1, skips it and focuses index 2; LEFT from index 0 starts at -1, so the
                // loop never runs.
                for (int next = index + direction; next >= 0 && next < steps.length; next += direction) {
                    if (steps[next].isEnabled()) {
                        steps[next].requestFocusInWindow();
                        return;
                    }
                }
            }
        });
    }

    /**
     * current must not be null. Configure is always enabled, Run unlocks once validated or while
     * running, and Results only when resultsAvailable. The Confirmed and Completed strings are
     * matched in Step.state to show a check mark.
     */
    void update(String current, boolean validated, boolean resultsAvailable, boolean completed, boolean running) {
        steps[0].state(current.equals("Configure"), true, validated ? "Confirmed" : "Edit settings");
        steps[1].state(current.equals("Run"), validated || running,
                running ? "Running" : completed ? "Completed" : validated ? "Ready" : "Select Next in Configure to unlock");
        steps[2].state(current.equals("Results"), resultsAvailable,
                completed ? "Completed" : resultsAvailable ? "Last run results and diagnostics" : "Available after the run ends");
    }

    private static final class Step extends JButton {
        private final int number;
        private final String title;
        private boolean current;

        Step(int number, String title) {
            this.number = number;
            this.title = title;
            // Locale.ROOT keeps the lowercased name the same under every default locale, giving
            // names such as workspace.page.results.
            setName("workspace.page." + title.toLowerCase(Locale.ROOT));
            setFont(getFont().deriveFont(Font.BOLD));
            setBorder(BorderFactory.createEmptyBorder(9, 20, 9, 20));
            // Default button painting is switched off because paintComponent draws the background
            // shape and focus ring itself.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            // Maps Enter press and release to the button's pressed and released actions, so Enter
            // activates a step the way Space does.
            getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "pressed");
            getInputMap().put(KeyStroke.getKeyStroke("released ENTER"), "released");
        }

        @Override
        public void updateUI() {
            // Installs this BasicButtonUI on every look-and-feel change so the custom painting is
            // kept. Its paintText draws disabled text in a fixed colour instead of the default
            // disabled style. It draws no mnemonic underline (index -1) and puts the baseline at
            // the top of bounds plus the font ascent.
            setUI(new BasicButtonUI() {
                @Override
                protected void paintText(Graphics g, JComponent component, Rectangle bounds, String text) {
                    g.setFont(component.getFont());
                    g.setColor(component.isEnabled() ? component.getForeground() : new Color(87, 99, 111));
                    BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, -1,
                            bounds.x, bounds.y + g.getFontMetrics().getAscent());
                }
            });
        }

        void state(boolean selected, boolean available, String state) {
            // paintComponent reads current to choose the fill and the focus ring colour.
            current = selected;
            setEnabled(available);
            setText((state.equals("Confirmed") || state.equals("Completed") ? "\u2713" : Integer.toString(number))
                    + "  " + title);
            setForeground(current ? Color.WHITE : new Color(61, 76, 91));
            // The tooltip and accessible name share one sentence; for a locked Run step it reads
            // Step 2 of 3: Run. Locked. Select Next in Configure to unlock.
            String description = "Step " + number + " of 3: " + title + ". "
                    + (current ? "Current step. " : "") + (available ? "" : "Locked. ") + state + ".";
            getAccessibleContext().setAccessibleName(description);
            setToolTipText(description);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy so the hints, stroke and colour set here do not reach
            // super.paintComponent; the copy is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                // The arrow depth is capped at 12 pixels and at a third of the height: h = 36
                // gives 12, h = 24 gives 8.
                int tip = Math.min(12, h / 3);
                // The six points trace the top edge, the right tip at mid-height and the bottom
                // edge. A notch is then cut in by tip at the left middle, except on step 1, whose
                // left edge stays flat.
                Polygon shape = new Polygon(
                        new int[] { 0, w - tip, w, w - tip, 0, number == 1 ? 0 : tip },
                        new int[] { 0, 0, h / 2, h, h, h / 2 }, 6);
                // Fill priority is the current step, then a locked step, then hover, then the
                // plain track colour.
                g.setColor(current ? WorkspaceProgressBar.BLUE :
                        !isEnabled() ? new Color(222, 228, 234) :
                        getModel().isRollover() ? new Color(200, 220, 237) : WorkspaceProgressBar.TRACK);
                g.fill(shape);
                // A locked step gets a padlock, a half-arc shackle over a rounded body, placed 16
                // pixels left of where the tip begins.
                if (!isEnabled()) {
                    int x = w - tip - 16;
                    int y = h / 2 - 3;
                    g.setColor(new Color(106, 115, 124));
                    g.setStroke(new BasicStroke(1.4f));
                    g.drawArc(x + 2, y - 5, 6, 8, 0, 180);
                    g.fillRoundRect(x, y, 10, 8, 2, 2);
                }
                if (hasFocus()) {
                    g.setColor(current ? Color.WHITE : WorkspaceProgressBar.BLUE);
                    g.setStroke(new BasicStroke(2.0f));
                    // The ring sits between the left notch and the right tip; Math.max keeps its
                    // width and height from going negative on very small buttons.
                    g.drawRoundRect(tip + 3, 3, Math.max(0, w - 2 * tip - 7), Math.max(0, h - 7), 5, 5);
                }
            } finally {
                g.dispose();
            }
            // Called last so the label, drawn by the UI's paintText, lands on top of the shape.
            super.paintComponent(graphics);
        }
    }
}
