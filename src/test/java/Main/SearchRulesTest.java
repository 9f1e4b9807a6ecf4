/*
 * Checks the core search rules in process: peptide, ion and linker masses, digestion with missed
 * cleavages and the proline rule, candidate validity, decoy sequences and q-values. Settings is
 * static, so each test loads its own text first. JMeroX's private digest methods are reached by
 * reflection on an instance whose db field is replaced by a fresh Database.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Central.Candidate;
import Central.Decoy;
import Central.DecoyContainer;
import Central.PeptidePosition;

import Molecules.Peptide;
import Molecules.Protein;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The rules the search rests on: masses, digestion, exclusion of cleaved lysines, candidate
 * validity and q-values.
 */
class SearchRulesTest {

	static void settings(String text) throws Exception {
		Settings.load(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	void peptideIonAndLinkerMasses() throws Exception {
		settings("");
		Peptide pep = new Peptide("[LIFAGKQLEDGR]");
		double residues = TestData.residues("LIFAGKQLEDGR");
		// getRealMass is the singly protonated mass: residues plus water plus a proton.
		assertEquals(residues + TestData.WATER + TestData.PROTON, pep.getRealMass(), 1e-4);
		// Ion masses come scaled by 1e8; b3 is LIF plus a proton, and y2 is GR plus water too.
		assertEquals(TestData.residues("LIF") + TestData.PROTON, pep.getIon('b', 3).getMass() / 1e8, 1e-4);
		assertEquals(TestData.residues("GR") + TestData.WATER + TestData.PROTON,
				pep.getIon('y', 2).getMass() / 1e8, 1e-4);
		// No b ion spans all 12 residues.
		assertNull(pep.getIon('b', 12));
		assertEquals(TestData.DSBU, Settings.getCrosslinker().getRealMass(), 1e-4);
		// carbamidomethyl C is a residue of its own after the static modification
		Protein protein = new Protein("P", "ACK");
		protein.modifyStatic(Settings.statArrayList.get(0));
		// Braces mark the protein termini, and lowercase c marks the modified residue.
		assertEquals("{AcK}", protein.getSequence());
	}

	@Test
	void digestKeepsMissedCleavagesProlineRuleAndExcludesCleavedLysines() throws Exception {
		settings("");
		JMeroX jmerox = new JMeroX(JMeroX.MODE_COMMANDLINE, null, "none", "none", true);
		Database db = new Database(true);
		Field field = JMeroX.class.getDeclaredField("db");
		field.setAccessible(true);
		field.set(jmerox, db);
		Method digest = JMeroX.class.getDeclaredMethod("digest", Protein.class, int.class);
		digest.setAccessible(true);
		// K3 stands before P4 and is not cut, giving GAKPGGK, WWK, SSK, TTK, EEK and YY; { and }
		// mark protein termini, [ and ] inner ends.
		Protein protein = new Protein("P", "GAKPGGKWWKSSKTTKEEKYY");
		protein.setProteinID(db.addProtein(protein));
		digest.invoke(jmerox, protein, 0);

		assertNotNull(db.getPeptide("{GAKPGGK]"));
		// Four pieces joined make three missed cleavages; five are too many.
		assertNotNull(db.getPeptide("{GAKPGGKWWKSSKTTK]"), "three missed cleavages");
		assertNull(db.getPeptide("{GAKPGGKWWKSSKTTKEEK]"), "four missed cleavages");
		assertNull(db.getPeptide("[PGGK]"), "no cut before proline");
		assertNotNull(db.getPeptide("[EEKYY}"));
		Peptide pep = db.getPeptide("[WWKSSK]");
		// isExcluded takes a 1-based position in the peptide: K3 is the protein's K10, a missed
		// cleavage, while K6 is K13, where the protein was cut.
		assertFalse(pep.isExcluded(3), "lysine of a missed cleavage can be linked");
		assertTrue(pep.isExcluded(6), "cleaved lysine can not be linked");
		PeptidePosition pos = pep.getDbEntry().getPosition().get(0);
		// Start and end are 1-based and inclusive in the protein: W8 to K13.
		assertEquals(8, pos.getStart());
		assertEquals(13, pos.getEnd());

		// a semi-specific digest writes its positions the same way
		field.set(jmerox, db = new Database(true));
		protein.setProteinID(db.addProtein(protein));
		Method semiDigest = JMeroX.class.getDeclaredMethod("semiUnspecificDigest", Protein.class, int.class);
		semiDigest.setAccessible(true);
		semiDigest.invoke(jmerox, protein, 0);
		pos = db.getPeptide("[WWKSSK]").getDbEntry().getPosition().get(0);
		assertEquals(8, pos.getStart());
		assertEquals(13, pos.getEnd());
	}

	@Test
	void candidateNeedsAFreeLinkableResidueAndAllowedDecoyMix() throws Exception {
		settings("mixedTargetDecoy=false");
		Database db = new Database(true);
		db.addProtein(new Protein("P", "X"));
		// PeptidePosition takes protein, start and end; the third peptide, added with 1 instead of
		// 0, is used as the decoy.
		db.addPeptide("[GGAAGGAAK]", 0, (byte) 1, new PeptidePosition(0, 1, 9));
		db.addPeptide("[GGKAAGGAAK]", 0, (byte) 1, new PeptidePosition(0, 10, 19));
		db.addPeptide("[GGKAAGGAAGK]", 1, (byte) 1, new PeptidePosition(0, 20, 30));
		Peptide excluded = db.getPeptide("[GGAAGGAAK]"), target = db.getPeptide("[GGKAAGGAAK]"),
				decoy = db.getPeptide("[GGKAAGGAAGK]");
		// GGAAGGAAK has only its cleaved C-terminal lysine, so no linkable site is left.
		assertFalse(new Candidate(excluded, target, Settings.getCrosslinker()).isValidCandidate());
		assertTrue(new Candidate(target, target, Settings.getCrosslinker()).isValidCandidate());
		assertFalse(new Candidate(target, decoy, Settings.getCrosslinker()).isValidCandidate());
		settings("mixedTargetDecoy=true");
		assertTrue(new Candidate(target, decoy, Settings.getCrosslinker()).isValidCandidate());
		// Positions 1-9 and 10-19 follow each other; 1-9 and 20-30 do not.
		assertTrue(Candidate.isConsecutivePeptides(excluded, target));
		assertFalse(Candidate.isConsecutivePeptides(excluded, decoy));
	}

	static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	@Test
	void decoyMethodsKeepTheResidues() throws Exception {
		settings("");
		String seq = "AKCDRPEFKGHILMNQSTVWY";
		String keep = Protein.shuffleAndKeepSites(seq, 1), shuffled = Protein.shuffleSequence(seq, 1);
		assertEquals(keep, Protein.shuffleAndKeepSites(seq, 1), "reproducible");
		assertEquals(sorted(seq), sorted(keep));
		assertEquals(sorted(seq), sorted(shuffled));
		assertFalse(seq.equals(keep) || seq.equals(shuffled));
		for (int i = 0; i < seq.length(); i++) {
			// Only checks that each K and R keeps its place; other residues may move.
			assertEquals(seq.charAt(i) == 'K' || seq.charAt(i) == 'R', keep.charAt(i) == seq.charAt(i) && "KR".indexOf(seq.charAt(i)) >= 0);
		}
		// The whole sequence is reversed, K and R included.
		assertEquals("YWVTSQNMLIHGKFEPRDCKA", Protein.invertSequence(seq));
	}

	@Test
	void qValuesAndScoreCutOffFromDecoys() throws Exception {
		settings("");
		Decoy decoy = new Decoy(new ArrayList<>(Arrays.asList(10.0, 20.0, 30.0, 40.0, 50.0)),
				new ArrayList<>(Arrays.asList(5.0, 15.0)), false);
		assertEquals(0.4, decoy.getQValue(12), 1e-9);
		assertEquals(0.0, decoy.getQValue(35), 1e-9);
		assertEquals(16, decoy.getScore(0.1), "the decoy at 15 counts up to 15");

		// the best hit of each spectrum, the last one too; only decoys of the given value
		DecoyContainer container = new DecoyContainer();
		UUID a = new UUID(0, 1), b = new UUID(0, 2);
		container.addData(10, 9, 9, a, 2);
		container.addData(30, 9, 9, a, 2);
		container.addData(20, 9, 9, b, 2);
		container.addDecoy(15, 9, 9, a, 2, 2);
		container.addDecoy(5, 9, 9, a, 2, 1);
		container.addDecoy(8, 9, 9, b, 2, 1);
		container.addDecoy(4, 9, 9, b, 2, 1);
		// Spectrum a keeps 30 over 10 and b keeps 20; decoy 15 of a has value 2 and is dropped,
		// leaving 5, and b keeps 8 over 4, so decoys are filtered before the best is taken.
		Decoy analysis = container.getDecoyAnalysis(2, -1, 1);
		assertEquals(Arrays.asList(20.0, 30.0), analysis.getDataArrayList());
		assertEquals(Arrays.asList(5.0, 8.0), analysis.getDecoyArrayList());
	}
}
