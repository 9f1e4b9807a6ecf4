package Main;

import Central.Core;
import Central.Decoy;
import Central.Result;
import Central.Spectrum;

import FileHandler.ResultHandler;

import GUI.MessageWindow;

import java.util.ArrayList;

import javax.swing.JTextArea;

/**
 * Merger for several results
 */
public class Merger {

	private static final int TYPE_SCORECUTOFF = 1;
	private static final int TYPE_FDRCUTOFF = 2;

	/**
	 * Merges several result files into one zip: decoy data, protein lengths, spectra and results
	 * are collected from each file, then results are kept by score (type 1), by FDR (type 2) or
	 * all of them (any other type). A file that fails to load is skipped as a whole.
	 */
	public static void mergeResults(String merged, String[] files, int type, double value,
									JTextArea msgLabel
	) {

		Database db = new Database ( true );

		// Get all Results
		ArrayList<String> resultArrayList = new ArrayList<>(  );
		ArrayList<Double> data = new ArrayList<>(  );
		ArrayList<Double> decoy = new ArrayList<>(  );
		ArrayList<Result> tempResultList = new ArrayList<>(  );
		ArrayList<String> proteinLength = new ArrayList<>(  );
		long start = System.currentTimeMillis();
		int count = 0;
		int dots = 0;
		try {
			// The merged zip stays open across every save call below and is closed at the end,
			// also after an error, so all save calls must come before closeZipStream.
			ResultHandler.startZipStream ( merged );

			for ( int i = 0; i < files.length; i++ ) {
				String resultFile = files[i];

				try {
					System.out.println ( Core.getDate() + "opening " + resultFile );
					msgLabel.setText ( "Combining result-files into one file (" +
										( i + 1 ) + " of " + files.length + " files)\n" + resultFile );
					// load file
					ResultHandler.loadSettings ( resultFile );
					// Decoy data from every file is pooled so the FDR cutoff is computed over the
					// merged data, not per file. Everything is read before anything is pooled.
					Decoy decoyAnalysis = ResultHandler.loadDecoy ( resultFile, 2, false );
					ArrayList<String> fileProteinLength = ResultHandler.getProteinLengths ( resultFile );
					ArrayList<Result> fileResults = ResultHandler.loadResult ( resultFile, db, false );
					data.addAll ( decoyAnalysis.getDataArrayList () );
					decoy.addAll ( decoyAnalysis.getDecoyArrayList () );
					proteinLength.addAll ( fileProteinLength );
					for ( Result result : fileResults ) {
						tempResultList.add ( result );

						// copy also the spectra into the merged file
						try {
							Spectrum spec = ResultHandler.getSpectrum ( result.getSpecID (), resultFile, false );
							ResultHandler.saveSpectrum ( spec );
						} catch ( Exception ignored ) {
							// a spectrum that cannot be saved is skipped
						}
					}

				} catch ( Exception e ) {
					System.out.println ( Core.getDate() + "skipped " + resultFile + ": " + e );
				}
			}

			// Rebuilt from the pooled lists of all files loaded without error.
			Decoy decoyAnalysis = new Decoy ( data, decoy, true );

			// Filter results by score or FDR
			for ( Result result : tempResultList ) {

				int fdrCutOff;
				if ( type == TYPE_FDRCUTOFF ) {
					// value is a percentage, e.g. 5 becomes 0.05 before it is turned into a score
					// cutoff. This does not depend on the result, so it gives the same number on
					// every pass.
					fdrCutOff = decoyAnalysis.getScore ( value / 100.0 );
				}else {
					fdrCutOff = 100;
				}

				long now = System.currentTimeMillis();

				// Prints a progress dot at most every 50 ms, and breaks the line after about 20
				// dots.
				if ( now - start > 50 ) {
					start = now;
					if ( dots > 20 ) {
						System.out.println ( Core.getDate() + "." );
						dots = 0;
					} else {
						System.out.print ( "." );
					}
					dots++;
				}
				if ( type == TYPE_SCORECUTOFF ) {
					// filter based on score
					if ( result.getScore() >= value ) {
						resultArrayList.add ( result.toEntry () );
						count++;
					}
				}
				else if ( type == TYPE_FDRCUTOFF ) {
					// Results kept here either have a q-value at or below value/100, or have no
					// q-value (-1) and a score at or above the decoy-derived cutoff.
					double fdr = result.getQValue();
					// a q-value of -1 means it is undefined
					if (( result.getScore() >= fdrCutOff && fdr == -1.0 )
							|| ( fdr != -1.0 && fdr <= value/100.0 )) {
						resultArrayList.add ( result.toEntry () );
						count++;
					}
				}else {
					resultArrayList.add ( result.toEntry () );
					count++;
				}
			}

			ResultHandler.saveResults ( resultArrayList );
			ResultHandler.saveDecoy ( new Decoy ( data, decoy, true ) );

			ResultHandler.saveSettings();
			ResultHandler.saveProteinLengths(proteinLength);
		} catch ( Exception e ) {
			MessageWindow.showErrorDialog ( "Error merging results ", e );
		} finally {
			ResultHandler.closeZipStream();
		}

		System.out.println ( Core.getDate() + "Saving file " + merged );
		// If no result was loaded, the percentage divides 0 by 0 and gives NaN.
		System.out.println ( Core.getDate() + "Done! " + count + " candidates filtered from " + tempResultList.size () + " candidates (" + Core.doubleCutDigits ( ( double ) count / tempResultList.size () * 100, 1 ) + "%)." );

	}

}
