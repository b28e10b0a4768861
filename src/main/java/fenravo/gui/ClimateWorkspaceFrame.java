/*
 * Window that hosts a ClimateWorkspace, titled with the distribution profile name and using the
 * branded icon when that resource is found. Closing goes through workspace.requestClose, which
 * gets a callback that disposes the frame and exits the GUI, so the workspace decides whether and
 * when the close happens. The home action opens a new GUI window and then disposes this frame.
 * Sizing and centring happen before initialSelection applies the prefill paths and the output
 * directory.
 */
package fenravo.gui;

import fenravo.Main;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionResources;
import fenravo.distribution.DistributionRuntime;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;

/** Frame hosting the climate change workspace. */
abstract class ClimateWorkspaceFrame extends JFrame {
    private final ClimateWorkspace workspace;

    void showSolarQcMethods() {
        workspace.showSolarQcMethods();
    }

    ClimateWorkspaceFrame(boolean advanced, List<Path> prefill, Path outputDirectory) {
        super(DistributionRuntime.profile().name() + " — Climate Change");
        DistributionProfile profile = DistributionRuntime.profile();
        URL icon = DistributionResources.branding(profile.branding().windowIcon(), "icon_500_500_win.png");
        // If the icon resource is missing, the platform default icon is kept.
        if (icon != null) setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
        // The default close is turned off so that only the window listener below ends the window,
        // through requestClose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        workspace = new ClimateWorkspace(advanced);
        setContentPane(workspace);
        workspace.setHomeAction(() -> {
            new GUI().setVisible(true);
            dispose();
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                workspace.requestClose(() -> {
                    dispose();
                    Main.exitGui();
                });
            }
        });

        setMinimumSize(new Dimension(620, 480));
        setPreferredSize(new Dimension(1000, 740));
        GuiWindowSupport.packConstrainAndCenter(this);
        // Runs last, once the frame is packed and placed.
        workspace.initialSelection(prefill, outputDirectory);
    }

}
