/*
 * Builds shared branding widgets: a header with a logo, a bold title and a wrapped subtitle; a
 * fixed-size logo label taken from the distribution profile's branding resources; an icon that
 * scales any image into a square; and a standard progress bar setup. header calls logoLabel, which
 * gets the profile from DistributionRuntime and shows the text "FWG" when the image resource is
 * absent. fittedIcon does the painting. Components are named through GuiComponentNames.
 */
package fenravo.gui;

import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionResources;
import fenravo.distribution.DistributionRuntime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class GuiBranding {
    private GuiBranding() {}

    static JPanel header(String titleText, String subtitleText, int logoSize) {
        JPanel panel = GuiComponentNames.name(new JPanel(new BorderLayout(14, 0)), "branding.header");
        JLabel logo = GuiComponentNames.name(logoLabel(logoSize), "branding.logo");
        logo.setVerticalAlignment(SwingConstants.TOP);
        panel.add(logo, BorderLayout.WEST);

        JPanel text = new JPanel(); text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel title = GuiComponentNames.name(new JLabel(titleText, SwingConstants.LEFT), "branding.title");
        // Small logos of 36 px or less get a 21 pt title, and larger ones get 25 pt.
        title.setFont(title.getFont().deriveFont(Font.BOLD, logoSize <= 36 ? 21f : 25f));
        title.setHorizontalAlignment(SwingConstants.LEFT); title.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Wrapping the subtitle in html lets the JLabel break long text over several lines.
        JLabel subtitle = GuiComponentNames.name(new JLabel("<html>" + subtitleText + "</html>"), "branding.subtitle");
        subtitle.setForeground(new Color(75, 75, 75));
        subtitle.setHorizontalAlignment(SwingConstants.LEFT); subtitle.setVerticalAlignment(SwingConstants.TOP);
        subtitle.setAlignmentX(Component.LEFT_ALIGNMENT); text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(title); text.add(Box.createVerticalStrut(3)); text.add(subtitle); panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    static JLabel logoLabel(int size) {
        return logoLabel(DistributionRuntime.profile(), size);
    }

    static JLabel logoLabel(DistributionProfile profile, int size) {
        // A null URL means no image was found, and the label falls back to plain text.
        URL resource = DistributionResources.branding(profile.branding().icon200(), "icon_200_200.png");
        JLabel label;
        if (resource == null) label = new JLabel("FWG", SwingConstants.CENTER);
        else label = new JLabel(fittedIcon(new ImageIcon(resource).getImage(), size));
        label.setToolTipText(profile.name());
        label.getAccessibleContext().setAccessibleName(profile.name() + " logo");
        // Preferred, minimum and maximum sizes are all the same square, so layouts keep the logo
        // at exactly size by size pixels.
        label.setPreferredSize(new Dimension(size, size));
        label.setMinimumSize(new Dimension(size, size));
        label.setMaximumSize(new Dimension(size, size));
        return label;
    }

    /**
     * The icon always reports size by size, whatever the image's own dimensions.
     */
    static Icon fittedIcon(Image image, int size) {
        return new Icon() {
            @Override public int getIconWidth() { return size; }
            @Override public int getIconHeight() { return size; }

            @Override public void paintIcon(Component owner, Graphics graphics, int x, int y) {
                int imageWidth = image.getWidth(owner);
                int imageHeight = image.getHeight(owner);
                // Image.getWidth and getHeight return -1 while the dimensions are still unknown,
                // so nothing is painted until they load.
                if (imageWidth <= 0 || imageHeight <= 0) return;
                // Scale to fit the square while keeping the aspect ratio, then centre.
                double scale = Math.min((double) size / imageWidth, (double) size / imageHeight);
                // For example, a 200 by 100 image at size 48 scales by min(0.24, 0.48) = 0.24 to
                // 48 by 24 and is drawn 12 px below y; the floor of 1 keeps very thin images
                // visible.
                int width = Math.max(1, (int) Math.round(imageWidth * scale));
                int height = Math.max(1, (int) Math.round(imageHeight * scale));
                // Drawing on a copy keeps the interpolation hint from leaking into the caller's
                // Graphics; the copy is disposed in finally.
                Graphics2D drawing = (Graphics2D) graphics.create();
                try {
                    drawing.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    drawing.drawImage(image, x + (size - width) / 2,
                        y + (size - height) / 2, width, height, owner);
                } finally { drawing.dispose(); }
            }
        };
    }

    /**
     * Sets a determinate 0 to 100 bar showing "Not started"; the 10 px preferred width lets the
     * surrounding layout stretch it, while the height stays at 24.
     */
    static void configureProgressBar(JProgressBar progress) {
        progress.setMinimum(0);
        progress.setMaximum(100);
        progress.setValue(0);
        progress.setIndeterminate(false);
        progress.setStringPainted(true);
        progress.setString("Not started");
        progress.setPreferredSize(new Dimension(10, 24));
    }
}
