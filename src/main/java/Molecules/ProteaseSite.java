package Molecules;

import Main.Settings;

/**
 * A protease rule: the residues it cuts at, whether it cuts after (1) or before (0) them, the
 * residue that blocks it and whether a linked residue at this site stops the cut (forbidden).
 */
public class ProteaseSite {

	private final String site;
	/**
	 * 1 cuts after the site residues, 0 before them.
	 */
	private final int cutAt;
	private final String blocked;
	private final boolean forbidden;
	/**
	 * A running count on the shared rule object. Call clearSiteCount before counting again.
	 */
	private int siteCount = 0;

	public ProteaseSite(String site, int cutAt, String blocked, boolean forbidden) {
		this.site = site;
		this.cutAt = cutAt;
		this.blocked = blocked;
		this.forbidden = forbidden;
	}

	public String getSite() {
		return site;
	}

	public int getCutAt() {
		return cutAt;
	}

	public String getBlocked() {
		return blocked;
	}

	/**
	 * Only the starting value for each ProteinSite, which can override it per site.
	 */
	boolean isForbidden() {
		return forbidden;
	}

	/** Missed cleavages allowed for this rule. */
	public int getMissed() {
		// The same global setting for every rule.
		return Settings.getMissedCleavages();
	}

	public void clearSiteCount() {
		siteCount = 0;
	}

	public void addSiteCount() {
		siteCount++;
	}

	public int getSiteCount() {
		return siteCount;
	}
}
