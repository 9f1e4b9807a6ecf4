/*
 * Drives the main window as a user would. Each test fills the three path fields, presses a button
 * by its label, answers any file chooser, waits for the progress frame whose title ends in
 * "finished", and then checks the files the job wrote. The static helpers find, waitFor, click and
 * choose search the component trees of all open windows, and ResultToolsTest reuses them. Each
 * test gets a fresh window, a temporary folder holding a FASTA file, and its own copy of the
 * settings. All windows are disposed afterwards.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the main window, run through its controls under Xvfb; file choosers are answered
 * here.
 */
class MainWindowTest {

	@TempDir
	Path dir;
	MainMeroXWindow window;
	Path fasta, settings;

	@BeforeEach
	void open() throws Exception {
		fasta = Main.TestData.fasta(dir);
		// The settings are copied into the temporary folder because the score dialog test saves
		// into this file, so the file under settings/ stays unchanged.
		settings = Files.copy(Path.of("settings/DSBU_trypsin.properties"), dir.resolve("s.properties"));
		SwingUtilities.invokeAndWait(() -> window = new MainMeroXWindow());
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposing every window, dialogs and progress frames included, keeps a window left
			// open by a failed test from being found by the next test's waitFor.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Predicate<Component> test) {
		for (Component c : root.getComponents()) {
			if (test.test(c)) return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	static <T extends Component> T waitFor(Predicate<Component> test) throws Exception {
		// 1200 rounds of 50 ms give a limit of about 60 seconds. Windows that are not showing are
		// skipped, so disposed frames are not matched.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, test) : null;
				if (found != null) return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown");
	}

	static void click(Container root, String text) throws Exception {
		AbstractButton button = find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
		// A click that opens a modal dialog does not return until the dialog closes, and with
		// invokeAndWait that would block the test thread that has to answer it. When no button has
		// this text, find returns null and the bound method reference throws a
		// NullPointerException here.
		SwingUtilities.invokeLater(button::doClick);
	}

	void inputs(Path mgf, Path database) throws Exception {
		// The fields are found by their component names, not their labels. A null MGF path leaves
		// that field empty for jobs that need only the database.
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) find(window, c -> "MGF file(s)".equals(c.getName()))).setText(mgf == null ? "" : mgf.toString());
			((JTextField) find(window, c -> "Database (FASTA or .zdb)".equals(c.getName()))).setText(database.toString());
			((JTextField) find(window, c -> "Settings file".equals(c.getName()))).setText(settings.toString());
		});
	}

	/** Answers the next file chooser with this file. */
	static void choose(Path file) throws Exception {
		JFileChooser chooser = waitFor(c -> c instanceof JFileChooser);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
	}

	/** Waits for the progress window to finish and returns its text. */
	static String finished() throws Exception {
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows()) {
				// Only a progress frame whose title ends with "finished" counts. It is disposed
				// once its text is read, so the next call waits for the next job's frame instead
				// of returning this one again.
				if (w instanceof StartFrame && w.isShowing() && ((StartFrame) w).getTitle().endsWith("finished")) {
					String text = ((JTextArea) find((StartFrame) w, c -> c instanceof JTextArea)).getText();
					w.dispose();
					return text;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("job did not finish");
	}

	Path mgf(String name, int copies) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < copies; i++) {
			sb.append(Main.TestData.crossLinkSpectrum("xl" + i, "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, i));
		}
		// Each MGF gets its own subfolder, so the spectra.zhrm written next to it does not clash
		// with another job's result.
		Files.createDirectories(dir.resolve(name));
		return Files.writeString(dir.resolve(name).resolve("spectra.mgf"), sb);
	}

	static String results(Path zhrm) throws Exception {
		try (ZipFile zip = new ZipFile(zhrm.toFile())) {
			return Main.TestData.entry(zip, "results.txt");
		}
	}

	@Test
	void standardRunWritesResultNextToMgf() throws Exception {
		inputs(mgf("a", 1), fasta);
		click(window, "Start analysis");
		finished();
		assertTrue(results(dir.resolve("a/spectra.zhrm")).contains("[HGTVVLTALGGILKK]"));
	}

	@Test
	void stopSavesWhatWasFound() throws Exception {
		// 3000 spectra keep the job running long enough to press Stop once the progress text
		// reports compared spectra. The stopped job must still save a partial result, more than 0
		// and fewer than 3000 lines.
		inputs(mgf("a", 3000), fasta);
		click(window, "Start analysis");
		JTextArea progress = waitFor(c -> c instanceof JTextArea && ((JTextArea) c).getText().contains("spectra compared"));
		click(SwingUtilities.getWindowAncestor(progress), "Stop");
		finished();
		int found = results(dir.resolve("a/spectra.zhrm")).split("\n").length;
		assertTrue(found > 0 && found < 3000, found + " results");
	}

	@Test
	void batchQueueRunsEachJob() throws Exception {
		inputs(mgf("a", 1), fasta);
		click(window, "Add to job queue");
		JList<?> list = waitFor(c -> c instanceof JList && ((JList<?>) c).getModel().getSize() == 1);
		inputs(mgf("b", 1), fasta);
		click(window, "Add to job queue");
		// Comparing with the list found before keeps polling that same list until the second job
		// has been added.
		waitFor(c -> c == list && list.getModel().getSize() == 2);
		click(SwingUtilities.getWindowAncestor(list), "Run");
		// The second entry starting with "done" means both queued jobs have run.
		waitFor(c -> c == list && list.getModel().getElementAt(1).toString().startsWith("done"));
		assertTrue(results(dir.resolve("a/spectra.zhrm")).contains("[LIFAGKQLEDGR]"));
		assertTrue(results(dir.resolve("b/spectra.zhrm")).contains("[LIFAGKQLEDGR]"));
	}

	@Test
	void inclusionListAndCandidateLists() throws Exception {
		inputs(mgf("a", 1), fasta);
		click(window, "Inclusion list from analysis");
		// The chosen name has no extension, and the asserted inclusion.csv shows that .csv is
		// added.
		choose(dir.resolve("inclusion"));
		finished();
		List<String> inclusion = Files.readAllLines(dir.resolve("inclusion.csv"));
		assertEquals("M,z range", inclusion.get(0));
		assertTrue(inclusion.stream().anyMatch(l -> l.startsWith("3078.77")), inclusion.toString());

		click(window, "All candidate masses (CSV)");
		choose(dir.resolve("masses.csv"));
		finished();
		List<String> masses = Files.readAllLines(dir.resolve("masses.csv"));
		assertEquals("M,z range", masses.get(0));
		assertTrue(masses.size() > 100);

		click(window, "All candidates, detailed (CSV)");
		choose(dir.resolve("list.csv"));
		finished();
		List<String> list = Files.readAllLines(dir.resolve("list.csv"));
		assertEquals(Molecules.Peptide.toListHeader(), list.get(0));
		assertTrue(list.stream().anyMatch(l -> l.contains("[HGTVVLTALGGILKK];64-78;[LIFAGKQLEDGR];43-54")), list.get(1));
	}

	@Test
	void peptideListAndProteinDatabaseThatASearchReads() throws Exception {
		inputs(null, fasta);
		click(window, "All peptides (CSV)");
		choose(dir.resolve("peptides.csv"));
		finished();
		assertTrue(Files.readString(dir.resolve("peptides.csv")).contains(";[LIFAGKQLEDGR];0;UBIQ;43-54"));

		click(window, "Protein database (.zdb)");
		choose(dir.resolve("proteins"));
		finished();
		// The exported .zdb replaces the FASTA as the database of a search, which must find the
		// same pair.
		inputs(mgf("a", 1), dir.resolve("proteins.zdb"));
		click(window, "Start analysis");
		finished();
		assertTrue(results(dir.resolve("a/spectra.zhrm")).contains("[HGTVVLTALGGILKK]"));
	}

	@Test
	void scoreSettingsAreSavedAndUsedByTheNextRun() throws Exception {
		inputs(mgf("a", 1), fasta);
		click(window, "Score & FDR settings");
		JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(waitFor(c -> c instanceof FDRPanel));
		List<JTextField> fields = new ArrayList<>();
		// Collects every text field: add returns true, so the negated predicate never matches and
		// find walks the whole dialog, adding fields in component order.
		find(dialog, c -> c instanceof JTextField && !fields.add((JTextField) c));
		// The third field is the one the assertion below ties to scoreCutOff. 1000 leaves the next
		// run with an empty results.txt.
		SwingUtilities.invokeAndWait(() -> fields.get(2).setText("1000"));
		click(dialog, "OK");
		while (dialog.isShowing()) Thread.sleep(50);
		assertTrue(Files.readString(settings).contains("scoreCutOff=1000.0"));
		click(window, "Start analysis");
		finished();
		assertEquals("", results(dir.resolve("a/spectra.zhrm")).trim());
	}

	@Test
	void missingInputGetsAMessageAndClosingDeletesTempFolders() throws Exception {
		click(window, "Start analysis");
		JDialog message = (JDialog) SwingUtilities.getWindowAncestor(waitFor(c -> c instanceof javax.swing.JOptionPane));
		// Expects the dialog title "Input missing". The pane's message is shown only when the
		// assertion fails.
		assertEquals("Input missing", message.getTitle(), ((javax.swing.JOptionPane) find(message, c -> c instanceof javax.swing.JOptionPane)).getMessage().toString());
		SwingUtilities.invokeAndWait(message::dispose);
		Path temp = Files.createDirectories(dir.resolve("temp/x"));
		// A folder registered in tempFolderList must be deleted when the main window is disposed.
		// The loop waits up to 100 × 50 ms = 5 s for that.
		MainMeroXWindow.tempFolderList.add(temp);
		SwingUtilities.invokeAndWait(window::dispose);
		for (int i = 0; i < 100 && Files.exists(temp); i++) Thread.sleep(50);
		assertFalse(Files.exists(temp));
		assertNotNull(dir);
	}
}
