/*
 * Reads MGF peak lists into Spectrum objects in one of two ways. It either streams through the
 * given files one after another, or, with the four-argument constructor, first writes every
 * spectrum to its own temp file and later reads those files back. readSpectrum is the shared
 * parser, and ResultHandler also uses it for spectra stored in result archives. getNextSpectrum
 * keeps its position in fileIndex and br between calls, so spectra come out in file order.
 * closeFile moves fileIndex past the end, so any later call returns null.
 */
package FileHandler;

import Central.Spectrum;
import GUI.JobQueue;
import GUI.MessageWindow;
import GUI.StartFrame;
import Main.JMeroX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

/**
 * Reads MGF peak lists; several files are read one after another as one stream.
 */
public class MassDataHandler {

    /**
     * Finds the first run of digits in a CHARGE value, so "3+" gives 3; the sign is not read, so
     * "2-" gives 2.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /**
     * Static counter shared by all instances, used only to name spectra that have neither TITLE
     * nor SCANS; its numbering carries on across files and handlers.
     */
    private static int running = 0;

    /**
     * In stream mode fileIndex points to the next input file to open; in temp mode it points to
     * the next entry of tempFiles.
     */
    private final File[] files;
    private int fileIndex = 0;
    /**
     * Reader of the current input file in stream mode; it is null between files.
     */
    private BufferedReader br;
    /**
     * Stays null in stream mode; a non-null list is what switches getNextSpectrum to temp mode.
     */
    private ArrayList<Path> tempFiles;
    /**
     * Fixed after extraction in temp mode; in stream mode it grows by one per spectrum returned.
     */
    private int specCount = 0;

    /** Opens the files for reading one spectrum at a time. */
    public MassDataHandler(File[] files) {
        // tempFiles stays null, so getNextSpectrum streams from the files themselves.
        this.files = files;
    }

    /**
     * Reads all spectra of all files into the temp folder first, reporting progress to the task;
     * getNextSpectrum then reads them back in order.
     */
    public MassDataHandler(SwingWorker<Void, Void> task, int mode, Path tempFolder, File[] files) {
        this.files = files;
        this.tempFiles = new ArrayList<>();
        long start = System.currentTimeMillis();
        // total starts at 1 so the percentage never divides by zero, even when every file is
        // empty; files of 500 and 499 bytes give a total of 1000.
        long total = 1, done = 0;
        for (File f : files) {
            total += f.length();
        }
        // Starting below any real percentage means the first spectrum always reports progress.
        int lastPercent = -1;
        try {
            for (File f : files) {
                // The FileInputStream is held separately because its channel position measures how
                // far the file has been read.
                try (FileInputStream fis = new FileInputStream(f);
                     BufferedReader r = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                    Spectrum spec;
                    while ((spec = readSpectrum(r)) != null) {
                        Path p = Spectrum.saveSpectrumToTemp(spec, tempFolder, "spec");
                        // When saveSpectrumToTemp returns null, the spectrum is left out of
                        // tempFiles, so getNextSpectrum never returns it and specCount does not
                        // count it.
                        if (p != null) {
                            spec.setTempFile(p);
                            tempFiles.add(p);
                        }
                        // The channel position includes what the reader has buffered ahead, so the
                        // value can run a little ahead of the parsing; with done 500, position 250
                        // and total 1000 it is 75.
                        int percent = (int) (100 * (done + fis.getChannel().position()) / total);
                        // Reports only when the whole-number percentage changes. The cast follows
                        // the mode: batch expects a JobQueue.Task and standard expects a
                        // StartFrame.ProgressBar.Task, while other modes report nothing.
                        if (percent != lastPercent && task != null) {
                            lastPercent = percent;
                            String text = tempFiles.size() + " spectra extracted";
                            long elapsed = System.currentTimeMillis() - start;
                            if (mode == JMeroX.MODE_BATCH) {
                                ((JobQueue.Task) task).setProgressOverride(percent);
                                ((JobQueue.Task) task).setText(text, elapsed);
                            } else if (mode == JMeroX.MODE_STANDARD) {
                                ((StartFrame.ProgressBar.Task) task).setProgressOverride(percent);
                                ((StartFrame.ProgressBar.Task) task).setText(text, elapsed);
                            }
                        }
                    }
                }
                // The whole length is added once the file is finished, so the next file's position
                // is measured from this point.
                done += f.length();
            }
        } catch (Exception e) {
            // An error ends extraction of all remaining files; the spectra saved before it stay in
            // tempFiles and are counted.
            MessageWindow.showErrorDialog("Error extracting spectra to temp folder ", e);
        }
        specCount = tempFiles.size();
    }

    /**
     * Reads the next BEGIN IONS ... END IONS block; null at the end of the input.
     */
    public static Spectrum readSpectrum(BufferedReader br) throws IOException {
        String line;
        // The marker is trimmed and compared without regard to case; all lines before it are
        // consumed.
        while ((line = br.readLine()) != null && !line.trim().equalsIgnoreCase("BEGIN IONS")) {
            // skip everything outside a block
        }
        // Returns null only when the input holds no further BEGIN IONS line.
        if (line == null) {
            return null;
        }
        String title = null, scans = null;
        double precursorMz = 0;
        // Charge stays 2 when there is no CHARGE line or the line has no digits.
        int charge = 2;
        UUID uuid = null;
        // Peak arrays start at 256 slots and double when full, so the 257th peak grows them to
        // 512.
        double[] mz = new double[256], intensity = new double[256];
        int n = 0;
        // If the input ends before END IONS, the peaks and headers read so far are still returned
        // as a spectrum.
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.equalsIgnoreCase("END IONS")) {
                break;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            int eq = line.indexOf('=');
            // eq > 0 rejects a line starting with '='; such a line falls through to peak parsing,
            // fails there and is dropped.
            if (eq > 0) {
                // Keys are upper-cased, so "pepmass=" matches; unknown keys are ignored, and a
                // repeated key overwrites the earlier value.
                String key = line.substring(0, eq).trim().toUpperCase();
                String value = line.substring(eq + 1).trim();
                // NumberFormatException and the error from UUID.fromString are both
                // IllegalArgumentExceptions, so one catch keeps the default for any bad value.
                try {
                    if (key.equals("TITLE")) {
                        title = value;
                    } else if (key.equals("SCANS")) {
                        scans = value;
                    } else if (key.equals("PEPMASS")) {
                        // PEPMASS may carry an intensity after the m/z; only the first token is
                        // used, so "512.3 1.2e5" gives 512.3.
                        precursorMz = Double.parseDouble(value.split("\\s+")[0]);
                    } else if (key.equals("CHARGE")) {
                        Matcher m = NUMBER.matcher(value);
                        if (m.find()) {
                            charge = Integer.parseInt(m.group());
                        }
                    } else if (key.equals("UUID")) {
                        uuid = UUID.fromString(value);
                    }
                } catch (IllegalArgumentException e) {
                    // unreadable value: keep the default
                }
                continue;
            }
            // The first column is m/z and the second is intensity; a missing intensity becomes 1
            // and extra columns are ignored.
            String[] parts = line.split("\\s+");
            try {
                double m = Double.parseDouble(parts[0]);
                double in = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
                if (n == mz.length) {
                    mz = Arrays.copyOf(mz, 2 * n);
                    intensity = Arrays.copyOf(intensity, 2 * n);
                }
                mz[n] = m;
                intensity[n++] = in;
            } catch (NumberFormatException e) {
                // not a peak line
            }
        }
        // With no TITLE the SCANS value is used, otherwise the counter; the first such spectrum is
        // titled "1".
        if (title == null) {
            title = scans != null ? scans : Integer.toString(++running);
        }
        // The arrays are cut to the n peaks actually read.
        Spectrum spec = new Spectrum(title, precursorMz, charge, Arrays.copyOf(mz, n), Arrays.copyOf(intensity, n));
        // Only a readable UUID line replaces the id the new Spectrum holds.
        if (uuid != null) {
            spec.setUUID(uuid);
        }
        return spec;
    }

    /** Counts the "BEGIN IONS" lines of all files. */
    public static int countSpectra(File[] files) {
        int count = 0;
        for (File f : files) {
            // ISO-8859-1 maps every byte to one character, so any file decodes without error, and
            // the ASCII marker is found whatever the file's real encoding.
            try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.ISO_8859_1)) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.trim().equalsIgnoreCase("BEGIN IONS")) {
                        count++;
                    }
                }
            } catch (IOException e) {
                // An unreadable file shows an error and counting moves on to the next file;
                // markers counted before the failure stay in the total.
                MessageWindow.showErrorDialog("Error counting spectra in " + f, e);
            }
        }
        return count;
    }

    /** 1 for names ending in .mgf (any case), 0 otherwise. */
    public static int getFileType(String name) {
        return name != null && name.toLowerCase().endsWith(".mgf") ? 1 : 0;
    }

    /** The type of the first file. */
    public int getFileType() {
        // Only the first file's name decides the type.
        return files == null || files.length == 0 ? 0 : getFileType(files[0].getName());
    }

    /** Number of spectra: all of them after extraction to temp, otherwise those read so far. */
    public int getSpecCount() {
        return specCount;
    }

    /** Next spectrum across all files; null at the end. */
    public Spectrum getNextSpectrum() {
        try {
            if (tempFiles != null) {
                if (fileIndex >= tempFiles.size()) {
                    return null;
                }
                // Only the first block of each temp file is read.
                Path p = tempFiles.get(fileIndex++);
                try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    Spectrum spec = readSpectrum(r);
                    if (spec != null) {
                        // The reparsed spectrum does not carry its temp path, so the path is
                        // attached again here.
                        spec.setTempFile(p);
                    }
                    return spec;
                }
            }
            // Loops so that an exhausted file is closed and the next one opened within the same
            // call; files with no spectra are skipped this way.
            while (true) {
                if (br == null) {
                    if (files == null || fileIndex >= files.length) {
                        return null;
                    }
                    // fileIndex advances when a file is opened, so each file is opened at most
                    // once.
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(files[fileIndex++]), StandardCharsets.UTF_8));
                }
                Spectrum spec = readSpectrum(br);
                if (spec != null) {
                    specCount++;
                    return spec;
                }
                br.close();
                br = null;
            }
        } catch (IOException e) {
            // A read error is reported and then treated like the end of input.
            MessageWindow.showErrorDialog("Error reading spectrum ", e);
            return null;
        }
    }

    /** Closes what is open. */
    public void closeFile() {
        try {
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error closing MS file ", e);
        }
        br = null;
        if (files != null) {
            // Sets the index past the end of whichever list getNextSpectrum uses, so the next call
            // returns null.
            fileIndex = tempFiles != null ? tempFiles.size() : files.length;
        }
    }
}
