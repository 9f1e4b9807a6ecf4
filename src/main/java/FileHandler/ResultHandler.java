/*
 * Builds a zipped .zhrm result archive through one static ZipOutputStream, and reads entries back
 * from a finished archive with ZipFile. Writers only take effect between startZipStream and
 * closeZipStream; with no open archive they return without writing. Every entry passes through
 * begin, which records its name in written, so a second entry under the same name in one archive
 * is dropped and the first one stays. Write methods synchronize on the class so entries from
 * different threads do not interleave, while the readers open the file themselves and share no
 * state with writing.
 */
package FileHandler;

import Central.Decoy;
import Central.Result;
import Central.Spectrum;
import GUI.MessageWindow;
import Main.Database;
import Main.Settings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * Writes and reads the zipped result file (.zhrm). One archive is written at a time.
 */
public class ResultHandler {

    /**
     * Null whenever no archive is open.
     */
    private static ZipOutputStream zos;
    /**
     * Names already written to the current archive; it is cleared whenever an archive is closed.
     */
    private static final Set<String> written = new HashSet<>();

    /** Opens a new archive for writing, closing any archive still open. */
    public synchronized static void startZipStream(String file) {
        // Closing first finishes the previous archive and clears written, so the new archive
        // starts with no names taken.
        closeZipStream();
        try {
            // If opening fails, zos stays null after closeZipStream, so later writes do nothing.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error opening result file " + file, e);
        }
    }

    /** Writes one Result.toEntry() line per result as results.txt. */
    public synchronized static void saveResults(ArrayList<String> lines) {
        writeLines("results.txt", null, lines);
    }

    /** Writes the lines of the given file as results.txt. */
    public synchronized static void saveResults(Path tempFile) {
        try {
            // Files.copy moves the raw bytes without re-encoding and leaves zos open for later
            // entries.
            if (begin("results.txt")) {
                Files.copy(tempFile, zos);
                zos.closeEntry();
            }
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Error saving results to result file ", e);
        }
    }

    /** Writes the decoy data of the four cross-link types. */
    public synchronized static void saveDecoy(Decoy type2, Decoy type0, Decoy type1, Decoy type3) {
        // The parameters arrive with type2 first, but each decoy is stored under its own type
        // index, decoy_0 to decoy_3; null decoys are skipped.
        Decoy[] decoys = {type0, type1, type2, type3};
        for (int t = 0; t < 4; t++) {
            writeDecoy(t, decoys[t]);
        }
    }

    /** Writes only the type-2 decoy data. */
    public synchronized static void saveDecoy(Decoy type2) {
        writeDecoy(2, type2);
    }

    /** Writes the current settings as settings.properties. */
    public synchronized static void saveSettings() {
        // With no archive open, Settings.save is not even called.
        if (zos == null) {
            return;
        }
        try {
            // Settings are serialized into memory first so the entry can be written in one piece.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Settings.save(bos);
            writeBytes("settings.properties", bos.toByteArray());
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Error saving settings to result file ", e);
        }
    }

    /** Writes the protein lengths as proteinLengths.txt. */
    public synchronized static void saveProteinLengths(ArrayList<String> lines) {
        writeLines("proteinLengths.txt", null, lines);
    }

    /** Writes the report as report.txt. */
    public synchronized static void saveReport(ArrayList<String> lines) {
        writeLines("report.txt", null, lines);
    }

    /** Writes the header line and then the lines under the given entry name. */
    public synchronized static void saveStringListAs(String header, ArrayList<String> lines, String entryName) {
        writeLines(entryName, header, lines);
    }

    /** Writes a spectrum as spectra/&lt;uuid&gt;.mgf. */
    public synchronized static void saveSpectrum(Spectrum spec) {
        if (spec == null || zos == null) {
            return;
        }
        // The spectrum is rendered to text and encoded as UTF-8; the entry name comes from its
        // UUID, so two spectra with the same UUID are stored once.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        spec.write(pw);
        pw.flush();
        writeBytes("spectra/" + spec.getUUID() + ".mgf", sw.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Copies a spectrum temp file as spectra/&lt;id&gt;.mgf; a null path is ignored. */
    public synchronized static void saveSpectrumFromTemp(Path file, UUID id) {
        // Checking written before reading the temp file avoids loading bytes that begin would
        // reject anyway.
        if (file == null || zos == null || written.contains("spectra/" + id + ".mgf")) {
            return;
        }
        try {
            writeBytes("spectra/" + id + ".mgf", Files.readAllBytes(file));
        } catch (Exception e) {
            MessageWindow.showErrorDialog("Error saving spectrum to result file ", e);
        }
    }

    /** Finishes and closes the archive being written. */
    public synchronized static void closeZipStream() {
        // written is cleared even when no archive is open.
        written.clear();
        if (zos == null) {
            return;
        }
        try {
            // Closing writes the zip's central directory; zos is set to null even if this fails.
            zos.close();
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error closing result file ", e);
        }
        zos = null;
    }

    /** Loads settings.properties of a result file into Settings. */
    public static void loadSettings(String file) throws IOException {
        try (ZipFile zf = new ZipFile(file)) {
            ZipEntry e = zf.getEntry("settings.properties");
            if (e == null) {
                // A missing settings entry is reported as an exception rather than a dialog.
                throw new FileNotFoundException("settings.properties missing in " + file);
            }
            Settings.load(zf.getInputStream(e));
        }
    }

    /** Rebuilds the results of results.txt; lines that fail to parse are skipped. */
    public static ArrayList<Result> loadResult(String file, Database db, boolean showErrors) throws IOException {
        ArrayList<Result> results = new ArrayList<>();
        // A missing results.txt yields no lines, so an empty list comes back; the message appears
        // only when showErrors is set.
        for (String line : readLines(file, "results.txt", showErrors)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                // A null from parseResult is skipped, as is any line that throws.
                Result r = Result.parseResult(line, db);
                if (r != null) {
                    results.add(r);
                }
            } catch (Exception e) {
                if (showErrors) {
                    MessageWindow.showErrorDialog("Error reading result line: " + line, e);
                }
            }
        }
        return results;
    }

    /** Reads decoy_&lt;type&gt;.txt; empty lists when the entry is missing. */
    public static Decoy loadDecoy(String file, int type, boolean showErrors) throws IOException {
        List<String> lines = readLines(file, "decoy_" + type + ".txt", showErrors);
        // The first line holds the data values and the second the decoy values, comma-separated; a
        // missing line gives an empty list. Only type 2 passes true to Decoy.
        ArrayList<Double> data = parseDoubles(lines.size() > 0 ? lines.get(0) : "", showErrors);
        ArrayList<Double> decoy = parseDoubles(lines.size() > 1 ? lines.get(1) : "", showErrors);
        return new Decoy(data, decoy, type == 2);
    }

    /** Lines of proteinLengths.txt; empty list when missing. */
    public static ArrayList<String> getProteinLengths(String file) throws IOException {
        return readLines(file, "proteinLengths.txt", false);
    }

    /** Reads spectra/&lt;id&gt;.mgf; null when missing. */
    public static Spectrum getSpectrum(UUID id, String file, boolean showErrors) throws IOException {
        try (ZipFile zf = new ZipFile(file)) {
            // A null id is treated like a missing entry.
            ZipEntry e = id == null ? null : zf.getEntry("spectra/" + id + ".mgf");
            if (e == null) {
                if (showErrors) {
                    MessageWindow.showMessageDialog("Spectrum " + id + " not found in " + file, "Error", JOptionPane.ERROR_MESSAGE);
                }
                return null;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8))) {
                // Only the first BEGIN IONS block of the entry is returned.
                return MassDataHandler.readSpectrum(br);
            }
        }
    }

    private static void writeDecoy(int type, Decoy d) {
        if (d == null) {
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        // Written as two lines; data [1.5, 2.0] becomes "1.5,2.0".
        lines.add(join(d.getDataArrayList()));
        lines.add(join(d.getDecoyArrayList()));
        writeLines("decoy_" + type + ".txt", null, lines);
    }

    private static String join(List<Double> values) {
        StringBuilder sb = new StringBuilder();
        for (Double v : values) {
            // Commas go only between values, so an empty list gives an empty line.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    private static ArrayList<Double> parseDoubles(String line, boolean showErrors) {
        ArrayList<Double> list = new ArrayList<>();
        // Empty pieces are skipped, so an empty line gives an empty list; numbers that fail to
        // parse are left out.
        for (String s : line.split(",")) {
            if (!s.trim().isEmpty()) {
                try {
                    list.add(Double.parseDouble(s.trim()));
                } catch (NumberFormatException e) {
                    if (showErrors) {
                        MessageWindow.showErrorDialog("Error reading decoy value " + s, e);
                    }
                }
            }
        }
        return list;
    }

    private static ArrayList<String> readLines(String file, String entry, boolean showErrors) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (ZipFile zf = new ZipFile(file)) {
            ZipEntry e = zf.getEntry(entry);
            if (e == null) {
                if (showErrors) {
                    MessageWindow.showMessageDialog(entry + " not found in " + file, "Error", JOptionPane.ERROR_MESSAGE);
                }
                return lines;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(e), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Starts a new entry; false when no archive is open or the name was already written. */
    private static boolean begin(String name) throws IOException {
        // A repeated name is refused silently; the caller writes nothing.
        if (zos == null || written.contains(name)) {
            return false;
        }
        // ZipOutputStream.putNextEntry closes any entry still open before starting this one.
        zos.putNextEntry(new ZipEntry(name));
        written.add(name);
        return true;
    }

    private static void writeLines(String name, String header, List<String> lines) {
        try {
            if (!begin(name)) {
                return;
            }
            // The writer is only flushed, never closed, because closing it would close zos;
            // flushing pushes buffered text into the entry before closeEntry.
            Writer w = new BufferedWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8));
            if (header != null) {
                // Lines end with "\n" on every platform.
                w.write(header + "\n");
            }
            // Null lines give an entry holding only the header, or an empty one.
            if (lines != null) {
                for (String l : lines) {
                    w.write(l + "\n");
                }
            }
            w.flush();
            zos.closeEntry();
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error writing " + name + " to result file ", e);
        }
    }

    private static void writeBytes(String name, byte[] data) {
        try {
            if (begin(name)) {
                zos.write(data);
                zos.closeEntry();
            }
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error writing " + name + " to result file ", e);
        }
    }
}
