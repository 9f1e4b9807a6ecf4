/*
 * Holds the search settings in static state shared by the whole program: a Properties object plus
 * tables derived from it. The static initializer loads an element mass table and the base amino
 * acids from classpath resources. apply then builds the default linker, protease rules and
 * modifications. Each load replaces the properties and reruns apply, so the derived state follows
 * the last loaded file. The scalar getters parse their key on every call with a built-in default,
 * so a missing or malformed value falls back silently, while the setters write strings that save
 * stores. Masses are fixed-point longs in units of 1e-8 Da.
 */
package Main;

import GUI.MessageWindow;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.ProteaseSite;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The settings of a search, read from a Java properties file. Every key has a default here, so a
 * file needs only the keys it changes.
 */
public class Settings {

	/**
	 * The properties are replaced as a whole on load, never merged. A key absent from the new file
	 * falls back to the getter defaults rather than keeping the earlier file's value.
	 */
	private static Properties properties = new Properties();
	/**
	 * Maps an element symbol to its mass in 1e-8 Da; for example, a table value of 12.0 is stored
	 * as 1200000000.
	 */
	private static final HashMap<String, Long> elements = new HashMap<>();
	/**
	 * Rebuilt by apply as the base residues plus one entry per modification code. baseAminoacids
	 * is filled once and never receives modified codes.
	 */
	private static final HashMap<Character, Aminoacid> aminoacids = new HashMap<>();
	private static final HashMap<Character, Aminoacid> baseAminoacids = new HashMap<>();
	private static CrossLinker linker;

	/** The protease rules. */
	public static ArrayList<ProteaseSite> sites = new ArrayList<>();
	/** Static modifications: residue and the code of the modified residue, e.g. "Cc". */
	public static ArrayList<String> statArrayList = new ArrayList<>();
	/** Variable modifications, in the same form. */
	public static ArrayList<String> varArrayList = new ArrayList<>();

	/**
	 * The proton mass in the same 1e-8 Da fixed point; ProtonRealMass divides it back to Dalton.
	 */
	private static final long PROTON = 100727646;

	static {
		// If the resource is missing, the stream is null and Properties.load throws. The catch
		// then leaves the table empty, so getElementMass returns 0 for every element.
		try (InputStream in = Settings.class.getResourceAsStream("/elements.properties")) {
			Properties table = new Properties();
			table.load(in);
			for (String element : table.stringPropertyNames()) {
				// Multiplying by 1e8 and rounding gives fixed point. A value that is not a number
				// jumps to the catch and skips the remaining elements.
				elements.put(element, Math.round(Double.parseDouble(table.getProperty(element)) * 1e8));
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading the element table ", e);
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				Settings.class.getResourceAsStream("/aminoacids.csv")))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] f = line.split(";", -1);
				// Comment lines and lines with fewer than four fields are skipped. Only the first
				// character of the second field is used as the code. An empty fourth field gives a
				// residue with no specific loss.
				if (line.startsWith("#") || f.length < 4) continue;
				Molecule loss = f[3].isEmpty() ? null : new Molecule(f[3]);
				baseAminoacids.put(f[1].charAt(0), new Aminoacid(f[0], f[1].charAt(0), f[2], loss));
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading the amino-acid table ", e);
		}
		// apply runs once at class load, so the getters and the residue table work with the
		// built-in defaults before any settings file is loaded.
		apply();
	}

	/**
	 * Loads a settings file. An unreadable file keeps the defaults and shows the error.
	 */
	public static void load(String file) {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error loading settings file " + file, e);
		}
	}

	/**
	 * The new properties are parsed completely before being swapped in, so a read error leaves the
	 * previous properties untouched.
	 */
	public static synchronized void load(InputStream in) throws IOException {
		Properties loaded = new Properties();
		loaded.load(in);
		properties = loaded;
		apply();
	}

	public static void save(OutputStream out) throws IOException {
		// Writes every current property, including keys from the file that this class never reads,
		// under a "settings" header comment.
		properties.store(out, "settings");
	}

	/** Saves the loaded settings, with the changes made by the setters, to a settings file. */
	public static void save(String file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			save(out);
		}
	}

	/**
	 * String.valueOf writes booleans as "true" or "false" and doubles such as 0.05 as "0.05",
	 * which flag and number parse back.
	 */
	private static void set(String key, Object value) {
		properties.setProperty(key, String.valueOf(value));
	}

	public static void setApplyFdr(boolean value) { set("applyFdr", value); }
	public static void setFdrCutOff(double value) { set("fdrCutOff", value); }
	public static void setScoreCutOff(double value) { set("scoreCutOff", value); }
	public static void setScoreDepth(int value) { set("scoreDepth", value); }
	public static void setPreScoreLimit(double value) { set("preScoreLimit", value); }
	public static void setIncludeInternalFragments(boolean value) { set("includeInternalFragments", value); }
	public static void setIncludeCrap(boolean value) { set("includeCrap", value); }
	public static void setMixedTargetDecoy(boolean value) { set("mixedTargetDecoy", value); }
	public static void setPerformDecoy(boolean value) { set("performDecoy", value); }
	public static void setDecoyType(int value) { set("decoyType", value); }
	public static void setOnlySaveBestResults(boolean value) { set("onlySaveBestResults", value); }

	/**
	 * Builds the linker, protease rules and modifications from the loaded properties.
	 */
	private static void apply() {
		// The table is reset first so that modified codes from an earlier file do not survive;
		// modifications then adds the new ones.
		aminoacids.clear();
		aminoacids.putAll(baseAminoacids);
		// Static modifications are added before variable ones, so if both use the same code, the
		// variable residue replaces the static one in the table.
		statArrayList = modifications("staticModifications", "C:c:C5H8N2O2S");
		varArrayList = modifications("variableModifications", "M:m:C5H9NO2S");

		ArrayList<ProteaseSite> rules = new ArrayList<>();
		// Each rule has four colon-separated fields, and rules with any other count are skipped. A
		// non-numeric second field throws NumberFormatException out of apply. The default yields
		// two rules, one for K and one for R.
		for (String rule : text("protease", "K:1:P:true;R:1:P:false").split(";")) {
			String[] f = rule.split(":", -1);
			if (f.length == 4) {
				rules.add(new ProteaseSite(f[0], Integer.parseInt(f[1].trim()), f[2], Boolean.parseBoolean(f[3].trim())));
			}
		}
		sites = rules;

		CrossLinker xl = new CrossLinker(text("crosslinker.name", "DSBU"), text("crosslinker.composition", "C9H14N4O3"),
				text("crosslinker.site1", "KSTY{"), text("crosslinker.site2", "KSTY{"),
				number("crosslinker.maxDistance", 27), fragments("crosslinker.fragmentsSite1", "Bu:C4H7NO:true;BuUr:C5H5NO2:true"),
				fragments("crosslinker.fragmentsSite2", "Bu:C4H7NO:true;BuUr:C5H5NO2:true"));
		xl.setDeadEndMolecule(text("crosslinker.deadEnd", "H2O"));
		xl.setSpecPrecLoss(text("crosslinker.specificPrecursorLoss", ""));
		xl.setCNL(text("crosslinker.constantNeutralLoss", ""));
		// The heavy linker is set only when a heavy composition is given, and its retention value
		// is truncated to int.
		if (!text("crosslinker.heavyComposition", "").isEmpty()) {
			xl.setHeavyLinker(text("crosslinker.heavyComposition", ""), (int) number("crosslinker.heavyRetention", 0),
					fragments("crosslinker.heavyFragmentsSite1", ""), fragments("crosslinker.heavyFragmentsSite2", ""));
		}
		// The linker is assigned last, after every setter on it has run.
		linker = xl;
	}

	private static ArrayList<String> modifications(String key, String def) {
		ArrayList<String> list = new ArrayList<>();
		for (String mod : text(key, def).split(";")) {
			// For example, "M:m:C5H9NO2S" registers residue code m, built from the third field,
			// and adds the list entry "Mm". Entries without exactly three fields are skipped, and
			// an empty first or second field throws. The modified residue inherits the base
			// residue's specific loss, or gets none when the residue is unknown.
			String[] f = mod.split(":");
			if (f.length == 3) {
				char code = f[1].trim().charAt(0);
				Aminoacid base = baseAminoacids.get(f[0].trim().charAt(0));
				aminoacids.put(code, new Aminoacid(f[0].trim() + " modified", code, f[2].trim(),
						base == null ? null : base.getSpecificLoss()));
				// This two-character form is what Database.modifyPeptides reads: charAt(0) is
				// matched against the sequence, and charAt(1) is written in its place.
				list.add(f[0].trim().charAt(0) + "" + code);
			}
		}
		return list;
	}

	private static ArrayList<CrossLinkFragment> fragments(String key, String def) {
		ArrayList<CrossLinkFragment> list = new ArrayList<>();
		for (String fragment : text(key, def).split(";")) {
			// A blank value splits to one empty field and is skipped, so an unset heavy fragment
			// key gives an empty list. The boolean is false for any text other than "true",
			// ignoring case.
			String[] f = fragment.split(":");
			if (f.length == 3) {
				list.add(new CrossLinkFragment(f[0].trim(), f[1].trim(), Boolean.parseBoolean(f[2].trim())));
			}
		}
		return list;
	}

	private static String text(String key, String def) {
		// Both the value and the default are trimmed. A key that is present but blank returns ""
		// rather than the default.
		return properties.getProperty(key, def).trim();
	}

	private static double number(String key, double def) {
		try {
			// The default goes in as text and is parsed back, so an unset key yields def. A
			// malformed value also yields def: "abc" for precisionMS gives 10.
			return Double.parseDouble(text(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int integer(String key, int def) {
		// The cast truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1, and integer keys
		// also accept decimal text.
		return (int) number(key, def);
	}

	private static boolean flag(String key, boolean def) {
		// Any text other than "true", ignoring case, is false, so a value such as "yes" turns a
		// flag that defaults to on off.
		return Boolean.parseBoolean(text(key, "" + def));
	}

	/** A property of the settings file, "" when unset. */
	public static String getProperty(String key) {
		return text(key, "");
	}

	/** Mass of an element in units of 1e-8 Da, 0 for an unknown element. */
	public static long getElementMass(String element) {
		Long mass = elements.get(element);
		// An unknown symbol counts as zero mass rather than raising an error.
		return mass == null ? 0 : mass;
	}

	/** The residue of a one-letter code, also of the marks and modified residues; null if unknown. */
	public static Aminoacid getAminoacid(char code) {
		return aminoacids.get(code);
	}

	public static long Proton() {
		return PROTON;
	}

	public static double ProtonRealMass() {
		return PROTON / 1e8;
	}

	/** A fresh copy of the loaded crosslinker. */
	public static CrossLinker getCrosslinker() {
		// Each call constructs a new CrossLinker from the loaded one, so callers do not share the
		// instance.
		return new CrossLinker(linker);
	}

	public static double getPrecisionMS() { return number("precisionMS", 10); }
	public static double getPrecisionMS2() { return number("precisionMS2", 20); }
	public static double getMs1Recalibration() { return number("ms1Recalibration", 0); }
	public static double getMs2Recalibration() { return number("ms2Recalibration", 0); }
	/** true: the MS2 tolerance is in ppm, false: in Dalton. */
	public static boolean getMS2Unit() { return flag("ms2UnitPpm", true); }
	public static int getMinimumPepScore() { return integer("minimumPepScore", 5); }
	public static double getMinMass() { return number("minMass", 600); }
	public static double getMaxMass() { return number("maxMass", 8000); }
	public static int getMinPepLength() { return integer("minPepLength", 4); }
	public static int getMaxPepLength() { return integer("maxPepLength", 40); }
	public static int getMissedCleavages() { return integer("missedCleavages", 3); }
	public static boolean getPerformDecoy() { return flag("performDecoy", true); }
	/** 0 shuffle but keep protease sites, 1 shuffle, 2 invert. */
	public static int getDecoyType() { return integer("decoyType", 0); }
	public static int getNumericDecoy() { return integer("numericDecoy", 1); }
	public static boolean getMixedTargetDecoy() { return flag("mixedTargetDecoy", true); }
	public static boolean getIncludeCrap() { return flag("includeCrap", false); }
	public static boolean getIntraPeptidal() { return flag("intraPeptidal", true); }
	public static boolean getDeadEnd() { return flag("deadEnd", true); }
	public static int getScoreDepth() { return integer("scoreDepth", 2); }
	public static double getScoreCutOff() { return number("scoreCutOff", 10); }
	/** A fraction, e.g. 0.05 for 5%. */
	public static double getFdrCutOff() { return number("fdrCutOff", 0.05); }
	public static boolean getApplyFdr() { return flag("applyFdr", true); }
	/** A fraction of the total ion current; 0 turns prescoring off. */
	public static double getPreScoreLimit() { return number("preScoreLimit", 0.1); }
	public static boolean getIncludeInternalFragments() { return flag("includeInternalFragments", false); }
	public static boolean getIncludeCoreResults() { return flag("includeCoreResults", true); }
	public static boolean getExcludeConsecutivePeptides() { return flag("excludeConsecutivePeptides", true); }
	public static boolean getOnlySaveBestResults() { return flag("onlySaveBestResults", false); }
	public static int getAnalysisMode() { return integer("analysisMode", JMeroX.QUADRATIC_MODE); }
	/** true in the modes that look for the linker's fragment doublets first (RISE, RISEUP). */
	public static boolean getRiseMode() { return getAnalysisMode() == JMeroX.RISE_MODE || getAnalysisMode() == JMeroX.RISEUP_MODE; }
	public static boolean useUniquePeptidesOnly() { return flag("uniquePeptidesOnly", false); }
	public static boolean getUnspecifcDigest() { return flag("unspecificDigest", false); }
	public static boolean getSemiUnspecifcDigest() { return flag("semiUnspecificDigest", false); }
	public static boolean getOverwrite() { return flag("overwrite", false); }
	public static int getMaxLosses() { return integer("maxLosses", 1); }
	public static int getMaxFalse() { return integer("maxFalse", 1); }
	public static boolean isIgnoreChargeState() { return flag("ignoreChargeState", false); }
	public static boolean getRunInBackground() { return flag("runInBackground", false); }
	public static int getIsotopicDev() { return integer("isotopicDev", 0); }
	public static boolean getCorrectPrecursorMasses() { return flag("correctPrecursorMasses", false); }
	public static boolean getSaveSpectraToTemp() { return flag("saveSpectraToTemp", false); }
	public static String getSign() { return "+"; }

	public static int[] getChargesToTest() {
		// The charges are comma-separated. Unlike the other getters, a non-integer entry, or an
		// empty value, throws NumberFormatException to the caller instead of falling back to the
		// default.
		String[] list = text("chargesToTest", "2,3,4").split(",");
		int[] charges = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			charges[i] = Integer.parseInt(list[i].trim());
		}
		return charges;
	}
}
