package FileHandler;

/**
 * Small helpers for file names.
 */
public class FileHandler {

    /** Returns the path without the last ".ext" of the file name; unchanged when the name has no dot. */
    public static String getFileNoExtension(String path) {
        int dot = dotIndex(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /** Returns the text after the last dot of the file name, without the dot; "" when there is none. */
    public static String getExtension(String path) {
        int dot = dotIndex(path);
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    private static int dotIndex(String path) {
        // Both separators count, so Windows and Unix paths work.
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // A dot counts only in the file name: "dir.v2/file" has no extension.
        return dot > sep ? dot : -1;
    }
}
