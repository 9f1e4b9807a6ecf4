package FileHandler;

/**
 * Distances of linked residues in a protein structure.
 */
public class PDBHandler {

	/**
	 * Two residues of a structure and their distance in Angstrom.
	 */
	public static class LinkCombination {
		private final double distance;

		public LinkCombination(double distance) {
			this.distance = distance;
		}

		public double getDistance() {
			return distance;
		}
	}
}
