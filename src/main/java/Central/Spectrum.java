package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One MS/MS spectrum: precursor and peaks. The real mass is the singly protonated mass [M+H]+.
 */
public class Spectrum {

	/** Mass difference between the 13C and the 12C isotope in Dalton. */
	static final double C13_SPACING = 1.0033548;

	private String scan;
	private double precursorMz;
	private int charge;
	private double realMass;
	private double[] mz;
	private double[] intensity;
	/**
	 * Each spectrum gets a random UUID; copies get their own, the result-line constructor
	 * overwrites it.
	 */
	private UUID uuid = UUID.randomUUID();
	private Path tempFile = null;

	/** Peaks are kept sorted by m/z. */
	public Spectrum(String scan, double precursorMz, int charge, double[] mz, double[] intensity) {
		this.scan = scan;
		this.precursorMz = precursorMz;
		this.charge = charge;
		// Sorting indexes keeps each m/z paired with its intensity; findPeak's binary search needs
		// ascending m/z.
		Integer[] order = new Integer[mz.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(mz[a], mz[b]));
		this.mz = new double[mz.length];
		this.intensity = new double[mz.length];
		for (int i = 0; i < order.length; i++) {
			this.mz[i] = mz[order[i]];
			this.intensity[i] = intensity[order[i]];
		}
		// Example: m/z 500.5 at charge 2 gives (500.5 - 1.00728) * 2 + 1.00728 = 999.99272.
		this.realMass = (precursorMz - Settings.ProtonRealMass()) * charge + Settings.ProtonRealMass();
	}

	/**
	 * Copy at another charge, the mass lowered by isoShift 13C spacings, with its own UUID. When
	 * spectra are kept in the temp folder, the copy is written there too.
	 */
	public Spectrum(Spectrum spectrum, int charge, int isoShift, Path tempFolder) {
		this(spectrum.scan, spectrum.precursorMz, charge, spectrum.mz, spectrum.intensity);
		// Example: isoShift 1 lowers the mass by 1.0033548 Da; a negative shift raises it.
		this.realMass -= isoShift * C13_SPACING;
		// The inverse of the constructor's formula, so m/z and mass stay consistent.
		this.precursorMz = (realMass - Settings.ProtonRealMass()) / charge + Settings.ProtonRealMass();
		if (Settings.getSaveSpectraToTemp() && tempFolder != null) {
			this.tempFile = saveSpectrumToTemp(this, tempFolder, "spec");
		}
	}

	/**
	 * Spectrum known from a result line only: no peaks.
	 */
	public Spectrum(String scan, UUID uuid, double realMass, int charge) {
		// The charge is raised to 1 here to avoid dividing by zero; the fields below then keep the
		// given mass and charge.
		this(scan, (realMass - Settings.ProtonRealMass()) / Math.max(charge, 1) + Settings.ProtonRealMass(),
				Math.max(charge, 1), new double[0], new double[0]);
		this.uuid = uuid;
		this.realMass = realMass;
		this.charge = charge;
	}

	public String getScan() {
		return scan;
	}

	public int getCharge() {
		return charge;
	}

	public double getRealMass() {
		return realMass;
	}

	public double getPrecursorMz() {
		return precursorMz;
	}

	public int getDataCount() {
		return mz.length;
	}

	public double[] getMz() {
		return mz;
	}

	public double[] getIntensity() {
		return intensity;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public Path getTempFile() {
		return tempFile;
	}

	public void setTempFile(Path tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * Writes this spectrum as one MGF block, with its UUID.
	 */
	public void write(PrintWriter pw) {
		pw.println("BEGIN IONS");
		pw.println("TITLE=" + scan);
		// PEPMASS holds the precursor m/z, not [M+H]+.
		pw.println("PEPMASS=" + precursorMz);
		pw.println("CHARGE=" + charge + "+");
		pw.println("UUID=" + uuid);
		for (int i = 0; i < mz.length; i++) {
			pw.println(mz[i] + " " + intensity[i]);
		}
		pw.println("END IONS");
	}

	public static Path saveSpectrumToTemp(Spectrum spectrum, Path folder, String prefix) {
		try {
			Path file = Files.createTempFile(folder, prefix + "_", ".mgf");
			try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(file))) {
				spectrum.write(pw);
			}
			return file;
		} catch (IOException e) {
			// Returns null after the dialog, so the copy constructor leaves tempFile null.
			GUI.MessageWindow.showErrorDialog("Error saving spectrum to temp folder ", e);
			return null;
		}
	}

	@Override
	public String toString() {
		return String.format("%s m/z=%s z=%s [M+H]+=%s peaks=%s", scan, Core.doubleToString(precursorMz, 4), charge,
				Core.doubleToString(realMass, 4), mz.length);
	}

	/**
	 * Index of the most intense peak within tolerance of the m/z, or -1. Peaks are sorted by m/z.
	 */
	int findPeak(double target, double tolerance) {
		// Ends with lo at the first peak not below target - tolerance.
		int lo = 0, hi = mz.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (mz[mid] < target - tolerance) lo = mid + 1;
			else hi = mid - 1;
		}
		int best = -1;
		// A strict > keeps the lower m/z peak on equal intensities.
		for (int i = lo; i < mz.length && mz[i] <= target + tolerance; i++) {
			if (best < 0 || intensity[i] > intensity[best]) best = i;
		}
		return best;
	}

	/**
	 * MS2 tolerance in Dalton at this m/z.
	 */
	static double tolerance(double mz) {
		// Ppm when the unit flag is true: 10 ppm at m/z 1000 give 0.01 Da.
		return Settings.getMS2Unit() ? mz * Settings.getPrecisionMS2() / 1e6 : Settings.getPrecisionMS2();
	}

	/** The masses of the linker's essential fragments in Dalton, each once. */
	private static ArrayList<Double> essentialFragments(CrossLinker xl, boolean isLight) {
		ArrayList<Double> masses = new ArrayList<>();
		ArrayList<CrossLinkFragment> fragments = xl.getEssentialModSite1(isLight);
		fragments.addAll(xl.getEssentialModSite2(isLight));
		for (CrossLinkFragment fragment : fragments) {
			// Drops only exactly equal masses.
			if (!masses.contains(fragment.getRealMass())) masses.add(fragment.getRealMass());
		}
		return masses;
	}

	/** true when the peptide [M+H]+ carrying the fragment shows at some charge up to the precursor's. */
	private boolean hasSignal(double peptideMass, double fragment) {
		for (int z = 1; z <= Math.max(charge, 1); z++) {
			// [M+H]+ carries one proton, so z - 1 more are added. Example: 1000 + 100 at z 2 gives
			// (1100 + 1.00728) / 2.
			double target = (peptideMass + fragment + (z - 1) * Settings.ProtonRealMass()) / z;
			if (findPeak(target, tolerance(target)) >= 0) return true;
		}
		return false;
	}

	/** Number of the fragments that the peptide [M+H]+ does not show. */
	private int missingSignals(double peptideMass, ArrayList<Double> fragments) {
		int missing = 0;
		for (double fragment : fragments) {
			if (!hasSignal(peptideMass, fragment)) missing++;
		}
		return missing;
	}

	/**
	 * Peptide masses [M+H]+ read off peak pairs whose distance is that of two essential linker
	 * fragments, at any charge up to the precursor's.
	 */
	public ArrayList<Double> findMatchingPeptides(boolean isLight) {
		ArrayList<Double> fragments = essentialFragments(Settings.getCrosslinker(), isLight);
		ArrayList<Double> masses = new ArrayList<>();
		double proton = Settings.ProtonRealMass();
		for (int z = 1; z <= Math.max(charge, 1); z++) {
			for (double peak : mz) {
				for (double f1 : fragments) {
					for (double f2 : fragments) {
						// f2 <= f1 is skipped, so each fragment pair is tried once, lighter
						// fragment on the lower peak.
						double partner = peak + (f2 - f1) / z;
						if (f2 <= f1 || findPeak(partner, tolerance(partner)) < 0) continue;
						// The peak is read as the peptide carrying f1 at charge z.
						double mass = (peak - proton) * z + proton - f1;
						boolean known = false;
						for (double m : masses) {
							// A mass within tolerance of a found one is merged into it, the first
							// kept.
							known |= Math.abs(m - mass) < tolerance(mass);
						}
						// Masses not above a proton are dropped.
						if (!known && mass > proton) masses.add(mass);
					}
				}
			}
		}
		return masses;
	}

	/**
	 * Pairs of peptide masses [M+H]+ A, B that make up the precursor with the linker and show the
	 * fragment signals of both (each peptide carrying each essential fragment, at any charge), with
	 * at most maxFalse of them missing. A = 0 marks an intrapeptidal link, whose peptide B shows its
	 * fragment signals; A = dead-end mass + proton a dead end. Null when there is none.
	 */
	public ArrayList<MassPair> findRiseTrigger(int maxFalse, boolean isLight) {
		CrossLinker xl = Settings.getCrosslinker();
		ArrayList<Double> fragments = essentialFragments(xl, isLight);
		double proton = Settings.ProtonRealMass();
		// the precursor shifted by the MS1 recalibration, as the candidates are checked against it
		double peptides = realMass * (1 - Settings.getMs1Recalibration() / 1e6) - xl.getRealMass(isLight) + proton;
		// peptides is A + B: two [M+H]+ carry two protons, the precursor one. Example: 3000 - 138
		// + 1.007 = 2863.007.
		ArrayList<MassPair> pairs = new ArrayList<>();
		for (int z = 1; z <= Math.max(charge, 1); z++) {
			for (double peak : mz) {
				for (double fragment : fragments) {
					double a = (peak - proton) * z + proton - fragment;
					double b = peptides - a;
					// Both peptides must weigh more than a proton.
					if (a <= proton || b <= proton) continue;
					// The lighter mass comes first, so only it is compared for duplicates.
					MassPair pair = new MassPair(Math.min(a, b), Math.max(a, b));
					boolean known = false;
					for (MassPair p : pairs) {
						known |= Math.abs(p.massA - pair.massA) < tolerance(pair.massA);
					}
					if (!known && missingSignals(a, fragments) + missingSignals(b, fragments) <= maxFalse) pairs.add(pair);
				}
			}
		}
		// Without essential fragments nothing could be missing, so intrapeptide and dead-end pairs
		// are not offered.
		if (fragments.size() > 0 && missingSignals(peptides - proton, fragments) <= maxFalse) {
			pairs.add(new MassPair(0, peptides - proton));
		}
		for (Molecule deadEnd : xl.getDeadEndMolecule()) {
			// The peptide [M+H]+ after removing the dead-end molecule too.
			double b = peptides - proton - deadEnd.getRealMass();
			if (fragments.size() > 0 && missingSignals(b, fragments) <= maxFalse) {
				pairs.add(new MassPair(deadEnd.getRealMass() + proton, b));
			}
		}
		// Null, not an empty list, when nothing qualifies.
		return pairs.isEmpty() ? null : pairs;
	}

	public static class MassPair {
		private final double massA, massB;

		public MassPair(double massA, double massB) {
			this.massA = massA;
			this.massB = massB;
		}

		public double getMassA() {
			return massA;
		}

		public double getMassB() {
			return massB;
		}
	}
}
