package Central;

/**
 * Where a peptide lies in a protein: start and (inclusive) end index in the marked protein
 * sequence, so that index 1 is the first residue.
 */
public class PeptidePosition {

	/**
	 * An index into the database's proteins, as getProteinID or addProtein return it.
	 */
	private final int proteinID;
	private final int start;
	private final int end;

	public PeptidePosition(int proteinID, int start, int end) {
		this.proteinID = proteinID;
		this.start = start;
		this.end = end;
	}

	public int getProteinID() {
		return proteinID;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
