package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Peptide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Matches the fragment ions of a candidate, or of one peptide, against a spectrum and scores
 * them. Scores grow with the number of matched peaks and the share of the total ion current they
 * explain.
 */
public class Core {

	private final Candidate candidate;
	private final Peptide peptide;
	private final Spectrum spectrum;
	/**
	 * Only b and y series; IonType.getIonType treats any letter other than 'y' as N-terminal.
	 */
	private char[] ionTypes = { 'b', 'y' };
	private int maxCharge = 1;
	private boolean losses = false;
	private final double tic;
	/**
	 * LinkPositions keeps Object's equals and hashCode, so only the same instance hits this cache.
	 */
	private final HashMap<LinkPositions, CoreResult> results = new HashMap<>();

	public Core(Candidate candidate, Spectrum spectrum) {
		this.candidate = candidate;
		this.peptide = null;
		this.spectrum = spectrum;
		// Computed once per spectrum; a zero total makes match report a pre-score of 0 instead of
		// dividing.
		this.tic = totalIonCurrent(spectrum);
	}

	public Core(Peptide peptide, Spectrum spectrum) {
		this.candidate = null;
		this.peptide = peptide;
		this.spectrum = spectrum;
		this.tic = totalIonCurrent(spectrum);
	}

	private static double totalIonCurrent(Spectrum spectrum) {
		double sum = 0;
		for (double intensity : spectrum.getIntensity()) {
			sum += intensity;
		}
		return sum;
	}

	/**
	 * Ion types from the score depth: 1 b and y ions at charge 1, 2 also at charge 2, 3 and 4 at
	 * every charge up to the precursor's, with water and ammonia losses.
	 */
	public void setIonType() {
		int depth = Settings.getScoreDepth();
		// A charge of 0 or below counts as 1, so singly charged ions are always built.
		int charge = Math.max(spectrum.getCharge(), 1);
		// Example: depth 2 with a precursor at charge 3 gives 2; depth 3 gives 3.
		maxCharge = depth <= 1 ? 1 : depth == 2 ? Math.min(charge, 2) : charge;
		losses = depth >= 3 && Settings.getMaxLosses() > 0;
	}

	/**
	 * Scores how well one peptide's own fragment ions explain the spectrum: ions that hold a
	 * linkable residue may carry one of the linker's essential fragments; the best such residue
	 * counts.
	 */
	public double getPepScore() {
		CrossLinker xl = Settings.getCrosslinker();
		// The argument true asks for the light fragments; isotopically coded linkers add the heavy
		// ones too.
		ArrayList<CrossLinkFragment> mods = new ArrayList<>(xl.getEssentialModSite1(true));
		mods.addAll(xl.getEssentialModSite2(true));
		if (xl.isIsotopicallyCoded()) {
			mods.addAll(xl.getEssentialModSite1(false));
			mods.addAll(xl.getEssentialModSite2(false));
		}
		String seq = peptide.getSequence();
		String specificity = xl.getSpecificity1() + xl.getSpecificity2();
		double best = 0;
		for (int site = 0; site < seq.length(); site++) {
			// Only residues of either specificity that the peptide does not exclude are tried;
			// with none, the score stays 0.
			if (specificity.indexOf(seq.charAt(site)) < 0 || peptide.isExcluded(site)) continue;
			ArrayList<Ion> ions = new ArrayList<>();
			for (CrossLinkFragment mod : mods) {
				for (int charge = 1; charge <= maxCharge; charge++) {
					// The whole peptide as a precursor ion carrying the fragment.
					ions.add(new Ion(new Molecules.Ion(seq, seq, 'P', 0, peptide.getMass(), "", 0), charge, mod.getMass(), 1, "\u0251", mod));
					for (char type : ionTypes) {
						// x runs from 1 to length - 3, so a peptide shorter than 4 residues gives
						// no b or y ions.
						for (int x = 1; x <= seq.length() - 3; x++) {
							// Example, length 10 and site 4: b ions hold it from x = 4, y ions
							// from x = 5.
							boolean holdsSite = IonType.getIonType(type).isNTerminal() ? x >= site : seq.length() - x - 1 <= site;
							// Ions without the site are added only with the first fragment, so
							// they are not repeated per fragment.
							if (!holdsSite && mod != mods.get(0)) continue;
							ions.add(new Ion(peptide.getIon(type, x), charge, holdsSite ? mod.getMass() : 0, 1, "\u0251", holdsSite ? mod : null));
						}
					}
				}
			}
			CoreResult result = match(ions);
			// All ions here are of peptide 1. Example: 12 peaks explaining 25% of the current give
			// 12 * 1.25 = 15.
			best = Math.max(best, result.getSubScoreValues()[0] * (1 + result.getPreScore()));
		}
		return best;
	}

	/**
	 * Sets each position's chance: the number of other positions it beats on the ions that tell
	 * the two apart.
	 */
	public void scoreSitesPairwise(ArrayList<LinkPositions> linkPositions) {
		// One key set per link position, in the order of linkPositions.
		ArrayList<HashSet<String>> matched = new ArrayList<>();
		for (LinkPositions linkPos : linkPositions) {
			HashSet<String> keys = new HashSet<>();
			CoreResult result = compare(linkPos, Settings.getIncludeInternalFragments());
			for (IdentifiedIon identified : result.getIdentified()) {
				// Keys by sort string and count, so the same ion found under two positions
				// compares equal.
				keys.add(identified.getIon().toSortString() + identified.getIon().getCount());
			}
			matched.add(keys);
		}
		for (int p = 0; p < linkPositions.size(); p++) {
			int wins = 0;
			// p == q leaves both differences empty and gives no win; a chance lies in 0 .. size -
			// 1.
			for (int q = 0; q < linkPositions.size(); q++) {
				HashSet<String> onlyP = new HashSet<>(matched.get(p));
				onlyP.removeAll(matched.get(q));
				HashSet<String> onlyQ = new HashSet<>(matched.get(q));
				onlyQ.removeAll(matched.get(p));
				// On a tie neither position wins.
				if (onlyP.size() > onlyQ.size()) wins++;
			}
			linkPositions.get(p).setChance(wins);
		}
	}

	/**
	 * Builds the candidate's fragment ions for this link position and matches them against the
	 * spectrum.
	 */
	public CoreResult compare(LinkPositions linkPos, boolean includeInternalFragments) {
		CoreResult known = results.get(linkPos);
		if (known != null) return known;
		ArrayList<Ion> ions = new ArrayList<>();
		CrossLinker xl = candidate.getLinker();
		int type = candidate.getCrossLinkType();
		// Only interpeptide candidates have a second peptide to fragment.
		for (int p = 0; p < (type == Candidate.INTERPEPTIDE ? 2 : 1); p++) {
			boolean ofPeptide = p == 0;
			Peptide pep = candidate.getPeptide(ofPeptide);
			ArrayList<CrossLinkFragment> mods = new ArrayList<>();
			// For interpeptide links the orientation decides which peptide takes site 1 fragments;
			// other types take both sites' fragments.
			if (type != Candidate.INTERPEPTIDE || linkPos.getOrientation() == ofPeptide) mods.addAll(xl.getModSite1(xl.isLight()));
			if (type != Candidate.INTERPEPTIDE || linkPos.getOrientation() != ofPeptide) mods.addAll(xl.getModSite2(xl.isLight()));
			String letter = ofPeptide ? candidate.getPep1Letter() : candidate.getPep2Letter();
			for (int charge = 1; charge <= maxCharge; charge++) {
				for (CrossLinkFragment mod : mods) {
					ions.add(new Ion(new Molecules.Ion(pep.getSequence(), pep.getSequence(), 'P', 0, pep.getMass(), "", 0), charge, mod.getMass(), p + 1, letter, mod));
				}
				for (char ionType : ionTypes) {
					for (int x = 1; x <= pep.getSequence().length() - 3; x++) {
						// A null fragment gives the plain ion; addIon drops ions that getIon
						// returns as null.
						addIon(ions, candidate.getIon(ionType, x, ofPeptide, linkPos, charge, null, true));
						for (CrossLinkFragment mod : mods) {
							addIon(ions, candidate.getIon(ionType, x, ofPeptide, linkPos, charge, mod, true));
						}
						if (includeInternalFragments && pep.getIon(ionType, x) != null) {
							ions.add(new Ion(pep.getIon(ionType, x), charge, 0, p + 1, letter, null));
						}
					}
				}
			}
		}
		CoreResult result = match(ions);
		double[] values = result.getSubScoreValues();
		// Interpeptide links take the smaller peak count, so both peptides need matches. Example:
		// 10 and 4 peaks give 4.
		double bonus = type == Candidate.INTERPEPTIDE ? Math.min(values[0], values[1]) : values[0] / 2;
		values[3] = bonus;
		// A limit of 0 or below turns the cutoff off; a zeroed result is still cached.
		if (Settings.getPreScoreLimit() > 0 && result.getPreScore() < Settings.getPreScoreLimit()) {
			result.setScore(0);
		} else {
			result.setScore((values[0] + values[1] + bonus) * (1 + result.getPreScore()));
		}
		result.setSubScores(values.clone());
		results.put(linkPos, result);
		return result;
	}

	private void addIon(ArrayList<Ion> ions, Ion ion) {
		if (ion == null) return;
		ions.add(ion);
		if (losses) {
			// With losses each ion adds a water and an ammonia loss copy.
			ions.add(ion.waterloss());
			ions.add(ion.amineloss());
		}
	}

	/**
	 * Matches the ions against the peaks within the MS2 tolerance. Sub-score values: distinct
	 * peaks of peptide 1, of peptide 2, the explained share of the total ion current, and a free
	 * slot; the pre-score is that share.
	 */
	private CoreResult match(ArrayList<Ion> ions) {
		// The MS2 recalibration is given in ppm.
		double recalibration = Settings.getMs2Recalibration() / 1e6;
		double[] mz = spectrum.getMz();
		double[] intensity = spectrum.getIntensity();
		ArrayList<IdentifiedIon> identified = new ArrayList<>();
		HashSet<Integer> peaks1 = new HashSet<>(), peaks2 = new HashSet<>(), all = new HashSet<>();
		for (Ion ion : ions) {
			double target = ion.getRealMass() * (1 + recalibration);
			// Each ion takes at most one peak, the most intense within tolerance.
			int peak = spectrum.findPeak(target, Spectrum.tolerance(target));
			// The sets count each peak once even when several ions hit it; any peptide number but
			// 2 counts for peptide 1.
			if (peak >= 0) {
				identified.add(new IdentifiedIon(ion, mz[peak], intensity[peak]));
				(ion.getPepNr() == 2 ? peaks2 : peaks1).add(peak);
				all.add(peak);
			}
		}
		double explained = 0;
		// Each peak counts once, so with non-negative intensities the share is at most 1.
		for (int peak : all) {
			explained += intensity[peak];
		}
		CoreResult result = new CoreResult();
		result.setIdentified(identified);
		result.setPreScore(tic > 0 ? explained / tic : 0);
		result.setSubScoreValues(new double[] { peaks1.size(), peaks2.size(), result.getPreScore(), 0 });
		return result;
	}

	/** Time stamp that starts a log line. */
	public static String getDate() {
		// SimpleDateFormat is not thread-safe, so each call makes its own; the trailing space
		// separates the stamp from the message.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
	}

	/** Date and time for folder names. */
	public static String getFileDateTimeString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_").format(new Date());
	}

	/** The value rounded to n digits after the point. */
	public static double doubleCutDigits(double value, int digits) {
		double factor = Math.pow(10, digits);
		// Example: 3.14159 at 2 digits gives 314 / 100 = 3.14.
		return Math.round(value * factor) / factor;
	}

	public static String doubleToString(double value, int digits) {
		// Locale.US keeps the point as decimal separator.
		return String.format(Locale.US, "%." + digits + "f", value);
	}

	public static <T> T lastElement(List<T> list) {
		// An empty list throws IndexOutOfBoundsException.
		return list.get(list.size() - 1);
	}
}
