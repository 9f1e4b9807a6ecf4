package Central;

import GUI.MessageWindow;

import Main.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class Decoy {
	private int increment;
	private int[] data = new int[20];
	private int[] decoy = new int[20];
	private ArrayList<Double> dataArrayList = new ArrayList<>();
	private ArrayList<Double> decoyArrayList = new ArrayList<>();	
	private boolean quadratic;

	public Decoy(ArrayList<Double> allData, ArrayList<Double> allDecoy, boolean quadratic) {
		this.quadratic = quadratic;
		this.dataArrayList = allData;
		this.decoyArrayList = allDecoy;
		// An empty list gets a single 0.0 so that sorting, lastElement and the size-based loops
		// below always have one element.
		if (this.dataArrayList.size() == 0)
			this.dataArrayList.add(0.0);
		if (this.decoyArrayList.size() == 0)
			this.decoyArrayList.add(0.0);
		try {
			Collections.sort(dataArrayList);
			Collections.sort(decoyArrayList);				
			// Only bins 0 to 18 are reset here; the arrays start zeroed on construction, so bin 19
			// is still zero at this point.
			clearDecoy();
			// Bin width chosen so the largest score lands in bin 19 at most. Example: max score 95
			// gives 95/19 = 5, +1 = 6, and 95/6 = 15. The +1 also keeps the width at least 1.
			increment = (int) (Math.max(Core.lastElement(dataArrayList), Core.lastElement(decoyArrayList)) / 19) + 1;
			// Map data in bins
			for (int i = 0; i < dataArrayList.size(); i++) {
				int decoyClass = (int) (dataArrayList.get(i) / increment);
				// Negative scores go into the first bin
				if (decoyClass < 0)
					decoyClass = 0;
				data[decoyClass]++;
			}
			for (int i = 0; i < decoyArrayList.size(); i++) {
				int decoyClass = (int) (decoyArrayList.get(i) / increment);
				if (decoyClass < 0)
					decoyClass = 0;
				decoy[decoyClass]++;
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error with Decoy-evaluation ", e);
		}

	}

	/**
	 * Raises an integer score threshold from 0 until the estimated FDR is at or below the
	 * requested value, and returns that threshold. The lists must be sorted ascending.
	 */
	public int getScore(double FDR) {
		double qValue = 100;
		int score = -1;
		// The size is used as the count, so the scores from the first one at or above a
		// threshold up to the top element are counted.
		int dataSize = dataArrayList.size();
		int decoySize = decoyArrayList.size();
		int da = 0, dc = 0;
		try {
			while (qValue > FDR) {
				score++;
				// Count above this score
				for (da = 0; da < dataSize; da++) {
					if (dataArrayList.get(da) >= score)
						break;
				}
				for (dc = 0; dc < decoySize; dc++) {
					if (decoyArrayList.get(dc) >= score)
						break;
				}
				if (Settings.getMixedTargetDecoy() && quadratic)
					qValue = (double) (decoySize - dc) / (3 * (dataSize - da));
				else
					qValue = ((double) 2 * (decoySize - dc) / (dataSize - da + (decoySize - dc))); // Classical target-decoy																												
				// No data left above this score gives an infinite or NaN value, treated as zero
				if ((Double.isInfinite(qValue)) || (Double.isNaN(qValue))) {
					qValue = 0;
				}
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error at Decoy.getScore()", e);
		}
		return score;
	}

	/**
	 * Walks down from the top of each sorted list to count the entries at or above the score, then
	 * applies the same FDR formula as getScore.
	 */
	public double getQValue(double score) {
		int dataSize = dataArrayList.size() - 1;
		int decoySize = decoyArrayList.size() - 1;
		double FDR = 0;
		int da = dataSize, dc = decoySize;
		try {
			// Count above this score
			while (dataArrayList.get(da) >= score) {
				da--;
				if (da < 0)
					break;
			}
			while (decoyArrayList.get(dc) >= score) {
				dc--;
				if (dc < 0)
					break;
			}
			if (Settings.getMixedTargetDecoy() && quadratic)
				FDR = (double) (decoySize - dc) / (3 * (dataSize - da));
			else
				FDR = ((double) 2 * (decoySize - dc) / (dataSize - da + (decoySize - dc))); // Classical target-decoy
			if ((Double.isInfinite(FDR)) || (Double.isNaN(FDR))) {
				FDR = 0;
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error at Decoy.getFDR()", e);
		}
		return FDR;
	}

	/**
	 * Counts target scores at or above the threshold found for this FDR.
	 */
	public int getXlCountAtFDR(double fdr) {
		double score = getScore(fdr);
		int xlCount = 0;

		for (double x : dataArrayList) {
			if (x >= score) {
				xlCount++;					
			}
		}

		return xlCount;
	}

	public int getIncrement() {
		return increment;
	}

	public int[] getPositives() {
		return data;
	}

	public int[] getNegatives() {
		return decoy;
	}

	private void clearDecoy() {
		for (int i = 0; i < 19; i++) {
			this.data[i] = 0;
			this.decoy[i] = 0;
		}
	}

	public ArrayList<Double> getDataArrayList() {
		return dataArrayList;
	}

	public ArrayList<Double> getDecoyArrayList() {
		return decoyArrayList;
	}
}
