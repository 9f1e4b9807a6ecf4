/*
 * A modal dialog that loads a settings file into the program-wide static Settings and shows one
 * FDRPanel tab. On OK it copies the panel's values into Settings through its setters and writes
 * the file back. Cancel only closes the dialog, and Settings keeps what was loaded from the file
 * when the dialog opened.
 */
package GUI;

import Main.Settings;

import java.awt.BorderLayout;
import java.awt.Frame;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The settings window: the Score & FDR tab of a settings file; OK saves it.
 */
public class SettingsWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	public SettingsWindow(Frame owner, String settingsFile) {
		super(owner, "Settings - " + settingsFile, true);
		// This replaces the static Settings state for the whole program, not just for this dialog.
		// If the file cannot be read, the properties loaded before stay in place and an error is
		// shown.
		Settings.load(settingsFile);
		FDRPanel fdrPanel = new FDRPanel();
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(fdrPanel.getTitle(), fdrPanel);
		JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
		ok.addActionListener(e -> {
			// The setters only change the in-memory properties, and nothing reaches the file until
			// the save below. getOneWrongDecoy feeds mixedTargetDecoy, and getShowBestResults
			// feeds onlySaveBestResults.
			Settings.setApplyFdr(fdrPanel.getApplyFdr());
			Settings.setFdrCutOff(fdrPanel.getFdrCutOff());
			Settings.setScoreCutOff(fdrPanel.getScoreCutOff());
			Settings.setScoreDepth(fdrPanel.getScoreSetting());
			Settings.setPreScoreLimit(fdrPanel.getPreScoreLimit());
			Settings.setIncludeInternalFragments(fdrPanel.getIncludeInternalFragments());
			Settings.setIncludeCrap(fdrPanel.getIncludeCrap());
			Settings.setMixedTargetDecoy(fdrPanel.getOneWrongDecoy());
			Settings.setPerformDecoy(fdrPanel.getPerformDecoy());
			Settings.setDecoyType(fdrPanel.getDecoyType());
			Settings.setOnlySaveBestResults(fdrPanel.getShowBestResults());
			try {
				// The dialog is disposed only after a successful save, so a failed write shows the
				// error and leaves the dialog open for another try.
				Settings.save(settingsFile);
				dispose();
			} catch (Exception ex) {
				MessageWindow.showErrorDialog("Error saving settings file " + settingsFile, ex);
			}
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		add(tabs, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}
}
