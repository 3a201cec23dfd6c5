/*
 * Maps PreviewData objects to and from rows of the preview_data table through the Room runtime.
 * The constructor builds everything against one shared RoomDatabase: an insert adapter, delete and
 * update adapters keyed on _id, and four reusable delete statements. Each write method then runs
 * one of them inside a transaction opened and closed on that database. Each finder binds one
 * argument into a pooled query, looks up every column by name, and copies the first matching row
 * into a new PreviewData, or returns null when nothing matches. The bind order in the adapters and
 * the constructor argument order in the finders both follow the same fourteen columns, from _id to
 * temp2.
 */
package preview;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import model.PreviewData;

/**
 * Room DAO for the preview_data table. Each write method runs one statement or one adapter call
 * between beginTransaction() and endTransaction(). Each finder maps at most one row into PreviewData.
 */
public final class PreviewDataDaoImpl implements PreviewDataDao {
    /**
     * Every adapter, shared statement and finder query in this class runs against this database.
     * Its beginTransaction() and endTransaction() calls bracket each write.
     */
    public final RoomDatabase __db;

    /**
     * Used by insertEntity and insertAll. It holds one INSERT OR REPLACE statement covering all
     * fourteen columns.
     */
    public final EntityInsertionAdapter<PreviewData> __insertAdapterOfPreviewData;

    /**
     * Deletes by primary key alone, so only the entity's id decides which row goes. Every other
     * field of the entity is ignored.
     */
    public final EntityDeletionOrUpdateAdapter<PreviewData> __deleteAdapterOfPreviewData;

    /**
     * Rewrites all fourteen columns of the row whose _id equals the entity's id. Used by
     * updateEntity and updateAll.
     */
    public final EntityDeletionOrUpdateAdapter<PreviewData> __updateAdapterOfPreviewData;

    /**
     * Shared DELETE keyed on _id. Each use takes it with acquire(), binds it, runs it and hands it
     * back with release().
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Shared DELETE that removes every row whose save_path equals the bound value, not just the
     * first.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteBySavePath;

    /**
     * Shared DELETE that removes every row whose file_path equals the bound value.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByFilePath;

    /**
     * Shared DELETE for rows with a converted_time below the bound value and a save_path that
     * holds a value.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

    /**
     * Only builds the adapters and statements, each supplying its SQL through createQuery(). No
     * statement runs during construction, so the database is first touched by a DAO call.
     */
    public PreviewDataDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfPreviewData = new EntityInsertionAdapter<PreviewData>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 goes through nullif as NULL, so such an entity is never stored under
                // key 0. OR REPLACE means a conflicting existing row is deleted and the new row is
                // written in its place, so the insert does not fail. The column order here sets
                // the placeholder indices 1 to 14 that bind() below binds.
                return "INSERT OR REPLACE INTO `preview_data` (`_id`,`file_path`,`task_Id`,`status`,`error_code`,`upload_progress`,`convert_progress`,`convert_url`,`convert_map`,`converted_time`,`download_progress`,`save_path`,`temp1`,`temp2`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Each index must match the column's position in createQuery(). A column added to the SQL needs
            // a bind here and in the update adapter at the same index. Primitive getters are bound
            // as they are. String and Long getters bind NULL when null, because their columns may
            // hold NULL.
            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final PreviewData entity) {
                // The id is bound as it is, even when it is 0. The SQL, not this code, turns 0
                // into NULL.
                statement.bindLong(1, entity.getId());
                if (entity.getFilePath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFilePath());
                }
                if (entity.getTaskId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTaskId());
                }
                statement.bindLong(4, entity.getStatus());
                statement.bindLong(5, entity.getErrorCode());
                statement.bindLong(6, entity.getUploadProgress());
                statement.bindLong(7, entity.getConvertProgress());
                if (entity.getConvertUrl() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getConvertUrl());
                }
                if (entity.getConvertMap() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getConvertMap());
                }
                if (entity.getConvertedTime() == null) {
                    statement.bindNull(10);
                } else {
                    // getConvertedTime() returns a boxed Long, so the null test also guards
                    // auto-unboxing. Passing null to bindLong would throw NullPointerException.
                    statement.bindLong(10, entity.getConvertedTime());
                }
                statement.bindLong(11, entity.getDownloadProgress());
                if (entity.getSavePath() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getSavePath());
                }
                if (entity.getTemp1() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getTemp1());
                }
                if (entity.getTemp2() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getTemp2());
                }
            }
        };
        // Delete adapter: the WHERE clause uses only _id, so bind() fills the single placeholder
        // from getId().
        this.__deleteAdapterOfPreviewData = new EntityDeletionOrUpdateAdapter<PreviewData>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `preview_data` WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final PreviewData entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        // Update adapter: placeholders 1 to 14 are the SET values, in the same column order as the
        // insert, and placeholder 15 is the WHERE key.
        this.__updateAdapterOfPreviewData = new EntityDeletionOrUpdateAdapter<PreviewData>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite resolve a constraint conflict caused by the new values
                // by deleting the conflicting rows, instead of failing the update. Because _id is
                // set to the same value it is matched on, the key itself does not change. An
                // entity whose id has no row updates nothing and counts 0.
                return "UPDATE OR REPLACE `preview_data` SET `_id` = ?,`file_path` = ?,`task_Id` = ?,`status` = ?,`error_code` = ?,`upload_progress` = ?,`convert_progress` = ?,`convert_url` = ?,`convert_map` = ?,`converted_time` = ?,`download_progress` = ?,`save_path` = ?,`temp1` = ?,`temp2` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final PreviewData entity) {
                // Indices 1 to 14 must line up with the SET list. This block mirrors the insert
                // adapter's bind(), so a change to one needs the same change to the other.
                statement.bindLong(1, entity.getId());
                if (entity.getFilePath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFilePath());
                }
                if (entity.getTaskId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTaskId());
                }
                statement.bindLong(4, entity.getStatus());
                statement.bindLong(5, entity.getErrorCode());
                statement.bindLong(6, entity.getUploadProgress());
                statement.bindLong(7, entity.getConvertProgress());
                if (entity.getConvertUrl() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getConvertUrl());
                }
                if (entity.getConvertMap() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getConvertMap());
                }
                if (entity.getConvertedTime() == null) {
                    statement.bindNull(10);
                } else {
                    // Same boxed-Long guard as in the insert adapter: a null converted time
                    // becomes SQL NULL instead of an unboxing exception.
                    statement.bindLong(10, entity.getConvertedTime());
                }
                statement.bindLong(11, entity.getDownloadProgress());
                if (entity.getSavePath() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getSavePath());
                }
                if (entity.getTemp1() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getTemp1());
                }
                if (entity.getTemp2() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getTemp2());
                }
                // The 15th placeholder is the WHERE key, bound from the same getId() as index 1.
                // For example, an entity with id 7 yields SET _id = 7, ... WHERE _id = 7.
                statement.bindLong(15, entity.getId());
            }
        };
        // Unquoted PREVIEW_DATA names the same table as the quoted preview_data in the adapters,
        // since SQLite matches table names without regard to case.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM PREVIEW_DATA WHERE _id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteBySavePath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With NULL bound, save_path = NULL is never true in SQL, so a null savePath
                // deletes no row.
                final String _query = "DELETE FROM PREVIEW_DATA WHERE save_path = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByFilePath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // As with save_path, binding NULL here compares file_path = NULL, which matches no
                // row, even rows whose file_path is NULL.
                final String _query = "DELETE FROM PREVIEW_DATA WHERE file_path = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With time 1000, a row with converted_time 999 and a save_path is deleted, while
                // a row at 1000 is kept. A row whose converted_time is NULL is kept too, because
                // the comparison with NULL is not true. A row whose save_path is NULL is kept
                // whatever its time.
                final String _query = "DELETE FROM PREVIEW_DATA WHERE converted_time < ? and save_path IS NOT NULL";
                return _query;
            }
        };
    }

    // This DAO uses no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insertEntity(final PreviewData entity) {
        // setTransactionSuccessful() is reached only when the insert returns without throwing.
        // endTransaction() in finally runs on every path, including a thrown exception.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // Keep the write, setTransactionSuccessful() and the return together inside try, so that a
        // throw skips it but still reaches endTransaction().
        try {
            // The result is the rowid SQLite reports for the row just written. If the adapter
            // throws, endTransaction() rolls the write back, because setTransactionSuccessful()
            // was never called.
            final long _result = __insertAdapterOfPreviewData.insertAndReturnId(entity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The returned list has one id per entity, in the order of the input list. An empty list
     * writes nothing and returns an empty list.
     */
    @Override
    public List<Long> insertAll(
            final List<? extends PreviewData> entities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list goes through a single adapter call between beginTransaction() and endTransaction().
            final List<Long> _result = __insertAdapterOfPreviewData.insertAndReturnIdsList(entities);
            // Because all inserts share one transaction, a failure on any entity also rolls back
            // the ones written before it.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has the entity's id.
     */
    @Override
    public int deleteEntity(final PreviewData entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _total = __deleteAdapterOfPreviewData.handle(entity);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * handleMultiple runs the delete once per entity and sums the counts. Since all of it runs in
     * one transaction, a failure part-way leaves none of the deletes applied.
     */
    @Override
    public int deleteAll(final List<? extends PreviewData> entities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _total = __deleteAdapterOfPreviewData.handleMultiple(entities);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the number of rows whose _id matched the entity's id and were changed, which is 0
     * when none matched.
     */
    @Override
    public int updateEntity(final PreviewData entity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _total = __updateAdapterOfPreviewData.handle(entity);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Sums the per-entity counts; for example, three entities of which two have rows gives 2. All
     * updates commit or roll back together.
     */
    @Override
    public int updateAll(final List<? extends PreviewData> entities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _total = __updateAdapterOfPreviewData.handleMultiple(entities);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns nothing, so a caller cannot tell whether a row with this id existed.
     */
    @Override
    public void deleteById(final long id) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before beginTransaction(). release() in finally hands
        // it back on every path, after endTransaction().
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // release() runs after endTransaction(), even when executeUpdateDelete() throws, so each
            // acquire() has exactly one matching release().
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public void deleteBySavePath(final String savePath) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySavePath.acquire();
        int _argIndex = 1;
        // Null is bound as SQL NULL rather than rejected, so the call completes but matches no
        // row.
        if (savePath == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, savePath);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Hands the statement back so later calls can reuse the one compiled statement instead
            // of building new ones.
            __preparedStmtOfDeleteBySavePath.release(_stmt);
        }
    }

    /**
     * Removes every row whose file_path equals filePath, so several rows sharing one path all go
     * in a single call.
     */
    @Override
    public void deleteByFilePath(final String filePath) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFilePath.acquire();
        int _argIndex = 1;
        // Null is bound as SQL NULL rather than rejected, so the call completes and deletes
        // nothing.
        if (filePath == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, filePath);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByFilePath.release(_stmt);
        }
    }

    /**
     * time is compared with converted_time in whatever unit the stored values use. This method
     * converts nothing.
     */
    @Override
    public void deleteOlderThan(final long time) {
        __db.assertNotSuspendingTransaction();
        // Binding only stores the value on the statement. Nothing touches the table until
        // executeUpdateDelete() runs inside the transaction.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        __db.beginTransaction();
        try {
            // executeUpdateDelete() returns the count of deleted rows, but this method discards
            // it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
    }

    /**
     * Returns the row whose _id equals id, or null when there is none. No transaction is opened
     * for this read.
     */
    @Override
    public PreviewData findById(final long id) {
        final String _sql = "SELECT * FROM PREVIEW_DATA where _id = ?";
        // The query is taken from a shared pool sized for one argument and goes back to it through
        // release() in finally. It must not be used after that.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        // The final null passes no cancellation signal, so once started the read cannot be
        // cancelled from outside.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the column order that SELECT * returns does not
            // matter. A missing column throws here, before any row is read, and finally still
            // closes the cursor.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_Id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
            final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
            final int _cursorIndexOfConvertProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_progress");
            final int _cursorIndexOfConvertUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_url");
            final int _cursorIndexOfConvertMap = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_map");
            final int _cursorIndexOfConvertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "converted_time");
            final int _cursorIndexOfDownloadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfSavePath = CursorUtil.getColumnIndexOrThrow(_cursor, "save_path");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final PreviewData _result;
            // Only the first row is read. If several rows share the id, the rest are ignored, and
            // without ORDER BY SQL does not fix which row comes first.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                // _id is read with no isNull check because it maps to a primitive long. On
                // Android, a NULL there would read as 0.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpFilePath;
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _tmpFilePath = null;
                } else {
                    _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                final String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                final int _tmpStatus;
                // The int columns are read directly with getInt. On Android, a NULL stored in one
                // of them reads as 0 rather than throwing.
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final int _tmpUploadProgress;
                _tmpUploadProgress = _cursor.getInt(_cursorIndexOfUploadProgress);
                final int _tmpConvertProgress;
                _tmpConvertProgress = _cursor.getInt(_cursorIndexOfConvertProgress);
                final String _tmpConvertUrl;
                if (_cursor.isNull(_cursorIndexOfConvertUrl)) {
                    _tmpConvertUrl = null;
                } else {
                    _tmpConvertUrl = _cursor.getString(_cursorIndexOfConvertUrl);
                }
                final String _tmpConvertMap;
                if (_cursor.isNull(_cursorIndexOfConvertMap)) {
                    _tmpConvertMap = null;
                } else {
                    _tmpConvertMap = _cursor.getString(_cursorIndexOfConvertMap);
                }
                // converted_time maps to a boxed Long, so isNull is checked first to keep NULL as
                // null. getLong alone would turn it into 0.
                final Long _tmpConvertedTime;
                if (_cursor.isNull(_cursorIndexOfConvertedTime)) {
                    _tmpConvertedTime = null;
                } else {
                    _tmpConvertedTime = _cursor.getLong(_cursorIndexOfConvertedTime);
                }
                final int _tmpDownloadProgress;
                _tmpDownloadProgress = _cursor.getInt(_cursorIndexOfDownloadProgress);
                final String _tmpSavePath;
                if (_cursor.isNull(_cursorIndexOfSavePath)) {
                    _tmpSavePath = null;
                } else {
                    _tmpSavePath = _cursor.getString(_cursorIndexOfSavePath);
                }
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                // The argument order follows the table's column order from _id to temp2, and must
                // match the PreviewData constructor's parameter order.
                _result = new PreviewData(_tmpId,_tmpFilePath,_tmpTaskId,_tmpStatus,_tmpErrorCode,_tmpUploadProgress,_tmpConvertProgress,_tmpConvertUrl,_tmpConvertMap,_tmpConvertedTime,_tmpDownloadProgress,_tmpSavePath,_tmpTemp1,_tmpTemp2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed on every path, including when reading a column throws.
            // _statement.release() follows it.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same mapping as findById but keyed on save_path. A null savePath binds NULL, which never
     * compares equal, so the result is null.
     */
    @Override
    public PreviewData findBySavePath(final String savePath) {
        final String _sql = "SELECT * FROM PREVIEW_DATA where save_path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Null is passed through as SQL NULL instead of throwing, which leads to the null result
        // described above.
        if (savePath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, savePath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_Id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
            final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
            final int _cursorIndexOfConvertProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_progress");
            final int _cursorIndexOfConvertUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_url");
            final int _cursorIndexOfConvertMap = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_map");
            final int _cursorIndexOfConvertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "converted_time");
            final int _cursorIndexOfDownloadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfSavePath = CursorUtil.getColumnIndexOrThrow(_cursor, "save_path");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final PreviewData _result;
            // If more than one row has this save_path, only the first one the cursor returns is
            // mapped.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpFilePath;
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _tmpFilePath = null;
                } else {
                    _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                final String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final int _tmpUploadProgress;
                _tmpUploadProgress = _cursor.getInt(_cursorIndexOfUploadProgress);
                final int _tmpConvertProgress;
                _tmpConvertProgress = _cursor.getInt(_cursorIndexOfConvertProgress);
                final String _tmpConvertUrl;
                if (_cursor.isNull(_cursorIndexOfConvertUrl)) {
                    _tmpConvertUrl = null;
                } else {
                    _tmpConvertUrl = _cursor.getString(_cursorIndexOfConvertUrl);
                }
                final String _tmpConvertMap;
                if (_cursor.isNull(_cursorIndexOfConvertMap)) {
                    _tmpConvertMap = null;
                } else {
                    _tmpConvertMap = _cursor.getString(_cursorIndexOfConvertMap);
                }
                final Long _tmpConvertedTime;
                if (_cursor.isNull(_cursorIndexOfConvertedTime)) {
                    _tmpConvertedTime = null;
                } else {
                    _tmpConvertedTime = _cursor.getLong(_cursorIndexOfConvertedTime);
                }
                final int _tmpDownloadProgress;
                _tmpDownloadProgress = _cursor.getInt(_cursorIndexOfDownloadProgress);
                final String _tmpSavePath;
                if (_cursor.isNull(_cursorIndexOfSavePath)) {
                    _tmpSavePath = null;
                } else {
                    _tmpSavePath = _cursor.getString(_cursorIndexOfSavePath);
                }
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                _result = new PreviewData(_tmpId,_tmpFilePath,_tmpTaskId,_tmpStatus,_tmpErrorCode,_tmpUploadProgress,_tmpConvertProgress,_tmpConvertUrl,_tmpConvertMap,_tmpConvertedTime,_tmpDownloadProgress,_tmpSavePath,_tmpTemp1,_tmpTemp2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Mirrors findBySavePath with file_path as the key. The column-by-column mapping is repeated
     * in all four finders, so a schema change must be made in each of them.
     */
    @Override
    public PreviewData findByFilePath(final String filePath) {
        final String _sql = "SELECT * FROM PREVIEW_DATA where file_path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null filePath binds NULL, and file_path = NULL matches nothing, so the method returns
        // null.
        if (filePath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, filePath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_Id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
            final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
            final int _cursorIndexOfConvertProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_progress");
            final int _cursorIndexOfConvertUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_url");
            final int _cursorIndexOfConvertMap = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_map");
            final int _cursorIndexOfConvertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "converted_time");
            final int _cursorIndexOfDownloadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfSavePath = CursorUtil.getColumnIndexOrThrow(_cursor, "save_path");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final PreviewData _result;
            // Each call builds a new PreviewData from the cursor. No instance is kept or shared
            // between calls.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpFilePath;
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _tmpFilePath = null;
                } else {
                    _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                final String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final int _tmpUploadProgress;
                _tmpUploadProgress = _cursor.getInt(_cursorIndexOfUploadProgress);
                final int _tmpConvertProgress;
                _tmpConvertProgress = _cursor.getInt(_cursorIndexOfConvertProgress);
                final String _tmpConvertUrl;
                if (_cursor.isNull(_cursorIndexOfConvertUrl)) {
                    _tmpConvertUrl = null;
                } else {
                    _tmpConvertUrl = _cursor.getString(_cursorIndexOfConvertUrl);
                }
                final String _tmpConvertMap;
                if (_cursor.isNull(_cursorIndexOfConvertMap)) {
                    _tmpConvertMap = null;
                } else {
                    _tmpConvertMap = _cursor.getString(_cursorIndexOfConvertMap);
                }
                final Long _tmpConvertedTime;
                if (_cursor.isNull(_cursorIndexOfConvertedTime)) {
                    _tmpConvertedTime = null;
                } else {
                    _tmpConvertedTime = _cursor.getLong(_cursorIndexOfConvertedTime);
                }
                final int _tmpDownloadProgress;
                _tmpDownloadProgress = _cursor.getInt(_cursorIndexOfDownloadProgress);
                final String _tmpSavePath;
                if (_cursor.isNull(_cursorIndexOfSavePath)) {
                    _tmpSavePath = null;
                } else {
                    _tmpSavePath = _cursor.getString(_cursorIndexOfSavePath);
                }
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                _result = new PreviewData(_tmpId,_tmpFilePath,_tmpTaskId,_tmpStatus,_tmpErrorCode,_tmpUploadProgress,_tmpConvertProgress,_tmpConvertUrl,_tmpConvertMap,_tmpConvertedTime,_tmpDownloadProgress,_tmpSavePath,_tmpTemp1,_tmpTemp2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up a row by its convert_url value. A null convertUrl never matches, so it returns
     * null.
     */
    @Override
    public PreviewData findByConvertUrl(final String convertUrl) {
        // Only convert_url is filtered on. Rows with the same URL but different save or file paths
        // are all candidates, and only the first is returned.
        final String _sql = "SELECT * FROM PREVIEW_DATA where convert_url = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (convertUrl == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, convertUrl);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_Id");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
            final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
            final int _cursorIndexOfConvertProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_progress");
            final int _cursorIndexOfConvertUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_url");
            final int _cursorIndexOfConvertMap = CursorUtil.getColumnIndexOrThrow(_cursor, "convert_map");
            final int _cursorIndexOfConvertedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "converted_time");
            final int _cursorIndexOfDownloadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfSavePath = CursorUtil.getColumnIndexOrThrow(_cursor, "save_path");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final PreviewData _result;
            // An empty cursor leads to the null branch below. Otherwise the first matching row is
            // copied column by column.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpFilePath;
                if (_cursor.isNull(_cursorIndexOfFilePath)) {
                    _tmpFilePath = null;
                } else {
                    _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                }
                final String _tmpTaskId;
                if (_cursor.isNull(_cursorIndexOfTaskId)) {
                    _tmpTaskId = null;
                } else {
                    _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final int _tmpUploadProgress;
                _tmpUploadProgress = _cursor.getInt(_cursorIndexOfUploadProgress);
                final int _tmpConvertProgress;
                _tmpConvertProgress = _cursor.getInt(_cursorIndexOfConvertProgress);
                final String _tmpConvertUrl;
                if (_cursor.isNull(_cursorIndexOfConvertUrl)) {
                    _tmpConvertUrl = null;
                } else {
                    _tmpConvertUrl = _cursor.getString(_cursorIndexOfConvertUrl);
                }
                final String _tmpConvertMap;
                if (_cursor.isNull(_cursorIndexOfConvertMap)) {
                    _tmpConvertMap = null;
                } else {
                    _tmpConvertMap = _cursor.getString(_cursorIndexOfConvertMap);
                }
                final Long _tmpConvertedTime;
                if (_cursor.isNull(_cursorIndexOfConvertedTime)) {
                    _tmpConvertedTime = null;
                } else {
                    _tmpConvertedTime = _cursor.getLong(_cursorIndexOfConvertedTime);
                }
                final int _tmpDownloadProgress;
                _tmpDownloadProgress = _cursor.getInt(_cursorIndexOfDownloadProgress);
                final String _tmpSavePath;
                if (_cursor.isNull(_cursorIndexOfSavePath)) {
                    _tmpSavePath = null;
                } else {
                    _tmpSavePath = _cursor.getString(_cursorIndexOfSavePath);
                }
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                // Same argument order as in the other finders. Changing the PreviewData
                // constructor means changing this call in all four places.
                _result = new PreviewData(_tmpId,_tmpFilePath,_tmpTaskId,_tmpStatus,_tmpErrorCode,_tmpUploadProgress,_tmpConvertProgress,_tmpConvertUrl,_tmpConvertMap,_tmpConvertedTime,_tmpDownloadProgress,_tmpSavePath,_tmpTemp1,_tmpTemp2);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
