/*
 * Streams proteins out of a FASTA file through shared static state, so only one file is open at a
 * time. Call openFasta or openFastaFromStream first, then call getNextProtein while isReady is
 * true. Each call reads ahead to the next '>' header and keeps it for the following call. The
 * reader closes itself after the last protein. countProteins works on its own reader and does not
 * touch this state.
 */
package FileHandler;

import GUI.MessageWindow;
import Molecules.Protein;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a FASTA file one protein at a time.
 */
public class FastaHandler {

    /**
     * Reader and header shared by all methods; nextHeader holds the header read ahead for the next
     * protein.
     */
    private static BufferedReader br;
    private static String nextHeader;

    /** Opens a FASTA file for reading. */
    public static void openFasta(String file) {
        try {
            openFastaFromStream(new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error opening fasta file " + file, e);
        }
    }

    /** Reads FASTA from an open reader. */
    public static void openFastaFromStream(BufferedReader reader) {
        // Drops any file still open before taking the new reader.
        closeFasta();
        br = reader;
        try {
            String line;
            // Lines before the first header are skipped.
            while ((line = br.readLine()) != null) {
                if (line.startsWith(">")) {
                    nextHeader = line.substring(1).trim();
                    return;
                }
            }
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error reading fasta file ", e);
        }
        // Reached when there is no header or reading failed; closing makes isReady false.
        closeFasta();
    }

    /** True while another protein can be read. */
    public static boolean isReady() {
        return nextHeader != null;
    }

    /** Returns the next protein, or null when there is none. */
    public static Protein getNextProtein() {
        if (nextHeader == null) {
            return null;
        }
        String name = nextHeader;
        // Cleared so that it is set again only if another header follows.
        nextHeader = null;
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(">")) {
                    nextHeader = line.substring(1).trim();
                    break;
                }
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // Whitespace and '*' are dropped and letters uppercased; for example, "mk*"
                    // becomes "MK".
                    if (!Character.isWhitespace(c) && c != '*') {
                        sb.append(Character.toUpperCase(c));
                    }
                }
            }
        } catch (IOException e) {
            MessageWindow.showErrorDialog("Error reading fasta file ", e);
        }
        // After the last protein, or after a read error, the reader is closed.
        if (nextHeader == null) {
            closeFasta();
        }
        return new Protein(name, sb.toString());
    }

    /** Counts the lines starting with '>'; 0 on error. */
    public static int countProteins(String file) {
        int count = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(">")) {
                    count++;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return count;
    }

    /** Closes the open FASTA input. */
    public static void closeFasta() {
        // Reset even when no reader is open, so isReady turns false.
        nextHeader = null;
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                MessageWindow.showErrorDialog("Error closing fasta file ", e);
            }
            br = null;
        }
    }
}
