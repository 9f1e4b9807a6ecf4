package Molecules;

/**
 * This Class holds the data for aminoacids
 */
public class Aminoacid extends Molecule {

	// the one letter-code of the aminoacid
	private char code;

	// the specific loss of the amino acid
	private Molecule specificLoss;

	/**
	 * Constructor of aminoacid:
	 *
	 * @param name               full name of aminoacid, e.g. Alanine
	 * @param code               single letter code, e.g. A
	 * @param elementCode        element composition, e.g. C3H5NO
	 * @param specificLoss the specific loss of the amino acid
	 */
	public Aminoacid(String name, char code, String elementCode, Molecule specificLoss) {
		this.name = name;
		this.code = code;
		this.elementCode = elementCode;
		// The mass is calculated from elementCode, so elementCode must be assigned first.
		this.mass = calculateMass();
		this.specificLoss = specificLoss;
	}

	/**
	 * @return the one letter code of the aminoacid
	 */
	public char getCode() {
		return code;
	}

	/**
	 * @param code the one letter code for the aminoacid, like K
	 */
	public void setCode(char code) {
		this.code = code;
	}

	/**
	 * @return the specificLoss
	 */
	public Molecule getSpecificLoss() {
		return specificLoss;
	}

	/**
	 * @param specificLoss the specificLoss to set
	 */
	public void setSpecificLoss(Molecule specificLoss) {
		this.specificLoss = specificLoss;
	}

	@Override
	public String toString() {
		// The mass is printed in the integer unit of 1e-8 Da, not in Dalton.
		return String.format("Aminoacid: %s\t Code: %s\t Composition: %s\t Mass: %s\t",
				getName(), getCode(), getElementCode(), getMass());
	}
}
