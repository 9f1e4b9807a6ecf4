/*
 * CrossLinker extends Molecule with two site specificities, a maximum distance, a precursor loss,
 * a constant neutral loss, dead-end and reporter molecules, and lists of CrossLinkFragment for
 * each site in a light and a heavy form. Masses are the long values of Molecule in units of 1e-8
 * Dalton, turned into Dalton by getRealMass or getCNL. useStavroXScoring, allowRISEMode and
 * allowProteomeWideMode count essential fragments in the light site lists only. setHeavyLinker
 * fills the heavy form and marks the linker as isotopically coded, after which the getters taking
 * isLight false return heavy data.
 */
package Molecules;

import Central.Core;

import java.util.ArrayList;

public class CrossLinker extends Molecule {

    // String specificity1 is considered Site 1
    // String specificity2 is considered Site 2
    // maximumDistance is the maximum distance between the two residues

    private String specificity1, specificity2;
    private double maximumDistance;
    /**
     * Molecule("") splits to a single empty part, which calculateMass skips, so both losses start
     * with mass 0 and getCNL and getSpecPrecMass return 0 until they are set.
     */
    private Molecule specificPrecLoss = new Molecule ( "" );
    private Molecule constantNeutralLoss = new Molecule ( "" );

    // deadEndMolecule is the weight added to a Peptide, if it is a dead end
    private ArrayList<Molecule> deadEndMolecule = new ArrayList<> (  );

    // reporterArrayList for the reporter-ion calculation
    private ArrayList<Molecule> reporterArrayList = new ArrayList<> (  );

    // fragments of site 1 and site 2, for the light and the heavy form
    private ArrayList<CrossLinkFragment> modSite1 = new ArrayList<>(), modSite2 = new ArrayList<>(),
            modSiteHeavy1 = new ArrayList<>(), modSiteHeavy2 = new ArrayList<>();

    // Creates a crosslinker:
    // String specificity1 is considered Site 1
    // String specificity2 is considered Site 2
    // maximumDistance is the maximum distance between the two residues
    // ArrayList<CrossLinkFragment> modSite1, contains the fragments of site 1
    // ArrayList<CrossLinkFragment> modSite2, contains the fragments of site 2

    public CrossLinker ( String name, double mass ) {
        // super(mass) sets elementCode to "UNKNOWN" and leaves heavyCode null; only the name is
        // replaced here.
        super ( mass );
        setName ( name );
    }

    /**
     * The lists are new ArrayLists holding the same fragment and molecule objects, so adding to or
     * removing from the copy's lists leaves the source unchanged. specificPrecLoss and
     * constantNeutralLoss point to the same Molecule objects as the source.
     */
    public CrossLinker ( CrossLinker crossLinker ) {
        this.name = crossLinker.name;
        this.elementCode = crossLinker.elementCode;
        this.mass = crossLinker.mass;
        this.specificity1 = crossLinker.specificity1;
        this.specificity2 = crossLinker.specificity2;
        this.heavyCode = crossLinker.heavyCode;
        this.setLight( crossLinker.isLight() );
        this.setIsotopicallyCoded ( crossLinker.isIsotopicallyCoded() );
        this.retentionDiff = crossLinker.retentionDiff;
        this.heavyMass = crossLinker.heavyMass;
        this.maximumDistance = crossLinker.maximumDistance;
        this.specificPrecLoss = crossLinker.specificPrecLoss;
        this.constantNeutralLoss = crossLinker.constantNeutralLoss;
        this.deadEndMolecule = new ArrayList<> ( crossLinker.deadEndMolecule );
        this.reporterArrayList = new ArrayList<> ( crossLinker.reporterArrayList );
        this.modSite1 = new ArrayList<> ( crossLinker.modSite1 );
        this.modSite2 = new ArrayList<> ( crossLinker.modSite2 );
        this.modSiteHeavy1 = new ArrayList<> ( crossLinker.modSiteHeavy1 );
        this.modSiteHeavy2 = new ArrayList<> ( crossLinker.modSiteHeavy2 );
    }

    public CrossLinker ( String name, String elementCode, String specificity1, String specificity2, double maximumDistance,
                  ArrayList<CrossLinkFragment> modSite1, ArrayList<CrossLinkFragment> modSite2) {
        this.name = name;
        this.elementCode = elementCode;
        this.specificity1 = specificity1;
        this.specificity2 = specificity2;
        // elementCode must be assigned before this call, since calculateMass reads it through
        // getElementCode.
        this.mass = calculateMass();
        // These lists are stored by reference, unlike setModSite1 and setModSite2, which copy; the
        // heavy lists stay empty until setHeavyLinker or the heavy setters run.
        this.modSite1 = modSite1;
        this.modSite2 = modSite2;
        this.heavyCode = "";
        this.retentionDiff = 0;
        this.maximumDistance = maximumDistance;
    }

    // Set one heavy version
    public void setHeavyLinker( String heavyCode, int retention, ArrayList<CrossLinkFragment> heavyModSite1, ArrayList<CrossLinkFragment> heavyModSite2 ){
        this.heavyCode = heavyCode;
        // heavyMass comes from parsing heavyCode with a temporary Molecule, on the same 1e-8
        // Dalton scale as mass.
        this.heavyMass = (new Molecule ( heavyCode)).calculateMass();
        this.retentionDiff = retention;
        this.modSiteHeavy1 = heavyModSite1;
        this.modSiteHeavy2 = heavyModSite2;
        this.setIsotopicallyCoded ( true );
    }

    public double getMaximumDistance() {
        return maximumDistance;
    }

    public void setSpecificity1( String spec ){
        this.specificity1 = spec;
    }

    public void setSpecificity2( String spec ){
        this.specificity2 = spec;
    }

    public void setMaxDist( double maxDist ){
        this.maximumDistance = maxDist;
    }

    public void setModSite1( ArrayList<CrossLinkFragment> modSite ){
        this.modSite1 = new ArrayList<> (modSite);
    }

    public void setModSite2( ArrayList<CrossLinkFragment> modSite ){
        this.modSite2 = new ArrayList<> (modSite);
    }

    public void setModSiteHeavy1( ArrayList<CrossLinkFragment> modSite ){
        this.modSiteHeavy1 = new ArrayList<> (modSite);
    }

    public void setModSiteHeavy2( ArrayList<CrossLinkFragment> modSite ){
        this.modSiteHeavy2 = new ArrayList<> (modSite);
    }

    public String getSpecificity1() {
        return specificity1;
    }

    public String getSpecificity2() {
        return specificity2;
    }

    @Override
    public int getRetentionDiff() {
        return retentionDiff;
    }

    /**
     * Returns true only when neither light site list holds an essential fragment, so two empty
     * lists give true; the heavy lists are not checked.
     */
    public boolean useStavroXScoring(){
        // check the ModSites, if one has an essential residue, we can not use MeroXScore
        for (CrossLinkFragment mod: modSite1){
            if ( mod.isEssential() ){
                return false;
            }
        }

        for (CrossLinkFragment mod: modSite2){
            if ( mod.isEssential() ){
                return false;
            }
        }

        return true;
    }

    /**
     * Needs at least one essential fragment on each light site: one on site 1 and none on site 2
     * gives false.
     */
    public boolean allowRISEMode(){
        // if both sites have at least one essential modification, we can use RISE mode

        int mod1 = 0;
        int mod2 = 0;

        for (CrossLinkFragment mod: modSite1){
            if ( mod.isEssential() ){
                mod1++;
            }
        }

        for (CrossLinkFragment mod: modSite2){
            if ( mod.isEssential() ){
                mod2++;
            }
        }

        if ( mod1 > 0 && mod2 > 0 ){
            return true;
        }

        return false;
    }

    /**
     * Needs two or more essential fragments within a single light site list; one on site 1 plus
     * one on site 2 gives false. Site 1 is checked first and returns early.
     */
    public boolean allowProteomeWideMode(){
        // if at least one site has at least two essential modifications, we can use proteomewide mode

        int mods = 0;
        for (CrossLinkFragment mod: modSite1){
            if ( mod.isEssential() ){
                mods++;
            }
        }

        if ( mods > 1 ){
            return true;
        }

        mods = 0;
        for (CrossLinkFragment mod: modSite2){
            if ( mod.isEssential() ){
                mods++;
            }
        }

        if ( mods > 1 ){
            return true;
        }

        return false;
    }

    /**
     * Builds a new list on each call, so callers may change it without touching the linker; with
     * isLight false it filters modSiteHeavy1, which is empty until a heavy list is set.
     */
    public ArrayList<CrossLinkFragment> getEssentialModSite1( boolean isLight ) {

        if ( isLight ) {
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<>();

            for (CrossLinkFragment fragment: modSite1){
                if ( fragment.isEssential() ){
                    essentialModSite.add( fragment );
                }
            }

            return essentialModSite;
        }else{
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<>();

            for (CrossLinkFragment fragment: modSiteHeavy1){
                if ( fragment.isEssential() ){
                    essentialModSite.add( fragment );
                }
            }

            return essentialModSite;
        }
    }

    public ArrayList<CrossLinkFragment> getEssentialModSite2( boolean isLight ) {

        if ( isLight ) {
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<>();

            for (CrossLinkFragment fragment: modSite2){
                if ( fragment.isEssential() ){
                    essentialModSite.add( fragment );
                }
            }

            return essentialModSite;
        }else{
            ArrayList<CrossLinkFragment> essentialModSite = new ArrayList<>();

            for (CrossLinkFragment fragment: modSiteHeavy2){
                if ( fragment.isEssential() ){
                    essentialModSite.add( fragment );
                }
            }

            return essentialModSite;
        }
    }

    /**
     * Unlike getEssentialModSite1, this returns the stored list itself, so changes made by the
     * caller change the linker.
     */
    public ArrayList<CrossLinkFragment> getModSite1( boolean isLight ) {
        if ( isLight ) {
            return modSite1;
        }else{
            return modSiteHeavy1;
        }
    }

    public ArrayList<CrossLinkFragment> getModSite2( boolean isLight ) {
        if ( isLight ) {
            return modSite2;
        }else{
            return modSiteHeavy2;
        }
    }

    public ArrayList<Molecule> getDeadEndMolecule() {
        return deadEndMolecule;
    }

    /**
     * The string is split on ';' and empty parts are skipped, so "H2O;;NH3" gives two molecules.
     * If any exception is thrown, for example on a null string, the list is reset to just H2O.
     */
    public void setDeadEndMolecule( String deadEndCSVString ) {
        deadEndMolecule = new ArrayList<> (  );
        try {
            for ( String deadEnd: deadEndCSVString.split ( ";" ) ) {
                if ( !deadEnd.isEmpty() ) {
                    this.deadEndMolecule.add ( new Molecule ( deadEnd ) );
                }
            }
        }catch ( Exception ignored ){
            this.deadEndMolecule = new ArrayList<> (  );
            this.deadEndMolecule.add ( new Molecule ( "H2O" ));
        }
    }

    /**
     * Joins the element codes with ';' and then cuts the trailing separator, which makes the
     * result readable by setDeadEndMolecule. For an empty list substring(0, -1) throws and the
     * empty string is returned.
     */
    public String getDeadEndCSVString(){
        String result = "";
        for ( Molecule deadEnd: deadEndMolecule){
            result += deadEnd.getElementCode() + ";";
        }
        try {
            result = result.substring ( 0, result.length() - 1 );
        } catch (Exception ignored ){

        }

        return result;
    }

    public ArrayList<Molecule> getReporterArrayList() {
        return reporterArrayList;
    }

    public void setReporterArrayList(ArrayList<Molecule> reporterArrayList) {
        this.reporterArrayList = reporterArrayList;
    }

    public void setCNL( String constantNeutralLoss ){
        this.constantNeutralLoss = new Molecule ( constantNeutralLoss );
    }

    /**
     * Returns Dalton: the long mass divided by 1e8.
     */
    public double getCNL(){
        return constantNeutralLoss.getRealMass();
    }

    public String getConstantNeutralLoss(){
        return constantNeutralLoss.getElementCode();
    }

    public long getSpecPrecMass(){
        return specificPrecLoss.getMass();
    }

    /**
     * Rounds the precursor loss to whole Dalton: a long mass of 1801056000 is 18.01056 Da and
     * becomes 18.
     */
    public int getSpecPrecMassInt(){
        return ( int ) Math.round( getSpecPrecMass() / 100000000.0 );
    }

    public void setSpecPrecLoss( String specificLoss ){
        this.specificPrecLoss = new Molecule ( specificLoss );
    }

    public String getSpecPrecLoss(){
        return this.specificPrecLoss.getElementCode();
    }

    public Molecule getSpecificPrecLoss() {
        return specificPrecLoss;
    }

    public void setSpecificPrecLoss(Molecule specificPrecLoss){
        this.specificPrecLoss = specificPrecLoss;
    }

    /**
     * Fields are joined by ';' for the form that isLight() selects. In the heavy form the name
     * gets "_heavy" only when isotopically coded, and the element code is heavyCode, which is
     * empty after the seven-argument constructor and null after the name-and-mass constructor.
     */
    @Override
    public String toString() {
        return String.format("%s;%s;%s;%s;%s",
                getRealMass( isLight() ), getName( isLight() ), getElementCode( isLight() ),
                getSpecificity1(), getSpecificity2());
    }

    /**
     * For an isotopically coded linker, the light entry with both sites is followed by "<br>" and
     * the heavy name, mass and composition. Masses are shown with two digits through
     * Core.doubleToString.
     */
    public String toSettingsString(){
        if ( isIsotopicallyCoded() ){
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n<br>%s Mass=%s Composition=%s\n ",
                    getName( true ), Core.doubleToString(getRealMass( true ), 2), getElementCode( true ),
                    getSpecificity1(), getSpecificity2(), getName( false ), Core.doubleToString(getRealMass(false), 2), getElementCode(false));
        }else {
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n",
                    getName( true ), Core.doubleToString(getRealMass( true ), 2), getElementCode( true ),
                    getSpecificity1(), getSpecificity2());
        }
    }
}
