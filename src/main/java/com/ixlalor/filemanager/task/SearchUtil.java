package com.ixlalor.filemanager.task;

/**
 * Text helpers of the database lookups.
 */
public class SearchUtil {

    /** Escapes a folder path for the app tag table: the escape character and LIKE wildcards. */
    public static String toDbPath(String path) {
        return path.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
                .replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
    }
}
