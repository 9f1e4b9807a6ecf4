/*
 * Keeps one scored candidate for a spectrum, with the link positions it was scored over and the
 * best one, and turns it into a tab-separated line and back. toEntry writes 23 fields; parseResult
 * reads them by fixed index and rebuilds the spectrum (without peaks), the peptides, the candidate
 * and the link positions. parseResult enters the peptides and proteins into the given Database, so
 * all lines parsed against one Database share them.
 */
package Central;

import FileHandler.PDBHandler;

import Main.Database;
import Main.Settings;

import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.Protein;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A scored candidate of a spectrum, with its possible link positions and the best of them.
 */
public class Result {

	/**
	 * Field separator; the scan title has any tab replaced by a space so that the field indexes
	 * stay fixed.
	 */
	private static final String SEP = "\t";

	private final Candidate candidate;
	private final Spectrum spectrum;
	private final int score;
	private final ArrayList<LinkPositions> linkPositions;
	private final int identifier;
	private final LinkPositions bestLinkPos;
	/**
	 * -1 marks a q-value that has not been set yet.
	 */
	private double qValue = -1;
	private int rank = 1;

	public Result(Candidate candidate, Spectrum spectrum, int score, ArrayList<LinkPositions> linkPositions,
			int identifier, LinkPositions bestLinkPos) {
		this.candidate = candidate;
		this.spectrum = spectrum;
		this.score = score;
		this.linkPositions = linkPositions;
		this.identifier = identifier;
		this.bestLinkPos = bestLinkPos;
	}

	/**
	 * One tab-separated line: identifier, score, q-value, rank, spectrum (scan, UUID, mass,
	 * charge), type, light or heavy linker, dead-end molecule, both peptides (sequence, decoy,
	 * exclude bits, pep score, positions as "start,end,protein" separated by ";"), the link
	 * positions ("chance,pos1,pos2,orientation,score" separated by ";") and the best one's index.
	 */
	public String toEntry() {
		StringBuilder sb = new StringBuilder();
		sb.append(identifier).append(SEP).append(score).append(SEP).append(qValue).append(SEP).append(rank).append(SEP)
				.append(spectrum.getScan().replace(SEP, " ")).append(SEP).append(spectrum.getUUID()).append(SEP)
				.append(spectrum.getRealMass()).append(SEP).append(spectrum.getCharge()).append(SEP)
				.append(candidate.getCrossLinkType()).append(SEP).append(candidate.getLinker().isLight()).append(SEP)
				.append(candidate.getDeadEndMolecule() == null ? "" : candidate.getDeadEndMolecule().getElementCode());
		// Both peptides are always written; peptide p fills fields 11+5p to 15+5p, so peptide 1
		// takes fields 11 to 15 and peptide 2 takes 16 to 20.
		for (int p = 0; p < 2; p++) {
			Peptide pep = candidate.getPeptide(p == 0);
			sb.append(SEP).append(pep.getSequence()).append(SEP).append(pep.getDecoy()).append(SEP)
					.append(pep.getExclude()).append(SEP).append(pep.getPepScore()).append(SEP);
			if (pep.getDbEntry() != null) {
				for (PeptidePosition pos : pep.getDbEntry().getPosition()) {
					sb.append(pos.getStart()).append(",").append(pos.getEnd()).append(",")
							.append(pep.getDbEntry().getProteinName(pos)).append(";");
				}
			}
		}
		// Closes peptide 2's position field, so the link positions land in field 21 and the best
		// index in field 22.
		sb.append(SEP);
		for (LinkPositions pos : linkPositions) {
			sb.append(pos.getChance()).append(",").append(pos.getPos1()).append(",").append(pos.getPos2()).append(",")
					.append(pos.getOrientation()).append(",").append(pos.getScore()).append(";");
		}
		// indexOf gives -1 when bestLinkPos is null or not in the list, and parseResult turns -1
		// back into null.
		sb.append(SEP).append(linkPositions.indexOf(bestLinkPos));
		return sb.toString();
	}

	/**
	 * Reads a line of toEntry back. Proteins and peptides are added to the database, so that
	 * results of one file share them.
	 */
	public static Result parseResult(String line, Database db) {
		// The limit of -1 keeps trailing empty fields, such as an empty position list, so every
		// index stays in place.
		String[] f = line.split(SEP, -1);
		Spectrum spectrum = new Spectrum(f[4], UUID.fromString(f[5]), Double.parseDouble(f[6]), Integer.parseInt(f[7]));
		int type = Integer.parseInt(f[8]);
		CrossLinker xl = Settings.getCrosslinker();
		// The light flag is set on the linker from Settings before the candidate is built with it.
		xl.setLight(Boolean.parseBoolean(f[9]));
		Peptide[] peptides = new Peptide[2];
		for (int p = 0; p < 2; p++) {
			// Peptide p starts at field 11+5p: sequence, decoy, exclude bits, pep score,
			// positions.
			int i = 11 + 5 * p;
			// A peptide without positions is built from its sequence alone and is not entered into
			// the database.
			if (f[i + 4].isEmpty()) {
				peptides[p] = new Peptide(f[i]);
			} else {
				// If the database already holds this sequence, the positions are cleared.
				// "".split(";") gives one empty entry, which the length check skips, so the
				// peptide is added only once.
				if (db.getPeptide(f[i]) != null) f[i + 4] = "";
				for (String position : f[i + 4].split(";")) {
					String[] pos = position.split(",", 3);
					if (pos.length < 3) continue;
					// Proteins are looked up by name, and an unknown name gets a new protein with
					// an empty sequence.
					int id = db.getProteinID(pos[2]);
					if (id < 0) id = db.addProtein(new Protein(pos[2], ""));
					db.addPeptide(f[i], Integer.parseInt(f[i + 1]), Byte.parseByte(f[i + 2]),
							new PeptidePosition(id, Integer.parseInt(pos[0]), Integer.parseInt(pos[1])));
				}
				peptides[p] = new Peptide(db.getPeptide(f[i]));
			}
			peptides[p].setPepScore(Double.parseDouble(f[i + 3]));
		}
		Candidate candidate;
		if (type == Candidate.INTERPEPTIDE) {
			candidate = new Candidate(peptides[0], peptides[1], xl);
		} else {
			// For an intrapeptide link or a dead end, only peptide 1 is used, and an empty field
			// 10 means no dead-end molecule.
			candidate = new Candidate(peptides[0], xl, type, f[10].isEmpty() ? null : new Molecule(f[10]));
		}
		ArrayList<LinkPositions> linkPositions = new ArrayList<>();
		for (String position : f[21].split(";")) {
			String[] pos = position.split(",");
			// Skips the empty entry that follows the trailing ";" and any entry with fewer than
			// five parts.
			if (pos.length < 5) continue;
			LinkPositions linkPos = new LinkPositions(Integer.parseInt(pos[0]), pos[1], pos[2], Boolean.parseBoolean(pos[3]));
			linkPos.setScore(Integer.parseInt(pos[4]));
			linkPositions.add(linkPos);
		}
		int best = Integer.parseInt(f[22]);
		Result result = new Result(candidate, spectrum, Integer.parseInt(f[1]), linkPositions, Integer.parseInt(f[0]),
				best >= 0 ? linkPositions.get(best) : null);
		result.setQValue(Double.parseDouble(f[2]));
		result.setRank(Integer.parseInt(f[3]));
		return result;
	}

	/**
	 * The stored int score, widened to double.
	 */
	public double getScore() {
		return score;
	}

	public Spectrum getSpectrum() {
		return spectrum;
	}

	public UUID getSpecID() {
		return spectrum.getUUID();
	}

	public Candidate getCandidate() {
		return candidate;
	}

	public void setQValue(double qValue) {
		this.qValue = qValue;
	}

	/** The q-value, -1 when unset. */
	public double getQValue() {
		return qValue;
	}

	/** The lower pep score of the two peptides. */
	public double getMinPepScore() {
		return Math.min(candidate.getPeptide(true).getPepScore(), candidate.getPeptide(false).getPepScore());
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public LinkPositions getBestLinkPos() {
		return bestLinkPos;
	}

	public ArrayList<LinkPositions> getLinkPosition() {
		return linkPositions;
	}

	/** The linked residues' distance in a loaded structure; null without one. */
	public PDBHandler.LinkCombination getDistance() {
		// A dead end has no second linked residue, so it has no distance.
		if (bestLinkPos == null || candidate.getCrossLinkType() == Candidate.DEADEND) return null;
		// Makes the link index protein-relative. For example, getFrom() = 10 and pos1 "K3" give 9
		// + 3 = 12; the value is clamped at 0.
		int from1 = Math.max(candidate.getPeptide(true).getFrom() - 1, 0);
		// An intrapeptide link has both residues in peptide 1, so both positions use its offset.
		int from2 = candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE ? from1
				: Math.max(candidate.getPeptide(false).getFrom() - 1, 0);
		return PDBHandler.getLinkCombination(from1 + bestLinkPos.getIntPos1(), from2 + bestLinkPos.getIntPos2());
	}
}
