package Molecules;

/**
 * A part of the crosslinker that stays on a peptide when the linker breaks, e.g. Bu of DSBU.
 * Essential fragments are the ones the fragment doublets of cleavable linkers are made of.
 */
public class CrossLinkFragment extends Molecule {

	private final boolean essential;

	public CrossLinkFragment(String name, String elementCode, boolean essential) {
		super(name, elementCode);
		this.essential = essential;
	}

	public boolean isEssential() {
		return essential;
	}

	@Override
	public String toString() {
		// Shown by its name alone, so lists and labels read e.g. Bu rather than the element code.
		return getName();
	}
}
