/*
 * Lets the user pick a reference EPW, a target EPW and an output folder, then compares the two
 * files on a background SwingWorker and writes the saved file paths or the diagnostic messages
 * into the read-only text area. The three file choosers hold the selections, and the
 * comparisonRunning flag marks an active run. canProceed derives the compare button's enabled
 * state from both. It runs after every chooser dialog and at the start and end of each run, so the
 * button is usable only when all three selections exist and nothing is running. Back opens the
 * main GUI and disposes this window, and main installs Nimbus when it is available before building
 * the window on the event thread.
 */
package fenravo.gui;

import fenravo.FenraVo;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionResources;
import fenravo.distribution.DistributionRuntime;
import fenravo.request.EpwComparisonRequest;
import fenravo.service.EpwComparisonService;
import fenravo.service.GenerationResult;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * a class for choosing and comparing EPW files.
 */
public class GUI_EPWsComparison extends JFrame {

    /**
     * The chooser objects are reused across openings, so each keeps its current directory between
     * dialogs. Their selected files, not the name labels, are what the compare handler and
     * canProceed read.
     */
    private final JFileChooser epwFileChooser1 = new JFileChooser();
    private final JFileChooser epwFileChooser2 = new JFileChooser();
    /**
     * Switched to directory-only selection each time its dialog is opened.
     */
    private final JFileChooser folderChooser = new JFileChooser();
    /**
     * True from the moment a comparison worker is launched until its done() finishes. It is read
     * and written only on the event thread, by the button handler and by done(), and it blocks a
     * second run from starting while one is active.
     */
    private boolean comparisonRunning;

    private JButton compareButton;
    private JTextArea echoArea;
    private JLabel echoLabel;
    private JButton epwFileButton1;
    private JButton epwFileButton2;
    private JLabel epwFileName1;
    private JLabel epwFileName2;
    private JButton generateButton1;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JButton outputFolderButton;
    private JLabel outputFolderName;

    /**
     * Builds the form, then replaces the title label's icon, accessible name and text with the
     * active distribution profile's branding, overriding the APP_NAME text set during
     * initComponents.
     */
    public GUI_EPWsComparison() {
        initComponents();

        DistributionProfile profile = DistributionRuntime.profile();
        // Only the icon is taken from the label GuiBranding builds; that label itself is not added
        // to the window.
        jLabel1.setIcon(GuiBranding.logoLabel(profile, 50).getIcon());
        jLabel1.getAccessibleContext().setAccessibleName(profile.name() + " logo and name");
        jLabel1.setText(profile.name());
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // All components are created before any is configured, because the listeners and the
        // layout below refer to them.
        compareButton = new JButton();
        epwFileButton1 = new JButton();
        epwFileButton2 = new JButton();
        outputFolderButton = new JButton();
        outputFolderName = new JLabel();
        epwFileName1 = new JLabel();
        epwFileName2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        echoArea = new JTextArea();
        echoLabel = new JLabel();
        jLabel1 = new JLabel();
        generateButton1 = new JButton();

        // Closing this window ends the whole application; the Back button is the way to return to
        // the main GUI.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Compare EPW files");
        final DistributionProfile profile = DistributionRuntime.profile();
        // The window icon comes from the profile's branding, with a fallback resource name; if no
        // resource is found, the default frame icon stays.
        final URL windowIcon = DistributionResources.branding(profile.branding().windowIcon(), "icon_500_500_win.png");
        if (windowIcon != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(windowIcon));
        }
        setResizable(false);

        compareButton.setFont(new Font("Lucida Grande", Font.BOLD, 13)); // NOI18N
        compareButton.setText("Compare & Save CSV file");
        // Starts disabled; canProceed enables it once both EPW files and the folder are chosen.
        compareButton.setEnabled(false);
        compareButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                compareButtonActionPerformed(evt);
            }
        });

        epwFileButton1.setText("Reference EPW…");
        // Minimum, preferred and maximum are all pinned to 155 by 29, so the PREFERRED_SIZE bounds
        // in the layout cannot stretch or shrink the button.
        epwFileButton1.setMaximumSize(new Dimension(155, 29));
        epwFileButton1.setMinimumSize(new Dimension(155, 29));
        epwFileButton1.setPreferredSize(new Dimension(155, 29));
        epwFileButton1.setSize(new Dimension(155, 29));
        epwFileButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                epwFileButton1ActionPerformed(evt);
            }
        });

        epwFileButton2.setText("Target EPW…");
        epwFileButton2.setMaximumSize(new Dimension(155, 29));
        epwFileButton2.setMinimumSize(new Dimension(155, 29));
        epwFileButton2.setPreferredSize(new Dimension(155, 29));
        epwFileButton2.setSize(new Dimension(155, 29));
        epwFileButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                epwFileButton2ActionPerformed(evt);
            }
        });

        outputFolderButton.setText("Output folder");
        // Only a preferred size is set here; linkSize further down forces this button to the same
        // width as the two EPW buttons.
        outputFolderButton.setPreferredSize(new Dimension(155, 29));
        outputFolderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                outputFolderButtonActionPerformed(evt);
            }
        });

        outputFolderName.setFont(new Font("Lucida Grande", Font.PLAIN, 10)); // NOI18N
        outputFolderName.setText("Folder:");

        epwFileName1.setFont(new Font("Lucida Grande", Font.PLAIN, 10)); // NOI18N
        epwFileName1.setText("File name:");

        epwFileName2.setFont(new Font("Lucida Grande", Font.PLAIN, 10)); // NOI18N
        epwFileName2.setText("File name:");

        // Read-only output; only the compare handler and its worker's done() write to it.
        echoArea.setEditable(false);
        echoArea.setColumns(20);
        echoArea.setFont(new Font("Lucida Grande", Font.PLAIN, 10)); // NOI18N
        echoArea.setRows(5);
        jScrollPane1.setViewportView(echoArea);

        echoLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 12)); // NOI18N
        // States the sign convention of the results: the target file (second chooser) minus the
        // reference file (first chooser).
        echoLabel.setText("Comparison results (target minus reference)");

        jLabel1.setFont(new Font("Helvetica Neue", Font.BOLD, 24)); // NOI18N
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder only; the constructor replaces it with the profile name.
        jLabel1.setText(FenraVo.APP_NAME);

        generateButton1.setFont(new Font("Lucida Grande", Font.PLAIN, 13)); // NOI18N
        generateButton1.setText("Back");
        generateButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                generateButton1ActionPerformed(evt);
            }
        });

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, each chooser button has its name label to the right, and the scroll pane
        // spans the full width. Back sits at the left and Compare at the right, with a stretchable
        // gap between them. The logo row is right-aligned at a fixed width of 604.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(echoLabel))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(epwFileButton1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(epwFileButton2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(epwFileName1)
                                    .addComponent(epwFileName2)))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(outputFolderButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(outputFolderName)))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(generateButton1, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(compareButton))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 604, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives the three chooser buttons one shared width, the largest of their preferred widths,
        // so their name labels line up.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {epwFileButton1, epwFileButton2, outputFolderButton});

        // Vertically, the order is: logo, three baseline-aligned button and label rows, the
        // results caption, the scroll pane, then the Back and Compare row. Only the scroll pane
        // can grow (preferred 152, unbounded maximum).
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(epwFileButton1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(epwFileName1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(epwFileButton2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(epwFileName2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(outputFolderButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(outputFolderName))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(echoLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(compareButton)
                    .addComponent(generateButton1))
                .addContainerGap())
        );

        // Runs only after both layout groups are set, so whatever sizing it performs sees the
        // complete form.
        GuiWindowSupport.packConstrainAndCenter(this);
    }// </editor-fold>                        

    /**
     * Returns at once while a run is active. Otherwise it checks that all three selections exist,
     * builds the request, marks the run as started and hands the work to a SwingWorker so the
     * event thread stays responsive.
     */
    private void compareButtonActionPerformed(ActionEvent evt) {                                              
        if (comparisonRunning) {
            return;
        }
        // With any of the three selections missing, no request is built and only a prompt is
        // shown.
        if ( ( this.epwFileChooser1.getSelectedFile() != null ) && ( this.epwFileChooser2.getSelectedFile() != null ) && ( this.folderChooser.getSelectedFile() != null ) ) {
            // Arguments are, in order: reference path, target path, output folder, then a fixed
            // true flag and fixed solar-decomposition and illuminance models, none of which this
            // window lets the user change.
            EpwComparisonRequest request = new EpwComparisonRequest(
                    this.epwFileChooser1.getSelectedFile().toPath(),
                    this.epwFileChooser2.getSelectedFile().toPath(),
                    this.folderChooser.getSelectedFile().toPath(),
                    true,
                    SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE,
                    IlluminanceModel.PEREZ_1990);
            // The flag is set and the button disabled before execute(), so the button cannot be
            // pressed again before the worker has even started.
            comparisonRunning = true;
            canProceed();
            echoArea.setText("Comparing EPW files…");
            // compare() runs in doInBackground off the event thread; done() is invoked on the
            // event thread, which is why it may update the text area and button directly.
            new SwingWorker<GenerationResult, Void>() {
                @Override
                protected GenerationResult doInBackground() {
                    return new EpwComparisonService().compare(request);
                }
                @Override
                protected void done() {
                    try {
                        // get() returns the result, or rethrows anything compare() threw wrapped
                        // in ExecutionException. A successful result lists one generated file per
                        // line; an unsuccessful one lists one diagnostic message per line.
                        GenerationResult result = get();
                        echoArea.setText(result.successful()
                                ? "Comparison saved:\n" + String.join("\n",
                                    result.generatedFiles().stream().map(Object::toString).toList())
                                : String.join("\n",
                                    result.diagnostics().stream().map(d -> d.message()).toList()));
                    } catch (InterruptedException ex) {
                        // Restores the interrupt status that get() cleared by throwing.
                        Thread.currentThread().interrupt();
                        echoArea.setText("Comparison interrupted.");
                    } catch (ExecutionException ex) {
                        // Shows the cause, which is the exception thrown inside compare(), rather
                        // than the ExecutionException wrapper.
                        echoArea.setText("Comparison failed: " + ex.getCause());
                    } finally {
                        // Runs on every outcome, including failures, so a crashed comparison never
                        // leaves the compare button permanently disabled.
                        comparisonRunning = false;
                        canProceed();
                    }
                }
            }.execute();
        }
        else{
            echoArea.setText("Select two EPW files and an output folder.");
        }

    }                                             

    /**
     * The single place that decides whether Compare is enabled: no run may be active and all three
     * choosers need a selected file. For example, with both EPW files chosen but no folder, the
     * button stays disabled.
     */
    private void canProceed() {
        compareButton.setEnabled(!comparisonRunning && folderChooser.getSelectedFile() != null &&
                epwFileChooser1.getSelectedFile() != null && epwFileChooser2.getSelectedFile() != null);
    }

    private void epwFileButton1ActionPerformed(ActionEvent evt) {                                               
        // The chooser is reconfigured on every opening; with the accept-all filter turned off, the
        // EPW filter is the only one offered.
        this.epwFileChooser1.setAcceptAllFileFilterUsed(false);
        this.epwFileChooser1.setDialogTitle("Select reference EPW (file 1)");
        
        // Matches the epw extension only, so other files are hidden from the dialog.
        FileNameExtensionFilter filter1 = new FileNameExtensionFilter("EnergyPlus Weather File (epw)", "epw");
        this.epwFileChooser1.setFileFilter(filter1);
        
        int returnVal = this.epwFileChooser1.showDialog(this, "Select");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = this.epwFileChooser1.getSelectedFile();
            // Shows just the file name, not the full path.
            this.epwFileName1.setText("File name: " + file.getName()); 
        } else {
            // On Cancel or a dialog error, the label is reset to its bare prefix and the selection
            // is cleared to match it.
            this.epwFileName1.setText("File name: "); 
            this.epwFileChooser1.setSelectedFile(null);
        }
        // Recomputed after every dialog, whatever its outcome.
        canProceed();
    }                                              

    /**
     * Mirrors the reference handler for the target file, which is the minuend of the comparison.
     */
    private void epwFileButton2ActionPerformed(ActionEvent evt) {                                               
        this.epwFileChooser2.setAcceptAllFileFilterUsed(false);
        this.epwFileChooser2.setDialogTitle("Select target EPW (file 2)");
        
        FileNameExtensionFilter filter1 = new FileNameExtensionFilter("EnergyPlus Weather File (epw)", "epw");
        this.epwFileChooser2.setFileFilter(filter1);
        
        int returnVal = this.epwFileChooser2.showDialog(this, "Select");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = this.epwFileChooser2.getSelectedFile();
            this.epwFileName2.setText("File name: " + file.getName()); 
        } else {
            this.epwFileName2.setText("File name: "); 
            this.epwFileChooser2.setSelectedFile(null);
        }
        canProceed();
    }                                              

    private void outputFolderButtonActionPerformed(ActionEvent evt) {                                                   
        // Only directories can be chosen, so the selected file is always a folder.
        this.folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        this.folderChooser.setAcceptAllFileFilterUsed(false);
        this.folderChooser.setDialogTitle("Select output folder");
        
        
        int returnVal = this.folderChooser.showDialog(this, "Select");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = this.folderChooser.getSelectedFile();
            // Shows only the folder's last path element.
            this.outputFolderName.setText("Folder: " + file.getName()); 
        } else {
            this.outputFolderName.setText("Folder: "); 
            this.folderChooser.setSelectedFile(null);
        }
        canProceed();
    }                                                  

    /**
     * dispose() does not trigger EXIT_ON_CLOSE, which acts only when the user closes the window,
     * so the application keeps running with the newly opened main GUI.
     */
    private void generateButton1ActionPerformed(ActionEvent evt) {                                                
        GUI gui = new GUI();
        gui.setVisible(true);
        this.dispose();
    }                                               

    /**
     * Standalone entry point: it tries to install Nimbus, and on failure prints a warning and
     * keeps the default look and feel. The frame is then created on the event thread through
     * invokeLater.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // Stops at the first look and feel named Nimbus; if none is installed, the look
                // and feel is left unchanged.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            System.err.println(" ** WARNING ** " + ex);
        }
        
        EventQueue.invokeLater(() -> new GUI_EPWsComparison().setVisible(true));
    }
}
