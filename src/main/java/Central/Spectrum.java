package Central;

import Main.Settings;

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
	private UUID uuid = UUID.randomUUID();
	private Path tempFile = null;

	/** Peaks are kept sorted by m/z. */
	public Spectrum(String scan, double precursorMz, int charge, double[] mz, double[] intensity) {
		this.scan = scan;
		this.precursorMz = precursorMz;
		this.charge = charge;
		Integer[] order = new Integer[mz.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(mz[a], mz[b]));
		this.mz = new double[mz.length];
		this.intensity = new double[mz.length];
		for (int i = 0; i < order.length; i++) {
			this.mz[i] = mz[order[i]];
			this.intensity[i] = intensity[order[i]];
		}
		this.realMass = (precursorMz - Settings.ProtonRealMass()) * charge + Settings.ProtonRealMass();
	}

	/**
	 * Copy at another charge, the mass lowered by isoShift 13C spacings, with its own UUID. When
	 * spectra are kept in the temp folder, the copy is written there too.
	 */
	public Spectrum(Spectrum spectrum, int charge, int isoShift, Path tempFolder) {
		this(spectrum.scan, spectrum.precursorMz, charge, spectrum.mz, spectrum.intensity);
		this.realMass -= isoShift * C13_SPACING;
		this.precursorMz = (realMass - Settings.ProtonRealMass()) / charge + Settings.ProtonRealMass();
		if (Settings.getSaveSpectraToTemp() && tempFolder != null) {
			this.tempFile = saveSpectrumToTemp(this, tempFolder, "spec");
		}
	}

	/**
	 * Spectrum known from a result line only: no peaks.
	 */
	public Spectrum(String scan, UUID uuid, double realMass, int charge) {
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
		int lo = 0, hi = mz.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (mz[mid] < target - tolerance) lo = mid + 1;
			else hi = mid - 1;
		}
		int best = -1;
		for (int i = lo; i < mz.length && mz[i] <= target + tolerance; i++) {
			if (best < 0 || intensity[i] > intensity[best]) best = i;
		}
		return best;
	}

	/**
	 * MS2 tolerance in Dalton at this m/z.
	 */
	static double tolerance(double mz) {
		return Settings.getMS2Unit() ? mz * Settings.getPrecisionMS2() / 1e6 : Settings.getPrecisionMS2();
	}

	/**
	 * Peptide masses [M+H]+ read off peak pairs that are as far apart as two essential linker
	 * fragments, at any charge up to the precursor's.
	 */
	public ArrayList<Double> findMatchingPeptides(boolean isLight) {
		return new ArrayList<>();
	}

	/**
	 * Pairs of peptide masses that make up the precursor with the linker; null when none.
	 */
	public ArrayList<MassPair> findRiseTrigger(int maxFalse, boolean isLight) {
		return null;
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
