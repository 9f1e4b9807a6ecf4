package Main;

import Central.PeptidePosition;

import GUI.MessageWindow;

import Molecules.Peptide;
import Molecules.Protein;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The proteins and their digested peptides, one entry per peptide sequence.
 */
public class Database {

	/** addPeptide: the peptide is heavier than the largest mass searched. */
	public static final int TOO_HEAVY = -1;
	/** addPeptide: the sequence holds a code that is not a known residue. */
	public static final int TOO_LIGHT = -2;

	private final ArrayList<Protein> proteins = new ArrayList<>();
	private final HashMap<String, Integer> proteinIDs = new HashMap<>();
	/**
	 * Not final because removeRazorPeptides replaces the list.
	 */
	private ArrayList<Peptide> peptides = new ArrayList<>();
	/**
	 * Indexes exactly the stored peptides; removeRazorPeptides and clear keep both in step.
	 */
	private final HashMap<String, Peptide> bySequence = new HashMap<>();

	public Database(boolean empty) {
	}

	/**
	 * Loads a protein database written by printAllPeptides(file, 2).
	 */
	public Database(String zdbFile) {
		try (BufferedReader br = Files.newBufferedReader(Paths.get(zdbFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				// The limit -1 keeps trailing empty fields.
				String[] f = line.split("\t", -1);
				if (f[0].equals("P")) {
					// Protein ids in E lines are positions in this list, so the P lines must keep
					// the order they were written in.
					addProtein(new Protein(f[1], f[2]));
				} else if (f[0].equals("E")) {
					// Fields from 4 on are triples of protein id, start and end; an incomplete
					// last triple is skipped. Ten fields give two positions, 4-6 and 7-9.
					for (int i = 4; i + 2 < f.length; i += 3) {
						addPeptide(f[1], Integer.parseInt(f[2]), Byte.parseByte(f[3]), new PeptidePosition(
								Integer.parseInt(f[i]), Integer.parseInt(f[i + 1]), Integer.parseInt(f[i + 2])));
					}
				}
			}
		} catch (Exception e) {
			// A failing line ends the load; what was read before it stays in the database.
			MessageWindow.showErrorDialog("Error loading protein database " + zdbFile, e);
		}
	}

	/** Adds a protein and returns its id. */
	public int addProtein(Protein protein) {
		proteins.add(protein);
		// A repeated short name keeps the id of its first protein, while every protein still gets
		// its own id.
		proteinIDs.putIfAbsent(protein.getName(), proteins.size() - 1);
		return proteins.size() - 1;
	}

	/** The id of the first protein with this short name, -1 when there is none. */
	public int getProteinID(String name) {
		Integer id = proteinIDs.get(name);
		return id == null ? -1 : id;
	}

	/**
	 * Adds a peptide, or its position when the sequence is already there. Returns 0, TOO_HEAVY or
	 * TOO_LIGHT.
	 */
	public int addPeptide(String seq, int decoy, byte exclude, PeptidePosition pos) {
		Peptide known = bySequence.get(seq);
		// A known sequence only gains a position; its first decoy and exclude values stay.
		if (known != null) {
			known.getDbEntry().positions.add(pos);
			return 0;
		}
		for (char c : seq.toCharArray()) {
			// Checked before the Peptide is built, so its mass is only computed from known
			// residues.
			if (Settings.getAminoacid(c) == null) return TOO_LIGHT;
		}
		DBPeptide entry = new DBPeptide();
		entry.positions.add(pos);
		Peptide peptide = new Peptide(seq, decoy, exclude, entry);
		// Too heavy peptides are neither stored nor indexed, so a later add of the same sequence
		// is checked again.
		if (peptide.getRealMass() > Settings.getMaxMass()) return TOO_HEAVY;
		peptides.add(peptide);
		bySequence.put(seq, peptide);
		return 0;
	}

	/** The peptide of this sequence, null when it is not in the database. */
	public Peptide getPeptide(String sequence) {
		return bySequence.get(sequence);
	}

	/**
	 * Adds each peptide with its variable modifications: every combination of modified residues,
	 * at most three per peptide.
	 */
	public void modifyPeptides() {
		// Runs backwards over the peptides present at the start; modified peptides appended by
		// addPeptide lie past that index and are never modified again.
		for (int p = peptides.size() - 1; p >= 0; p--) {
			Peptide peptide = peptides.get(p);
			String seq = peptide.getSequence();
			ArrayList<int[]> sites = new ArrayList<>();
			for (int i = 0; i < seq.length(); i++) {
				// One site per residue and matching modification; a residue with two variable
				// modifications gives two sites.
				for (String mod : Settings.varArrayList) {
					if (seq.charAt(i) == mod.charAt(0)) sites.add(new int[] { i, mod.charAt(1) });
				}
			}
			// Only the first 12 sites are combined, masks 1 to 4095; masks with more than three
			// bits are skipped.
			for (int mask = 1; mask < (1 << Math.min(sites.size(), 12)); mask++) {
				if (Integer.bitCount(mask) > 3) continue;
				char[] modified = seq.toCharArray();
				boolean valid = true;
				for (int s = 0; s < sites.size() && s < 12; s++) {
					if ((mask & (1 << s)) != 0) {
						// When two chosen sites share a residue, the second sees an already
						// changed character and the combination is dropped.
						valid &= modified[sites.get(s)[0]] == seq.charAt(sites.get(s)[0]);
						modified[sites.get(s)[0]] = (char) sites.get(s)[1];
					}
				}
				if (!valid) continue;
				// The first add creates the modified peptide; the other positions of the parent
				// are then added to it.
				for (PeptidePosition pos : peptide.getDbEntry().positions) {
					addPeptide(new String(modified), peptide.getDecoy(), peptide.getExclude(), pos);
				}
			}
		}
	}

	/** Drops every peptide that is found in more than one protein. */
	public void removeRazorPeptides() {
		ArrayList<Peptide> unique = new ArrayList<>();
		for (Peptide peptide : peptides) {
			HashSet<String> names = new HashSet<>();
			for (PeptidePosition pos : peptide.getDbEntry().positions) {
				// Compared by short name, so proteins sharing a name count as one.
				names.add(proteins.get(pos.getProteinID()).getName());
			}
			if (names.size() == 1) {
				unique.add(peptide);
			} else {
				bySequence.remove(peptide.getSequence());
			}
		}
		peptides = unique;
	}

	/** Sorts the peptides by ascending mass. */
	public void sortPeptides() {
		// getPeptidesByMass, getMinMass and getMaxMass rely on this order.
		peptides.sort((a, b) -> Long.compare(a.getMass(), b.getMass()));
	}

	public int getPeptideCount() {
		return peptides.size();
	}

	public int getProteinCount() {
		return proteins.size();
	}

	public Peptide getPeptide(int i) {
		return peptides.get(i);
	}

	/**
	 * The peptides of real mass [M+H]+ from min to max; the database must be sorted.
	 */
	public ArrayList<Peptide> getPeptidesByMass(double min, double max) {
		// Lower-bound search: lo ends at the first peptide with real mass of at least min, or at
		// the size when there is none.
		int lo = 0, hi = peptides.size() - 1;
		while (lo <= hi) {
			// The unsigned shift keeps the midpoint from overflowing.
			int mid = (lo + hi) >>> 1;
			if (peptides.get(mid).getRealMass() < min) lo = mid + 1;
			else hi = mid - 1;
		}
		ArrayList<Peptide> found = new ArrayList<>();
		// Both bounds are inclusive.
		for (int i = lo; i < peptides.size() && peptides.get(i).getRealMass() <= max; i++) {
			found.add(peptides.get(i));
		}
		return found;
	}

	public double getMinMass() {
		// An empty database gives 0 for both bounds.
		return peptides.isEmpty() ? 0 : peptides.get(0).getRealMass();
	}

	public double getMaxMass() {
		return peptides.isEmpty() ? 0 : peptides.get(peptides.size() - 1).getRealMass();
	}

	/**
	 * Type 2 writes a protein database (.zdb) that Database(String) reads back; any other type a
	 * CSV list of the peptides.
	 */
	public void printAllPeptides(String file, int type) {
		try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(Paths.get(file)))) {
			if (type == 2) {
				for (Protein protein : proteins) {
					String seq = protein.getSequence();
					// The first and last characters of the stored sequence are not written; the
					// reader passes this text back to the Protein constructor.
					pw.println("P\t" + protein.getLongName() + "\t" + seq.substring(1, seq.length() - 1));
				}
			} else {
				pw.println("mass;sequence;decoy;proteins;positions");
			}
			for (Peptide peptide : peptides) {
				if (type == 2) {
					// Same field layout that Database(String) parses: sequence, decoy, exclude,
					// then id, start, end triples.
					StringBuilder sb = new StringBuilder("E\t" + peptide.getSequence() + "\t" + peptide.getDecoy() + "\t" + peptide.getExclude());
					for (PeptidePosition pos : peptide.getDbEntry().positions) {
						sb.append("\t").append(pos.getProteinID()).append("\t").append(pos.getStart()).append("\t").append(pos.getEnd());
					}
					pw.println(sb);
				} else {
					// Fields are separated by semicolons, matching the header.
					pw.println(peptide.getRealMass() + ";" + peptide.getSequence() + ";" + peptide.getDecoy() + ";"
							+ peptide.getGeneNames() + ";" + peptide.getPosition());
				}
			}
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error writing peptides to " + file, e);
		}
	}

	public void clear() {
		proteins.clear();
		proteinIDs.clear();
		peptides.clear();
		bySequence.clear();
	}

	/**
	 * The database entry of one peptide sequence: every place it is found.
	 */
	public class DBPeptide {
		private final ArrayList<PeptidePosition> positions = new ArrayList<>();

		/**
		 * The live list: adding to it changes this entry.
		 */
		public ArrayList<PeptidePosition> getPosition() {
			return positions;
		}

		/** The short name of the protein of one position. */
		public String getProteinName(PeptidePosition pos) {
			return proteins.get(pos.getProteinID()).getName();
		}

		/** The names of the proteins holding this peptide, each once, joined by "/". */
		public String getProteinNames(boolean longNames) {
			ArrayList<String> names = new ArrayList<>();
			for (PeptidePosition pos : positions) {
				Protein protein = proteins.get(pos.getProteinID());
				String name = longNames ? protein.getLongName() : protein.getName();
				// contains on the list keeps names in first-seen order.
				if (!names.contains(name)) names.add(name);
			}
			return String.join("/", names);
		}
	}
}
