package Main;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;


/**
 * Test spectra and proteins, with masses computed independently of the program, and a way to run
 * the program's command line.
 */
public class TestData {

	public static final String UBIQUITIN = "MQIFVKTLTGKTITLEVEPSDTIENVKAKIQDKEGIPPDQQRLIFAGKQLEDGRTLSDYNIQKESTLHLVLRLRGG";
	public static final String MYOGLOBIN = "GLSDGEWQQVLNVWGKVEADIAGHGQEVLIRLFTGHPETLEKFDKFKHLKTEAEMKASEDLKKHGTVVLTALGGILKKKGHHEAELKPLAQSHATKHKIPIKYLEFISDAIIHVLHSKHPGDFGADAQGAMTKALELFRNDIAAKYKELGFQG";
	public static final double PROTON = 1.007276, WATER = 18.010565, DSBU = 226.106590;
	public static final Map<Character, Double> RESIDUES = Map.ofEntries(Map.entry('G', 57.02146), Map.entry('A', 71.03711),
			Map.entry('S', 87.03203), Map.entry('P', 97.05276), Map.entry('V', 99.06841), Map.entry('T', 101.04768),
			Map.entry('L', 113.08406), Map.entry('I', 113.08406), Map.entry('N', 114.04293), Map.entry('D', 115.02694),
			Map.entry('Q', 128.05858), Map.entry('K', 128.09496), Map.entry('E', 129.04259), Map.entry('M', 131.04049),
			Map.entry('H', 137.05891), Map.entry('F', 147.06841), Map.entry('R', 156.10111), Map.entry('Y', 163.06333),
			Map.entry('W', 186.07931));

	public static double residues(String s) {
		// A letter missing from RESIDUES gives null, and unboxing that null throws
		// NullPointerException.
		return s.chars().mapToDouble(c -> RESIDUES.get((char) c)).sum();
	}

	/**
	 * b and y ions of a peptide at charge 1 and 2 (sites are 1-based residues): an ion holding no
	 * linked site is plain, one holding all carries extra; with a cleavable linker, one holding a
	 * site also shows with each fragment, and so does the whole peptide.
	 */
	public static List<double[]> ions(String pep, int[] sites, double extra, double[] fragments) {
		List<double[]> peaks = new ArrayList<>();
		// i is the ion length, from 1 to length − 1. c = 0 gives the b ion (the first i residues)
		// and c = 1 the y ion (the last i) with water. For LIFAGKQLEDGR and i = 3 these are LIF
		// and DGR.
		for (int i = 1; i < pep.length(); i++) {
			for (int c = 0; c < 2; c++) {
				int from = c == 0 ? 1 : pep.length() - i + 1, to = c == 0 ? i : pep.length();
				long held = Arrays.stream(sites).filter(k -> k >= from && k <= to).count();
				double mz = residues(pep.substring(from - 1, to)) + PROTON + (c == 1 ? WATER : 0);
				List<Double> masses = new ArrayList<>();
				if (held == 0) masses.add(mz);
				// With an empty sites array, every ion gets both the plain peak and the extra
				// peak.
				if (held == sites.length) masses.add(mz + extra);
				for (double f : held > 0 ? fragments : new double[0]) masses.add(mz + f);
				for (double m : masses) {
					// Intensity grows with ion length and stays above the 2–12 of the noise.
					peaks.add(new double[] { m, 100 + 10 * i });
					// m already holds one proton, so one more gives the doubly charged m/z.
					peaks.add(new double[] { (m + PROTON) / 2, 60 + 5 * i });
				}
			}
		}
		// The intact peptide appears with each linker fragment, at charge 1 and 2.
		for (double f : fragments) {
			double m = residues(pep) + WATER + f;
			peaks.add(new double[] { m + PROTON, 300 });
			peaks.add(new double[] { (m + 2 * PROTON) / 2, 400 });
		}
		return peaks;
	}

	/** An MGF block of two peptides joined by the linker at the 1-based residues k1 and k2. */
	public static String crossLinkSpectrum(String title, String pep1, int k1, String pep2, int k2, long seed) {
		return crossLinkSpectrum(title, pep1, k1, pep2, k2, DSBU, new double[0], 0, seed);
	}

	public static String crossLinkSpectrum(String title, String pep1, int k1, String pep2, int k2, double linker,
			double[] fragments, double shift, long seed) {
		double m1 = residues(pep1) + WATER, m2 = residues(pep2) + WATER;
		// The linked ions of each peptide carry the whole partner plus the linker.
		List<double[]> peaks = ions(pep1, new int[] { k1 }, m2 + linker, fragments);
		peaks.addAll(ions(pep2, new int[] { k2 }, m1 + linker, fragments));
		// At charge 3, a shift in m/z is a third of the same shift in mass.
		return spectrum(title, (m1 + m2 + linker + 3 * PROTON) / 3 + shift, 3, peaks, seed);
	}

	public static String spectrum(String title, double precursorMz, int charge, List<double[]> peaks, long seed) {
		// The seed gives each spectrum the same noise on every run. The 40 noise peaks are added
		// to the given list itself.
		Random random = new Random(seed);
		for (int i = 0; i < 40; i++) {
			peaks.add(new double[] { 150 + random.nextDouble() * 1500, 2 + random.nextDouble() * 10 });
		}
		StringBuilder sb = new StringBuilder("BEGIN IONS\nTITLE=" + title + "\nPEPMASS=" + precursorMz + "\nCHARGE=" + charge + "+\n");
		for (double[] peak : peaks) {
			// Locale.US keeps the decimal point whatever the default locale is.
			sb.append(String.format(Locale.US, "%.5f %.1f%n", peak[0], peak[1]));
		}
		return sb.append("END IONS\n").toString();
	}

	/** Runs the program's command line in a new JVM and returns its exit code. */
	public static int run(String... args) throws Exception {
		return runOn(Runtime.getRuntime().availableProcessors(), args);
	}

	/** The same on a machine with this many processors. */
	public static int runOn(int processors, String... args) throws Exception {
		// The child uses the same JVM and class path as the test, and ActiveProcessorCount sets
		// what availableProcessors reports in the child.
		List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-XX:ActiveProcessorCount=" + processors, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"GUI.MainMeroXWindow"));
		command.addAll(Arrays.asList(args));
		// The child's output goes to the test's console, and waitFor has no time limit.
		Process process = new ProcessBuilder(command).inheritIO().start();
		return process.waitFor();
	}

	public static String entry(ZipFile zip, String name) throws Exception {
		assertNotNull(zip.getEntry(name), name);
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
	}

	public static Path fasta(Path dir) throws Exception {
		// This overwrites proteins.fasta on each call, and myoglobin is wrapped after 80 residues.
		return Files.writeString(dir.resolve("proteins.fasta"), ">UBIQ ubiquitin\n" + UBIQUITIN + "\n>MYG myoglobin\n"
				+ MYOGLOBIN.substring(0, 80) + "\n" + MYOGLOBIN.substring(80) + "\n");
	}
}
