/*
 * Implements the record DAO on a Room database by binding entity fields to fixed SQL statements
 * over the collect_privacy table. The constructor builds one insertion adapter, one deletion
 * adapter, one update adapter and one shared clear statement, all tied to the same database. Each
 * write method wraps a single adapter or statement call in its own transaction and returns the
 * resulting id or row count. The two queries bind their arguments to a pooled RoomSQLiteQuery and
 * read every column of each row into a new entity. A finally block always closes the cursor and
 * releases the query.
 */
package collect.privacy.store;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.oplus.filemanager.room.model.CollectPrivacyEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"all", "UNCHECKED_CAST"})
public final class CollectPrivacyDaoImpl implements CollectPrivacyDao {
    // Database that every adapter and statement is bound to, and on which each write method opens
    // its transaction.
    public final RoomDatabase __db;

    // Compiles the INSERT OR REPLACE statement once and binds one entity per execution; insert and
    // insertAll both use it.
    public final EntityInsertionAdapter<CollectPrivacyEntity> __insertionAdapter;

    // Deletes by primary key only; the other fields of the passed entity are ignored.
    public final EntityDeletionOrUpdateAdapter<CollectPrivacyEntity> __deletionAdapter;

    // Rewrites all seven columns of the row whose _id matches the entity; update and updateAll
    // both use it.
    public final EntityDeletionOrUpdateAdapter<CollectPrivacyEntity> __updateAdapter;

    // Cached DELETE statement that clear reuses through acquire and release.
    public final SharedSQLiteStatement __preparedStmtOfClear;

    public CollectPrivacyDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapter = new EntityInsertionAdapter<CollectPrivacyEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity that has no id yet binds
                // no key value. OR REPLACE makes a key conflict replace the existing row instead
                // of failing. Placeholders 1 to 7 follow the column list in order.
                return "INSERT OR REPLACE INTO `collect_privacy` (`_id`,`category`,`content`,`time`,`temp1`,`temp2`,`temp3`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CollectPrivacyEntity value) {
                // The id is a primitive long, so it is bound directly with no null check, unlike
                // the other columns.
                statement.bindLong(1, value.getId());
                // Each nullable field is checked first and bound as SQL NULL when absent; for time
                // this also avoids unboxing a null Long in bindLong.
                if (value.getCategory() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getCategory());
                }
                if (value.getContent() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getContent());
                }
                if (value.getTime() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.getTime());
                }
                if (value.getTemp1() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getTemp1());
                }
                if (value.getTemp2() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getTemp2());
                }
                if (value.getTemp3() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getTemp3());
                }
            }
        };
        this.__deletionAdapter = new EntityDeletionOrUpdateAdapter<CollectPrivacyEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `collect_privacy` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CollectPrivacyEntity value) {
                // Only position 1 exists in the DELETE query, so the id alone decides which row
                // goes; an id with no matching row deletes nothing.
                statement.bindLong(1, value.getId());
            }
        };
        this.__updateAdapter = new EntityDeletionOrUpdateAdapter<CollectPrivacyEntity>(__db) {
            @Override
            public String createQuery() {
                // Parameter 8 selects the row by its _id while parameter 1 writes _id back; OR
                // REPLACE makes a unique-constraint conflict on the new values remove the
                // conflicting row rather than abort.
                return "UPDATE OR REPLACE `collect_privacy` SET `_id` = ?,`category` = ?,`content` = ?,`time` = ?,`temp1` = ?,`temp2` = ?,`temp3` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CollectPrivacyEntity value) {
                statement.bindLong(1, value.getId());
                if (value.getCategory() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getCategory());
                }
                if (value.getContent() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getContent());
                }
                if (value.getTime() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.getTime());
                }
                if (value.getTemp1() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getTemp1());
                }
                if (value.getTemp2() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getTemp2());
                }
                if (value.getTemp3() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getTemp3());
                }
                // The WHERE key is the same id bound at position 1, so an update never moves a row
                // to a different key.
                statement.bindLong(8, value.getId());
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row of the table is removed.
                final String query = "DELETE FROM collect_privacy";
                return query;
            }
        };
    }

    // No type converters are needed because every column maps to a String, long or Long.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insert(final CollectPrivacyEntity collectPrivacyEntity) {
        // Room's check that this blocking call is not made inside a suspending transaction; it
        // runs before any transaction is opened here.
        __db.assertNotSuspendingTransaction();
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls back; otherwise it commits. Every write method below follows the same pattern.
        __db.beginTransaction();
        try {
            // Returns the row id SQLite reports for the inserted row.
            final long _result = __insertionAdapter.insertAndReturnId(collectPrivacyEntity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(final List<CollectPrivacyEntity> records) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All records share one transaction, so a failure on any of them rolls back the whole
            // batch; the ids come back in the order of records, e.g. three records give three ids.
            final List<Long> _result = __insertionAdapter.insertAndReturnIdsList(records);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int updateAll(final List<CollectPrivacyEntity> collectSyncEntityList) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per entity and sums the affected rows; e.g.
            // three entities of which two exist in the table return 2.
            final int _result = __updateAdapter.handleMultiple(collectSyncEntityList);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(final CollectPrivacyEntity collectPrivacyEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the number of rows whose _id matched, or 0 when none did.
            final int _result = __updateAdapter.handle(collectPrivacyEntity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAll(final List<CollectPrivacyEntity> collectSyncEntityList) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes by each entity's id in one transaction and returns the total rows removed;
            // an id with no row adds 0.
            final int _result = __deletionAdapter.handleMultiple(collectSyncEntityList);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(final CollectPrivacyEntity collectPrivacyEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final int _result = __deletionAdapter.handle(collectPrivacyEntity);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int clear() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction and handed back in finally after it
        // ends, so the next clear call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // Returns how many rows were deleted; 0 on an empty table.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public List<CollectPrivacyEntity> queryByCategory(final String category) {
        // category is matched with =, so a null category binds NULL, and because NULL = NULL is
        // not true in SQL the result is an empty list.
        final String _sql = "SELECT * FROM collect_privacy WHERE category =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (category == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, category);
        }
        __db.assertNotSuspendingTransaction();
        // false asks Room not to copy the cursor into memory, and null passes no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once before the loop; a missing column throws
            // IllegalArgumentException instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
            // Sized to the row count so the list does not grow while filling.
            final List<CollectPrivacyEntity> _result = new ArrayList<CollectPrivacyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CollectPrivacyEntity _item;
                _item = new CollectPrivacyEntity();
                final long _tmpId;
                // _id is read as a primitive long without a null check; every other column goes
                // through isNull first, so a NULL time stays null instead of reading as 0.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpCategory;
                if (_cursor.isNull(_cursorIndexOfCategory)) {
                    _tmpCategory = null;
                } else {
                    _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                }
                _item.setCategory(_tmpCategory);
                final String _tmpContent;
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _tmpContent = null;
                } else {
                    _tmpContent = _cursor.getString(_cursorIndexOfContent);
                }
                _item.setContent(_tmpContent);
                final Long _tmpTime;
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmpTime = null;
                } else {
                    _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                }
                _item.setTime(_tmpTime);
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                _item.setTemp1(_tmpTemp1);
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                _item.setTemp2(_tmpTemp2);
                final String _tmpTemp3;
                if (_cursor.isNull(_cursorIndexOfTemp3)) {
                    _tmpTemp3 = null;
                } else {
                    _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
                }
                _item.setTemp3(_tmpTemp3);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on success and on exception: closes the cursor, then returns the query object
            // to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CollectPrivacyEntity> queryByCategoryAndTime(final String category,
                                                             final long startTime, final long endTime) {
        // Both bounds are inclusive: with startTime 100 and endTime 200, rows with time 100, 150
        // and 200 match. Rows with a NULL time never match, and a startTime greater than endTime
        // yields an empty list.
        final String _sql = "SELECT * FROM collect_privacy WHERE category =? and time >= ? and time <= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        if (category == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, category);
        }
        // Argument positions follow the placeholders in order: category, then the lower bound,
        // then the upper bound.
        _argIndex = 2;
        _statement.bindLong(_argIndex, startTime);
        _argIndex = 3;
        _statement.bindLong(_argIndex, endTime);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
            final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
            final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
            final List<CollectPrivacyEntity> _result = new ArrayList<CollectPrivacyEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CollectPrivacyEntity _item;
                _item = new CollectPrivacyEntity();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpCategory;
                if (_cursor.isNull(_cursorIndexOfCategory)) {
                    _tmpCategory = null;
                } else {
                    _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                }
                _item.setCategory(_tmpCategory);
                final String _tmpContent;
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _tmpContent = null;
                } else {
                    _tmpContent = _cursor.getString(_cursorIndexOfContent);
                }
                _item.setContent(_tmpContent);
                final Long _tmpTime;
                if (_cursor.isNull(_cursorIndexOfTime)) {
                    _tmpTime = null;
                } else {
                    _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                }
                _item.setTime(_tmpTime);
                final String _tmpTemp1;
                if (_cursor.isNull(_cursorIndexOfTemp1)) {
                    _tmpTemp1 = null;
                } else {
                    _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
                }
                _item.setTemp1(_tmpTemp1);
                final String _tmpTemp2;
                if (_cursor.isNull(_cursorIndexOfTemp2)) {
                    _tmpTemp2 = null;
                } else {
                    _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
                }
                _item.setTemp2(_tmpTemp2);
                final String _tmpTemp3;
                if (_cursor.isNull(_cursorIndexOfTemp3)) {
                    _tmpTemp3 = null;
                } else {
                    _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
                }
                _item.setTemp3(_tmpTemp3);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
