package Molecules;

/**
 * A cleavage site in a protein sequence: the rule that cuts there and the index of the cut.
 */
public class ProteinSite {

	private final ProteaseSite proteaseSite;
	private final int cleavageSite;
	private boolean forbidden;

	public ProteinSite(ProteaseSite proteaseSite, int cleavageSite) {
		this.proteaseSite = proteaseSite;
		this.cleavageSite = cleavageSite;
		// Starts from the rule's flag. setForbidden changes only this site, not the shared rule.
		this.forbidden = proteaseSite.isForbidden();
	}

	public int getCleavageSite() {
		return cleavageSite;
	}

	public boolean getForbidden() {
		return forbidden;
	}

	public void setForbidden(boolean forbidden) {
		this.forbidden = forbidden;
	}

	public ProteaseSite getProteaseSite() {
		return proteaseSite;
	}
}
