package Molecules;

import Main.Settings;

/**
 * A fragment ion of a peptide at charge 1: its type (b, y), count of residues and mass [M+H]+,
 * with the neutral loss it carries.
 */
public class Ion {

	/**
	 * Masses are longs in 1e-8 Da. lose divides by 1e8 to count whole Dalton, so a water loss adds
	 * 18 to massLoss and water then ammonia adds 35.
	 */
	private static final long WATER = new Molecule("H2O").getMass();
	private static final long AMMONIA = new Molecule("NH3").getMass();

	private final String sequence;
	private final String ionSequence;
	private final char type;
	private final int count;
	private final long mass;
	private final String loss;
	private final int massLoss;

	public Ion(String sequence, String ionSequence, char type, int count, long mass, String loss, int massLoss) {
		this.sequence = sequence;
		this.ionSequence = ionSequence;
		this.type = type;
		this.count = count;
		this.mass = mass;
		this.loss = loss;
		this.massLoss = massLoss;
	}

	public String getSequence() {
		return sequence;
	}

	public String getIonSequence() {
		return ionSequence;
	}

	public char getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public long getMass() {
		return mass;
	}

	public String getLoss() {
		return loss;
	}

	/** The lost mass in whole Dalton, 0 without loss. */
	public int getMassLoss() {
		return massLoss;
	}

	public String getIonString() {
		return String.valueOf(type);
	}

	/** Losses are less likely than the intact ion. */
	public double getProbabilty() {
		// Any loss, one or several, gives 0.5.
		return massLoss == 0 ? 1.0 : 0.5;
	}

	private Ion lose(long lostMass, String name) {
		// Loss names chain: "" becomes "-H2O", then "-H2O-NH3".
		return new Ion(sequence, ionSequence, type, count, mass - lostMass, loss + "-" + name,
				massLoss + (int) Math.round(lostMass / 1e8));
	}

	public Ion waterloss() {
		return lose(WATER, "H2O");
	}

	public Ion amineloss() {
		return lose(AMMONIA, "NH3");
	}

	/** Loses the crosslinker's specific precursor loss. */
	public Ion specPrecloss() {
		// Passed to lose as it is, unlike the CNL below, which comes in Dalton and is scaled
		// first.
		return lose(Settings.getCrosslinker().getSpecPrecMass(), "spec");
	}

	/** Loses the crosslinker's constant neutral loss. */
	public Ion specificloss() {
		return lose(Math.round(Settings.getCrosslinker().getCNL() * 1e8), "CNL");
	}

	public Ion aaSpecificLoss(Molecule specificLoss) {
		return lose(specificLoss.getMass(), specificLoss.getElementCode());
	}

	/**
	 * Overloads Object.equals rather than overriding it, so collections never call it. Loss and
	 * ionSequence are not compared.
	 */
	public boolean equals(Ion ion) {
		return ion != null && type == ion.type && count == ion.count && mass == ion.mass
				&& sequence.equals(ion.sequence);
	}
}
