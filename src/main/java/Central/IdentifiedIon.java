package Central;

/**
 * A theoretical ion and the peak of the spectrum it matched.
 */
public class IdentifiedIon {

	private final Ion ion;
	/**
	 * The m/z and intensity of the matched peak, not of the theoretical ion.
	 */
	private final double mz;
	private final double intensity;

	public IdentifiedIon(Ion ion, double mz, double intensity) {
		this.ion = ion;
		this.mz = mz;
		this.intensity = intensity;
	}

	public Ion getIon() {
		return ion;
	}

	public double getMz() {
		return mz;
	}

	public double getIntensity() {
		return intensity;
	}

	@Override
	public String toString() {
		return ion.toBoxString() + " " + mz;
	}
}
