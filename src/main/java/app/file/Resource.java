/*
 * Contract for a sized byte source that opens as a seekable read-only channel.
 */
package app.file;

import com.github.junrar.io.SeekableReadOnlyByteChannel;
import java.io.FileNotFoundException;

public interface Resource {
	public SeekableReadOnlyByteChannel open() throws FileNotFoundException;
	
	public long length();
}
