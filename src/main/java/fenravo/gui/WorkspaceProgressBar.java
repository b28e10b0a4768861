/*
 * Draws a slim rounded progress track: a blue fill from one edge when determinate, or sliding
 * stripes when indeterminate. The component runs its own repaint timer at about 60 frames per
 * second, only while it is indeterminate and showing. setIndeterminate, addNotify, removeNotify
 * and a hierarchy listener all route through updateAnimation. TrackUI disables the Basic UI's
 * timer and positions the stripes from the supplied clock, so a given clock value always gives the
 * same stripe offset.
 */
package fenravo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.function.LongSupplier;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicProgressBarUI;

/** Slim, accessible progress track. */
final class WorkspaceProgressBar extends JProgressBar {
    static final Color BLUE = new Color(22, 100, 164);
    static final Color TRACK = new Color(222, 232, 241);

    /**
     * Nanosecond time source read when painting stripes; the no-argument constructor uses
     * System.nanoTime.
     */
    private final LongSupplier clock;
    /**
     * 1000 / 60 is 16 ms in integer division; each tick only requests a repaint.
     */
    private final Timer animation = new Timer(1000 / 60, event -> repaint());

    WorkspaceProgressBar() {
        this(System::nanoTime);
    }

    WorkspaceProgressBar(LongSupplier clock) {
        // The range runs 0–100 and starts at 0.
        super(0, 0, 100);
        this.clock = clock;
        setOpaque(false);
        setBorderPainted(false);
        setStringPainted(false);
        getAccessibleContext().setAccessibleName("Generation progress");
        // This track drives its own animation timer instead of the UI delegate's,
        // running it only while indeterminate and showing.
        animation.setCoalesce(true);
        // Reacting to showing changes stops the timer when an ancestor is hidden and restarts it
        // when shown again.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                updateAnimation();
            }
        });
    }

    /**
     * Always installs TrackUI, so a look-and-feel change keeps this painting.
     */
    @Override public void updateUI() { setUI(new TrackUI()); }

    @Override public void setIndeterminate(boolean value) {
        super.setIndeterminate(value);
        // animation is still null when the JProgressBar constructor runs, because field
        // initializers execute after super(); the check skips timer handling during that phase.
        if (animation != null) updateAnimation();
    }

    private void updateAnimation() {
        // This is the single place that decides the timer state: it runs only while the bar is
        // indeterminate and showing.
        if (isIndeterminate() && isShowing()) animation.start();
        else animation.stop();
    }

    boolean animationRunning() { return animation.isRunning(); }

    @Override public void addNotify() {
        super.addNotify();
        updateAnimation();
    }

    /**
     * Stops the timer before detaching, so no repaints are scheduled for a removed component.
     */
    @Override public void removeNotify() {
        animation.stop();
        super.removeNotify();
    }

    /**
     * Fixed sizes of 160×14 preferred and 40×14 minimum, independent of the UI delegate.
     */
    @Override public Dimension getPreferredSize() { return new Dimension(160, 14); }
    @Override public Dimension getMinimumSize() { return new Dimension(40, 14); }

    private static final class TrackUI extends BasicProgressBarUI {
        /**
         * Empty overrides keep the Basic UI from starting its own animation timer, leaving the
         * component's timer as the only one.
         */
        @Override protected void startAnimationTimer() { }
        @Override protected void stopAnimationTimer() { }

        @Override public void paint(Graphics graphics, JComponent component) {
            // Works on a copy so the rendering hint and clip do not leak to the caller; the copy
            // is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int width = component.getWidth();
                // Caps the bar at 10 pixels high and centres it vertically; a 14-pixel-high
                // component gives y = 2.
                int height = Math.min(10, component.getHeight());
                int y = (component.getHeight() - height) / 2;
                // An arc equal to the height gives fully rounded ends.
                RoundRectangle2D.Double track = new RoundRectangle2D.Double(
                        0, y, width, height, height, height);
                g.setColor(TRACK);
                g.fill(track);
                // Clipping to the track keeps the stripes and fill inside the rounded shape.
                g.clip(track);
                g.setColor(BLUE);
                if (progressBar.isIndeterminate()) {
                    long nanos = ((WorkspaceProgressBar) progressBar).clock.getAsLong();
                    // The phase cycles from 0 to 24 pixels every 0.6 s, and floorMod keeps it
                    // non-negative for negative clock values. For example, 300,000,000 ns gives
                    // phase 12.
                    double phase = (Math.floorMod(nanos, 600_000_000L) / 600_000_000.0) * 24.0;
                    // Draws 12-pixel stripes every 24 pixels, starting one period left of the
                    // phase so the left edge stays covered as the stripes slide.
                    for (double x = phase - 24.0; x < width; x += 24.0) {
                        g.fill(new RoundRectangle2D.Double(
                                x, y, 12.0, height, height, height));
                    }
                } else {
                    // For example, width 160 at 25 % gives 40 pixels. Right-to-left orientation
                    // anchors the fill at the right edge.
                    int filled = (int) Math.round(width * progressBar.getPercentComplete());
                    int x = component.getComponentOrientation().isLeftToRight()
                            ? 0 : width - filled;
                    // A zero fill draws nothing.
                    if (filled > 0) g.fillRoundRect(x, y, filled, height, height, height);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
