package app.file;

import app.core.archive.Session;

public interface ResourceFactory {
	/**
	 * Yields the resource after src; FileResourceFactory treats null src as the first.
	 */
	public Resource update(Session s, Resource src);
}
