package Molecules;

import Main.Settings;

/**
 * This Class holds the data for molecules
 */
public class Molecule {

    /** name of Molecule, e.g. "BS3" */
    protected String name;

    /** Elemental composition of elementCode, e.g. "C16H18N2O4S" */
    protected String elementCode, heavyCode = null;

    /** Mass of the molecule in the light form and in the heavy form */
    protected long mass, heavyMass = 0;

    /** Get the retention-time shift between light and heavy form */
    protected int retentionDiff = 0;

    private boolean isLight = true, isIsotopicallyCoded = false;

    static final boolean HEAVY = false;
    public static final boolean LIGHT = true;

	/**
	 * Constructor for initialization
	 */
	public Molecule() {
	}

	/**
	 * Constructor with fixed mass and unknown elemental composition.
	 *
	 * @param mass fixed monoisotopic mass in Dalton
	 */
	public Molecule(double mass) {
		this.name = "unknown";
		this.elementCode = "UNKNOWN";
		// Masses are stored as long in units of 1e-8 Da, e.g. 18.0106 Da becomes 1801060000. The
		// cast truncates rather than rounds.
		this.mass = (long) (mass * 100000000);

	}

	/**
	 * Constructor with default name unknown.
	 *
	 * @param elementCode full elemental composition, e.g. C16H18N2O4S
	 */
    public Molecule ( String elementCode ) {
        this.elementCode = elementCode;
        this.mass = calculateMass ();
    }

	/**
	 * Constructor
	 *
	 * @param name        name of iTRAQ, etc
	 * @param elementCode full elemental composition, e.g. C16H18N2O4S
	 */
    public Molecule(String name, String elementCode) {
        this.name = name;
        this.elementCode = elementCode;
        this.mass = calculateMass ();
    }

    // Set this molecule to an isotopically labeled version
    public void setHeavyCode ( String heavyCode ) {
        this.heavyCode = heavyCode;
        // Same unit as mass. If the heavy code does not parse, the 1 or 2 error value from
        // calculateMass is stored instead.
        this.heavyMass = (new Molecule( heavyCode ) ).getMass();
        this.setIsotopicallyCoded ( true );
    }

    /**
     * Getters and Setters
     */
    public String getName() {
        return name;
    }

    public String getElementCode() {
        return elementCode;
    }

    public long getMass() { return this.mass; }

    public double getRealMass() {
        return this.mass / 100000000.0;
    }

    public int getRetentionDiff(){
        return retentionDiff;
    }

    public void setRetentionDiff( double diff ){
        this.retentionDiff = ( int ) Math.round( diff );
    }

	public String getName(boolean isLight) {
		// The "_heavy" suffix is added only when the molecule is isotopically coded; the heavy
		// element code has no such check and may return null.
		if (!isLight && this.isIsotopicallyCoded) {
			return this.name + "_heavy";
		} else {
			return this.name;
		}
	}

	public String getElementCode(boolean isLight) {
		if ( isLight ) {
			return this.elementCode;
		} else {
			return this.heavyCode;
		}
	}

	public long getMass(boolean isLight) {
		if ( isLight ) {
			return this.mass;
		} else {
			return this.heavyMass;
		}
	}

	public double getRealMass(boolean isLight) {
		if ( isLight ) {
			return this.mass / 100000000.0;
		} else {
			return this.heavyMass / 100000000.0;
		}
	}

	/**
	 * @param name The name for the molecule
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param elementCode the elementCode to set
	 */
	public void setElementCode(String elementCode) {
		this.elementCode = elementCode;
		// Recalculated each time, so mass always follows the newest composition.
		this.mass = this.calculateMass();
	}

    @Override
    public String toString() {
        return String.format("Name: %s\t Composition: %s\t Mass: %s\t",
                getName(), getElementCode(), getMass());
    }

    /**
     * Parses compositions such as "C2H5NO-H2O". The part after '-' is subtracted, e.g. H2O minus
     * H2 leaves the mass of O. An element is one uppercase letter, optionally followed by one
     * lowercase letter, then an optional count. Returns 2 when there is more than one '-', and 1
     * when an element has no positive mass in Settings. These small values are error codes, not
     * real masses.
     */
    protected long calculateMass() {

        /**
         * Calculate the mass from the elemental composition, includes negative numbers
         */

        long[] mass = new long[2];

        int d = 0;
        int add = 1;
        String temp;
        String composition = this.getElementCode();

        // split at -
        String[] dataArray = composition.split ( "-" );
        // Two '-' signs (three parts) are rejected, since only the light and heavy slots exist in
        // mass[].
        if ( dataArray.length > 2 ){
            return 2;
        }

        // do it for negative and positive molecules
        for ( d = 0; d < dataArray.length; d++ ) {
            composition = dataArray[d];
            String ele;
            char c;
            int i = 0;

            // make sure it is not empty
            if ( composition.length() <= 0 ) {
                continue;
            }

            while ( true ) {

                // candidates for results
                ele = "";
                add = 1;
                c = '-';

                // Set up new candidates
                if ( i + 1 < composition.length() ) {
                    c = composition.charAt ( i + 1 );
                }

                // has upper case
                if ( Character.isUpperCase ( c ) || Character.isDigit ( c ) || i + 1 >= composition.length() ) {

                    ele = String.valueOf ( composition.charAt ( i ) );
                    i++;

                    // have lower case
                } else if ( Character.isLowerCase ( c ) ) {

                    // Two-letter symbols, e.g. "Cl" in "CCl4".
                    ele = composition.substring ( i, i + 2 );

                    i += 2;
                    if ( i < composition.length() ) {
                        c = composition.charAt ( i );
                    } else {
                        c = '-';
                    }
                }

                // character is number, go on until all numbers are read out
                if ( Character.isDigit ( c ) ) {

                    int x = 1;
                    temp = String.valueOf ( c );

                    // add all numbers together
                    while ( true ) {
                        try {
                            c = composition.charAt ( i + x );
						} catch ( StringIndexOutOfBoundsException e ) {
                            i++;
                            break;
                        }
                        if ( Character.isDigit ( c ) ) {
                            temp += c;
                            i++;
                        } else {
                            i++;
                            break;
                        }
                    }

                    add = Integer.parseInt ( temp );
                }

				// make now sure, translate the element to mass and add these to this.mass
				long elementMass = Settings.getElementMass( ele );
				if ( elementMass > 0 ) {
					mass[ d ] += elementMass * add;
				} else {
					return 1;
				}

                if ( i >= composition.length() ) {
                    break;
                }
            }
        }

        // return mass-difference
        return mass[0] - mass[1];
    }

    public boolean isLight() {
        return isLight;
    }

    public void setLight(boolean light) {
        isLight = light;
    }

    public boolean isIsotopicallyCoded() {
        return isIsotopicallyCoded;
    }

    public void setIsotopicallyCoded(boolean isotopicallyCoded) {
        isIsotopicallyCoded = isotopicallyCoded;
    }

    /**
     * Result is in Dalton and is 0 for a molecule that is not isotopically coded.
     */
    public double getIsotopicDifference(){
        if ( this.isIsotopicallyCoded() ){
            return this.getRealMass( false ) - this.getRealMass( true );
        }else{
            return 0;
        }

    }
}
