/*
 * Checks three tools of the main window on real search results: merging .zhrm archives with a
 * score filter, the table of unique cross-link sites with distances from a PDB file, and the
 * update check against a local HTTP process. Results come from search, which runs the command-line
 * search on the test FASTA with extra settings lines appended to the DSBU/trypsin settings. The
 * window steps reuse the helpers of MainWindowTest.
 */
package GUI;

import static GUI.MainWindowTest.choose;
import static GUI.MainWindowTest.click;
import static GUI.MainWindowTest.find;
import static GUI.MainWindowTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FileHandler.ResultHandler;

import Main.Database;
import Main.Merger;
import Main.TestData;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Merging result files, the unique cross-link sites with PDB distances, and the update check,
 * each from the main window.
 */
class ResultToolsTest {

	@TempDir
	Path dir;
	MainMeroXWindow window;

	@BeforeEach
	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> window = new MainMeroXWindow());
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** A search from the command line on the given spectra. */
	Path search(String name, String settings, String mgf) throws Exception {
		Path result = dir.resolve(name + ".zhrm");
		Path settingsFile = Files.writeString(dir.resolve(name + ".properties"),
				Files.readString(Path.of("settings/DSBU_trypsin.properties")) + settings);
		// The run must return 0. Settings, MGF and result are named after the search, so several
		// searches in one test do not overwrite each other.
		assertEquals(0, TestData.run(settingsFile.toString(), TestData.fasta(dir).toString(), result.toString(),
				Files.writeString(dir.resolve(name + ".mgf"), mgf).toString()));
		return result;
	}

	static String message() throws Exception {
		JOptionPane pane = waitFor(c -> c instanceof JOptionPane);
		// The dialog is disposed before the text is returned, so a following call waits for a new
		// pane rather than finding this one.
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
		return pane.getMessage().toString();
	}

	@Test
	void mergeKeepsWhatPassesTheScoreCutOffAndSkipsOtherFiles() throws Exception {
		String xl = TestData.crossLinkSpectrum("xl", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, 1);
		// junk.zhrm is not a zip archive; the merge must skip it and still merge a and b.
		Path a = search("a", "", xl), b = search("b", "", xl), junk = Files.writeString(dir.resolve("junk.zhrm"), "no zip");
		click(window, "Merge results");
		JFileChooser chooser = waitFor(c -> c instanceof JFileChooser);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new java.io.File[] { a.toFile(), b.toFile(), junk.toFile() });
			chooser.approveSelection();
		});
		JComboBox<?> type = waitFor(c -> c instanceof JComboBox);
		JDialog filter = (JDialog) SwingUtilities.getWindowAncestor(type);
		SwingUtilities.invokeAndWait(() -> {
			// Filter type index 1 with the value 100 must leave only results whose score column is
			// at least 100, as the loop below checks.
			type.setSelectedIndex(1);
			((JTextField) find(filter, c -> c instanceof JTextField)).setText("100");
		});
		click(filter, "OK");
		choose(dir.resolve("merged"));
		waitFor(c -> c instanceof JTextArea && ((JTextArea) c).getText().startsWith("Merged into"));
		Path merged = dir.resolve("merged.zhrm");
		assertEquals(2, ResultHandler.loadResult(merged.toString(), new Database(true), false).size());
		try (ZipFile zip = new ZipFile(merged.toFile())) {
			String[] results = TestData.entry(zip, "results.txt").trim().split("\n");
			assertEquals(2, results.length);
			for (String line : results) {
				String[] f = line.split("\t");
				assertTrue(Double.parseDouble(f[1]) >= 100);
				// Every kept result must carry its spectrum as an entry named after its sixth
				// column.
				assertTrue(zip.getEntry("spectra/" + f[5] + ".mgf") != null);
			}
			// MYG;153 must appear twice in proteinLengths.txt; splitting on it yields one piece
			// more than its occurrences.
			assertEquals(2, TestData.entry(zip, "proteinLengths.txt").split("MYG;153").length - 1);
			TestData.entry(zip, "decoy_2.txt");
			TestData.entry(zip, "settings.properties");
		}

		// by FDR: results without a q-value (-1) are kept only at a score above the decoy cut-off
		Path unscored = dir.resolve("unscored.zhrm"), byFdr = dir.resolve("fdr.zhrm");
		try (ZipFile zip = new ZipFile(a.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(unscored))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				out.putNextEntry(new ZipEntry(entry.getName()));
				// Rewrites each line that starts with a number so that its second column becomes 0
				// and its third -1.0, giving a copy of a's hits without a q-value.
				out.write(TestData.entry(zip, entry.getName()).replaceAll("(?m)^(\\d+)\t\\d+\t[^\t]+", "$1\t0\t-1.0").getBytes());
			}
		}
		Merger.mergeResults(byFdr.toString(), new String[] { a.toString(), unscored.toString() }, 2, 5, new JTextArea());
		// The FDR merge must keep exactly as many results as a alone, so none of the unscored
		// copies passes.
		assertEquals(ResultHandler.loadResult(a.toString(), new Database(true), false).size(),
				ResultHandler.loadResult(byFdr.toString(), new Database(true), false).size());
	}

	@Test
	void uniqueSitesWithFrequencyAndDistance() throws Exception {
		// onlySaveBestResults keeps one result per spectrum. Two spectra share the UBIQ–MYG link
		// and one links two UBIQ lysines, giving two unique sites.
		Path result = search("sites", "onlySaveBestResults=true\n",
				TestData.crossLinkSpectrum("xl1", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, 1)
						+ TestData.crossLinkSpectrum("xl2", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, 2)
						+ TestData.crossLinkSpectrum("ub", "TLTGKTITLEVEPSDTIENVK", 5, "TLSDYNIQKESTLHLVLR", 9, 3));
		Path pdb = Files.writeString(dir.resolve("ubiquitin.pdb"),
				"ATOM      1  CA  LYS A  11       0.000   0.000   0.000  1.00  0.00           C\n"
						+ "ATOM      2  CA  LYS A  63       3.000   4.000  12.000  1.00  0.00           C\n");
		click(window, "Cross-link sites");
		choose(result);
		JOptionPane question = waitFor(c -> c instanceof JOptionPane);
		// Yes answers the question that comes before the PDB file chooser.
		click(SwingUtilities.getWindowAncestor(question), "Yes");
		choose(pdb);
		JTable table = waitFor(c -> c instanceof JTable);
		assertEquals(2, table.getRowCount());
		for (int row = 0; row < 2; row++) {
			String site = table.getValueAt(row, 0) + "(" + table.getValueAt(row, 1) + ") " + table.getValueAt(row, 2) + "("
					+ table.getValueAt(row, 3) + ")";
			if (site.equals("UBIQ(11) UBIQ(63)")) {
				assertEquals(1, table.getValueAt(row, 5));
				assertEquals(true, table.getValueAt(row, 6));
				// The two CA atoms lie sqrt(3² + 4² + 12²) = sqrt(169) = 13 apart, shown as 13.0.
				assertEquals("13.0", table.getValueAt(row, 7));
			} else {
				assertEquals("UBIQ(48) MYG(77)", site);
				assertEquals(2, table.getValueAt(row, 5));
			}
		}
	}

	@Test
	void updateCheckThroughTheStandInServer() throws Exception {
		int port;
		// A server socket on port 0 takes a free port from the system; it is closed again so the
		// separate process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path version = Files.writeString(dir.resolve("version.txt"), "1.2.0\nhttps://downloads.example/jmerox\n");
		// The server is a separate Java process run from a source file and given the port and the
		// version file. Rewriting that file changes the next answer, as the second check shows.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/UpdateServer.java", "" + port, version.toString()).redirectErrorStream(true).start();
		try {
			// Reading one line of its output waits until the process has started before the first
			// check.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("http.proxyHost", "127.0.0.1");
			// The standard http.proxyHost and http.proxyPort properties send this JVM's plain HTTP
			// requests through the local process.
			System.setProperty("http.proxyPort", "" + port);
			click(window, "Check for updates");
			assertEquals("Version 1.2.0 is available at https://downloads.example/jmerox", message());
			Files.writeString(version, "1.0.0\nhttps://downloads.example/jmerox\n");
			click(window, "Check for updates");
			assertTrue(message().endsWith("is up to date."));
			// Once the process is stopped, the third check must report that the server could not
			// be reached.
			server.destroy();
			server.waitFor();
			click(window, "Check for updates");
			assertTrue(message().startsWith("The update server could not be reached"));
		} finally {
			// Clearing the proxy properties in finally keeps them from affecting other tests in
			// this JVM, even when an assertion fails.
			server.destroy();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
