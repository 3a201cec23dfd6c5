package com.ixlalor.filemanager.task;

/**
 * Text helpers of the database lookups.
 */
public class SearchUtil {

    /** The media store columns FileItem.fromCursor reads. */
    public static final String[] DEFAULT_PROJECTION = {"_id", "_data", "_display_name", "_size", "date_modified", "mime_type"};

    /** Also the columns FileItem.fromPictureCursor reads. */
    public static final String[] PICTURE_PROJECTION = {"_id", "_data", "_display_name", "_size", "date_modified",
            "mime_type", "bucket_id", "bucket_display_name", "orientation"};

    /** A search term put inside a quoted LIKE pattern: its quotes doubled. */
    public static String escapeQuery(String query) {
        return query.replace("'", "''");
    }

    /** Escapes a folder path for the app tag table: the escape character and LIKE wildcards. */
    public static String toDbPath(String path) {
        return path.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
                .replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
    }
}
