package GUI;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/** Shows errors and messages as dialogs, or on the console for headless and command-line runs. */
public class MessageWindow {

	/** Set by main for command-line runs; messages then go to the console. */
	public static boolean commandLine = false;

	/**
	 * Dialogs are skipped when requested or when no display exists, since JOptionPane cannot open
	 * one headless.
	 */
	private static boolean console() {
		return commandLine || GraphicsEnvironment.isHeadless();
	}

	public static void showErrorDialog(String message, Exception e) {
		String text = message + (e == null ? "" : " " + e);
		// Errors are always printed, even when a dialog is shown as well.
		System.err.println(text);
		if (!console())
			JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessageDialog(String message, String title, int type) {
		// Error-type messages go to stderr and all others to stdout.
		if (console())
			(type == JOptionPane.ERROR_MESSAGE ? System.err : System.out).println(title + ": " + message);
		else
			JOptionPane.showMessageDialog(null, message, title, type);
	}
}
