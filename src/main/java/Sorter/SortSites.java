package Sorter;

import Molecules.ProteinSite;

import java.util.Comparator;

/**
 * Orders cleavage sites by their index in the protein.
 */
public class SortSites implements Comparator<ProteinSite> {
	@Override
	public int compare(ProteinSite o1, ProteinSite o2) {
		// Integer.compare avoids the overflow a subtraction could hit.
		return Integer.compare(o1.getCleavageSite(), o2.getCleavageSite());
	}
}
