/*
 * Supplies the file for each volume. The first call returns the file given at construction, and
 * each later call derives the next path from the previous resource's file.
 */
package app.file;

import com.github.junrar.Archive;
import java.io.File;

public class FileResourceFactory implements ResourceFactory {
	private final File file;

	public FileResourceFactory(File file) {
		this.file = file;
	}

	@Override
	public Resource update(Archive s, Resource src) {
		if (src == null) return new FileResource(s, file);

		final FileResource fileSrc = (FileResource) src;
		// Old-format archives and those without new numbering use fixed-length names ("a.r00" to
		// "a.r01"); all others increment the last digit run.
		final boolean onlyLengthVaries = !s.getMainHeader().isNewNumbering() || s.isOldFormat();
		final String nextName = FileNames.incrementName(fileSrc.getFile().getAbsolutePath(), onlyLengthVaries);
		final File ff = new File(nextName);
		return new FileResource(s, ff);
	}
	
}
