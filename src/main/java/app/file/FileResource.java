/*
 * Wraps a File as a Resource. length reports the file's size, and each call to open returns a new
 * seekable read-only channel on the file.
 */
package app.file;

import com.github.junrar.Archive;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.io.SeekableReadOnlyFile;
import java.io.File;
import java.io.FileNotFoundException;

public class FileResource implements Resource {
	private final File file;

	public FileResource(Archive s, File file) {
		this.file = file;
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public SeekableReadOnlyByteChannel open() throws FileNotFoundException {
		return new SeekableReadOnlyFile(file);
	}
	
	public File getFile() {
		return file;
	}
}
