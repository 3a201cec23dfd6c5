package app.file;

import app.core.archive.io.ContentReader;
import java.io.FileNotFoundException;

public interface Resource {
	/**
	 * Callers must handle FileNotFoundException when opening.
	 */
	public ContentReader open() throws FileNotFoundException;
	
	/**
	 * FileResource reports File.length here, a byte count.
	 */
	public long length();
}
