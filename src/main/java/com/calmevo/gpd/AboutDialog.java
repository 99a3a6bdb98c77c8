/*
 * Builds the About window from a JFormDesigner form, fills its labels each time it is shown, and
 * handles its three buttons. The constructor must run first, because it registers this object as
 * the listener for every button, so actionPerformed tells them apart by event source. The update
 * button runs a version check through Updater. If the user accepts an update, it sets the
 * program-wide GPD.updateOnExit flag that a later exit acts on; declining deletes Updater's update
 * XML file instead.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

class AboutDialog implements ActionListener {
	private JDialog dialog;
	private JLabel iconLabel;
	private JLabel versionLabel;
	private JLabel copyrightLabel;
	private JLabel licenseLabel;
	private JButton creditsButton;
	private JButton closeButton;
	private JButton checkUpdateButton;
	
	AboutDialog() {
		// Any exception while loading or wiring the form is logged rather than thrown, so a caller
		// still gets an object even when components could not be created.
		try {
			FormModel formModel = FormLoader.load("com/calmevo/gpd/AboutDialog.jfd");
			FormCreator creator = new FormCreator(formModel);
			dialog = creator.createDialog(null);
			iconLabel = creator.getLabel("iconLabel");
			versionLabel = creator.getLabel("versionLabel");
			copyrightLabel = creator.getLabel("copyrightLabel");
			licenseLabel = creator.getLabel("licenseLabel");
			
			creditsButton = creator.getButton("creditsButton");
			closeButton = creator.getButton("closeButton");
			checkUpdateButton = creator.getButton("checkUpdateButton");
			
			// Packing lays out the dialog first so the icon label has its real width and height
			// when the icon is requested; before layout both are zero.
			dialog.pack();
			
			iconLabel.setIcon(GUIUtils.getGpdIcon(iconLabel.getWidth(),
					iconLabel.getHeight()));
			
			creditsButton.addActionListener(this);
			closeButton.addActionListener(this);
			checkUpdateButton.addActionListener(this);
			
			GUIUtils.attachEscapeCloseOperation(dialog);
		} catch (Exception ex) {
			Utils.logger.log(Level.WARNING, "AboutDialog()", ex);
		}
	}
	
	/**
	 * The three texts are set on every call, so one instance can be shown again with new content;
	 * focus is requested on Close before the dialog becomes visible.
	 */
	void show(String versionInfo, String copyrightInfo, String licenseInfo) {
		versionLabel.setText(versionInfo);
		copyrightLabel.setText(copyrightInfo);
		licenseLabel.setText(licenseInfo);
		
		closeButton.requestFocusInWindow();
		
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Object source = e.getSource();
		if (source == closeButton) {
			dialog.setVisible(false);
		} else if (source == creditsButton) {
			try {
				OS.browseURI(new URI("https://www.vendor.example/GPD/Documentation/Credits"));
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(null, "Browser error: couldn't show credits online", "Browser Error", JOptionPane.ERROR_MESSAGE);
			} catch (URISyntaxException e1) { }
		} else if (source == checkUpdateButton) {
			// The flag is shared program-wide: once an update has been accepted, further checks
			// are refused until exit.
			if (GPD.updateOnExit) {
				JOptionPane.showMessageDialog(dialog, "An update is already waiting to install when you exit.");
				return;
			}
			// The wait dialog stays up only around the version lookup; a null result means the
			// check failed, and the user is offered the download page instead.
			GUIUtils.showWaitDialog("Update", "Checking for update...");
			String ver = Updater.getLatestVersion();
			GUIUtils.hideWaitDialog();
			if (ver == null) {
				int res = JOptionPane.showConfirmDialog(dialog, "I had a problem checking for the update (see the log for details).\n\n"
						+ "Would you like to open the download page in your browser?",  "Error Updating", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					try {
						OS.browseURI(new URI("https://www.vendor.example/GPD/Download"));
					} catch (IOException | URISyntaxException e1) {
						Utils.logger.log(Level.WARNING, "AboutDialog#actionPerformed", e1);
					}
				}
				
			} else if (ver == UpdateConfig.NO_VERSION_STRING) {
				JOptionPane.showMessageDialog(dialog, "No updates are currently available.");
			} else if (ver.equals(GPD.VERSION)) {
				JOptionPane.showMessageDialog(dialog, "You are already running the latest version.");
			} else {
				// Any other version string differs from GPD.VERSION and is offered as an update.
				// Accepting sets the exit flag and then asks whether to quit now through
				// GPD.shutdown(true). Declining deletes Updater's update XML file.
				int res = JOptionPane.showConfirmDialog(dialog, "Version " + ver + " is available.\nWould you like to update?", "Update Available", JOptionPane.YES_NO_OPTION);
				if (res == JOptionPane.YES_OPTION) {
					GPD.updateOnExit = true;
					res = JOptionPane.showConfirmDialog(dialog, "The update will install when you exit GPD.\n\nWould you like to exit now?", "Update Ready", JOptionPane.YES_NO_OPTION);
					if (res == JOptionPane.YES_OPTION) {
						dialog.setVisible(false);
						GPD.shutdown(true);
					}
				} else {
					Updater.deleteUpdateXmlFile();
				}
			}
		}
	}
}
