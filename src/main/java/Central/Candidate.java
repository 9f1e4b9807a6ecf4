/*
 * Models one cross-link hypothesis (two peptides joined by a linker, a peptide with a dead-end
 * linker, or a linker looped within one peptide) and keeps its precursor mass as a long scaled by
 * 1e8. Constructors fix the link type and mass, validity and consecutiveness checks filter
 * hypotheses, and getIon turns a peptide fragment into a cross-linked fragment ion by adding
 * whatever mass rides on the link. The text methods render the same candidate for logs, result
 * lists and file names. The pep2 slot always holds a Peptide: the second peptide, or a placeholder
 * for the single-peptide types.
 */
package Central;

import Main.Database;
import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;

/**
 * A candidate is a combination of two peptides and a crosslinker
 *
 */
public class Candidate {

    /**
     * The heavier peptide after the two-peptide constructor runs; the only peptide for dead-end
     * and intrapeptide candidates.
     */
    private Peptide pep1;
    /**
     * For dead-end and intrapeptide candidates this holds a placeholder built from "0" or "1", not
     * a real second peptide.
     */
    private Peptide pep2;
    private CrossLinker xl;
    /**
     * Precursor mass in units of 1e-8, so 150000000000 reads as 1500.0 through getRealMass.
     */
    private long mass;
    /**
     * Larger decoy value of the peptides involved, or the single peptide's value.
     */
    private int decoy;
    private String pep1Letter = "\u0251";
    private String pep2Letter = "\u03B2";
    /**
     * One of DEADEND, INTRAPEPTIDE or INTERPEPTIDE; MOD_PEPTIDE is declared but not set by either
     * constructor.
     */
    private final int crossLinkType;
    private Molecule deadEndMolecule = null;
    private boolean isIsotopicallyCoded = false;
    /**
     * Held apart from the linker's own light/heavy state, which the mass formulas read directly.
     */
    private boolean isLight = true;
    public static final int DEADEND = 0;
    public static final int INTRAPEPTIDE = 1;
    public static final int INTERPEPTIDE = 2;
    public static final int MOD_PEPTIDE = 3;
    /**
     * Passed as ofPeptide to pick the first (true) or second (false) peptide in the accessors
     * below.
     */
    public static final boolean PEP1 = true;
    public static final boolean PEP2 = false;

    /**
     * For the second peptide of a dead-end or intrapeptide candidate a fixed label replaces gene
     * names, since that slot has no real protein.
     */
    public String getProtein(boolean ofPeptide) {
        
        if(ofPeptide) {
            return pep1.getGeneNames();
        } else {
            switch (crossLinkType) {
                case DEADEND:
                    return "dead-end";
                case INTRAPEPTIDE:
                    return "intrapeptidal";
                default:
                    return pep2.getGeneNames();
            }
        }
    }

    /**
     * Gene name strings are split on '/', '(' and ')', so "ABC/DEF(2)" yields ABC, DEF and 2; the
     * candidate counts as intra-protein when any non-empty piece of the first equals a piece of
     * the second.
     */
    public boolean isIntraProtein() {
        String[] pep1Names = pep1.getGeneNames().split("[/\\(\\)]");
        String[] pep2Names = pep2.getGeneNames().split("[/\\(\\)]");
        
        for(String name1 : pep1Names) {
            if(name1.length()>0) {
                for(String name2 : pep2Names) {
                    if(name1.equals(name2)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The dead-end case returns the attached molecule's element code and the intrapeptide case
     * returns "-", so callers comparing second sequences see a stable string for every type.
     */
    public String getPeptideSequence(boolean ofPeptide) {
        
        if(ofPeptide) {
            return pep1.getFullSequence();
        } else {
            switch(crossLinkType) {
                case DEADEND:
                    return deadEndMolecule.getElementCode();
                case INTRAPEPTIDE:
                    return "-";
                default:
                    return pep2.getFullSequence();
            }
        }
    }

    /**
     * Returns true on the first link-site arrangement that fits the linker specificities and skips
     * excluded residues; mass bounds are strict on both sides.
     */
    public boolean isValidCandidate() {
        String spec1 = this.xl.getSpecificity1();
        String spec2 = this.xl.getSpecificity2();
        String peptide1 = pep1.getSequence();
        int linkpos1, linkpos2;
        // This local linker, read from Settings, supplies the linker mass in the two-peptide check
        // below.
        CrossLinker xl = Settings.getCrosslinker();
        boolean isLight = xl.isLight();

        switch (crossLinkType) {
            // A dead-end needs just one residue matching either specificity.
            case DEADEND:
                if (getRealMass() > Settings.getMinMass()
                        && getRealMass() < Settings.getMaxMass()) {
                    for (linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
                        if ((spec1.contains("" + peptide1.charAt(linkpos1))
                                || spec2.contains("" + peptide1.charAt(linkpos1)))) {
                            if (!pep1.isExcluded(linkpos1)) {
                                return true;
                            }
                        }
                    }
                }
                break;
            // A loop link needs two distinct positions, the first matching specificity 1 and the
            // second specificity 2, neither excluded.
            case INTRAPEPTIDE:
                if (getRealMass() > Settings.getMinMass()
                        && getRealMass() < Settings.getMaxMass()) {
                    for (linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
                        for (linkpos2 = 0; linkpos2 < peptide1.length(); linkpos2++) {
                            if (spec1.contains("" + peptide1.charAt(linkpos1))
                                    && spec2.contains("" + peptide1.charAt(linkpos2))
                                    && (linkpos1 != linkpos2)) {
                                if (pep1.isExcluded(linkpos1)
                                        || pep1.isExcluded(linkpos2)) {
                                    continue;
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            case INTERPEPTIDE:
                int dec1 = pep1.getDecoy();
                int dec2 = pep2.getDecoy();
                String peptide2 = pep2.getSequence();

                // Peptides must share a decoy value, or mixed pairs are enabled in Settings and at
                // least one decoy value is 0.
                if ((dec1 == dec2)
                        || (Settings.getMixedTargetDecoy()
                        && ((dec1 == 0) || (dec2 == 0)))) {
                    for (linkpos1 = 0; linkpos1 < peptide1.length(); linkpos1++) {
                        for (linkpos2 = 0; linkpos2 < peptide2.length(); linkpos2++) {
                            if (pep1.isExcluded(linkpos1) || pep2.isExcluded(linkpos2)) {
                                continue;
                            }

                            // Either orientation counts: residue of peptide 1 fits specificity 1
                            // and residue of peptide 2 fits specificity 2, or the other way round.
                            if ((spec1.contains("" + peptide1.charAt(linkpos1))
                                    && spec2.contains("" + peptide2.charAt(linkpos2)))
                                    || (spec2.contains("" + peptide1.charAt(linkpos1))
                                    && spec1.contains("" + peptide2.charAt(linkpos2)))) {
                                                            // This mass does not depend on the positions, so the
                                                            // first fitting pair decides the result; a failing
                                                            // mass check just lets the loops continue.
                                                            double mass = pep1.getRealMass() + pep2.getRealMass() + xl.getRealMass(isLight) - Settings.ProtonRealMass();
                            if (mass < Settings.getMaxMass()
                                            && mass > Settings.getMinMass()) {
                                        return true;
                                   }
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Peptides are consecutive when on the same protein ID one starts right after the other ends,
     * e.g. end 10 and start 11; a NullPointerException while reading database entries or positions
     * yields false.
     */
    public static boolean isConsecutivePeptides(Peptide pep1, Peptide pep2) {
        try {
            Database.DBPeptide p1 = pep1.getDbEntry();
            Database.DBPeptide p2 = pep2.getDbEntry();
            for (PeptidePosition pepPos1 : p1.getPosition()) {
                int id1 = pepPos1.getProteinID();
                for (PeptidePosition pepPos2 : p2.getPosition()) {
                    int id2 = pepPos2.getProteinID();
                    if (id1 == id2
                            && ((pepPos1.getStart() - pepPos2.getEnd() == 1)
                            || (pepPos2.getStart() - pepPos1.getEnd() == 1))) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }

        return false;

    }

    /**
     * Builds an inter-peptide candidate from copies of the peptides; the mass subtracts one proton
     * so that the two peptides' masses plus linker count a single proton.
     */
    public Candidate(Peptide pep1, Peptide pep2, CrossLinker xl) {
        this.pep1 = new Peptide(pep1);
        this.pep2 = new Peptide(pep2);
        this.xl = xl;
        // Set from the original arguments, so it is the same before or after the swap below.
        this.setIsotopicallyCoded(pep1.isIsotopicallyCoded() || pep2.isIsotopicallyCoded() || xl.isIsotopicallyCoded());
        long pep1Mass = this.pep1.getMass();
        long pep2Mass = this.pep2.getMass();
        mass = (pep1Mass + pep2Mass) + xl.getMass(xl.isLight()) - Settings.Proton();
        decoy = Math.max(pep1.getDecoy(), pep2.getDecoy());
        // Swaps so pep1 is never lighter: with masses 100 and 200 the original second peptide
        // becomes pep1. Ties keep the given order; the mass sum is unaffected.
        if(pep1Mass<pep2Mass) {
            this.pep2 = new Peptide(pep1);
            this.pep1 = new Peptide(pep2);
        }

        crossLinkType = INTERPEPTIDE;
    }

    @Override
    public int hashCode() {
        // Truncates the real mass, so candidates equal under equals (same long mass) always hash
        // alike.
        return (int) getRealMass();
    }

    @Override
    public boolean equals(Object o) {
        Candidate cand = (Candidate) o;
        if (cand.getMass() == this.getMass()) {
            String pepA1 = this.getPeptideSequence(Candidate.PEP1);
            String pepA2 = this.getPeptideSequence(Candidate.PEP2);
            String pepB1 = cand.getPeptideSequence(Candidate.PEP1);
            String pepB2 = cand.getPeptideSequence(Candidate.PEP2);
            if (pepA1.equals(pepB1) && pepA2.equals(pepB2) || (pepA1.equals(pepB2) && pepA2.equals(pepB1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a single-peptide candidate; only DEADEND adds the dead-end molecule's mass, any other
     * type gets peptide plus linker mass with no proton correction.
     */
    public Candidate(Peptide pep1, CrossLinker xl, int crossLinkType, Molecule deadEndMolecule) {
        this.pep1 = new Peptide(pep1);
        this.xl = xl;

        long pep1Mass = pep1.getMass();

        this.setIsotopicallyCoded(pep1.isIsotopicallyCoded() || xl.isIsotopicallyCoded());

        if(crossLinkType == DEADEND) {
            this.deadEndMolecule = deadEndMolecule;
            pep2 = new Peptide("0");
            mass = pep1Mass + xl.getMass(xl.isLight()) + deadEndMolecule.getMass();
        } else {
            pep2 = new Peptide("1");
            mass = pep1Mass + xl.getMass(xl.isLight());
        }
        decoy = pep1.getDecoy();

        this.pep1Letter = "\u0251";
        // Blank second letter since no second peptide exists to label.
        this.pep2Letter = " ";
        this.crossLinkType = crossLinkType;
    }

    public int getCrossLinkType() {
        return this.crossLinkType;
    }

    /**
     * Recomputes fragment ions of both peptides, including the placeholder in the second slot.
     */
    public void refresh() {
        pep1.reCalculateIons();
        if (pep2 != null) {
            pep2.reCalculateIons();
        }
    }

    public String getPep1Letter() {
        return this.pep1Letter;
    }

    public String getPep2Letter() {
        return this.pep2Letter;
    }

    public int getDecoy() {
        return this.decoy;
    }

    public long getMass() {
        return this.mass;
    }

    public CrossLinker getLinker() {
        return xl;
    }

    /**
     * Converts the scaled long back to a double, e.g. 150000000000 / 1e8 = 1500.0.
     */
    public double getRealMass() {
        return mass / 1.0E8;
    }

    public Peptide getPeptide(boolean ofPeptide) {
        
        if (ofPeptide) {
            return this.pep1;
        } else {
            return this.pep2;
        }
    }

    public Molecule getDeadEndMolecule() {
        return deadEndMolecule;
    }

    /**
     * Reads an underscore in either full sequence as a sign of a modification.
     */
    boolean containsPTM() {
        return pep1.getFullSequence().contains("_") || pep2.getFullSequence().contains("_");
    }

    @Override
    public String toString() {        
        switch (crossLinkType) {
            case DEADEND:
                return String.format("%s\t%s\t%s dead-end",
                        getRealMass(),
                        xl.getName(xl.isLight()),
                        pep1.getFullSequence());
            case INTRAPEPTIDE:
                return String.format("%s\t%s\t%s intrapeptidal",
                        getRealMass(),
                        xl.getName(xl.isLight()),
                        pep1.getFullSequence());
            case INTERPEPTIDE:
                return String.format("%s\t%s\t%s with %s",
                        getRealMass(),
                        xl.getName(xl.isLight()),
                        pep1.getFullSequence(),
                        pep2.getFullSequence());
        
        }
        
        return  " ";
    }
    
    /**
     * Semicolon-separated row whose first column is the real mass minus one proton mass, followed
     * by the real mass itself and sequence/position fields.
     */
    public String toListEntry() {        
        switch (crossLinkType) {
            case DEADEND:
                return String.format("%s;%s;%s;%s;%s;%s",
                        getRealMass() - Settings.ProtonRealMass(),
                        getRealMass(),
                        pep1.getFullSequence(),
                        pep1.getPosition(),
                        pep2.getProtein(),
                        "");
            case INTRAPEPTIDE:
                return String.format("%s;%s;%s;%s;%s;%s",
                        getRealMass() - Settings.ProtonRealMass(),
                        getRealMass(),
                        pep1.getFullSequence(),
                        pep1.getPosition(),
                        "intrapeptidal",
                        "");
            case INTERPEPTIDE:
                return String.format("%s;%s;%s;%s;%s;%s",
                        getRealMass() - Settings.ProtonRealMass(),
                        getRealMass(),
                        pep1.getFullSequence(),
                        pep1.getPosition(),
                        pep2.getFullSequence(),
                        pep2.getPosition());
        
        }
        
        return  " ";
    }
    
    
    
    /**
     * Dead-end and intrapeptide names use the tags [h] and [i] in place of a second sequence.
     */
    public String toFileName() {
        switch (crossLinkType) {
            case DEADEND:
                return String.format("%s-%s",
                        pep1.getSequence(),
                        "[h]");
            case INTRAPEPTIDE:
                return String.format("%s-%s",
                        pep1.getSequence(),
                        "[i]");
            case INTERPEPTIDE:
                return String.format("%s-%s",
                        pep1.getSequence(),
                        pep2.getSequence());
        
        }
        
        return  " ";
    }

    /**
     * Returns the fragment ion of type and index x from the chosen peptide with the mass the link
     * adds, or null when the fragment and a fragment modification can't coexist, the peptide gives
     * no ion, or the PTM mass is 1. A non-null mod replaces the linker-derived mass, and only
     * applies to fragments that contain the link site.
     */
    public Ion getIon(char type, int x, boolean ofPeptide, LinkPositions linkPos, int charge, CrossLinkFragment mod, boolean includePTM) {
        int linkPosition;
        Peptide thisPeptide;
        int pep;
        String pepLetter;
        long additionalMass;
        int peplength;

        switch (crossLinkType) {
           case DEADEND:
               linkPosition = ofPeptide ? linkPos.getIntPos1() : linkPos.getIntPos2();
                                
                thisPeptide = getPeptide(ofPeptide);
                

                additionalMass = 0;
                peplength = thisPeptide.getSequence().length();

                IonType ionType = IonType.getIonType(type);
                
                // N-terminal fragment x reaches the link when x >= linkPosition; below that it
                // carries no extra mass and any mod makes it null.
                if (ionType.isNTerminal()) {
                    if (x < linkPosition) {                        
                        if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {
                        // This branch calls the linker's no-argument mass, unlike the
                        // light/heavy-specific mass used for the two-peptide case.
                        additionalMass = deadEndMolecule.getMass() + getLinker().getMass();
                    }

                } else if (ionType.isCTerminal()) {                     
                    // C-terminal index counts from the end: with length 10 and link at 3, x=5
                    // gives 10-5-1=4 > 3 so the link is missing, while x=6 gives 3 and includes
                    // it.
                    if (peplength - x - 1 > linkPosition) {
                        if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {
                        additionalMass = deadEndMolecule.getMass() + getLinker().getMass();
                    }
                }

                // Charges below 1 are raised to 1.
                if(charge<1) {
                    charge = 1;
                }
                
                Molecules.Ion pepIon = thisPeptide.getIon(type, x);
                
                if(pepIon == null) {
                    return null;
                }
 
                if(ofPeptide) {
                    pep = 1;
                    pepLetter = this.pep1Letter;
                } else {
                    pep = 2;
                    pepLetter = this.pep2Letter;
                }
                
                            
                if(includePTM) {

                    long ptmMass = getPeptide(ofPeptide).getPTMMass();
                    
                    // a PTM mass of 1 marks an incompatible modification
                    if(ptmMass == 1L) {
                        return null;
                    }                    
                    additionalMass += ptmMass;                        
                }                
                return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);
            case INTRAPEPTIDE:

                // Ordering the two sites lets the tests below treat linkPos1 as the N-side and
                // linkPos2 as the C-side end of the loop.
                int linkPos1 = Math.min(linkPos.getIntPos1(), linkPos.getIntPos2());
                int linkPos2 = Math.max(linkPos.getIntPos1(), linkPos.getIntPos2());
                
                thisPeptide = getPeptide(ofPeptide);
                

                additionalMass = 0;
                peplength = thisPeptide.getSequence().length();

                ionType = IonType.getIonType(type);
                
                if (ionType.isNTerminal()) {
                    if (x < linkPos1) {                        
                        if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {                       
                        // With sites 2 and 5, x=1 stays plain, x=3 or 4 holds only one end of the
                        // loop and returns null, and x=5 carries both ends and gains the linker
                        // mass.
                        if (x > linkPos2 - 1) {
                            additionalMass = getLinker().getMass();
                        } else {
                            return null;
                        }
                    }
                } else if (ionType.isCTerminal()) {                     
                    // With length 10 and sites 2 and 5, x below 4 stays plain, x from 4 to 6
                    // returns null, and x of 7 or more gains the linker mass.
                    if (x < peplength - linkPos2 - 1) {
                         if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {                        
                        if (x > peplength - linkPos1 - 2) {
                            additionalMass = getLinker().getMass();
                        } else {
                            return null;
                        }
                    }
                }

                if(charge<1) {
                    charge = 1;
                }
                if(ofPeptide) {
                    pep = 1;
                    pepLetter = this.pep1Letter;
                } else {
                    pep = 2;
                    pepLetter = this.pep2Letter;
                }


                pepIon = thisPeptide.getIon(type, x);
                
                if(pepIon == null) {
                    return null;
                }
                if(includePTM) {

                    long ptmMass = getPeptide(ofPeptide).getPTMMass();
                    
                    // As above, a PTM mass of 1 rejects the ion.
                    if(ptmMass == 1L) {
                        return null;
                    }                    
                    additionalMass += ptmMass;                        
                }                
                return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);
            case INTERPEPTIDE:
                // linkPos supplies the site on the first peptide as position 1 and on the second
                // as position 2.
                linkPosition = ofPeptide ? linkPos.getIntPos1() : linkPos.getIntPos2();

                thisPeptide = getPeptide(ofPeptide);
                Peptide otherPeptide = getPeptide(!ofPeptide);

                additionalMass = 0;

                peplength = thisPeptide.getSequence().length();

                CrossLinker xl = getLinker();
                long xlMass = xl.getMass(xl.isLight());
                
                ionType = IonType.getIonType(type);
                
                if (ionType.isNTerminal()) {
                    if (x < linkPosition) {                        
                        if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {

                        // The whole other peptide plus linker rides on this fragment, minus one
                        // proton so only one is counted.
                        additionalMass = otherPeptide.getMass() + xlMass - Settings.Proton();

                    }


                } else if (ionType.isCTerminal()) {                     
                    if (peplength - x - 1 > linkPosition) {
                        if(mod != null) {
                            return null;
                        }
                    } else if(mod != null) {
                        additionalMass = mod.getMass();
                    } else {
                        additionalMass = otherPeptide.getMass() + xlMass - Settings.Proton();
                    }
                }

                if(charge<1) {
                    charge = 1;
                }
                if(ofPeptide) {
                    pep = 1;
                    pepLetter = this.pep1Letter;
                } else {
                    pep = 2;
                    pepLetter = this.pep2Letter;
                }


                pepIon = thisPeptide.getIon(type, x);
                if(pepIon == null) {
                    return null;
                }
                
                if(includePTM) {

                    long ptmMass = getPeptide(ofPeptide).getPTMMass();
                    // As above, a PTM mass of 1 rejects the ion.
                    if(ptmMass == 1L) {
                        return null;
                    }                    
                    additionalMass += ptmMass;                        
                }                
                return new Ion(pepIon, charge, additionalMass, pep, pepLetter, mod);
            default:
                return null;
        }
    }

    /**
     * Replaces the linker and recomputes the mass with the two-peptide formula, whatever the link
     * type.
     */
    public void setCrossLinker(CrossLinker xl) {
        this.xl = xl;
        long pep1Mass = pep1.getMass();
        long pep2Mass = pep2.getMass();
        mass = (pep1Mass + pep2Mass) + xl.getMass(xl.isLight()) - Settings.Proton();
    }

    /**
     * @return the isIsotopicallyCoded
     */
    public boolean isIsotopicallyCoded() {
        return isIsotopicallyCoded;
    }

    /**
     * @param isIsotopicallyCoded the isIsotopicallyCoded to set
     */
    private void setIsotopicallyCoded(boolean isIsotopicallyCoded) {
        this.isIsotopicallyCoded = isIsotopicallyCoded;
    }

    /**
     * @return the isLight
     */
    public boolean isLight() {
        return isLight;
    }

    /**
     * @param isLight the isLight to set
     */
    public void setLight(boolean isLight) {
        this.isLight = isLight;
    }
}
