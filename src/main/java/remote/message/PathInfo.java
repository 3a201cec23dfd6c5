package remote.message;

/**
 * Describes a location by its path string plus a separate name.
 */
public interface PathInfo {
    /**
     * Get path.
     *
     * @return The path of string.
     */
    String getPath();

    /**
     * Get path name.
     *
     * @return The path name of string.
     */
    String getName();
}
