package Molecules;

import Main.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A protein of the database. Its sequence is stored with terminus marks: { + residues + }.
 */
public class Protein {

	private final String longName;
	private String sequence;
	private int proteinID = -1;

	public Protein(String name, String residues) {
		this.longName = name;
		// The marks make the residue count sequence.length() - 2, as toProteinLengthEntry uses.
		this.sequence = "{" + residues + "}";
	}

	public String getSequence() {
		return sequence;
	}

	public String getLongName() {
		return longName;
	}

	/** The first word of the name, e.g. the accession of a FASTA header. */
	public String getName() {
		// A blank name yields "" because split of an empty string returns one empty word.
		String[] words = longName.trim().split("\\s+");
		return words[0];
	}

	public int getProteinID() {
		return proteinID;
	}

	public void setProteinID(int proteinID) {
		this.proteinID = proteinID;
	}

	/** One line "name;number of residues". */
	public String toProteinLengthEntry() {
		return getName() + ";" + (sequence.length() - 2);
	}

	/**
	 * Replaces every residue of a static modification, given as residue and new code, e.g. "Cc".
	 */
	public void modifyStatic(String modification) {
		// Replaces every occurrence, marks included when they match. Only the first two characters
		// count, and a shorter string throws StringIndexOutOfBoundsException.
		sequence = sequence.replace(modification.charAt(0), modification.charAt(1));
	}

	/**
	 * Shuffles the residues but keeps every residue of a protease rule at its place, so the decoy
	 * is digested into peptides of the same lengths.
	 */
	public static String shuffleAndKeepSites(String sequence, int seed) {
		// Every character of every rule's site string stays in place, whichever rule it comes
		// from.
		StringBuilder sites = new StringBuilder();
		for (ProteaseSite site : Settings.sites) {
			sites.append(site.getSite());
		}
		char[] residues = sequence.toCharArray();
		ArrayList<Integer> free = new ArrayList<>();
		ArrayList<Character> moved = new ArrayList<>();
		for (int i = 0; i < residues.length; i++) {
			if (sites.indexOf(String.valueOf(residues[i])) < 0) {
				free.add(i);
				moved.add(residues[i]);
			}
		}
		// A Random built from the sequence hash and the seed makes Collections.shuffle repeat
		// exactly for the same input. A different seed gives a different decoy.
		Collections.shuffle(moved, new Random(sequence.hashCode() * 31L + seed));
		for (int i = 0; i < free.size(); i++) {
			residues[free.get(i)] = moved.get(i);
		}
		return new String(residues);
	}

	/** Shuffles all residues, the same way for the same sequence and seed. */
	public static String shuffleSequence(String sequence, int seed) {
		ArrayList<Character> residues = new ArrayList<>();
		for (char c : sequence.toCharArray()) {
			residues.add(c);
		}
		// Same seeding as above, but nothing stays fixed, so the decoy digests into different
		// peptides.
		Collections.shuffle(residues, new Random(sequence.hashCode() * 31L + seed));
		StringBuilder sb = new StringBuilder();
		for (char c : residues) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** The residues in reverse order. */
	public static String invertSequence(String sequence) {
		// Marks are reversed too if the string carries them.
		return new StringBuilder(sequence).reverse().toString();
	}

	@Override
	public String toString() {
		return longName;
	}
}
