package Central;

/**
 * A mass of an inclusion list with the charge range to look for it at.
 */
public class InclusionEntry {

	private final double mass;
	private final int minCharge;
	private final int maxCharge;

	public InclusionEntry(double mass, int minCharge, int maxCharge) {
		this.mass = mass;
		this.minCharge = minCharge;
		this.maxCharge = maxCharge;
	}

	public double getMass() {
		return mass;
	}

	@Override
	public String toString() {
		// Prints like "1234.5, 2-4".
		return mass + ", " + minCharge + "-" + maxCharge;
	}
}
