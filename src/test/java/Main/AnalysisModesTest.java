/*
 * Builds one MGF of seven synthetic spectra, runs the command-line search on it in a new JVM for
 * each analysis mode, and keeps the rank-1 line of each spectrum from results.txt in the output
 * zip. Every mode must find the light, heavy, isotope-shifted and recalibrated cross-link and
 * nothing for noise, and modes 0 and 1 must also report the dead end and the intrapeptidal link. A
 * second test calls Spectrum's doublet and trigger search directly on hand-built peaks after
 * loading the default settings.
 */
package Main;

import static Main.TestData.DSBU;
import static Main.TestData.PROTON;
import static Main.TestData.WATER;
import static Main.TestData.crossLinkSpectrum;
import static Main.TestData.ions;
import static Main.TestData.residues;
import static Main.TestData.spectrum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Central.Spectrum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The four analysis modes, run from the command line with a linker that has a heavy form, on
 * spectra of a cross-link (light, heavy, and with the precursor picked one 13C peak too high), a
 * dead end, an intrapeptidal link and noise.
 */
class AnalysisModesTest {

	/**
	 * HEAVY adds nine times C13, the 13C-12C mass difference, to DSBU, matching the nine Cx atoms
	 * of heavyComposition below.
	 */
	static final double BU = 85.052764, BUUR = 111.032028, C13 = 1.0033548, HEAVY = DSBU + 9 * C13;
	/**
	 * The heavy Bu and BuUr fragments gain four and five C13, matching Cx4H7NO and Cx5H5NO2.
	 */
	static final double[] LIGHT_FRAGMENTS = { BU, BUUR }, HEAVY_FRAGMENTS = { BU + 4 * C13, BUUR + 5 * C13 };
	/**
	 * Written with escaped line breaks, which search turns into real ones before writing the
	 * settings file.
	 */
	static final String HEAVY_SETTINGS = "crosslinker.heavyComposition=Cx9H14N4O3\\ncrosslinker.heavyRetention=2\\n"
			+ "crosslinker.heavyFragmentsSite1=Bu:Cx4H7NO:true;BuUr:Cx5H5NO2:true\\n"
			+ "crosslinker.heavyFragmentsSite2=Bu:Cx4H7NO:true;BuUr:Cx5H5NO2:true\\n";

	/** Best (rank 1) result line of each scan. */
	static Map<String, String[]> search(Path dir, int mode) throws Exception {
		String pep = "TLTGKTITLEVEPSDTIENVKAK", deadEnd = "LIFAGKQLEDGR";
		StringBuilder mgf = new StringBuilder();
		mgf.append(crossLinkSpectrum("xl", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, DSBU, LIGHT_FRAGMENTS, 0, 1));
		mgf.append(crossLinkSpectrum("heavy", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, HEAVY, HEAVY_FRAGMENTS, 0, 2));
		// C13 / 3 at charge 3 moves the precursor by one 13C peak in mass, which isotopicDev=1 is
		// set for.
		mgf.append(crossLinkSpectrum("shifted", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, DSBU, LIGHT_FRAGMENTS, C13 / 3, 3));
		// precursor 13 ppm high, 8 ppm off after the MS1 recalibration of 5 ppm
		mgf.append(crossLinkSpectrum("recal", "LIFAGKQLEDGR", 6, "HGTVVLTALGGILKK", 14, DSBU, LIGHT_FRAGMENTS, 0.01335, 7));
		// Dead end at charge 2: peptide with water, plus the linker, plus a second water for the
		// free end; ions holding K6 carry DSBU + WATER.
		mgf.append(spectrum("deadend", (residues(deadEnd) + 2 * WATER + DSBU + 2 * PROTON) / 2, 2,
				ions(deadEnd, new int[] { 6 }, DSBU + WATER, LIGHT_FRAGMENTS), 4));
		// Intrapeptidal link between K5 and K21: one water only, ions holding both sites carry the
		// whole DSBU, and ions holding one show the Bu and BuUr fragments.
		mgf.append(spectrum("intra", (residues(pep) + WATER + DSBU + 2 * PROTON) / 2, 2,
				ions(pep, new int[] { 5, 21 }, DSBU, LIGHT_FRAGMENTS), 5));
		// An empty list still gets the 40 random peaks of spectrum, so this is noise only.
		mgf.append(spectrum("noise", 1026.931, 3, new ArrayList<>(), 6));
		Path settings = dir.resolve("settings.properties");
		// saveSpectraToTemp is needed for the spectra/ entries checked below, and
		// ms1Recalibration=5 is the 5 ppm the recal spectrum relies on.
		Files.writeString(settings, Files.readString(Path.of("settings/DSBU_trypsin.properties"))
				+ HEAVY_SETTINGS.replace("\\n", "\n") + "analysisMode=" + mode + "\nisotopicDev=1\ncorrectPrecursorMasses=true\n"
				+ "ms1Recalibration=5\nsaveSpectraToTemp=true\n");
		Path result = dir.resolve("out.zhrm");
		// an isomer of HGTVVLTALGGILKK (H and G swapped) comes later in the database
		Path fasta = Files.writeString(TestData.fasta(dir), ">ISO isomer\nKGHTVVLTALGGILKKE\n", StandardOpenOption.APPEND);
		assertEquals(0, TestData.run(settings.toString(), fasta.toString(),
				result.toString(), Files.writeString(dir.resolve("s.mgf"), mgf).toString()));
		Map<String, String[]> best = new HashMap<>();
		try (ZipFile zip = new ZipFile(result.toFile())) {
			for (String line : TestData.entry(zip, "results.txt").split("\n")) {
				String[] f = line.split("\t");
				// Field 3 is the rank and field 4 the title, so one rank-1 line is kept per
				// spectrum.
				if (f.length > 20 && f[3].equals("1")) best.put(f[4], f);
				// Runs for every line, not only rank 1, so each reported spectrum must be saved
				// under its field 5.
				assertNotNull(zip.getEntry("spectra/" + f[5] + ".mgf"), "spectrum of " + f[4]);
			}
		}
		return best;
	}

	/**
	 * Field 21 holds semicolon-separated site lists and field 22 the index of the best; "a;b" with
	 * 1 gives "b".
	 */
	static String bestSites(String[] f) {
		return f[21].split(";")[Integer.parseInt(f[22])];
	}

	/**
	 * HGTVVLTALGGILKK is expected as the first peptide although it is passed second when the
	 * spectrum is built; field 9 tells whether the light form matched.
	 */
	static void assertCrossLink(String[] f, boolean light) {
		assertNotNull(f);
		assertEquals("[HGTVVLTALGGILKK]", f[11]);
		assertEquals("[LIFAGKQLEDGR]", f[16]);
		assertTrue(bestSites(f).contains("K14,K6"), bestSites(f));
		assertEquals(light, Boolean.parseBoolean(f[9]));
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2, 3 })
	void eachModeFindsLightAndHeavyCrossLinks(int mode, @TempDir Path dir) throws Exception {
		Map<String, String[]> best = search(dir, mode);
		assertCrossLink(best.get("xl"), true);
		assertCrossLink(best.get("heavy"), false);
		assertCrossLink(best.get("shifted"), true);
		assertCrossLink(best.get("recal"), true);
		assertNull(best.get("noise"));
		// Field 8 is expected to be 0 for the dead end and 1 for the intrapeptidal link.
		if (mode <= 1) {
			String[] deadEnd = best.get("deadend");
			assertEquals("0", deadEnd[8]);
			assertEquals("[LIFAGKQLEDGR]", deadEnd[11]);
			assertTrue(bestSites(deadEnd).contains(",K6,x0,"), bestSites(deadEnd));
			String[] intra = best.get("intra");
			assertEquals("1", intra[8]);
			assertTrue(bestSites(intra).matches(".*(K5,K21|K21,K5).*"), bestSites(intra));
		}
	}

	static Spectrum spectrumOf(double precursorMz, int charge, List<double[]> peaks) {
		double[] mz = new double[peaks.size()], intensity = new double[peaks.size()];
		for (int i = 0; i < mz.length; i++) {
			mz[i] = peaks.get(i)[0];
			intensity[i] = peaks.get(i)[1];
		}
		return new Spectrum("s", precursorMz, charge, mz, intensity);
	}

	@Test
	void doubletsAndTriggers() throws Exception {
		Settings.load(new ByteArrayInputStream(new byte[0]));
		// a and b are singly protonated masses, so the singly protonated cross-link is a + b +
		// DSBU less one of the two extra protons.
		double a = 1000.5, b = 1500.25, precursor = a + b + DSBU - PROTON;
		List<double[]> peaks = new ArrayList<>();
		// Peptide a with the Bu and BuUr stubs at charge 3: 25.979264 apart in mass, 8.65975 in
		// m/z.
		peaks.add(new double[] { (a + BU + 2 * PROTON) / 3, 10 });
		peaks.add(new double[] { (a + BUUR + 2 * PROTON) / 3, 10 });
		peaks.add(new double[] { b + BU, 10 });
		// a doublet at charge 3 gives peptide a, and b shows one of its two signals
		Spectrum spectrum = spectrumOf((precursor + 2 * PROTON) / 3, 3, peaks);
		List<Double> masses = spectrum.findMatchingPeptides(true);
		assertEquals(1, masses.size());
		assertEquals(a, masses.get(0), 1e-3);
		// With 0, the missing BuUr signal of b leaves no trigger; with 1, the pair (a, b) is
		// found.
		assertNull(spectrum.findRiseTrigger(0, true), "one signal missing");
		List<Spectrum.MassPair> pairs = spectrum.findRiseTrigger(1, true);
		assertEquals(1, pairs.size());
		assertEquals(a, pairs.get(0).getMassA(), 1e-3);
		assertEquals(b, pairs.get(0).getMassB(), 1e-3);

		// a peptide that carries the whole linker: intrapeptidal (A = 0) or, with water, a dead end
		double pep = 1200.6;
		List<double[]> single = new ArrayList<>();
		single.add(new double[] { pep + BU, 10 });
		single.add(new double[] { pep + BUUR, 10 });
		// pep + DSBU is the singly protonated precursor, so its m/z at charge 2 is (pep + DSBU +
		// PROTON) / 2; with no second peptide, massA is 0.
		pairs = spectrumOf((pep + DSBU + PROTON) / 2, 2, single).findRiseTrigger(0, true);
		assertEquals(0, pairs.get(0).getMassA());
		assertEquals(pep, pairs.get(0).getMassB(), 1e-3);
		// One water more turns the same peaks into a dead end: the last pair's massA is the
		// dead-end molecule's mass plus a proton, compared exactly, and no pair with massA 0 is
		// left.
		pairs = spectrumOf((pep + DSBU + WATER + PROTON) / 2, 2, single).findRiseTrigger(0, true);
		Spectrum.MassPair deadEnd = pairs.get(pairs.size() - 1);
		assertEquals(Settings.getCrosslinker().getDeadEndMolecule().get(0).getRealMass() + Settings.ProtonRealMass(), deadEnd.getMassA());
		assertEquals(pep, deadEnd.getMassB(), 1e-3);
		assertFalse(pairs.stream().anyMatch(p -> p.getMassA() == 0));
	}
}
