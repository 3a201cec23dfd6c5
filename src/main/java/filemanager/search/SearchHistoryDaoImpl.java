/*
 * Implements the search history DAO on a Room database. The constructor prepares one insert
 * adapter, one delete adapter and one update adapter for whole entities, plus two shared fixed
 * statements. Every method then runs its SQL on the shared database handle. Each write runs inside
 * an explicit transaction that is marked successful only after the statement returns, so an
 * exception leaves endTransaction to roll the change back. Borrowed statements and cursors are
 * given back in finally blocks, and reads return entries newest first.
 */
package filemanager.search;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dao.BaseDao;
import entity.SearchHistory;

public final class SearchHistoryDaoImpl implements SearchHistoryDao {
    /**
     * Database that every statement compiles against and whose transactions wrap each write.
     */
    public final RoomDatabase __db;
    /**
     * Deletes one row per entity, matched only by _id.
     */
    public final EntityDeletionOrUpdateAdapter __deletionAdapterOfSearchHistory;
    public final EntityInsertionAdapter __insertionAdapterOfSearchHistory;
    /**
     * Fixed statement that empties the table. It is shared so it is compiled once and lent out
     * again.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    /**
     * Fixed statement that sets search_time by id. Its first parameter is the time and its second
     * is the id.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateSearchTime;
    /**
     * Rewrites all four columns of the row whose _id matches the entity's id.
     */
    public final EntityDeletionOrUpdateAdapter __updateAdapterOfSearchHistory;

    public SearchHistoryDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfSearchHistory = new EntityInsertionAdapter<SearchHistory>(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // OR REPLACE means a row that conflicts with the new one, such as one with the
                // same _id, is removed and replaced instead of failing the insert.
                return "INSERT OR REPLACE INTO `search_history` (`_id`,`search_content`,`search_time`,`extend`) VALUES (?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, SearchHistory value) {
                // An absent field is bound as SQL NULL because passing a null Long to bindLong
                // would unbox it and throw NullPointerException. Parameters are numbered from 1 in
                // column order.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getContent() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getContent());
                }
                if (value.getTime() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, value.getTime());
                }
                if (value.getExtend() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getExtend());
                }
            }
        };
        this.__deletionAdapterOfSearchHistory = new EntityDeletionOrUpdateAdapter<SearchHistory>(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `search_history` WHERE `_id` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement statement, SearchHistory value) {
                // A null id binds NULL, and `_id = NULL` is never true in SQL, so deleting an
                // entity without an id affects 0 rows.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfSearchHistory = new EntityDeletionOrUpdateAdapter<SearchHistory>(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Parameter 5 is the WHERE key and parameter 1 writes the same id back, so the row
                // keeps its id. OR REPLACE removes any other row that the new values would
                // conflict with.
                return "UPDATE OR REPLACE `search_history` SET `_id` = ?,`search_content` = ?,`search_time` = ?,`extend` = ? WHERE `_id` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement statement, SearchHistory value) {
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                if (value.getContent() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getContent());
                }
                if (value.getTime() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, value.getTime());
                }
                if (value.getExtend() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getExtend());
                }
                // The id is bound a second time for the WHERE clause. A null id here matches no
                // row, so the update counts 0.
                if (value.getId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getId());
                }
            }
        };
        this.__preparedStmtOfUpdateSearchTime = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // The time comes first and the id second, and updateSearchTime binds them in that
                // order.
                return "UPDATE search_history SET search_time = ? WHERE _id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // There is no WHERE clause, so every history row is removed.
                return "DELETE FROM search_history";
            }
        };
    }

    // This DAO needs no type converters.
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // dao.BaseDao
    public long insert(SearchHistory item) {
        // Throws if the calling thread is inside a suspending coroutine transaction, where this
        // blocking call is not allowed.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the row id of the inserted row. With OR REPLACE, a conflicting row is
            // removed first.
            long result = this.__insertionAdapterOfSearchHistory.insertAndReturnId(item);
            // This is reached only after the insert returns. If the insert throws, endTransaction
            // in finally rolls back.
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // dao.BaseDao
    public List<Long> insertAll(List<SearchHistory> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Ids come back in the order of the input list. Either all rows commit together or, on
            // an exception, none do.
            List<Long> result = this.__insertionAdapterOfSearchHistory.insertAndReturnIdsList(list);
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // dao.BaseDao
    public int delete(SearchHistory item) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows the statement changed: 1 when the id was stored
            // and 0 otherwise. Adding 0 leaves the value unchanged.
            int result = this.__deletionAdapterOfSearchHistory.handle(item) + 0;
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // dao.BaseDao
    public int deleteAll(List<SearchHistory> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handleMultiple runs the single-row delete once per item and sums the counts. For
            // three items, one of which is not stored, the result is 2.
            int result = this.__deletionAdapterOfSearchHistory.handleMultiple(list) + 0;
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // dao.BaseDao
    public int update(SearchHistory item) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The count is 1 when a row with the entity's id exists, else 0.
            int result = this.__updateAdapterOfSearchHistory.handle(item) + 0;
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // dao.BaseDao
    public int updateAll(List<SearchHistory> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Same summing as deleteAll; items whose id is not stored add 0.
            int result = this.__updateAdapterOfSearchHistory.handleMultiple(list) + 0;
            this.__db.setTransactionSuccessful();
            return result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // filemanager.search.SearchHistoryDao
    public int updateSearchTime(long id, long time) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateSearchTime.acquire();
        // Time goes to parameter 1 and id to parameter 2, matching the SQL set in the constructor.
        // Swapping them would target the wrong row.
        _stmt.bindLong(1, time);
        _stmt.bindLong(2, id);
        this.__db.beginTransaction();
        try {
            // Returns how many rows had that id, so 0 when none did.
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            // Released after the transaction ends, even on an exception, so the shared statement
            // can be lent again.
            this.__preparedStmtOfUpdateSearchTime.release(_stmt);
        }
    }

    @Override // filemanager.search.SearchHistoryDao
    public int deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override // filemanager.search.SearchHistoryDao
    public int deleteByIds(List<Long> list) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM search_history WHERE _id IN (");
        // There is one placeholder per list element because SQL cannot bind a list to a single
        // parameter. For ids [4, 7, 9] the SQL is DELETE FROM search_history WHERE _id IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, list.size());
        _stringBuilder.append(")");
        // Compiled on each call rather than shared, since the SQL text changes with the list size.
        SupportSQLiteStatement _stmt = this.__db.compileStatement(_stringBuilder.toString());
        // Parameters start at 1, and each id fills the next one in list order. A null entry binds
        // NULL, which matches no row.
        int _argIndex = 1;
        for (Long _item : list) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item.longValue());
            }
            _argIndex++;
        }
        this.__db.beginTransaction();
        try {
            // Returns the number of rows removed. Ids that are not stored add nothing.
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // filemanager.search.SearchHistoryDao
    public List<SearchHistory> getAll() {
        // Newest search first, with ties broken by the higher _id. For example, (time 5, id 1),
        // (time 5, id 2) and (time 9, id 3) come out as ids 3, 2, 1. The 0 means the query has no
        // bound arguments.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM search_history ORDER BY search_time DESC, _id DESC", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop. A missing column throws
            // IllegalArgumentException instead of reading the wrong data.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "search_content");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "search_time");
            int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
            // Sized to the row count up front so the list does not grow while filling.
            List<SearchHistory> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // isNull is checked first so a stored NULL stays null instead of being read as a
                // number.
                Long _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId));
                String tmpContent = null;
                Long _tmpTime = _cursor.isNull(_cursorIndexOfTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfTime));
                // The id goes in through the constructor and the other fields through setters.
                SearchHistory _item = new SearchHistory(_tmpId);
                if (!_cursor.isNull(_cursorIndexOfContent)) {
                    tmpContent = _cursor.getString(_cursorIndexOfContent);
                }
                _item.setContent(tmpContent);
                _item.setTime(_tmpTime);
                _item.setExtend(_cursor.isNull(_cursorIndexOfExtend) ? null : _cursor.getString(_cursorIndexOfExtend));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to Room's pool even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }
}
