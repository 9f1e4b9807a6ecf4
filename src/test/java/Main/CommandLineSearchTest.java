/*
 * Writes a light DSBU cross-link spectrum and a noise spectrum, runs the search in a new JVM
 * limited to one processor, and checks the rank-1 line of the cross-link, its sites, score and
 * q-value, and the other entries of the output zip.
 */
package Main;

import static Main.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line search as a user does, in its own JVM.
 */
class CommandLineSearchTest {

	@Test
	void commandLineSearchFindsTheCrossLinkAndNotTheNoise(@TempDir Path dir) throws Exception {
		// The six-argument overload builds the cross-link with plain DSBU and no linker fragment
		// peaks.
		Path mgf = Files.writeString(dir.resolve("spectra.mgf"), crossLinkSpectrum("xl", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, 1)
				+ spectrum("noise", 812.4321, 3, new ArrayList<>(), 2));
		Path result = dir.resolve("out.zhrm");
		// on a single processor, as a small machine has
		assertEquals(0, runOn(1, new File("settings/DSBU_trypsin.properties").getAbsolutePath(), fasta(dir).toString(),
				result.toString(), mgf.toString()));
		try (ZipFile zip = new ZipFile(result.toFile())) {
			String[] lines = entry(zip, "results.txt").split("\n");
			String[] best = null;
			for (String line : lines) {
				String[] f = line.split("\t");
				// Checked on every line, so the noise spectrum may not appear at any rank.
				assertTrue(!f[4].equals("noise"), "noise spectrum gives no result");
				if (f[4].equals("xl") && f[3].equals("1")) best = f;
			}
			assertNotNull(best, "rank 1 result of the cross-link spectrum");
			assertEquals("[HGTVVLTALGGILKK]", best[11]);
			assertEquals("[LIFAGKQLEDGR]", best[16]);
			String bestPos = best[21].split(";")[Integer.parseInt(best[22])];
			assertTrue(bestPos.contains("K14,K6"), bestPos);
			assertTrue(Double.parseDouble(best[1]) > 10, "score above the cut-off");
			assertTrue(Double.parseDouble(best[2]) >= 0, "q-value");
			assertNotNull(zip.getEntry("spectra/" + best[5] + ".mgf"));
			// The FASTA splits myoglobin over two lines, so this length holds only if they are
			// joined.
			assertTrue(entry(zip, "proteinLengths.txt").contains("MYG;153"));
			// entry fails the test when a name is missing; the contents are not checked.
			for (String name : new String[] { "decoy_2.txt", "settings.properties", "report.txt" }) {
				entry(zip, name);
			}
		}
	}
}
