package Molecules;

import Main.Database;
import Main.Settings;

/**
 * A peptide of the database. The sequence carries terminus marks: { or [ first, } or ] last;
 * index 0 is that mark. Its mass is the singly protonated mass [M+H]+.
 */
public class Peptide extends Molecule {

	private final String sequence;
	private int decoy = 0;
	private byte exclude = 0;
	private Database.DBPeptide dbEntry = null;
	private double pepScore = 0;

	/** Masses of the marked sequence up to each index (prefix[i] = indexes 0..i-1). */
	private long[] prefix = null;

	public Peptide(String sequence) {
		this.sequence = sequence;
		this.elementCode = sequence;
		this.name = sequence;
		this.mass = residueMass(sequence) + Settings.Proton();
	}

	/**
	 * A database peptide: exclude bit 1 marks the last residue, bit 2 the first residue as a
	 * cleaved site that can not carry the link.
	 */
	public Peptide(String sequence, int decoy, byte exclude, Database.DBPeptide dbEntry) {
		this(sequence);
		this.decoy = decoy;
		this.exclude = exclude;
		this.dbEntry = dbEntry;
	}

	public Peptide(Peptide peptide) {
		this.sequence = peptide.sequence;
		this.elementCode = peptide.elementCode;
		this.name = peptide.name;
		this.mass = peptide.mass;
		this.decoy = peptide.decoy;
		this.exclude = peptide.exclude;
		this.dbEntry = peptide.dbEntry;
		this.pepScore = peptide.pepScore;
		// The prefix array is shared with the source. reCalculateIons assigns a new array instead
		// of writing into the old one, so neither copy changes the other's sums.
		this.prefix = peptide.prefix;
	}

	/** Sum of the residue masses, marks included; 0 for an unknown code. */
	private static long residueMass(String sequence) {
		long sum = 0;
		for (char c : sequence.toCharArray()) {
			Aminoacid aa = Settings.getAminoacid(c);
			if (aa != null) sum += aa.getMass();
		}
		return sum;
	}

	public String getSequence() {
		return sequence;
	}

	/** The sequence as shown: modified residues keep their own codes. */
	public String getFullSequence() {
		return sequence;
	}

	/** Number of residues, without the marks. */
	public int getLength() {
		// Drops the two marks; strings shorter than 2 give 0.
		return Math.max(sequence.length() - 2, 0);
	}

	public int getDecoy() {
		return decoy;
	}

	public byte getExclude() {
		return exclude;
	}

	public boolean isExcluded(int i) {
		// i is an index into the marked sequence: the first residue is at 1, the last at length-2.
		// For "[PEPK]" the K at 4 is excluded by bit 1.
		return ((exclude & 1) != 0 && i == sequence.length() - 2) || ((exclude & 2) != 0 && i == 1);
	}

	/** The proteins' short names, joined by "/". */
	public String getGeneNames() {
		return dbEntry == null ? "" : dbEntry.getProteinNames(false);
	}

	/** The proteins' full names, joined by "/". */
	public String getProtein() {
		return dbEntry == null ? "" : dbEntry.getProteinNames(true);
	}

	/** The places in the proteins, e.g. "12-20/40-48". */
	public String getPosition() {
		if (dbEntry == null) return "";
		StringBuilder sb = new StringBuilder();
		for (Central.PeptidePosition pos : dbEntry.getPosition()) {
			// A start below 1 shows as 1, and the end never passes start plus the residue count.
			// E.g. start 12, end 25, 9 residues gives "12-21".
			sb.append(sb.length() > 0 ? "/" : "").append(Math.max(pos.getStart(), 1)).append("-")
					.append(Math.min(pos.getEnd(), pos.getStart() + getLength()));
		}
		return sb.toString();
	}

	/** The first residue's 1-based place in its (first) protein, 0 when unknown. */
	public int getFrom() {
		if (dbEntry == null || dbEntry.getPosition().isEmpty()) return 0;
		return Math.max(dbEntry.getPosition().get(0).getStart(), 1);
	}

	public Database.DBPeptide getDbEntry() {
		return dbEntry;
	}

	public double getPepScore() {
		return pepScore;
	}

	public void setPepScore(double pepScore) {
		this.pepScore = pepScore;
	}

	public void calculateIons() {
		// Sums are built once. Call reCalculateIons when the amino acid masses in Settings have
		// changed.
		if (prefix == null) reCalculateIons();
	}

	public void reCalculateIons() {
		// One slot longer than the sequence, so prefix[0] is 0 and prefix[i+1] - prefix[j] sums
		// indexes j..i. Unknown codes add nothing.
		long[] sums = new long[sequence.length() + 1];
		for (int i = 0; i < sequence.length(); i++) {
			Aminoacid aa = Settings.getAminoacid(sequence.charAt(i));
			sums[i + 1] = sums[i] + (aa == null ? 0 : aa.getMass());
		}
		prefix = sums;
	}

	/**
	 * N-terminal ion x holds the marked indexes 0..x, C-terminal ion x holds length-x-1..end;
	 * null when x is out of range.
	 */
	public Ion getIon(char type, int x) {
		calculateIons();
		int length = sequence.length();
		// x runs from 1 to residues-1, so an ion never holds every residue. "[PEPK]" (length 6)
		// allows 1..3.
		if (x < 1 || x > length - 3) return null;
		long hydrogen = Settings.getElementMass("H");
		if (Central.IonType.getIonType(type).isNTerminal()) {
			// For "[PEPK]" and x=2, prefix[3] covers "[PE". One H is taken off, the proton added.
			long mass = prefix[x + 1] - hydrogen + Settings.Proton();
			return new Ion(sequence, sequence.substring(1, x + 1), type, x, mass, "", 0);
		}
		// For "[PEPK]" and x=2, prefix[6]-prefix[3] covers "PK]". One H and the proton are added,
		// and the ion sequence is "PK".
		long mass = prefix[length] - prefix[length - x - 1] + hydrogen + Settings.Proton();
		return new Ion(sequence, sequence.substring(length - x - 1, length - 1), type, x, mass, "", 0);
	}

	/** Mass of a modification that is not a residue of its own; 1 marks an incompatible one. */
	public long getPTMMass() {
		// Always 0 here.
		return 0;
	}

	/** Header of the detailed candidate list (Candidate.toListEntry). */
	public static String toListHeader() {
		return "M;M+H;peptide 1;position 1;peptide 2;position 2";
	}
}
