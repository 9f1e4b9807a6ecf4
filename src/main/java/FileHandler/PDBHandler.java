package FileHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Distances of linked residues in a protein structure: the alpha carbons of a loaded PDB file,
 * by residue number (all chains).
 */
public class PDBHandler {

	private static HashMap<Integer, ArrayList<double[]>> alphaCarbons = new HashMap<>();

	/** Loads the alpha carbons of the ATOM records of a PDB file; they replace any loaded before. */
	public static void load(String pdbFile) throws IOException {
		HashMap<Integer, ArrayList<double[]>> atoms = new HashMap<>();
		try (BufferedReader br = Files.newBufferedReader(Paths.get(pdbFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Fixed PDB columns: atom name 13-16, residue number 23-26, x/y/z 31-54. A length
				// of 54 keeps the z substring in range, and only ATOM records count.
				if (line.startsWith("ATOM") && line.length() >= 54 && line.substring(12, 16).trim().equals("CA")) {
					// Chains are not kept apart, so one residue number can collect several alpha
					// carbons.
					int residue = Integer.parseInt(line.substring(22, 26).trim());
					atoms.computeIfAbsent(residue, r -> new ArrayList<>()).add(new double[] {
							Double.parseDouble(line.substring(30, 38).trim()), Double.parseDouble(line.substring(38, 46).trim()),
							Double.parseDouble(line.substring(46, 54).trim()) });
				}
			}
		}
		// The new map replaces the old one only after the whole file is read; a failed read leaves
		// the earlier structure in place.
		alphaCarbons = atoms;
	}

	/** The shortest alpha-carbon distance of two residues, null when one is not in the structure. */
	public static LinkCombination getLinkCombination(int residue1, int residue2) {
		LinkCombination shortest = null;
		for (double[] a : alphaCarbons.getOrDefault(residue1, new ArrayList<>())) {
			for (double[] b : alphaCarbons.getOrDefault(residue2, new ArrayList<>())) {
				// Every pair of coordinates is compared; e.g. (0,0,0) and (3,4,0) give 5.0. The
				// same residue twice gives 0.
				double distance = Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
				if (shortest == null || distance < shortest.getDistance()) {
					shortest = new LinkCombination(residue1, residue2, distance);
				}
			}
		}
		return shortest;
	}

	/**
	 * Two residues of a structure and their distance in Angstrom.
	 */
	public static class LinkCombination {
		private final int residue1, residue2;
		private final double distance;

		public LinkCombination(int residue1, int residue2, double distance) {
			this.residue1 = residue1;
			this.residue2 = residue2;
			this.distance = distance;
		}

		public double getDistance() {
			return distance;
		}

		@Override
		public String toString() {
			// The US locale keeps the decimal point, e.g. "12-40: 5.0".
			return residue1 + "-" + residue2 + ": " + String.format(java.util.Locale.US, "%.1f", distance);
		}
	}
}
