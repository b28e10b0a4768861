/*
 * Shows one SolarQC decision as a bold outcome, a reasons heading, the reason text and an optional
 * "Other considerations" block, stacked top to bottom inside one scroll pane. showDecision fills
 * every part at once and may be called again to replace what is shown.
 */
package fenravo.gui;

import fenravo.solarqc.SolarQcDecision;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** Scrollable review layout that keeps long source-specific prose wholly visible. */
final class SolarQcReviewEvidence extends JPanel
{
    private final JLabel outcome = new JLabel();
    private final JLabel reasonHeading = new JLabel();
    private final JLabel otherHeading = new JLabel("Other considerations");
    private final JTextArea reasons = body("review.reason");
    private final JTextArea other = body("review.other");

    SolarQcReviewEvidence()
    {
        super(new BorderLayout());
        JPanel lines = new JPanel(); lines.setLayout(new BoxLayout(lines, BoxLayout.Y_AXIS));
        lines.setBorder(new EmptyBorder(16, 16, 16, 16));
        outcome.setName("review.heading"); outcome.setFont(outcome.getFont().deriveFont(Font.BOLD, 22f));
        reasonHeading.setName("review.reasonHeading");
        // Only the labels get vertical padding, so the headings are spaced apart while the text
        // areas sit directly under their headings.
        for (JComponent field : new JComponent[] {outcome, reasonHeading, reasons, otherHeading, other})
        {
            field.setAlignmentX(LEFT_ALIGNMENT);
            if (field instanceof JLabel) field.setBorder(new EmptyBorder(8, 0, 6, 0));
            lines.add(field);
        }
        // Placing the stack at NORTH keeps each row at its preferred height at the top instead of
        // stretching rows to fill a tall viewport. The workspace's reflow view takes the viewport's
        // width, so the text areas wrap to it.
        JPanel wrap = new JPanel(new BorderLayout()); wrap.add(lines, BorderLayout.NORTH);
        add(new JScrollPane(new WorkspaceLayout.View(wrap)), BorderLayout.CENTER);
    }

    void showDecision(SolarQcDecision value)
    {
        outcome.setText(value.outcome());
        reasonHeading.setText(value.heading());
        // Each reason becomes its own paragraph, separated by a blank line; moving the caret to 0
        // keeps the text scrolled to its start.
        reasons.setText(String.join("\n\n", value.reasons())); reasons.setCaretPosition(0);
        boolean hasOther = !value.other().isEmpty();
        // An empty list hides both the heading and its text area, so no empty section is left
        // showing.
        otherHeading.setVisible(hasOther); other.setVisible(hasOther);
        other.setText(String.join("\n\n", value.other())); other.setCaretPosition(0);
    }

    /**
     * Read-only, transparent, word-wrapping text area in the label font, so long prose looks like
     * a label but wraps to the width.
     */
    private static JTextArea body(String name)
    {
        JTextArea field = new JTextArea(); field.setName(name); field.setFont(UIManager.getFont("Label.font"));
        field.setLineWrap(true); field.setWrapStyleWord(true); field.setEditable(false); field.setOpaque(false); return field;
    }
}
