package app.file;

import app.core.archive.Session;
import app.core.archive.io.ContentReader;
import app.core.archive.io.FileContentReader;
import java.io.File;
import java.io.FileNotFoundException;

public class FileResource implements Resource {
	private final File file;

	public FileResource(Session s, File file) {
		this.file = file;
	}

	@Override
	public long length() {
		// File.length gives 0 for a missing file, so zero does not prove the file exists.
		return file.length();
	}

	@Override
	public ContentReader open() throws FileNotFoundException {
		// Every call builds a new reader over the same file.
		return new FileContentReader(file);
	}
	
	public File getFile() {
		return file;
	}
}
