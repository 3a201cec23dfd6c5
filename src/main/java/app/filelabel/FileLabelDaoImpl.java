/*
 * Maps FileLabel objects to and from rows of the `file_label` table through Room's runtime
 * helpers. The constructor builds three entity adapters and one reusable delete statement, all
 * bound to the single RoomDatabase. Each write method opens its own transaction and marks it
 * successful only after the statement returns, so an exception rolls the change back. Each read
 * method acquires a pooled query, binds its arguments and opens a cursor. It maps every row column
 * by column into a new FileLabel, then closes the cursor and releases the query in a finally
 * block.
 */
package app.filelabel;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.room.util.DBUtil;
import entity.FileLabel;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FileLabelDao by hand-written Room plumbing; the adapter fields are created once in
 * the constructor and reused by every call, so their queries fix the column order all bind methods
 * must follow.
 */
public final class FileLabelDaoImpl implements FileLabelDao {
    /**
     * The one database every adapter and statement is compiled against; all begin/end transaction
     * pairs in this class run on it.
     */
    public final RoomDatabase database;
    /**
     * Deletes one row per entity, matched on `_id` only; handle returns the number of rows
     * removed.
     */
    public final EntityDeletionOrUpdateAdapter deletionAdapter;
    /**
     * A single compiled statement shared across calls; each acquire must be paired with a release,
     * or later calls cannot reuse it.
     */
    public final SharedSQLiteStatement deleteByIdQuery;
    /**
     * Inserts or overwrites whole rows; used by insert and insertAll, which return the resulting
     * row ids.
     */
    public final EntityInsertionAdapter insertionAdapter;
    /**
     * Rewrites every column of the row whose `_id` matches the entity's id; handle returns the
     * rows changed.
     */
    public final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Wires all adapters to the given database; no SQL runs here, since statements are compiled
     * lazily when first acquired by Room.
     */
    public FileLabelDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<FileLabel>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a fresh entity with id 0 is written
                // with a NULL key and the database picks the key when `_id` is the integer primary
                // key. Any other id, say 7, is used as given, and OR REPLACE deletes an existing
                // conflicting row (same id or another unique clash) before inserting.
                return "INSERT OR REPLACE INTO `file_label` (`_id`,`name`,`view_count`,`use_count`,`pin_timestamp`,`last_used_time`,`temp1`,`temp2`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FileLabel entity) {
                // Parameter indexes follow the column list in createQuery: 1 `_id`, 2 name, 3
                // view_count, 4 use_count, 5 pin_timestamp, 6 last_used_time, 7 temp1, 8 temp2;
                // reordering either side silently stores values in the wrong columns.
                statement.bindLong(1, entity.getId());
                // A null name must go through bindNull, because Android's bindString rejects a
                // null value with an IllegalArgumentException.
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                // Counts and timestamps come from primitive getters, so they are bound directly
                // with no null branch.
                statement.bindLong(3, entity.getViewCount());
                statement.bindLong(4, entity.getUseCount());
                statement.bindLong(5, entity.getPinTimestamp());
                statement.bindLong(6, entity.getLastUsedTime());
                // temp1 and temp2 are nullable text and get the same null guard as name.
                if (entity.getTemp1() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getTemp1());
                }
                if (entity.getTemp2() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getTemp2());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<FileLabel>(__db) {
            @Override
            public String createQuery() {
                // Matches on the key alone; every other field of the passed entity is ignored.
                return "DELETE FROM `file_label` WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FileLabel entity) {
                // Only parameter 1 exists here, so only the id of the entity matters for deletion.
                statement.bindLong(1, entity.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<FileLabel>(__db) {
            @Override
            public String createQuery() {
                // `_id` is both set (parameter 1) and matched (parameter 9) from the same getter,
                // so the key never changes; OR REPLACE lets the write proceed by deleting any
                // other row that would clash on a unique column.
                return "UPDATE OR REPLACE `file_label` SET `_id` = ?,`name` = ?,`view_count` = ?,`use_count` = ?,`pin_timestamp` = ?,`last_used_time` = ?,`temp1` = ?,`temp2` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, FileLabel entity) {
                // Parameters 1 to 8 mirror the insertion adapter's binding exactly; keep the two
                // in step when a column is added.
                statement.bindLong(1, entity.getId());
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                statement.bindLong(3, entity.getViewCount());
                statement.bindLong(4, entity.getUseCount());
                statement.bindLong(5, entity.getPinTimestamp());
                statement.bindLong(6, entity.getLastUsedTime());
                if (entity.getTemp1() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getTemp1());
                }
                if (entity.getTemp2() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getTemp2());
                }
                // The WHERE key; an entity whose id matches no row updates nothing and handle
                // reports 0.
                statement.bindLong(9, entity.getId());
            }
        };
        this.deleteByIdQuery = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Same effect as deletionAdapter but keyed by a bare id, so callers need not build
                // an entity first.
                return "DELETE FROM file_label WHERE _id = ?";
            }
        };
    }

    /**
     * Returns the shared immutable empty list as a raw type; adding to it throws
     * UnsupportedOperationException.
     */
    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public long insert(FileLabel label) {
        long insertedId;
        // Room's check that this blocking call is not made from inside a suspending transaction;
        // it runs before any database work.
        this.database.assertNotSuspendingTransaction();
        // The transaction wraps the single insert so a failure inside the adapter leaves no
        // partial row.
        this.database.beginTransaction();
        try {
            // Returns the new row id from SQLite; for an entity with id 0 this is the key the
            // database assigned, and -1 is returned when SQLite reports the insert failed.
            insertedId = this.insertionAdapter.insertAndReturnId(label);
            // Marked successful only after the insert returns; if it throws, endTransaction rolls
            // back and the exception propagates before insertedId is read.
            this.database.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing only when setTransactionSuccessful was
            // reached.
            this.database.endTransaction();
        }
        return insertedId;
    }

    @Override
    public List<Long> insertAll(List<? extends FileLabel> labels) {
        List<Long> ids;
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All rows share one transaction, so one failing row rolls back the whole batch; the
            // returned ids follow the order of the input list.
            ids = this.insertionAdapter.insertAndReturnIdsList(labels);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return ids;
    }

    @Override
    public int delete(FileLabel label) {
        int result;
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns 0 when no row has the entity's id, rather than throwing.
            result = this.deletionAdapter.handle(label);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public int deleteAll(List<? extends FileLabel> labels) {
        int result;
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Sums the per-entity delete counts; for three labels of which one is already gone,
            // the result is 2.
            result = this.deletionAdapter.handleMultiple(labels);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public int update(FileLabel label) {
        int result;
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns 1 when the id exists and 0 when it does not; nothing is inserted for a
            // missing id.
            result = this.updateAdapter.handle(label);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public int updateAll(List<? extends FileLabel> labels) {
        int result;
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Sums the rows changed across the list, all inside one transaction.
            result = this.updateAdapter.handleMultiple(labels);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    @Override
    public void deleteById(long id) {
        this.database.assertNotSuspendingTransaction();
        // Takes the shared statement, or a fresh one when it is already in use elsewhere; it is
        // released in the finally block below so the shared copy becomes free again even after a
        // failure.
        SupportSQLiteStatement _stmt = this.deleteByIdQuery.acquire();
        // Binding happens before the transaction starts; only execution needs to be inside it.
        _stmt.bindLong(1, id);
        this.database.beginTransaction();
        try {
            // Deleting an id that does not exist changes nothing and raises no error; the
            // affected-row count is discarded.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByIdQuery.release(_stmt);
        }
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        this.database.assertNotSuspendingTransaction();
        // Builds the IN list with one placeholder per id: for ids [3, 5, 9] the SQL becomes
        // `DELETE FROM file_label WHERE _id IN (?,?,?)`. An empty list yields `IN ()`, which
        // SQLite accepts and which deletes nothing. A list longer than SQLite's bound-parameter
        // limit fails to compile.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM file_label WHERE _id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // Compiled per call because the SQL text changes with the list size, so the
        // shared-statement pool above cannot be used.
        SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        for (Long id : ids) {
            // A null element binds NULL, and `_id IN (NULL)` is never true, so null ids simply
            // delete nothing.
            if (id == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, id.longValue());
            }
            // Keeps the bind index in step with the placeholders; indexes start at 1, not 0.
            _argIndex++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public FileLabel findById(long id) {
        // A pooled query sized for one argument; it must be released after use, done in the
        // finally block.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label WHERE _id = ?", 1);
        _statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        FileLabel _result = null;
        // The false flag asks Room not to copy the cursor into memory, and null means no
        // cancellation signal is passed.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Columns are located by name, so the mapping does not depend on the column order
            // SELECT * returns.
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            // Only the first row is read; when no row matches, the method returns null.
            if (_cursor.moveToFirst()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                // Text columns are read through an isNull check so a SQL NULL becomes a Java null.
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                // The constructor argument order must match FileLabel's constructor: id, name,
                // view count, use count, pin time, last-used time, temp1, temp2.
                _result = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
            }
            // Returning from inside try still runs the finally block, so the cursor is closed and
            // the query released before the caller sees the result.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public FileLabel findByName(String name) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label WHERE name = ?", 1);
        // A null name is bound as NULL, and `name = NULL` is never true in SQL, so a null argument
        // always yields null. If several rows share a name, which one comes first is not defined
        // by the query.
        if (name == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, name);
        }
        this.database.assertNotSuspendingTransaction();
        FileLabel _result = null;
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            if (_cursor.moveToFirst()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                _result = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> findByNames(List<String> names) {
        // Like deleteByIds, the SQL is sized to the list: two names give `... WHERE name IN
        // (?,?)`, and an empty list matches nothing.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM file_label WHERE name IN (");
        int _inputSize = names.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // The pooled query is acquired with exactly as many argument slots as placeholders were
        // written.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
        int _argIndex = 1;
        for (String name : names) {
            // Null names bind NULL and therefore match no row; duplicate names in the input do not
            // duplicate rows in the result.
            if (name == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, name);
            }
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            // Pre-sized to the row count; the list is returned even when empty, never null.
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row once and an
            // empty result skips the loop.
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            // Row order is whatever SQLite returns, not the order of the input names.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> findByIds(List<Long> ids) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Same shape as findByNames, keyed on `_id`: ids [4, 8] give `... WHERE _id IN (?,?)`,
        // missing ids are simply absent from the result, and null entries match nothing.
        _stringBuilder.append("SELECT * FROM file_label WHERE _id IN (");
        int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
        int _argIndex = 1;
        for (Long id : ids) {
            if (id == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, id.longValue());
            }
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> getAllOrderByUseCount() {
        // Highest use_count first; rows with equal counts come back in no defined order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label ORDER BY use_count DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> getAllOrderByViewCount() {
        // Highest view_count first, with ties in no defined order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label ORDER BY view_count DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> getAllOrderByPinTime() {
        // Sorts by pin_timestamp, then breaks ties by last_used_time. Rows (pin 10, used 20), (pin
        // 0, used 80) and (pin 0, used 50) come out in that order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label ORDER BY pin_timestamp DESC, last_used_time DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> getPinnedOrderByPinTime() {
        // Has no WHERE clause, so every row is returned, sorted by pin_timestamp alone; rows with
        // equal timestamps have no defined order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label ORDER BY pin_timestamp DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FileLabel> searchByName(String name) {
        // Substring match. An argument of `doc` matches names such as `My Documents`, because
        // SQLite's LIKE ignores ASCII case by default. A `%` or `_` inside the argument acts as a
        // wildcard, since no ESCAPE is given. An empty argument gives `%%` and matches every
        // non-null name.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_label WHERE name LIKE '%' || ? || '%'", 1);
        // A null argument makes the whole pattern NULL, so the query returns an empty list.
        if (name == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, name);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfViewCount = CursorUtil.getColumnIndex(_cursor, "view_count");
            int _cursorIndexOfUseCount = CursorUtil.getColumnIndex(_cursor, "use_count");
            int _cursorIndexOfPinTimestamp = CursorUtil.getColumnIndex(_cursor, "pin_timestamp");
            int _cursorIndexOfLastUsedTime = CursorUtil.getColumnIndex(_cursor, "last_used_time");
            int _cursorIndexOfTemp1 = CursorUtil.getColumnIndex(_cursor, "temp1");
            int _cursorIndexOfTemp2 = CursorUtil.getColumnIndex(_cursor, "temp2");
            List<FileLabel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
                int _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                int _tmpUseCount = _cursor.getInt(_cursorIndexOfUseCount);
                long _tmpPinTimestamp = _cursor.getLong(_cursorIndexOfPinTimestamp);
                long _tmpLastUsedTime = _cursor.getLong(_cursorIndexOfLastUsedTime);
                String _tmpTemp1 = _cursor.isNull(_cursorIndexOfTemp1) ? null : _cursor.getString(_cursorIndexOfTemp1);
                String _tmpTemp2 = _cursor.isNull(_cursorIndexOfTemp2) ? null : _cursor.getString(_cursorIndexOfTemp2);
                FileLabel _item = new FileLabel(_tmpId, _tmpName, _tmpViewCount, _tmpUseCount, _tmpPinTimestamp, _tmpLastUsedTime, _tmpTemp1, _tmpTemp2);
                _result.add(_item);
            }
            // Always a list, possibly empty; the finally block then closes the cursor and releases
            // the pooled query.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
