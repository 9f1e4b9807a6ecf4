/*
 * Describes one fragment ion for matching by wrapping a Molecules.Ion and adding a charge, an
 * extra mass, a peptide number and letter, a cross-link fragment and caps on water and amine
 * losses. Masses are long fixed-point values that getRealMass divides by 100000000. getMass turns
 * the wrapped mass plus the extra mass into a charge-divided value. Each loss method builds a new
 * Ion around the wrapped ion's derived ion and carries the other fields over, and the string
 * methods render the ion as plain text, an HTML label with sub and sup tags, or a compact key.
 */
package Central;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.Molecule;

public class Ion { 

	private Molecules.Ion ion;
	private long additionalMass;
	private int charge;
	private int pepNr;	
	private String peptideLetter;

	private int maxWaterLoss;
	private int maxAmineLoss;

	private CrossLinkFragment mod;

	/**
	 * Computed once from the formulas in the same long units as additionalMass, so isBranched can
	 * compare them exactly.
	 */
	static final long WATER = new Molecule("H2O").getMass();
	static final long AMMONIA = new Molecule("NH3").getMass();

	/**
	 * Leaves the wrapped ion null, so every method that reads it fails until setIon is called.
	 */
	public Ion() {		
	}

	public CrossLinkFragment getMod() {
		return mod;
	}

	Ion(Molecules.Ion ion, int charge, long mass, int pepNr){
		this.ion=ion;
		this.charge=charge;
		this.additionalMass=mass;
		this.pepNr=pepNr;
		// A placeholder fragment, so mod is not null for ions built through this constructor.
		mod = new CrossLinkFragment(" ", "", false);
		// Both loss caps start from the same Settings value; the copy methods below overwrite them
		// with the source ion's caps.
		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss=maxLosses;
		this.maxWaterLoss=maxLosses;
	}


	Ion(Molecules.Ion ion, int charge, long mass, int pepNr, String peptideLetter, CrossLinkFragment mod) {
		this.ion=ion;
		this.charge=charge;
		this.additionalMass=mass;
		this.pepNr=pepNr;
		this.peptideLetter=peptideLetter;
		// mod is taken as given and may be null, which toBoxString and toSortString guard against.
		this.mod=mod;		

		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss=maxLosses;
		this.maxWaterLoss=maxLosses;

	}

	public void setPeptideLetter(String pepLetter){
		peptideLetter=pepLetter;
	}

	public String getPeptideLetter(){
		return peptideLetter;
	}

	public int getPepNr() {
		return pepNr;	
	}

	public Molecules.Ion getIon() {
		return ion;
	}

	public void setIon(Molecules.Ion ion){
		this.ion=ion;
	}

	/**
	 * Unbranched only when the extra mass is zero or exactly minus water or minus ammonia; any
	 * other extra mass counts as branched.
	 */
	public boolean isBranched() {
		if (this.additionalMass==0 || this.additionalMass==-WATER || this.additionalMass==-AMMONIA)
			return false;
		else 
			return true;
	}

	public String getSequence() {
		return ion.getSequence(); 	       
	}

	public String getIonSequence() {
		return ion.getIonSequence();
	}

	public char getType() {
		return ion.getType();
	}

	/**
	 * With a nonzero count the type string is followed by the count; with count 0 a space goes in
	 * front of it instead.
	 */
	public String getTypeString() {
		if(ion.getCount() != 0) {
			return IonType.getIonString(ion.getType()) + ion.getCount();
		}
		return " " + IonType.getIonString(ion.getType());
	}

	public int getCount() {
		return ion.getCount(); 
	}

	/**
	 * Adds (charge - 1) protons and divides by charge with long division, so the result is
	 * truncated: wrapped mass 200, extra mass 0, charge 2 and a proton of 1 give 201 / 2 = 100.
	 */
	public long getMass() {
		return (ion.getMass() + this.additionalMass + ( this.charge - 1 ) * Settings.Proton()) / this.charge;
	}

	public int getCharge() {
		return charge;
	}

	public String getLoss() {
		return ion.getLoss();
	}

	public int getMaxWaterLoss(){
		return this.maxWaterLoss;
	}

	public int getMaxAmineLoss(){
		return this.maxAmineLoss;
	}

	public void setMaxWaterLoss(int maxWaterLoss){
		this.maxWaterLoss=maxWaterLoss;
	}

	public void setMaxAmineLoss(int maxAmineLoss){
		this.maxAmineLoss=maxAmineLoss;
	}

	Ion specPrecloss() {
		// The caps are copied after construction because the constructor resets them from
		// Settings; mod is the same object as the source's, not a copy.
		Ion newIon =  new Ion(getIon().specPrecloss(), getCharge(), this.additionalMass, getPepNr(), getPeptideLetter(), getMod());
		newIon.maxWaterLoss = getMaxWaterLoss();
		newIon.maxAmineLoss = getMaxAmineLoss();

		return newIon;
	}

	Ion specificloss() {
		Ion newIon =  new Ion(getIon().specificloss(), getCharge(), this.additionalMass, getPepNr(), getPeptideLetter(), getMod());
		newIon.maxWaterLoss = getMaxWaterLoss();
		newIon.maxAmineLoss = getMaxAmineLoss();
		return newIon;
	}

	public Ion waterloss() {
		Ion newIon =  new Ion(getIon().waterloss(), getCharge(), this.additionalMass, getPepNr(), getPeptideLetter(), getMod());
		newIon.maxWaterLoss = getMaxWaterLoss();
		newIon.maxAmineLoss = getMaxAmineLoss();
		return newIon;
	}

	public Ion amineloss() {
		Ion newIon =  new Ion(getIon().amineloss(), getCharge(), this.additionalMass, getPepNr(), getPeptideLetter(), getMod());
		newIon.maxWaterLoss = getMaxWaterLoss();
		newIon.maxAmineLoss = getMaxAmineLoss();
		return newIon;
	}

	/**
	 * Returns null when the ion's sequence lacks the residue's code, so callers must check; the
	 * new ion's caps come from Settings.
	 */
	Ion aaSpecificLoss(Aminoacid aa) {
		if (this.getIonSequence().contains(String.valueOf(aa.getCode()))) {
			return new Ion(getIon().aaSpecificLoss(aa.getSpecificLoss()), getCharge(), this.additionalMass, getPepNr(), getPeptideLetter(), getMod());
		}
		return null;
	}


	public double getProbability() {		
		return ion.getProbabilty();				
	}

	public boolean equals(Ion ion){
		// Takes an Ion parameter, so it overloads equals(Object) and hash-based collections do not
		// use it; mod is compared by reference, so ions holding separate but equal fragments
		// differ.
		if (this.ion.equals(ion.getIon()) 
				&& this.charge==ion.charge 
				&& this.mod==ion.mod 
				&& this.getMass()==ion.getMass() 
				&& this.pepNr==ion.getPepNr())
			return true;
		else 
			return false;
	}

	public int getMassLoss(){		
		return this.ion.getMassLoss();
	}

	public double getRealMass() {		
		// Converts the fixed-point long mass to a double.
		return this.getMass() / 100000000.0;
	}

	@Override
	public String toString() {
		return String.format("%s %s%s%s+%s%s %s\t%s",ion.getSequence(), ion.getType(), ion.getCount(), peptideLetter, charge, ion.getLoss(), getRealMass(),mod);
	}	

	public String toBoxString() {

		// Writes the field itself, so a null letter stays "" afterwards.
		if (peptideLetter==null) {
			peptideLetter ="";
		}

		String lossString="";

		int massLoss= ion.getMassLoss();
		// A mass loss of 17 appends "(-17)".
		if (0!=massLoss) {
			lossString ="(-"+massLoss+")";

		}

		String name;
		try{
			name = mod.getName();
		}catch(NullPointerException e){
			name ="";
		}


		int count=ion.getCount();
		// Without a count the label uses the sequence instead of the ion string and leaves out the
		// fragment name.
		if (count != 0 ){
			return String.format("%s<sub>%s</sub>%s%s%s<sup>%s" + Settings.getSign() + "</sup>", ion.getIonString(), count, peptideLetter,name,lossString,charge);
		} else{			
			return String.format("%s%s%s<sup>%s" + Settings.getSign() + "</sup>", ion.getSequence(), peptideLetter,lossString,charge);
		}

	}

	String toSortString() {
		try{
			// Fields are joined with no separators; a null mod makes getName throw, and the name
			// is then left empty.
			return String.format("%s%s%s%s%s", pepNr,ion.getType() ,charge,ion.getMassLoss(),mod.getName() );
		}catch(NullPointerException e){
			return String.format("%s%s%s%s%s", pepNr,ion.getType() ,charge,ion.getMassLoss(),"" );
		}
	}	


}
