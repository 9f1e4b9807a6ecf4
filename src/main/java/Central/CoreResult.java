/*
 * Holds the scores of one candidate matched to one spectrum and renders them as
 * semicolon-separated text. Setters fill the prescore, score, subscores and identified ions;
 * toString emits score, prescore and each subscore value, and getPrintText prefixes that with
 * scan, mass deviation and per-peptide fields to match the columns named by getHeader.
 */
package Central;

import Molecules.Peptide;

import java.io.PrintWriter;
import java.util.ArrayList;

public class CoreResult {

    private double preScore;
    private double score;
    private double[] subScores;
    private double[] subScoreValues;

    private ArrayList<IdentifiedIon> identified;
    /**
     * Shared field separator used by header, toString and getPrintText alike.
     */
    private static String sep = ";";

    public static String getSeparator() {
        return sep;
    }

    public double getScore() {
        return score;
    }

    public double[] getSubScores() {
        return subScores;
    }

    public ArrayList<IdentifiedIon> getIdentified() {
        return identified;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSubScores(double[] subScores) {
        this.subScores = subScores;
    }

    public void setIdentified(ArrayList<IdentifiedIon> identified) {
        this.identified = identified;
    }

    /**
     * @return the subScoreValues
     */
    public double[] getSubScoreValues() {
        return subScoreValues;
    }

    /**
     * @param subScoreValues the subScoreValues to set
     */
    public void setSubScoreValues(double[] subScoreValues) {
        this.subScoreValues = subScoreValues;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(score + sep + preScore);
        // Requires subScoreValues to be set before printing; the number of columns follows the
        // array length.
        for (double subScoreValue : this.subScoreValues) {
            sb.append(sep).append(subScoreValue);
        }
        return sb.toString();
    }

    /**
     * Names 19 columns; the four subScore names assume four subscore values.
     */
    public static String getHeader() {
        return "Scan" + sep +
                "intraprotein" +
                sep + "total mass" +
                sep + "deviation" +
                sep + "pep1Decoy" +
                sep + "pep1Length" +
                sep + "pep1Mass" +
                sep + "pep1Score" +
                sep + "pep2Decoy" +
                sep + "pep2Length" +
                sep + "pep2Mass" +
                sep + "pep2Score" +
                sep + "score" +
                sep + "preScore" +
                sep + "subScore1" +
                sep + "subScore2" +
                sep + "subScore3" +
                sep + "subScore4" +
                sep + "classifier";

    }

    public String getPrintText(PrintWriter coreResultPw, Spectrum spectrum, Candidate candidate) {
        Peptide peptide1 = candidate.getPeptide(true);
        Peptide peptide2 = candidate.getPeptide(false);

        // True when the decoy value is 0; two zeros give "DD", two nonzero "TT", only the first
        // zero "DT", only the second zero "TD".
        boolean dec1 = peptide1.getDecoy() == 0;
        boolean dec2 = peptide2.getDecoy() == 0;

        String classifier;
        if (dec1 == dec2) {
            if (dec1) {
                classifier = "DD";
            } else {
                classifier = "TT";
            }

        } else {
            if (dec1) {
                classifier = "DT";
            } else {
                classifier = "TD";
            }
        }

        // Relative deviation in parts per million: spectrum 1000.0 and candidate 999.99 give 0.01
        // / 1000 * 1e6 = 10.
        double deviation = (spectrum.getRealMass() - candidate.getRealMass()) / spectrum.getRealMass() * 1.E6;

        try {
            // Commas in the scan label become underscores; any exception while building the row,
            // such as null subscore values, yields the text "null".
            return spectrum.getScan().replace(',', '_') + sep +
                    candidate.isIntraProtein() + sep +
                    candidate.getRealMass() + sep +
                    deviation + sep +
                    peptide1.getDecoy() + sep +
                    peptide1.getLength() + sep +
                    peptide1.getRealMass() + sep +
                    peptide1.getPepScore() + sep +
                    peptide2.getDecoy() + sep +
                    peptide2.getLength() + sep +
                    peptide2.getRealMass() + sep +
                    peptide2.getPepScore() + sep +
                    toString() + sep +
                    classifier;
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * @return the preScore
     */
    public double getPreScore() {
        return preScore;
    }

    /**
     * @param preScore the preScore to set
     */
    public void setPreScore(double preScore) {
        this.preScore = preScore;
    }
}
