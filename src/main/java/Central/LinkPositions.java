package Central;

/**
 * One possible pair of linked residues of a candidate, written like "K3" (residue and index in
 * the marked sequence); a dead end's second site is "x0". The orientation is true when peptide 1
 * holds the linker's site 1.
 */
public class LinkPositions {

	private int chance;
	private final String pos1;
	private final String pos2;
	private final boolean orientation;
	/**
	 * Kept apart from chance; toEntry writes both.
	 */
	private int score = 0;

	public LinkPositions(int chance, String pos1, String pos2, boolean orientation) {
		this.chance = chance;
		this.pos1 = pos1;
		this.pos2 = pos2;
		this.orientation = orientation;
	}

	public String getPos1() {
		return pos1;
	}

	public String getPos2() {
		return pos2;
	}

	public int getIntPos1() {
		// Drops the residue letter: "K3" gives 3, a dead end's "x0" gives 0.
		return Integer.parseInt(pos1.substring(1));
	}

	public int getIntPos2() {
		return Integer.parseInt(pos2.substring(1));
	}

	public boolean getOrientation() {
		return orientation;
	}

	public int getChance() {
		return chance;
	}

	public void setChance(int chance) {
		this.chance = chance;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	@Override
	public String toString() {
		return pos1 + "-" + pos2;
	}
}
