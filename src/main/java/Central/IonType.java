package Central;

/**
 * The fragment ion series: b ions hold the N-terminus, y ions the C-terminus.
 */
public class IonType {

	/**
	 * getIonType only hands out these two instances, so series can be compared with ==.
	 */
	private static final IonType B = new IonType('b', true);
	private static final IonType Y = new IonType('y', false);

	private final char type;
	private final boolean nTerminal;

	private IonType(char type, boolean nTerminal) {
		this.type = type;
		this.nTerminal = nTerminal;
	}

	/** The series of a type letter; any letter but y counts as N-terminal. */
	public static IonType getIonType(char type) {
		return type == 'y' ? Y : B;
	}

	public static String getIonString(char type) {
		return String.valueOf(type);
	}

	public char getType() {
		return type;
	}

	public boolean isNTerminal() {
		return nTerminal;
	}

	public boolean isCTerminal() {
		return !nTerminal;
	}
}
