/*
 * The program's entry point and main window. With no arguments and a display, main opens the
 * window. Its buttons read the three path fields and either start a JMeroX job in a StartFrame
 * progress window, queue it in JobQueue, or open the merge, cross-link-site, settings and update
 * dialogs. Otherwise main runs one command-line analysis and sets the exit code from whether a
 * non-empty result file exists. Folders listed in tempFolderList are deleted after the window is
 * disposed and after the command-line run.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import Central.Core;
import Central.ProteinCrossLinkSite;
import Central.Result;

import FileHandler.PDBHandler;
import FileHandler.ResultHandler;

import Main.Database;
import Main.JMeroX;
import Main.Merger;
import Main.Update;

/**
 * The main window: the input files, and a button for each job. Also the program's start, with a
 * command-line search when arguments are given.
 */
public class MainMeroXWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * mgfField may hold several paths joined with File.pathSeparator.
	 */
	private final JTextField mgfField = new JTextField(40), databaseField = new JTextField(40),
			settingsField = new JTextField(40);
	/**
	 * Created on first use and replaced once the old queue window has been disposed.
	 */
	private JobQueue queue;

	public MainMeroXWindow() {
		super(getSoftwareName() + " " + StartFrame.getVersion());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				deleteTempFolders();
			}
		});
		JPanel files = new JPanel(new GridLayout(0, 3, 5, 5));
		addFileRow(files, "MGF file(s)", mgfField, new UniversalFilter("MGF peak lists", "mgf"), true);
		addFileRow(files, "Database (FASTA or .zdb)", databaseField, null, false);
		addFileRow(files, "Settings file", settingsField, new UniversalFilter("Settings files", "properties"), false);
		JPanel jobs = new JPanel(new GridLayout(0, 2, 5, 5));
		// Buttons given true also need at least one MGF file; those given false need only a
		// database and settings file.
		addButton(jobs, "Start analysis", true, () -> run("Analysis", false, (j, t) -> j.initiateAnalysis(t, JMeroX.TYPE_STANDARD)));
		addButton(jobs, "Add to job queue", true, this::addToQueue);
		addButton(jobs, "Inclusion list from analysis", true,
				() -> run("Inclusion list", false, (j, t) -> j.initiateAnalysis(t, JMeroX.TYPE_INCLUSION_LIST)));
		addButton(jobs, "All candidate masses (CSV)", false,
				() -> run("Candidates", true, (j, t) -> j.printAllCandidates(t, JMeroX.TYPE_STANDARD)));
		addButton(jobs, "All candidates, detailed (CSV)", false,
				() -> run("Candidates", true, (j, t) -> j.printAllCandidates(t, JMeroX.TYPE_INCLUSION_LIST)));
		addButton(jobs, "All peptides (CSV)", false, () -> run("Peptides", true, (j, t) -> j.printAllPeptides(t, 1)));
		addButton(jobs, "Protein database (.zdb)", false, () -> run("Protein database", true, (j, t) -> j.printAllPeptides(t, 2)));
		addButton(jobs, "Score & FDR settings", false, this::editSettings);
		// These buttons skip the input check.
		addButton(jobs, "Merge results", this::merge);
		addButton(jobs, "Cross-link sites", this::showSites);
		addButton(jobs, "Check for updates", this::checkForUpdates);
		add(files, BorderLayout.NORTH);
		add(jobs, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(null);
	}

	private void addFileRow(JPanel panel, String label, JTextField field, UniversalFilter filter, boolean multiple) {
		field.setName(label);
		panel.add(new JLabel(label));
		panel.add(field);
		JButton button = new JButton("Choose...");
		button.setName(label + "...");
		button.addActionListener(e -> {
			// The chooser opens at the first path in the field.
			JFileChooser fc = new JFileChooser(field.getText().split(File.pathSeparator)[0]);
			fc.setMultiSelectionEnabled(multiple);
			if (filter != null) fc.setFileFilter(filter);
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				// The chosen files replace the field text, joined with File.pathSeparator.
				File[] chosen = multiple ? fc.getSelectedFiles() : new File[] { fc.getSelectedFile() };
				StringBuilder sb = new StringBuilder();
				for (File f : chosen) {
					sb.append(sb.length() > 0 ? File.pathSeparator : "").append(f.getAbsolutePath());
				}
				field.setText(sb.toString());
			}
		});
		panel.add(button);
	}

	private void addButton(JPanel panel, String label, boolean needsSpectra, Runnable action) {
		addButton(panel, label, () -> {
			if (inputsMissing(needsSpectra)) {
				MessageWindow.showMessageDialog("Please choose " + (needsSpectra ? "the MGF file(s), " : "")
						+ "a database and a settings file first.", "Input missing", JOptionPane.WARNING_MESSAGE);
			} else {
				action.run();
			}
		});
	}

	private void addButton(JPanel panel, String label, Runnable action) {
		JButton button = new JButton(label);
		button.addActionListener(e -> action.run());
		panel.add(button);
	}

	/** A file from a chooser, null when cancelled. */
	private File choose(String title, UniversalFilter filter, boolean save) {
		// Starts in the settings file's folder; an empty field gives a null parent, and the
		// chooser then uses its default directory.
		JFileChooser fc = new JFileChooser(new File(settingsField.getText().trim()).getParent());
		fc.setDialogTitle(title);
		fc.setFileFilter(filter);
		int choice = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		return choice == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** Merges two or more result files into one, filtered by score, by FDR or not at all. */
	private void merge() {
		UniversalFilter filter = new UniversalFilter("Result files", "zhrm");
		JFileChooser fc = new JFileChooser(new File(settingsField.getText().trim()).getParent());
		fc.setDialogTitle("Result files to merge");
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(filter);
		// Cancelling, or choosing fewer than two files, ends the merge without a message.
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || fc.getSelectedFiles().length < 2) return;
		File[] chosen = fc.getSelectedFiles();
		// The index of this choice (0 all, 1 score, 2 FDR) is passed on to Merger as the filter
		// type.
		JComboBox<String> type = new JComboBox<>(new String[] { "all results", "score cut-off", "FDR cut-off (%)" });
		JTextField value = new JTextField("0", 8);
		JPanel panel = new JPanel();
		panel.add(type);
		panel.add(value);
		if (JOptionPane.showConfirmDialog(this, panel, "Filter", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		File output = choose("Merged result file", filter, true);
		if (output == null) return;
		String[] files = new String[chosen.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = chosen[i].getAbsolutePath();
		}
		String merged = filter.testFileExtension(output.getAbsolutePath());
		double cutOff;
		try {
			// The number is checked only after the output file has been chosen; a bad value stops
			// the merge there.
			cutOff = Double.parseDouble(value.getText().trim());
		} catch (NumberFormatException e) {
			MessageWindow.showMessageDialog("The value is not a number.", "Filter", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Merger writes its messages here, and done() replaces them with the final line.
		JTextArea msgLabel = new JTextArea(4, 50);
		JFrame frame = new JFrame("Merge results");
		frame.add(msgLabel);
		frame.pack();
		frame.setVisible(true);
		// The merge runs off the event thread; done() runs back on it.
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				Merger.mergeResults(merged, files, type.getSelectedIndex(), cutOff, msgLabel);
				return null;
			}

			@Override
			protected void done() {
				msgLabel.setText("Merged into " + merged);
			}
		}.execute();
	}

	/** Shows the unique cross-link sites of a result file, with distances in a PDB structure. */
	private void showSites() {
		File result = choose("Result file", new UniversalFilter("Result files", "zhrm"), false);
		if (result == null) return;
		try {
			ArrayList<Result> results = ResultHandler.loadResult(result.getAbsolutePath(), new Database(true), true);
			if (JOptionPane.showConfirmDialog(this, "Load a PDB structure for distances?", "Cross-link sites",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				File pdb = choose("PDB structure", new UniversalFilter("PDB files", "pdb"), false);
				if (pdb != null) PDBHandler.load(pdb.getAbsolutePath());
			}
			DefaultTableModel table = new DefaultTableModel(new String[] { "protein 1", "site 1", "protein 2", "site 2",
					"max score", "frequency", "intra-protein", "distance (A)" }, 0);
			for (ProteinCrossLinkSite site : ProteinCrossLinkSite.getUniqueSites(results)) {
				PDBHandler.LinkCombination link = site.getShortestDistance();
				table.addRow(new Object[] { site.getProtein1(), site.getSite1(), site.getProtein2(), site.getSite2(),
						site.getMaxScore(), site.getFrequency(), site.isIntraProtein(),
						link == null ? "" : Core.doubleToString(link.getDistance(), 1) });
			}
			JFrame frame = new JFrame("Cross-link sites - " + result.getName());
			frame.add(new JScrollPane(new JTable(table)));
			frame.pack();
			frame.setVisible(true);
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error reading " + result, e);
		}
	}

	/** Asks the update server whether a newer version is available. */
	private void checkForUpdates() {
		try {
			// A result of 0 is shown as up to date; any other value offers the server version.
			if (Update.check() == 0) {
				MessageWindow.showMessageDialog(getSoftwareName() + " " + StartFrame.getVersion() + " is up to date.",
						"Update", JOptionPane.INFORMATION_MESSAGE);
			} else {
				MessageWindow.showMessageDialog("Version " + Update.getServerVersion() + " is available at "
						+ Update.getDownloadSite(), "Update", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			// Any failure, not only a network one, ends up in this message.
			MessageWindow.showMessageDialog("The update server could not be reached: " + e, "Update",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private File[] massFiles() {
		ArrayList<File> files = new ArrayList<>();
		// Blank pieces are dropped, so "a.mgf;;b.mgf" with ';' as separator gives two files.
		for (String path : mgfField.getText().split(File.pathSeparator)) {
			if (!path.isBlank()) files.add(new File(path.trim()));
		}
		return files.toArray(new File[0]);
	}

	private boolean inputsMissing(boolean needsSpectra) {
		// The database and settings must be existing files, and so must every listed MGF path.
		boolean missing = !new File(databaseField.getText().trim()).isFile() || !new File(settingsField.getText().trim()).isFile();
		for (File f : massFiles()) {
			missing |= !f.isFile();
		}
		// Jobs that need spectra also fail the check when no MGF is listed.
		return missing || (needsSpectra && massFiles().length == 0);
	}

	/** Runs a job of JMeroX in a progress window; lists: JMeroX without result file. */
	private void run(String title, boolean lists, BiConsumer<JMeroX, StartFrame.ProgressBar.Task> job) {
		File[] files = massFiles();
		// With no MGF files, null is passed instead of an empty array.
		JMeroX jmerox = new JMeroX(JMeroX.MODE_STANDARD, files.length > 0 ? files : null,
				databaseField.getText().trim(), settingsField.getText().trim(), lists);
		new StartFrame(title).start(jmerox, task -> job.accept(jmerox, task));
	}

	private void addToQueue() {
		// A disposed queue window is not reused; a new one starts with an empty list.
		if (queue == null || !queue.isDisplayable()) queue = new JobQueue();
		queue.addJob(massFiles(), databaseField.getText().trim(), settingsField.getText().trim());
		queue.setVisible(true);
	}

	private void editSettings() {
		new SettingsWindow(this, settingsField.getText().trim()).setVisible(true);
	}

	/**
	 * Other code adds its temp folders here so they can be removed at the end.
	 */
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
			// Reverse order puts children before their parents, so dir/a is deleted before dir;
			// failures are skipped so as much as possible is removed.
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
		// Loops over a copy so the list can change while deleting.
		for (Path p : new ArrayList<>(tempFolderList))
			delete(p);
	}

	public static void main(String[] args) {
		if (args.length == 0 && !GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(() -> {
				MainMeroXWindow frame = new MainMeroXWindow();
				frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
				frame.setVisible(true);
			});
			return;
		}
		// Fewer than four arguments: usage message and exit code 2.
		if (args.length < 4) {
			System.err.println("Usage: SETTINGS DATABASE RESULT.zhrm MGF [MGF...]");
			System.exit(2);
		}
		MessageWindow.commandLine = true;
		// args[0] is the settings file, args[1] the database, args[2] the result file and the rest
		// are MGF files; five arguments give two MGF files.
		File[] mgfFiles = new File[args.length - 3];
		for (int i = 0; i < args.length; i++) {
			// The result file is not checked because it does not have to exist yet.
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
			// The constructor takes the database before the settings, the reverse of the argument
			// order.
			JMeroX j = new JMeroX(JMeroX.MODE_COMMANDLINE, mgfFiles, args[1], args[0], resultPath);
			j.initiateAnalysis(null, JMeroX.TYPE_STANDARD); // return value is not reliable
		} catch (Exception e) {
			System.err.println("Error during analysis: " + e);
		}
		deleteTempFolders();
		File result = new File(resultPath);
		// Exit code 0 only when a non-empty result file exists, whatever the analysis returned or
		// threw; otherwise 1.
		if (result.isFile() && result.length() > 0)
			System.exit(0);
		System.err.println("No result file written");
		System.exit(1);
	}
}
