/*
 * Maps FileOpenTime objects to rows of the file_open_time table in a Room database and back. Every
 * read acquires a pooled RoomSQLiteQuery, binds its arguments, walks the cursor and turns each row
 * into a FileOpenTime by passing nine column values, then closes the cursor and releases the query
 * in finally. Every write uses an adapter or a shared statement held in a field and runs inside a
 * transaction on the one RoomDatabase given to the constructor, committing only when no exception
 * escapes. The two batch methods pass this object to a FileTimeDao.DefaultImpls helper inside one
 * outer transaction, so any call it makes back into this DAO joins that transaction.
 * getFileTimesByQuery is the only read that maps rows through cursorToEntity, so it accepts
 * results with missing columns.
 */
package app.selronor;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.FileOpenTime;

/**
 * Room DAO implementation for the file_open_time table. Each statement field is built once in the
 * constructor and reused for every call, so the SQL strings in the createQuery() overrides are the single
 * source of the column lists and parameter positions below.
 */
public final class SelroNorDao_Impl implements FileTimeDao {
  /**
   * Shared by every adapter and statement below, and every transaction in this class begins and
   * ends on it, so writes called from inside addOrUpdateOpenTimes or batchRenameFilePaths nest in
   * that outer transaction.
   */
  public final RoomDatabase __db;

  /**
   * Used by insert and insertAll; because the SQL is INSERT OR REPLACE, a row that collides on a
   * unique key is deleted and the new one written instead of the call failing.
   */
  public final EntityInsertionAdapter<FileOpenTime> __insertionAdapterOfSelroNor;

  /**
   * Deletes by _id alone, so no other field of the passed entity affects which row is removed.
   */
  public final EntityDeletionOrUpdateAdapter<FileOpenTime> __deletionAdapterOfSelroNor;

  /**
   * Rewrites all nine columns of the row whose _id equals the entity's id.
   */
  public final EntityDeletionOrUpdateAdapter<FileOpenTime> __updateAdapterOfSelroNor;

  /**
   * Compiled statement for updateOpenTime; acquire() hands it out and the release() in that
   * method's finally makes it available to the next call.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateOpenTime;

  /**
   * Compiled statement for renameFilePath, acquired and released the same way.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdatePath;

  /**
   * Compiled statement for deleteFileTime, acquired and released the same way.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

  /**
   * Only stores the database and builds the adapter objects; Room asks each one for its SQL
   * through createQuery() when it first compiles the statement, so no SQL runs here.
   */
  public SelroNorDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSelroNor = new EntityInsertionAdapter<FileOpenTime>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Whatever is bound at position 1, the value insertAndReturnId hands back is the rowid
        // SQLite reports for the row written.
        return "INSERT OR REPLACE INTO `file_open_time` (`_id`,`file_path`,`file_open_time`,`file_create_time`,`temp1`,`temp2`,`temp3`,`temp4`,`temp5`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileOpenTime entity) {
        // Parameter positions 1 to 9 follow the column order in createQuery() above. Reordering either side
        // without the other shifts values into the wrong columns.
        if (entity.getId() == null) {
          // A null id is bound as SQL NULL rather than skipped, so all nine positions are always
          // filled.
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        // The two time values are bound directly with no null branch, matching the primitive longs
        // used when reading them back.
        statement.bindLong(3, entity.getSelroNor());
        statement.bindLong(4, entity.getFileCreateTime());
        if (entity.getTemp1() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTemp1());
        }
        if (entity.getTemp2() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTemp2());
        }
        if (entity.getTemp3() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTemp3());
        }
        if (entity.getTemp4() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTemp4());
        }
        if (entity.getTemp5() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTemp5());
        }
      }
    };
    this.__deletionAdapterOfSelroNor = new EntityDeletionOrUpdateAdapter<FileOpenTime>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With NULL bound here, _id = NULL never compares true in SQL, so an entity without an id
        // deletes nothing and handle() returns 0.
        return "DELETE FROM `file_open_time` WHERE `_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileOpenTime entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfSelroNor = new EntityDeletionOrUpdateAdapter<FileOpenTime>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Position 1 writes the entity's id back and position 10 selects the row by that same id,
        // so _id itself is unchanged; OR REPLACE means that if the new values break a unique
        // constraint held by another row, that row is deleted instead of the update failing.
        return "UPDATE OR REPLACE `file_open_time` SET `_id` = ?,`file_path` = ?,`file_open_time` = ?,`file_create_time` = ?,`temp1` = ?,`temp2` = ?,`temp3` = ?,`temp4` = ?,`temp5` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileOpenTime entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFilePath());
        }
        statement.bindLong(3, entity.getSelroNor());
        statement.bindLong(4, entity.getFileCreateTime());
        if (entity.getTemp1() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTemp1());
        }
        if (entity.getTemp2() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTemp2());
        }
        if (entity.getTemp3() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTemp3());
        }
        if (entity.getTemp4() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTemp4());
        }
        if (entity.getTemp5() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTemp5());
        }
        // The id is bound a second time for the WHERE clause; a null id matches no row and the
        // update reports 0.
        if (entity.getId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateOpenTime = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // FILE_OPEN_TIME names the same table as file_open_time because SQLite compares
        // identifiers without regard to case; every row with the given path gets the new time, not
        // only the first.
        final String _query = "UPDATE FILE_OPEN_TIME  SET file_open_time = ? WHERE file_path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Position 1 is the new path and position 2 the old one, which is the order renameFilePath
        // binds them in.
        final String _query = "UPDATE FILE_OPEN_TIME  SET file_path = ? WHERE file_path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row whose path equals the bound value; a bound NULL matches none.
        final String _query = "DELETE FROM FILE_OPEN_TIME where file_path = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the shared immutable empty list from Collections, so adding to it throws
   * UnsupportedOperationException.
   */
  public static List __createEmptyList() {
    return Collections.emptyList();
  }

  @Override
  public List<FileOpenTime> getAllFileTimes() {
    // No WHERE clause and no ORDER BY, so every row comes back in whatever order SQLite scans the
    // table.
    final String _sql = "SELECT * FROM FILE_OPEN_TIME";
    // acquire() takes a query object from Room's pool sized for 0 arguments; the finally block
    // below must release it once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's guard, which throws when this blocking call runs on a coroutine context inherited
    // from a suspending transaction that this thread is not part of.
    __db.assertNotSuspendingTransaction();
    // false tells DBUtil never to copy the cursor into memory, and null passes no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow fails at once
      // if the result lacks any of the nine names, instead of yielding defaults.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfSelroNor = CursorUtil.getColumnIndexOrThrow(_cursor, "file_open_time");
      final int _cursorIndexOfFileCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_create_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
      final int _cursorIndexOfTemp4 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp4");
      final int _cursorIndexOfTemp5 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp5");
      // getCount() presizes the list to the exact number of rows.
      final List<FileOpenTime> _result = new ArrayList<FileOpenTime>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileOpenTime _item;
        final Long _tmpId;
        // Nullable columns are tested with isNull first so that a NULL _id stays null instead of
        // being read as a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final long _tmpSelroNor;
        // The two time columns are read with no isNull check and stored in primitive longs.
        _tmpSelroNor = _cursor.getLong(_cursorIndexOfSelroNor);
        final long _tmpFileCreateTime;
        _tmpFileCreateTime = _cursor.getLong(_cursorIndexOfFileCreateTime);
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
        final String _tmpTemp3;
        if (_cursor.isNull(_cursorIndexOfTemp3)) {
          _tmpTemp3 = null;
        } else {
          _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
        }
        final String _tmpTemp4;
        if (_cursor.isNull(_cursorIndexOfTemp4)) {
          _tmpTemp4 = null;
        } else {
          _tmpTemp4 = _cursor.getString(_cursorIndexOfTemp4);
        }
        final String _tmpTemp5;
        if (_cursor.isNull(_cursorIndexOfTemp5)) {
          _tmpTemp5 = null;
        } else {
          _tmpTemp5 = _cursor.getString(_cursorIndexOfTemp5);
        }
        // Values are passed in table column order: id, path, open time, create time, then temp1 to
        // temp5.
        _item = new FileOpenTime(_tmpId,_tmpFilePath,_tmpSelroNor,_tmpFileCreateTime,_tmpTemp1,_tmpTemp2,_tmpTemp3,_tmpTemp4,_tmpTemp5);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, and both steps run
      // even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileOpenTime> getFileTimesByPaths(final List<String> paths) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM FILE_OPEN_TIME WHERE file_path IN (");
    final int _inputSize = paths.size();
    // One ? is appended per path, with commas between them: for paths "/a", "/b" and "/c" the SQL
    // ends in IN (?,?,?) and _argCount is 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Each path uses one host parameter, so a list longer than SQLite's limit on bound parameters
    // fails when the query is prepared.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // SQLite parameter positions start at 1, and the loop advances the index once per element, so
    // positions follow the list order.
    int _argIndex = 1;
    for (String _item : paths) {
      if (_item == null) {
        // A null entry is bound as NULL, which an IN test never matches, so it adds no rows.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfSelroNor = CursorUtil.getColumnIndexOrThrow(_cursor, "file_open_time");
      final int _cursorIndexOfFileCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_create_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
      final int _cursorIndexOfTemp4 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp4");
      final int _cursorIndexOfTemp5 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp5");
      // Repeated paths in the argument do not repeat rows: each stored row whose path is in the
      // list is returned once.
      final List<FileOpenTime> _result = new ArrayList<FileOpenTime>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileOpenTime _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final long _tmpSelroNor;
        _tmpSelroNor = _cursor.getLong(_cursorIndexOfSelroNor);
        final long _tmpFileCreateTime;
        _tmpFileCreateTime = _cursor.getLong(_cursorIndexOfFileCreateTime);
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
        final String _tmpTemp3;
        if (_cursor.isNull(_cursorIndexOfTemp3)) {
          _tmpTemp3 = null;
        } else {
          _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
        }
        final String _tmpTemp4;
        if (_cursor.isNull(_cursorIndexOfTemp4)) {
          _tmpTemp4 = null;
        } else {
          _tmpTemp4 = _cursor.getString(_cursorIndexOfTemp4);
        }
        final String _tmpTemp5;
        if (_cursor.isNull(_cursorIndexOfTemp5)) {
          _tmpTemp5 = null;
        } else {
          _tmpTemp5 = _cursor.getString(_cursorIndexOfTemp5);
        }
        _item_1 = new FileOpenTime(_tmpId,_tmpFilePath,_tmpSelroNor,_tmpFileCreateTime,_tmpTemp1,_tmpTemp2,_tmpTemp3,_tmpTemp4,_tmpTemp5);
        _result.add(_item_1);
      }
      // Rows come back in SQLite's scan order, not in the order of the paths argument.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> addOrUpdateOpenTimes(final long dirId, final List<Long> lastModifyTimes,
      final List<String> paths) {
    // The transaction opens before the helper runs, so if the helper throws, endTransaction()
    // rolls back every write made since this point.
    __db.beginTransaction();
    try {
      // The helper calls back into this DAO for each path, so all of its statements run between
      // this beginTransaction() and endTransaction(). Their own transaction calls are nested inside
      // this pair.
      final List<Integer> _result = FileTimeDao.DefaultImpls.addOrUpdateOpenTimes(SelroNorDao_Impl.this, dirId, lastModifyTimes, paths);
      // setTransactionSuccessful() is reached only when the helper returns without throwing, while
      // endTransaction() in finally runs on both paths.
      __db.setTransactionSuccessful();
      // The list is whatever the helper returned, passed on unchanged.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Reads a row of an arbitrary query; columns missing from the result fall back to null or 0.
  public final FileOpenTime cursorToEntity(final Cursor cursor) {
    // getColumnIndex returns -1 for a column the query did not select, and each branch below tests
    // for that value before reading.
    final int indexLong = cursor.getColumnIndex("_id");
    final int indexString = cursor.getColumnIndex("file_path");
    final int indexLong2 = cursor.getColumnIndex("file_open_time");
    final int indexLong3 = cursor.getColumnIndex("file_create_time");
    final int indexString2 = cursor.getColumnIndex("temp1");
    final int indexString3 = cursor.getColumnIndex("temp2");
    final int indexString4 = cursor.getColumnIndex("temp3");
    final int indexString5 = cursor.getColumnIndex("temp4");
    final int indexString6 = cursor.getColumnIndex("temp5");
    final Long _tmpId;
    // The -1 test comes first, so isNull is never called with an invalid index.
    if (indexLong == -1 || cursor.isNull(indexLong)) {
      _tmpId = null;
    } else {
      _tmpId = cursor.getLong(indexLong);
    }
    final String _tmpFilePath;
    if ((indexString == -1) || cursor.isNull(indexString)) {
      _tmpFilePath = null;
    } else {
      _tmpFilePath = cursor.getString(indexString);
    }
    final long _tmpSelroNor;
    // The time columns fall back to 0 only when the column is absent; a column that is present is
    // read with getLong even if its value is NULL.
    if (indexLong2 == -1) {
      _tmpSelroNor = 0;
    } else {
      _tmpSelroNor = cursor.getLong(indexLong2);
    }
    final long _tmpFileCreateTime;
    if (indexLong3 == -1) {
      _tmpFileCreateTime = 0;
    } else {
      _tmpFileCreateTime = cursor.getLong(indexLong3);
    }
    final String _tmpTemp1;
    if ((indexString2 == -1) || cursor.isNull(indexString2)) {
      _tmpTemp1 = null;
    } else {
      _tmpTemp1 = cursor.getString(indexString2);
    }
    final String _tmpTemp2;
    if ((indexString3 == -1) || cursor.isNull(indexString3)) {
      _tmpTemp2 = null;
    } else {
      _tmpTemp2 = cursor.getString(indexString3);
    }
    final String _tmpTemp3;
    if ((indexString4 == -1) || cursor.isNull(indexString4)) {
      _tmpTemp3 = null;
    } else {
      _tmpTemp3 = cursor.getString(indexString4);
    }
    final String _tmpTemp4;
    if ((indexString5 == -1) || cursor.isNull(indexString5)) {
      _tmpTemp4 = null;
    } else {
      _tmpTemp4 = cursor.getString(indexString5);
    }
    final String _tmpTemp5;
    if ((indexString6 == -1) || cursor.isNull(indexString6)) {
      _tmpTemp5 = null;
    } else {
      _tmpTemp5 = cursor.getString(indexString6);
    }
    // For example, a query that selects only _id and file_path yields an entity with both times 0
    // and temp1 to temp5 null.
    return new FileOpenTime(_tmpId, _tmpFilePath, _tmpSelroNor, _tmpFileCreateTime, _tmpTemp1,
            _tmpTemp2, _tmpTemp3, _tmpTemp4, _tmpTemp5);
  }

  @Override
  public int delete(final FileOpenTime t) {
    // Each single-entity write runs this check, opens its own transaction and commits only if the
    // adapter returns without throwing; when called inside an outer transaction, it nests in it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds the entity's id and returns the number of rows deleted, which is 0 when no
      // row has that _id.
      final int _result = __deletionAdapterOfSelroNor.handle(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final FileOpenTime t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite reports for the written row, including when OR REPLACE has
      // removed a conflicting row first.
      final long _result = __insertionAdapterOfSelroNor.insertAndReturnId(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final FileOpenTime t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns the number of rows changed; an entity whose _id is not in the table
      // changes nothing and yields 0.
      final int _total = __updateAdapterOfSelroNor.handle(t);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateOpenTime(final long open_time, final String file_path) {
    __db.assertNotSuspendingTransaction();
    // Binding happens on the shared statement before the transaction opens; the release() in
    // finally returns it for reuse whether execution succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOpenTime.acquire();
    int _argIndex = 1;
    // open_time fills the SET placeholder at position 1 and file_path fills the WHERE placeholder
    // at position 2.
    _stmt.bindLong(_argIndex, open_time);
    _argIndex = 2;
    if (file_path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, file_path);
    }
    __db.beginTransaction();
    try {
      // Returns how many rows matched the path: 0 for a path not in the table, and also 0 for a
      // null path, since = NULL never matches.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOpenTime.release(_stmt);
    }
  }

  @Override
  public List<FileOpenTime> getFileTimesByDir(final String dirPrefix) {
    // The argument is used as the whole LIKE pattern and nothing is appended to it, so callers
    // must pass any % themselves, as in "/a/b/%". Without a %, the test matches the whole string,
    // and SQLite's LIKE ignores case for ASCII letters; a % or _ inside the path also acts as a
    // wildcard.
    final String _sql = "SELECT * FROM FILE_OPEN_TIME WHERE file_path LIKE ?";
    // 1 reserves a single argument slot for the pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (dirPrefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dirPrefix);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfSelroNor = CursorUtil.getColumnIndexOrThrow(_cursor, "file_open_time");
      final int _cursorIndexOfFileCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_create_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
      final int _cursorIndexOfTemp4 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp4");
      final int _cursorIndexOfTemp5 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp5");
      final List<FileOpenTime> _result = new ArrayList<FileOpenTime>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileOpenTime _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final long _tmpSelroNor;
        _tmpSelroNor = _cursor.getLong(_cursorIndexOfSelroNor);
        final long _tmpFileCreateTime;
        _tmpFileCreateTime = _cursor.getLong(_cursorIndexOfFileCreateTime);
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
        final String _tmpTemp3;
        if (_cursor.isNull(_cursorIndexOfTemp3)) {
          _tmpTemp3 = null;
        } else {
          _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
        }
        final String _tmpTemp4;
        if (_cursor.isNull(_cursorIndexOfTemp4)) {
          _tmpTemp4 = null;
        } else {
          _tmpTemp4 = _cursor.getString(_cursorIndexOfTemp4);
        }
        final String _tmpTemp5;
        if (_cursor.isNull(_cursorIndexOfTemp5)) {
          _tmpTemp5 = null;
        } else {
          _tmpTemp5 = _cursor.getString(_cursorIndexOfTemp5);
        }
        _item = new FileOpenTime(_tmpId,_tmpFilePath,_tmpSelroNor,_tmpFileCreateTime,_tmpTemp1,_tmpTemp2,_tmpTemp3,_tmpTemp4,_tmpTemp5);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FileOpenTime getFileTimeById(final long id) {
    // Only the first row is read after moveToFirst(), so at most one entity is returned.
    final String _sql = "SELECT * FROM FILE_OPEN_TIME where _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is a primitive long, so no NULL branch is needed here.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfSelroNor = CursorUtil.getColumnIndexOrThrow(_cursor, "file_open_time");
      final int _cursorIndexOfFileCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_create_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
      final int _cursorIndexOfTemp4 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp4");
      final int _cursorIndexOfTemp5 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp5");
      final FileOpenTime _result;
      // moveToFirst() returns false on an empty result, and that is the only case in which this
      // method returns null.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final long _tmpSelroNor;
        _tmpSelroNor = _cursor.getLong(_cursorIndexOfSelroNor);
        final long _tmpFileCreateTime;
        _tmpFileCreateTime = _cursor.getLong(_cursorIndexOfFileCreateTime);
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
        final String _tmpTemp3;
        if (_cursor.isNull(_cursorIndexOfTemp3)) {
          _tmpTemp3 = null;
        } else {
          _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
        }
        final String _tmpTemp4;
        if (_cursor.isNull(_cursorIndexOfTemp4)) {
          _tmpTemp4 = null;
        } else {
          _tmpTemp4 = _cursor.getString(_cursorIndexOfTemp4);
        }
        final String _tmpTemp5;
        if (_cursor.isNull(_cursorIndexOfTemp5)) {
          _tmpTemp5 = null;
        } else {
          _tmpTemp5 = _cursor.getString(_cursorIndexOfTemp5);
        }
        _result = new FileOpenTime(_tmpId,_tmpFilePath,_tmpSelroNor,_tmpFileCreateTime,_tmpTemp1,_tmpTemp2,_tmpTemp3,_tmpTemp4,_tmpTemp5);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FileOpenTime getFileTimeByPath(final String file_path) {
    // If several rows share this path, the row returned is whichever SQLite yields first, since
    // the query has no ORDER BY or LIMIT.
    final String _sql = "SELECT * FROM FILE_OPEN_TIME where file_path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null file_path is bound as NULL; = NULL matches nothing, so the method then returns null.
    if (file_path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, file_path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfSelroNor = CursorUtil.getColumnIndexOrThrow(_cursor, "file_open_time");
      final int _cursorIndexOfFileCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_create_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final int _cursorIndexOfTemp3 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp3");
      final int _cursorIndexOfTemp4 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp4");
      final int _cursorIndexOfTemp5 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp5");
      final FileOpenTime _result;
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final long _tmpSelroNor;
        _tmpSelroNor = _cursor.getLong(_cursorIndexOfSelroNor);
        final long _tmpFileCreateTime;
        _tmpFileCreateTime = _cursor.getLong(_cursorIndexOfFileCreateTime);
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
        final String _tmpTemp3;
        if (_cursor.isNull(_cursorIndexOfTemp3)) {
          _tmpTemp3 = null;
        } else {
          _tmpTemp3 = _cursor.getString(_cursorIndexOfTemp3);
        }
        final String _tmpTemp4;
        if (_cursor.isNull(_cursorIndexOfTemp4)) {
          _tmpTemp4 = null;
        } else {
          _tmpTemp4 = _cursor.getString(_cursorIndexOfTemp4);
        }
        final String _tmpTemp5;
        if (_cursor.isNull(_cursorIndexOfTemp5)) {
          _tmpTemp5 = null;
        } else {
          _tmpTemp5 = _cursor.getString(_cursorIndexOfTemp5);
        }
        _result = new FileOpenTime(_tmpId,_tmpFilePath,_tmpSelroNor,_tmpFileCreateTime,_tmpTemp1,_tmpTemp2,_tmpTemp3,_tmpTemp4,_tmpTemp5);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int renameFilePath(final String from_path, final String to_path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePath.acquire();
    // Arguments are bound in SQL order, not parameter order: to_path goes to position 1 for SET
    // and from_path to position 2 for WHERE, so renameFilePath("/a", "/b") runs SET file_path =
    // '/b' WHERE file_path = '/a'.
    int _argIndex = 1;
    if (to_path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, to_path);
    }
    _argIndex = 2;
    if (from_path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, from_path);
    }
    // Arguments are bound before beginTransaction(), so only execution sits inside the try.
    // endTransaction() and release() then run even when execution throws.
    __db.beginTransaction();
    try {
      // Returns the number of rows renamed; all rows that share from_path are changed, not only
      // one.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePath.release(_stmt);
    }
  }

  @Override
  public List<Integer> batchRenameFilePaths(final List<String> fromPathList,
      final List<String> toPathList) {
    // If the helper throws, setTransactionSuccessful() is skipped, so endTransaction() rolls back
    // every rename made so far in the batch.
    __db.beginTransaction();
    try {
      // Same bracket as above, so every rename issued by the helper falls inside this one
      // beginTransaction()/endTransaction() pair.
      final List<Integer> _result = FileTimeDao.DefaultImpls.batchRenameFilePaths(SelroNorDao_Impl.this, fromPathList, toPathList);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<FileOpenTime> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnIdsList inserts in list order and returns the rowids in that same order,
      // and an empty list gives an empty result; because there is one transaction, either every
      // row is written or, if one insert throws, none is.
      final List<Long> _result = __insertionAdapterOfSelroNor.insertAndReturnIdsList(t);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FileOpenTime> getFileTimesByQuery(final SupportSQLiteQuery query) {
    // The caller supplies the whole query, including any bound arguments, so this method binds
    // nothing and does not release the query.
    __db.assertNotSuspendingTransaction();
    final Cursor cursor = DBUtil.query(__db, query, false, null);
    try {
      // Rows go through cursorToEntity rather than fixed column positions, so the query may select
      // any subset of the nine columns, and columns with other names are ignored.
      final List<FileOpenTime> result = new ArrayList<FileOpenTime>(cursor.getCount());
      while (cursor.moveToNext()) {
        final FileOpenTime item = cursorToEntity(cursor);
        result.add(item);
      }
      return result;
    } finally {
      // Only the cursor is closed here; the query object remains the caller's.
      cursor.close();
    }
  }

  @Override
  public int deleteAll(final List<FileOpenTime> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity and adds up the counts: for three entities,
      // two of whose ids are in the table, it returns 2.
      final int _total = __deletionAdapterOfSelroNor.handleMultiple(t);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(final List<FileOpenTime> t) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Counts are summed the same way as in deleteAll, with each entity matched by its own _id,
      // and all of the updates share one transaction.
      final int _total = __updateAdapterOfSelroNor.handleMultiple(t);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteFileTime(final String file_path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
    int _argIndex = 1;
    if (file_path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, file_path);
    }
    __db.beginTransaction();
    try {
      // Returns how many rows had that path; the table may hold several, and all of them are
      // deleted.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByPath.release(_stmt);
    }
  }
}
