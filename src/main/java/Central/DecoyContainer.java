/*
 * Gathers target and decoy hits in separate lists for each of the cross-link types 0, 1, 2 and 3,
 * and turns one type's pair of lists into a Decoy evaluation. addData and addDecoy file each hit
 * by its type. getDecoyAnalysis copies that type's pair and keeps only decoys carrying the
 * requested decoy value. bestScores then reduces both lists to one best score per spectrum, and
 * the two score lists go to Decoy, with the quadratic formula requested only for type 2. Types
 * outside 0 to 3 are dropped on add and give empty lists on analysis.
 */
package Central;

import GUI.MessageWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class DecoyContainer{
	/**
	 * Orders hits by spectrum UUID so that all hits of one spectrum sit next to each other, which
	 * the walk in bestScores depends on; if reading or comparing the UUIDs throws, the error is
	 * shown and -1 is returned.
	 */
	private class SortSpectrumHit implements Comparator<SpectrumHit>{
		@Override
		public int compare(SpectrumHit o1, SpectrumHit o2) {
			try{
				UUID spectrum1=o1.getSpectrum();
				UUID spectrum2=o2.getSpectrum();
				return spectrum1.compareTo(spectrum2);			
			}catch(Exception e){
				MessageWindow.showErrorDialog("Error while sorting decoy information", e);
			}
			return -1;
		}
	}

	/**
	 * Synchronized so hits can be added from several threads; each target list has a matching
	 * decoy list for the same type.
	 */
	private List<SpectrumHit> type0Data  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type0Decoy  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type1Data  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type1Decoy  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type2Data  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> type2Decoy  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> pepData  = Collections.synchronizedList(new ArrayList<SpectrumHit>());
	private List<SpectrumHit> pepDecoy  = Collections.synchronizedList(new ArrayList<SpectrumHit>());


	public Decoy getDecoyAnalysis(int xlType, int pepScoreCutOff, int decoyValue){


		// Fresh copies, so the sort in bestScores and the decoy filter below change neither the
		// stored lists nor their order.
		List<SpectrumHit> data = new ArrayList<>();
		List<SpectrumHit> decoy = new ArrayList<>();

		switch (xlType){

		case 0:  data.addAll(type0Data);
				 decoy.addAll(type0Decoy);
				 break;
		case 1:  data.addAll(type1Data);
				 decoy.addAll(type1Decoy);
				 break;
		case 2:  data.addAll(type2Data);
				 decoy.addAll(type2Decoy);
				 break;
		case 3:   data.addAll(pepData);
				  decoy.addAll(pepDecoy);
		 		 break;
		}

		// Target hits are not filtered by decoy value; addData stores them all with 0.
		ArrayList<Double> dataArrayList = bestScores(data, pepScoreCutOff);
		// Only hits of this decoyValue are counted
		decoy.removeIf(h -> h.getDecoy() != decoyValue);
		ArrayList<Double> decoyArrayList = bestScores(decoy, pepScoreCutOff);
		return new Decoy(dataArrayList, decoyArrayList, (xlType == 2));
	}

	/**
	 * The score of each spectrum's best hit, when the weaker pep score of that hit is above the
	 * cut-off.
	 */
	private ArrayList<Double> bestScores(List<SpectrumHit> hits, int pepScoreCutOff){
		ArrayList<Double> scores = new ArrayList<>();
		if (hits.size()>0){

			// Sort
			Collections.sort(hits, new SortSpectrumHit());			
			// Keeps a running best for the current spectrum: compare returns the higher-scoring
			// hit when the spectra match, the held hit on a tie, and null when a new spectrum
			// begins. Example: hits A:10, A:12, B:5 hold 12 for A, emit it on reaching B if it
			// passes the cut-off, then emit 5 for B after the loop under the same test.
			SpectrumHit hit = hits.get(0);
			for (int i = 1; i<hits.size(); i++){
				SpectrumHit nextHit = hits.get(i);
				// A null entry is skipped and the held hit is kept.
				if (hit != null && nextHit != null){
					SpectrumHit bestHit = hit.compare(nextHit);
					if (bestHit == null) {
						// Next spectrum reached: keep the best hit of the previous one
						if ( hit.getMinPepScore() > pepScoreCutOff){
							scores.add(hit.getScore());
						}
						hit = nextHit;
					}else{
						hit = bestHit;
					}
				}
			}
			// The best hit of the last spectrum is still held after the loop
			if ( hit.getMinPepScore() > pepScoreCutOff){
				scores.add(hit.getScore());
			}

		}
		return scores;
	}

	public void addData(double value, double pepScore1, double pepScore2, UUID spectrum, int crossLinkType){
		// Target hits always carry decoy value 0.
		SpectrumHit hit = new SpectrumHit(value, pepScore1, pepScore2, spectrum, 0);
		if (hit != null ){
			switch (crossLinkType){
			case 0: type0Data.add(hit);
					break;
			case 1: type1Data.add(hit);
					break;
			case 2: type2Data.add(hit);
					break;
			case 3: pepData.add(hit);
					break;
					
			}
		}
	}
	
	public void addDecoy(double value, double pepScore1, double pepScore2, UUID spectrum, int crossLinkType, int decoy ){
		// The decoy value is stored so getDecoyAnalysis can keep only the decoys of one value.
		SpectrumHit hit = new SpectrumHit(value, pepScore1, pepScore2, spectrum, decoy);
		if (hit != null ){
			switch (crossLinkType){
			case 0: type0Decoy.add(hit);
					break;
			case 1: type1Decoy.add(hit);
					break;									
			case 2: type2Decoy.add(hit);
					break;
			case 3: pepDecoy.add(hit);
					break;
			}
		}
	}

	/**
	 * One hit of one spectrum: its score, two peptide scores and a decoy value.
	 */
	private class SpectrumHit {
		private double score;
		private double pepScore1, pepScore2;
		private UUID spectrum;	
		private int decoy = 0;

		private SpectrumHit(double score, double pepScore1, double pepScore2, UUID spectrum, int decoy){
			this.score = score;
			this.spectrum = spectrum;	
			this.pepScore1 = pepScore1;
			this.pepScore2 = pepScore2;		
			this.setDecoy(decoy);
		}

		public double getScore() {
			return score;
		}

		public UUID getSpectrum() {
			return spectrum;
		}
		
		public double getMinPepScore(){
			return Math.min(pepScore1, pepScore2);
		}

		/**
		 * Returns null when the spectra differ, and also when a lookup throws, such as on a null
		 * UUID; on equal scores the current hit wins.
		 */
		private SpectrumHit compare(SpectrumHit hit){
			try{
				if (!hit.getSpectrum().equals(getSpectrum())) return null;
				else if (hit.getScore() > getScore()) return hit;
				else return this;
			}catch (Exception e){
				return null;
			}
		}

		@Override
		public String toString(){
			return spectrum + "\t" + score; 
		}

		public int getDecoy() {
			return decoy;
		}

		public void setDecoy(int decoy) {
			this.decoy = decoy;
		}
	}




}
