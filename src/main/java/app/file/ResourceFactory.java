/*
 * Contract that returns the next resource, or the first one when src is null.
 */
package app.file;

import com.github.junrar.Archive;

public interface ResourceFactory {
	public Resource update(Archive s, Resource src);
}
