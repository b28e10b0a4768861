/*
 * The main launcher window. main selects the Nimbus look and feel when it is installed, then
 * builds the frame on the event dispatch thread. The constructor relies on initComponents to
 * create and lay out the widgets. It then resizes the three buttons to fit their font, applies
 * branding from the distribution profile and names the components before the window is packed and
 * centred. Each button opens another window and disposes this one. Links in the description pane
 * go through openURL to the desktop browser, with a dialog as the fallback.
 */
package fenravo.gui;

import fenravo.FenraVo;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionResources;
import fenravo.distribution.DistributionRuntime;
import fenravo.solarqc.SolarQcConfiguration;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Main Java Swing application. This class is meant to a graphical user interface
 * (GUI) of Future Weather Generator application.
 */

public class GUI extends javax.swing.JFrame {


	/**
	 * Creates new form GUI
	 */
	public GUI() {
		// This must run first, because it creates every component field used below; before it runs
		// they are all null.
		initComponents();

		// The fixed 29-pixel height set in initComponents could clip the text under a larger font
		// or another look and feel, so the height is recomputed from the font; the preferred width
		// is kept.
		for (JButton button : List.of(generateButton, solarQcButton, compareButton)) {
			Insets insets = button.getInsets();
			Dimension size = button.getPreferredSize();
			// This can only grow the height. For example, with a preferred height of 29, a font
			// line height of 16 and insets of 6 and 6, max(29, 28) keeps 29; with a line height of
			// 20 the height becomes 32.
			size.height = Math.max(size.height, button.getFontMetrics(button.getFont()).getHeight() + insets.top + insets.bottom);
			button.setMinimumSize(size);
			button.setPreferredSize(size);
			// Minimum, preferred and maximum are set to the same size, so GroupLayout cannot
			// stretch or squeeze the button. This replaces the differing 205-pixel limits that
			// initComponents gives generateButton.
			button.setMaximumSize(size);
		}

		this.appTitle.setText("Future Weather Generator");
		this.setTitle(FenraVo.APP_NAME);
		DistributionProfile profile = DistributionRuntime.profile();
		// branding receives the profile's window-icon name and a fallback file name. A null result
		// leaves the platform's default window icon.
		java.net.URL windowIcon = DistributionResources.branding(
				profile.branding().windowIcon(), "icon_500_500_win.png");
		if (windowIcon != null) {
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(windowIcon));
		}
		// Only the icon of the label built at size 100 is used; the label itself is dropped, so
		// the designer's logo label keeps its layout place.
		this.logo.setIcon(GuiBranding.logoLabel(profile, 100).getIcon());
		this.logo.setToolTipText(profile.name());
		// Screen readers announce this accessible name, because the logo label has no text of its
		// own.
		this.logo.getAccessibleContext().setAccessibleName(profile.name() + " logo");
		this.appVersion.setText(FenraVo.MAIN_WINDOW_SUBTITLE);

		// Component names are never shown on screen; they give each component a fixed identifier
		// that code can find with getName.
		generateButton.setName("main.climate.change");
		compareButton.setName("main.compare.epw");
		solarQcButton.setName("main.solarqc");
		logo.setName("main.logo");
		appTitle.setName("main.title");
		appVersion.setName("main.subtitle");
		jScrollPane2.setName("main.description");
		// This call comes last, so the window is sized and placed from the final button sizes,
		// icon and texts set above.
		GuiWindowSupport.packConstrainAndCenter(this);

	}


	/**
	 * Opens a clicked link in the desktop browser. If browsing is unavailable or fails, or the URL
	 * cannot be turned into a URI, the address and the error text are shown in a dialog so the
	 * user can open it by hand. None of the four caught exceptions leaves this method.
	 */
	private void openURL(java.net.URL destination) {
		try {
			// Throwing here sends a missing Desktop or a missing browse action into the same catch
			// and dialog as a real browse failure.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				throw new UnsupportedOperationException("No browser integration is available.");
			}
			Desktop.getDesktop().browse(destination.toURI());
		} catch (URISyntaxException | IOException | UnsupportedOperationException | SecurityException ex) {
			MessageDialogs.showMessageDialog(this,
					"Open this address in your browser:\n" + destination + "\n\n" + ex.getMessage(),
					"Documentation", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		compareButton = new javax.swing.JButton();
		solarQcButton = new javax.swing.JButton();
		appTitle = new javax.swing.JLabel();
		generateButton = new javax.swing.JButton();
		appVersion = new javax.swing.JLabel();
		logo = new javax.swing.JLabel();
		jScrollPane2 = new javax.swing.JScrollPane();
		appDescription = new javax.swing.JTextPane();

		// Closing the launcher ends the application. The button handlers call dispose instead,
		// which does not trigger this close operation, so the next window stays alive.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Future Weather Generator");
		// The window is not resizable, so the size computed at pack time is final.
		setResizable(false);

		compareButton.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
		compareButton.setText("Compare EPW files");
		compareButton.setMaximumSize(new java.awt.Dimension(200, 29));
		compareButton.setMinimumSize(new java.awt.Dimension(200, 29));
		compareButton.setPreferredSize(new java.awt.Dimension(200, 29));
		compareButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				compareButtonActionPerformed(evt);
			}
		});

		solarQcButton.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
		solarQcButton.setText("EPW SolarQC");
		solarQcButton.setMaximumSize(new java.awt.Dimension(200, 29));
		solarQcButton.setMinimumSize(new java.awt.Dimension(200, 29));
		solarQcButton.setPreferredSize(new java.awt.Dimension(200, 29));
		solarQcButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				solarQcButtonActionPerformed(evt);
			}
		});

		appTitle.setFont(new java.awt.Font("Lucida Grande", 1, 28)); // NOI18N
		appTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		appTitle.setText("Future Weather Generator");

		generateButton.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
		generateButton.setText("Climate Change");
		generateButton.setMaximumSize(new java.awt.Dimension(205, 29));
		generateButton.setMinimumSize(new java.awt.Dimension(205, 29));
		generateButton.setPreferredSize(new java.awt.Dimension(200, 29));
		generateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				generateButtonActionPerformed(evt);
			}
		});

		appVersion.setText("v0.0.0");

		logo.setRequestFocusEnabled(false);

		appDescription.setEditable(false);
		// The content type must be HTML for the anchors to render as links. Hyperlink ACTIVATED
		// events are only fired while the pane is not editable, which the line above ensures.
		appDescription.setContentType("text/html");
		appDescription.setText(
			"<html><head></head><body><p>"
				+ "Generate future EPW weather files from a baseline EPW and "
				+ "monthly climate-change signals. Climate Change opens the "
				+ "generation workspace. EPW SolarQC assesses an EPW, saves "
				+ "corrections, and opens the chosen baseline for generation. "
				+ "Compare EPW files compares existing weather files."
				+ "</p><p>"
				+ "<a href=\"https://project.example/documentation/getting-started.html\">Starting guide</a> &nbsp; | &nbsp;"
				+ " <a href=\"https://project.example/documentation/\">Documentation</a> &nbsp; | &nbsp;"
				+ " <a href=\"https://project.example/\">Project website</a>"
				+ "</p></body></html>");
		appDescription.setAutoscrolls(false);
		// This small preferred height is overridden by the vertical layout, which gives the scroll
		// pane a fixed height of 170.
		appDescription.setPreferredSize(new java.awt.Dimension(345, 30));
		appDescription.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
			public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
				appDescriptionHyperlinkUpdate(evt);
			}
		});
		jScrollPane2.setViewportView(appDescription);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// All rows are centred in one column. generateButton sits alone on its row, and
		// solarQcButton and compareButton share the row below it.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
						.addComponent(appTitle, javax.swing.GroupLayout.DEFAULT_SIZE, 411, Short.MAX_VALUE)
						.addComponent(appVersion)
						.addComponent(logo)
						.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE)
						.addComponent(generateButton, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGroup(layout.createSequentialGroup()
							.addComponent(solarQcButton, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(compareButton, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)))
					.addContainerGap()));
		// From top to bottom: a 22-pixel gap, title, version, logo, the description fixed at 170
		// pixels, generateButton, then the two-button row. The final gap absorbs any extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addGap(22, 22, 22)
					.addComponent(appTitle)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(appVersion)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(logo)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(generateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(solarQcButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(compareButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// This keeps all three buttons the same height in the layout.
		layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {compareButton, generateButton, solarQcButton});

	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Call appropriated class and close this window (this).
	 *
	 * @param evt Button action.
	 */
	private void compareButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_compareButtonActionPerformed
		// The new window is shown before this one is disposed, so there is never a moment with no
		// visible window.
		GUI_EPWsComparison v = new GUI_EPWsComparison();
		v.setVisible(true);
		this.dispose();
	}//GEN-LAST:event_compareButtonActionPerformed



	private void solarQcButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_solarQcButtonActionPerformed
		// Opens the SolarQC workbench with an empty file list and default configuration. The
		// launcher stays open while the workbench is shown. It is disposed only when the callback
		// runs, and the corrected file from that callback becomes the single input of a new
		// GUI_QuickGenerate.
		SolarQcAssessmentDialog.workbench(this, java.util.List.of(), null, SolarQcConfiguration.defaults(null, null), true, false, (source, corrected) -> {
			new GUI_QuickGenerate(java.util.List.of(corrected), null).setVisible(true);
			this.dispose();
		}).setVisible(true);
	}//GEN-LAST:event_solarQcButtonActionPerformed

	/**
	 * Call appropriated class and close this window (this).
	 *
	 * @param evt Button action.
	 */
	private void generateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_generateButtonActionPerformed
		GUI_QuickGenerate v = new GUI_QuickGenerate();
		v.setVisible(true);
		this.dispose();
	}//GEN-LAST:event_generateButtonActionPerformed

	private void appDescriptionHyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {//GEN-FIRST:event_appDescriptionHyperlinkUpdate
		// Hover events (ENTERED and EXITED) are ignored. getURL is null when an href cannot be
		// parsed as a URL, and such links do nothing.
		if (evt.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED
				&& evt.getURL() != null) {
			openURL(evt.getURL());
		}
	}//GEN-LAST:event_appDescriptionHyperlinkUpdate

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		//<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
		/* If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Stops at the first installed look and feel named Nimbus; if there is none, the
			// current one is kept.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
			// A failure only prints a warning, and startup continues with the current look and
			// feel.
			System.err.println(" ** WARNING ** " + ex);
		}
		//</editor-fold>

		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Swing components must be created on the event dispatch thread, which is why
				// construction happens inside this Runnable.
				new GUI().setVisible(true);
			}
		});
	}

	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JTextPane appDescription;
	private javax.swing.JLabel appTitle;
	private javax.swing.JLabel appVersion;
	private javax.swing.JButton compareButton;
	private javax.swing.JButton solarQcButton;
	private javax.swing.JButton generateButton;
	/**
	 * Its name, "main.description", is set on this scroll pane, not on the text pane it wraps.
	 */
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JLabel logo;
	// End of variables declaration//GEN-END:variables
}
