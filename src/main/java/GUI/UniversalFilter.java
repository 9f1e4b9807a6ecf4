package GUI;

import java.io.File;
import javax.swing.filechooser.FileFilter;

/** File filter for one file extension (case-insensitive); directories are always accepted. */
public class UniversalFilter extends FileFilter {

	private final String description;
	private final String extension;

	public UniversalFilter(String description, String extension) {
		this.description = description;
		this.extension = extension;
	}

	private boolean hasExtension(String name) {
		// Both sides are lower-cased: extension "mgf" matches "RUN.MGF".
		return name.toLowerCase().endsWith("." + extension.toLowerCase());
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || hasExtension(f.getName());
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** Returns path with "." + extension appended when it does not already end with it. */
	public String testFileExtension(String path) {
		// The appended extension keeps the case given to the constructor; a path already ending in
		// it in another case is returned unchanged.
		return hasExtension(path) ? path : path + "." + extension;
	}
}
