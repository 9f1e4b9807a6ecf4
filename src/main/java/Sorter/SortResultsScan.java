/*
 * Orders results by their spectrum's scan string as text, and within the same scan puts the higher
 * score first.
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResultsScan implements Comparator<Result> {
    @Override
    public int compare(Result o1, Result o2) {
        String a = o1.getSpectrum().getScan();
        String b = o2.getSpectrum().getScan();
        if(a.equals(b)){
            // same scan: highest score first
            Double score1 = o1.getScore();
            Double score2 = o2.getScore();
            return score2.compareTo(score1);
        }
        else{
            // Scans compare as text rather than as numbers, so "10" sorts before "9".
            return a.compareTo(b);
        }
    }
}
