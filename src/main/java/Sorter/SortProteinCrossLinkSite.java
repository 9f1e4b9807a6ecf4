package Sorter;

import Central.ProteinCrossLinkSite;

import java.util.Comparator;

/**
 * Orders cross-link sites by their text, so equal sites stand next to each other.
 */
public class SortProteinCrossLinkSite implements Comparator<ProteinCrossLinkSite> {
	@Override
	public int compare(ProteinCrossLinkSite o1, ProteinCrossLinkSite o2) {
		// Plain text order, so numbers compare as characters: "10" sorts before "9".
		return o1.toString().compareTo(o2.toString());
	}
}
