package com.ixlalor.filemanager.safebox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens a safe box database kept in the box's own directory (so it goes with the box), creating
 * the encrypt_files table of the stored files on first use.
 */
public class BaseDatabaseHelper extends SQLiteOpenHelper {

    public BaseDatabaseHelper(Context context, String name, String directory,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, databasePath(name, directory), factory, version);
    }

    private static String databasePath(String name, String directory) {
        File dir = new File(directory);
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS encrypt_files ("
                + SafeContanse.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SafeContanse.COLUMN_FILE_NAME + " TEXT, "
                + SafeContanse.COLUMN_SAFE_FILE_PATH + " TEXT, "
                + SafeContanse.COLUMN_SAFE_FILE_NAME + " TEXT, "
                + SafeContanse.COLUMN_SAFE_FILE_MODIFY + " INTEGER, "
                + SafeContanse.COLUMN_SAFE_FILE_SIZE + " INTEGER, "
                + SafeContanse.COLUMN_SAFE_FILE_TYPE + " TEXT, "
                + SafeContanse.COLUMN_SAFE_FILE_THUMBNAIL + " BLOB)");
    }

    /** Versions 1 and 2 hold the same table. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
