/*
 * Names, column order and content URI for the safe-box table, shared by the code that writes rows
 * and the code that reads them back. sQueryProject lists the columns in the same order as the
 * *_INDEX constants, so a cursor queried with that projection can be read by position.
 */
package com.ixlalor.filemanager.safebox.database;

import android.net.Uri;

public class SafeContanse {
    public static final String DATABASE_NAME = "safebox.db";
    public static final String AUTHORITY = "com.ixlalor.filemanager.safe";

    // 列名
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_SAFE_FILE_PATH = "safe_file_path";
    public static final String COLUMN_SAFE_FILE_NAME = "safe_file_name";
    public static final String COLUMN_SAFE_FILE_MODIFY = "date_modify";
    public static final String COLUMN_SAFE_FILE_SIZE = "file_size";
    public static final String COLUMN_SAFE_FILE_TYPE = "mime_type";
    public static final String COLUMN_SAFE_FILE_THUMBNAIL = "thumbnail";


    // 字段位置
    public static final int ID_INDEX = 0;
    /**
     * The *_INDEX values are positions in sQueryProject, not in the table; reorder one without the
     * other and SafeFile.parseCursor reads the wrong columns.
     */
    public static final int FILE_NAME_INDEX = 1;
    public static final int SAFE_FILE_PATH_INDEX = 2;
    public static final int SAFE_FILE_NAME_INDEX = 3;
    public static final int SAFE_FILE_MODIFY_INDEX = 4;
    public static final int SAFE_FILE_SIZE_INDEX = 5;
    public static final int SAFE_FILE_TYPE_INDEX = 6;
    public static final int SAFE_FILE_THUMBNAIL_INDEX = 7;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/file");
    /**
     * 查询所需要的字段
     */
    public static final String[] sQueryProject = {
            COLUMN_ID,
            COLUMN_FILE_NAME,
            COLUMN_SAFE_FILE_PATH,
            COLUMN_SAFE_FILE_NAME,
            COLUMN_SAFE_FILE_MODIFY,
            COLUMN_SAFE_FILE_SIZE,
            COLUMN_SAFE_FILE_TYPE,
            COLUMN_SAFE_FILE_THUMBNAIL,
    };
}
