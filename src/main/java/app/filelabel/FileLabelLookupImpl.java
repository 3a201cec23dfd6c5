/*
 * Reads and writes label-to-file mapping rows in the recycle table with hand-built SQL on the Room
 * database. Every lookup goes through select, which binds the arguments and builds one entry per
 * cursor row. Every write turns an entry into columns through values. The list forms loop over the
 * single-row calls and collect or add up their results.
 */
package app.filelabel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import entity.FileLabelEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * FileLabelLookup over the file_label_mapping_recycle table, as AppDatabase_Impl hands it out.
 */
public final class FileLabelLookupImpl implements FileLabelLookup {
    private static final String TABLE = "file_label_mapping_recycle";
    private final RoomDatabase db;

    public FileLabelLookupImpl(RoomDatabase db) {
        this.db = db;
    }

    /**
     * The database is fetched again on each write rather than kept in a field.
     */
    private SupportSQLiteDatabase writable() {
        return db.getOpenHelper().getWritableDatabase();
    }

    private static ContentValues values(FileLabelEntry item) {
        ContentValues values = new ContentValues();
        // An id of 0 leaves _id out, so SQLite gives an inserted row a new id; for example, id 7
        // writes _id 7, and insert then replaces any row 7.
        if (item.getId() != 0L) {
            values.put("_id", item.getId());
        }
        values.put("label_id", item.getLabelId());
        values.put("file_path", item.getFilePath());
        values.put("local_type", item.getLocalType());
        values.put("mime_type", item.getMimeType());
        values.put("media_duration", item.getMediaDuration());
        values.put("timestamp", item.getTimestamp());
        values.put("delete_file_path", item.getDeleteFilePath());
        values.put("visible", item.getVisible());
        values.put("temp1", item.getTemp1());
        values.put("temp2", item.getTemp2());
        return values;
    }

    /**
     * The where text is pasted into the SQL as it is, and only args are bound to its ? marks. The
     * cursor closes even when a column read throws. No match gives an empty list.
     */
    private List<FileLabelEntry> select(String where, Object[] args) {
        List<FileLabelEntry> result = new ArrayList<>();
        try (Cursor c = db.query(new SimpleSQLiteQuery("SELECT * FROM " + TABLE + " WHERE " + where, args))) {
            while (c.moveToNext()) {
                result.add(new FileLabelEntry(
                        c.getLong(c.getColumnIndexOrThrow("_id")),
                        c.getLong(c.getColumnIndexOrThrow("label_id")),
                        c.getString(c.getColumnIndexOrThrow("file_path")),
                        c.getInt(c.getColumnIndexOrThrow("local_type")),
                        c.getString(c.getColumnIndexOrThrow("mime_type")),
                        c.getLong(c.getColumnIndexOrThrow("media_duration")),
                        c.getLong(c.getColumnIndexOrThrow("timestamp")),
                        c.getString(c.getColumnIndexOrThrow("delete_file_path")),
                        c.getInt(c.getColumnIndexOrThrow("visible")),
                        c.getString(c.getColumnIndexOrThrow("temp1")),
                        c.getString(c.getColumnIndexOrThrow("temp2"))));
            }
        }
        return result;
    }

    @Override
    public List<FileLabelEntry> findByPath(String path) {
        // This matches delete_file_path, while findByFilePath matches file_path.
        return select("delete_file_path = ?", new Object[]{path});
    }

    @Override
    public List<FileLabelEntry> findByFilePath(String fileName) {
        return select("file_path = ?", new Object[]{fileName});
    }

    @Override
    public List<FileLabelEntry> findByFilePaths(List<String> fileNames) {
        // An empty list returns at once, without a query.
        if (fileNames.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder marks = new StringBuilder();
        // Adds one mark per name, so three names give "?,?,?".
        for (int i = 0; i < fileNames.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return select("file_path IN (" + marks + ")", fileNames.toArray());
    }

    @Override
    public long insert(FileLabelEntry item) {
        // Gives the new row's id, or -1 if the insert fails.
        return writable().insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values(item));
    }

    @Override
    public List<Long> insertAll(List<FileLabelEntry> items) {
        List<Long> ids = new ArrayList<>();
        // Each insert runs on its own with no shared transaction, so a failure partway leaves the
        // earlier rows written.
        for (FileLabelEntry item : items) {
            ids.add(insert(item));
        }
        return ids;
    }

    @Override
    public int delete(FileLabelEntry item) {
        // Matches on _id alone; an entry with no stored row deletes nothing and returns 0.
        return writable().delete(TABLE, "_id = ?", new Object[]{item.getId()});
    }

    @Override
    public int deleteAll(List<FileLabelEntry> items) {
        int count = 0;
        for (FileLabelEntry item : items) {
            count += delete(item);
        }
        return count;
    }

    @Override
    public int update(FileLabelEntry item) {
        // An entry with id 0 matches no row, so nothing is updated and the result is 0.
        return writable().update(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values(item), "_id = ?", new Object[]{item.getId()});
    }

    @Override
    public int updateAll(List<FileLabelEntry> items) {
        int count = 0;
        for (FileLabelEntry item : items) {
            count += update(item);
        }
        return count;
    }
}
