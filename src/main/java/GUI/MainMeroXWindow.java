package GUI;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import Main.JMeroX;

/** Main window (minimal for now) and program entry point, including the command-line search. */
public class MainMeroXWindow {

	public static ArrayList<Path> tempFolderList = new ArrayList<>();

	public static String getSoftwareName() {
		return "JMeroX";
	}

	/** Deletes a file or a folder recursively; a missing file is fine; never throws. */
	public static void delete(File f) {
		if (f != null)
			delete(f.toPath());
	}

	public static void delete(Path p) {
		if (p == null || !Files.exists(p))
			return;
		try (Stream<Path> walk = Files.walk(p)) {
			walk.sorted(Comparator.reverseOrder()).forEach(q -> {
				try {
					Files.deleteIfExists(q);
				} catch (Exception e) {
					// ignore, delete as much as possible
				}
			});
		} catch (Exception e) {
			// never throws
		}
	}

	private static void deleteTempFolders() {
		for (Path p : new ArrayList<>(tempFolderList))
			delete(p);
	}

	public static void main(String[] args) {
		if (args.length == 0 && !GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(() -> {
				JFrame frame = new JFrame(getSoftwareName() + " " + StartFrame.getVersion());
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						deleteTempFolders();
						System.exit(0);
					}
				});
				frame.setSize(800, 600);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
			return;
		}
		if (args.length < 4) {
			System.err.println("Usage: SETTINGS DATABASE RESULT.zhrm MGF [MGF...]");
			System.exit(2);
		}
		MessageWindow.commandLine = true;
		File[] mgfFiles = new File[args.length - 3];
		for (int i = 0; i < args.length; i++) {
			if (i == 2)
				continue;
			File f = new File(args[i]);
			if (!f.isFile() || !f.canRead()) {
				System.err.println("File not found or not readable: " + args[i]);
				System.exit(1);
			}
			if (i > 2)
				mgfFiles[i - 3] = f;
		}
		String resultPath = new File(args[2]).getAbsolutePath();
		try {
			JMeroX j = new JMeroX(JMeroX.MODE_COMMANDLINE, mgfFiles, args[1], args[0], resultPath);
			j.initiateAnalysis(null, JMeroX.TYPE_STANDARD); // return value is not reliable
		} catch (Exception e) {
			System.err.println("Error during analysis: " + e);
		}
		deleteTempFolders();
		File result = new File(resultPath);
		if (result.isFile() && result.length() > 0)
			System.exit(0);
		System.err.println("No result file written");
		System.exit(1);
	}
}
