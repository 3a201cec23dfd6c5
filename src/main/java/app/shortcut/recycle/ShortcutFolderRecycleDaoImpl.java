/*
 * Maps ShortcutFolderRecycleEntity rows to and from the table by hand. Reads go through select and
 * count, which append a WHERE fragment to a SELECT and bind the args through SimpleSQLiteQuery on
 * RoomDatabase.query. Writes go through the writable SupportSQLiteDatabase, with columns taken
 * from values(). The list forms of insert, delete and update loop over the single-row method, one
 * statement per item with no enclosing transaction, and single-row lookups take the first row that
 * select returns.
 */
package app.shortcut.recycle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.oplus.filemanager.room.model.ShortcutFolderRecycleEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * ShortcutFolderRecycleDao over the shortcut_folder_mapping_recycle table, as AppDatabase_Impl hands it
 * out. A folder's name is the last segment of its file_path.
 */
public final class ShortcutFolderRecycleDaoImpl implements ShortcutFolderRecycleDao {
    private static final String TABLE = "shortcut_folder_mapping_recycle";
    private final RoomDatabase db;

    public ShortcutFolderRecycleDaoImpl(RoomDatabase db) {
        this.db = db;
    }

    private SupportSQLiteDatabase writable() {
        return db.getOpenHelper().getWritableDatabase();
    }

    private static ContentValues values(ShortcutFolderRecycleEntity item) {
        ContentValues values = new ContentValues();
        // An id of 0 leaves _id out of the values, so the insert leaves the key to the table. A
        // nonzero id is written as given.
        if (item.getId() != 0L) {
            values.put("_id", item.getId());
        }
        values.put("file_path", item.getFilePath());
        values.put("delete_file_path", item.getDeleteFilePath());
        values.put("local_type", item.getLocalType());
        values.put("mime_type", item.getMimeType());
        values.put("temp1", item.getTemp1());
        values.put("temp2", item.getTemp2());
        return values;
    }

    /**
     * The where fragment is joined into the SQL text as is, and the args bind to its ? marks in
     * order. The cursor closes when the loop ends, and a column missing by name throws.
     */
    private List<ShortcutFolderRecycleEntity> select(String where, Object[] args) {
        List<ShortcutFolderRecycleEntity> result = new ArrayList<>();
        try (Cursor c = db.query(new SimpleSQLiteQuery("SELECT * FROM " + TABLE + " WHERE " + where, args))) {
            while (c.moveToNext()) {
                ShortcutFolderRecycleEntity item = new ShortcutFolderRecycleEntity(
                        c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("file_path")));
                item.setDeleteFilePath(c.getString(c.getColumnIndexOrThrow("delete_file_path")));
                item.setLocalType(c.getInt(c.getColumnIndexOrThrow("local_type")));
                item.setMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")));
                item.setTemp1(c.getString(c.getColumnIndexOrThrow("temp1")));
                item.setTemp2(c.getString(c.getColumnIndexOrThrow("temp2")));
                result.add(item);
            }
        }
        return result;
    }

    private int count(String where, Object[] args) {
        try (Cursor c = db.query(new SimpleSQLiteQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + where, args))) {
            // An empty cursor gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static ShortcutFolderRecycleEntity first(List<ShortcutFolderRecycleEntity> list) {
        // Returns null when no row matched.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<ShortcutFolderRecycleEntity> findAll() {
        // A where of "1" is true for every row, so every row is read.
        return select("1", new Object[0]);
    }

    @Override
    public int countByName(String name) {
        // Name is bound twice. For name "b" and path "/a/b" (length 4), substr from 4-1=3 gives
        // "/b", which equals "/"||"b", so only a whole last segment matches. "/a/xb" gives "xb"
        // and does not.
        return count("substr(file_path, length(file_path) - length(?)) = '/' || ?", new Object[]{name, name});
    }

    @Override
    public int countByPath(String path) {
        return count("file_path = ?", new Object[]{path});
    }

    @Override
    public List<ShortcutFolderRecycleEntity> findByNameLike(String name) {
        // Stripping all non-slash characters from the end leaves the path up to its last "/". Its
        // length + 1 is where the last segment starts: "/a/bc" trims to "/a/", 3 + 1 = 4, giving
        // "bc", which is then matched as a substring of name.
        return select("instr(file_path, '/') > 0 AND substr(file_path, length(rtrim(file_path, replace(file_path, '/', ''))) + 1)"
                + " LIKE '%' || ? || '%'", new Object[]{name});
    }

    @Override
    public List<ShortcutFolderRecycleEntity> findByPathPrefix(String folderPath) {
        // A plain prefix match, so "/a/b" matches "/a/b", "/a/b/c" and also "/a/bc".
        return select("file_path LIKE ? || '%'", new Object[]{folderPath});
    }

    @Override
    public List<ShortcutFolderRecycleEntity> findByPaths(List<String> paths) {
        // An empty list returns a new empty list without querying.
        if (paths.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per path, for example "?,?,?" for three paths, bound in list order.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return select("file_path IN (" + marks + ")", paths.toArray());
    }

    @Override
    public ShortcutFolderRecycleEntity findByPath(String path) {
        return first(select("file_path = ?", new Object[]{path}));
    }

    @Override
    public ShortcutFolderRecycleEntity findById(long id) {
        return first(select("_id = ?", new Object[]{id}));
    }

    @Override
    public long insert(ShortcutFolderRecycleEntity item) {
        // CONFLICT_REPLACE replaces a row that clashes on a unique constraint. The result is the
        // new row id.
        return writable().insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values(item));
    }

    @Override
    public List<Long> insertAll(List<ShortcutFolderRecycleEntity> items) {
        List<Long> ids = new ArrayList<>();
        for (ShortcutFolderRecycleEntity item : items) {
            // The ids come back in the same order as the items.
            ids.add(insert(item));
        }
        return ids;
    }

    @Override
    public int delete(ShortcutFolderRecycleEntity item) {
        // Only the entity's id picks the row. The result is the number of rows removed, 0 when
        // none had that id.
        return writable().delete(TABLE, "_id = ?", new Object[]{item.getId()});
    }

    @Override
    public int deleteAll(List<ShortcutFolderRecycleEntity> items) {
        int count = 0;
        for (ShortcutFolderRecycleEntity item : items) {
            // The sum of per-item deletes.
            count += delete(item);
        }
        return count;
    }

    @Override
    public int update(ShortcutFolderRecycleEntity item) {
        // Rewrites the row whose _id equals the entity's id and returns the number of rows
        // changed.
        return writable().update(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values(item), "_id = ?", new Object[]{item.getId()});
    }

    @Override
    public int updateAll(List<ShortcutFolderRecycleEntity> items) {
        int count = 0;
        for (ShortcutFolderRecycleEntity item : items) {
            // The sum of per-item updates.
            count += update(item);
        }
        return count;
    }
}
