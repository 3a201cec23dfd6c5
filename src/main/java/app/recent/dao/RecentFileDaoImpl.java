/*
 * Implements the recent-file store with Room over the recent_files table. The constructor builds
 * reusable insert, delete-by-id and update-by-id adapters, plus one shared statement keyed by
 * absolute_path. Each write method runs its adapter or statement inside its own transaction and
 * returns a row id, an id list or an affected-row count. queryRecent is the only read; it maps
 * each cursor row back into a RecentFile and keeps SQL NULLs as null in the boxed fields. Every
 * method runs synchronously on the calling thread after Room's check that no suspending
 * transaction is active.
 */
package app.recent.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.RecentFile;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentFileDaoImpl implements RecentFileDao {
  // Database that every adapter, shared statement and transaction in this class is bound to.
  public final RoomDatabase __db;

  // Writes all ten columns with INSERT OR REPLACE, so a row that clashes with an existing row's
  // key replaces it instead of failing.
  public final EntityInsertionAdapter<RecentFile> __insertionAdapterOfRecentFile;

  // Deletes by id only; the entity's other fields play no part.
  public final EntityDeletionOrUpdateAdapter<RecentFile> __deletionAdapterOfRecentFile;

  // Rewrites every column of the row whose id matches the entity's id.
  public final EntityDeletionOrUpdateAdapter<RecentFile> __updateAdapterOfRecentFile;

  // Pooled UPDATE keyed by absolute_path rather than by id; updateRecord borrows it and returns it
  // on each call.
  public final SharedSQLiteStatement __preparedStmtOfUpdateRecord;

  public RecentFileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentFile = new EntityInsertionAdapter<RecentFile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `recent_files` (`id`,`absolute_path`,`relative_path`,`another_name`,`display_name`,`last_modified`,`parent_date`,`size`,`type`,`volume_name`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentFile entity) {
        // Each boxed field is checked before binding, because passing a null Long to bindLong
        // would throw on unboxing. A missing value goes in as SQL NULL instead.
        if (entity.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, entity.getId());
        }
        if (entity.getAbsolutePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getAbsolutePath());
        }
        if (entity.getRelativePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getRelativePath());
        }
        if (entity.getAnotherName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getAnotherName());
        }
        if (entity.getDisplayName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getDisplayName());
        }
        if (entity.getLastModified() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, entity.getLastModified());
        }
        if (entity.getParentDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getParentDate());
        }
        if (entity.getSize() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getSize());
        }
        if (entity.getType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, entity.getType());
        }
        if (entity.getVolumeName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getVolumeName());
        }
      }
    };
    this.__deletionAdapterOfRecentFile = new EntityDeletionOrUpdateAdapter<RecentFile>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `recent_files` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentFile entity) {
        if (entity.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, entity.getId());
        }
      }
    };
    this.__updateAdapterOfRecentFile = new EntityDeletionOrUpdateAdapter<RecentFile>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice, once in SET and again as the eleventh parameter in WHERE, so the
        // statement targets the row that already has that id.
        return "UPDATE OR REPLACE `recent_files` SET `id` = ?,`absolute_path` = ?,`relative_path` = ?,`another_name` = ?,`display_name` = ?,`last_modified` = ?,`parent_date` = ?,`size` = ?,`type` = ?,`volume_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentFile entity) {
        if (entity.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, entity.getId());
        }
        if (entity.getAbsolutePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getAbsolutePath());
        }
        if (entity.getRelativePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getRelativePath());
        }
        if (entity.getAnotherName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getAnotherName());
        }
        if (entity.getDisplayName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getDisplayName());
        }
        if (entity.getLastModified() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, entity.getLastModified());
        }
        if (entity.getParentDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.getParentDate());
        }
        if (entity.getSize() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, entity.getSize());
        }
        if (entity.getType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, entity.getType());
        }
        if (entity.getVolumeName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getVolumeName());
        }
        // With a null id the WHERE clause compares against NULL, matches no row and the update
        // reports 0.
        if (entity.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, entity.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 9 set the new values and parameter 10 selects the row by its current
        // absolute_path. updateRecord binds the same path to both 1 and 10, so this statement
        // cannot move a record to a new path.
        final String _query = "UPDATE OR REPLACE recent_files SET absolute_path = ?, relative_path = ?, another_name = ?, display_name = ?, last_modified = ?, parent_date = ?, size = ?, type = ?, volume_name = ? WHERE absolute_path = ?";
        return _query;
      }
    };
  }

  // No type converters are needed because every column maps to a plain string or number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Returns the number of rows removed, which is 0 when no row has the entity's id. A thrown error
  // skips setTransactionSuccessful, so endTransaction rolls the change back.
  @Override
  public int delete(final RecentFile data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result =__deletionAdapterOfRecentFile.handle(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the new row id from the insertion adapter. The transaction is committed only if the
  // insert returns normally.
  @Override
  public long insert(final RecentFile data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result =__insertionAdapterOfRecentFile.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows matched the entity's id and were rewritten.
  @Override
  public int update(final RecentFile data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result =__updateAdapterOfRecentFile.handle(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Builds one placeholder per path, so three paths give absolute_path IN (?,?,?), then binds the
  // paths in order from index 1. The statement is compiled on every call because its text depends
  // on the array length. A null entry is bound as SQL NULL and matches no row.
  @Override
  public int deleteByPaths(final String[] paths) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder =StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM recent_files WHERE absolute_path IN (");
    final int _inputSize = paths.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : paths) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution runs inside the transaction; the result is the number of rows deleted.
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction and returns the ids in list order. An exception on
  // any row rolls back the entire batch.
  @Override
  public List< Long> insertAll(final List<RecentFile> data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List< Long> _result =__insertionAdapterOfRecentFile.insertAndReturnIdsList(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateRecord(final String absolutePath, final String relativePath,
      final String anotherName, final String displayName, final long lastModified,
      final String parentDate, final long size, final int type, final String volumeName) {
    // The shared statement is acquired before binding and released in the finally block after the
    // transaction ends, so a failed execution still returns it to the pool.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt =__preparedStmtOfUpdateRecord.acquire();
    int _argIndex = 1;
    if (absolutePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, absolutePath);
    }
    _argIndex ++;
    if (relativePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, relativePath);
    }
    _argIndex ++;
    if (anotherName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, anotherName);
    }
    _argIndex ++;
    if (displayName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, displayName);
    }
    _argIndex ++;
    // lastModified, size and type are primitives here, so they are always bound as values and this
    // method never stores NULL in those columns.
    _stmt.bindLong(_argIndex, lastModified);
    _argIndex ++;
    if (parentDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, parentDate);
    }
    _argIndex ++;
    _stmt.bindLong(_argIndex, size);
    _argIndex ++;
    _stmt.bindLong(_argIndex, type);
    _argIndex ++;
    if (volumeName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, volumeName);
    }
    _argIndex ++;
    // Binding absolutePath again for the WHERE clause means a null path compares as NULL, updates
    // nothing and returns 0.
    if (absolutePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, absolutePath);
    }
    __db.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRecord.release(_stmt);
    }
  }

  // Deletes each entity by id within one transaction and returns the total number of rows removed.
  @Override
  public int deleteAll(final List<RecentFile> data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result =__deletionAdapterOfRecentFile.handleMultiple(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each entity by id within one transaction and returns the total number of rows changed.
  @Override
  public int updateAll(final List<RecentFile> data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result =__updateAdapterOfRecentFile.handleMultiple(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List< RecentFile> queryRecent(final long startDate, final long endDate) {
    // BETWEEN includes both bounds, so startDate 100 and endDate 200 keep rows with last_modified
    // 100 and 200. GROUP BY absolute_path yields one row per path. Results run newest first, and
    // display_name in descending order breaks ties.
    final String _sql = "SELECT * FROM recent_files WHERE last_modified between ? and ? GROUP BY absolute_path ORDER BY last_modified DESC, display_name DESC";
    // Acquires a pooled query sized for the two bound arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, and a missing column throws
      // here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAbsolutePath = CursorUtil.getColumnIndexOrThrow(_cursor, "absolute_path");
      final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relative_path");
      final int _cursorIndexOfAnotherName = CursorUtil.getColumnIndexOrThrow(_cursor, "another_name");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfParentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_date");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVolumeName = CursorUtil.getColumnIndexOrThrow(_cursor, "volume_name");
      // The list is presized to the row count so it does not grow while rows are added.
      final List<RecentFile> _result = new ArrayList<RecentFile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RecentFile _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        // The id goes in through the constructor and every other column through its setter; a NULL
        // column stays null rather than becoming 0 or an empty string.
        _item = new RecentFile(_tmpId);
        final String _tmpAbsolutePath;
        if (_cursor.isNull(_cursorIndexOfAbsolutePath)) {
          _tmpAbsolutePath = null;
        } else {
          _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
        }
        _item.setAbsolutePath(_tmpAbsolutePath);
        final String _tmpRelativePath;
        if (_cursor.isNull(_cursorIndexOfRelativePath)) {
          _tmpRelativePath = null;
        } else {
          _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
        }
        _item.setRelativePath(_tmpRelativePath);
        final String _tmpAnotherName;
        if (_cursor.isNull(_cursorIndexOfAnotherName)) {
          _tmpAnotherName = null;
        } else {
          _tmpAnotherName = _cursor.getString(_cursorIndexOfAnotherName);
        }
        _item.setAnotherName(_tmpAnotherName);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        _item.setDisplayName(_tmpDisplayName);
        final Long _tmpLastModified;
        if (_cursor.isNull(_cursorIndexOfLastModified)) {
          _tmpLastModified = null;
        } else {
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        }
        _item.setLastModified(_tmpLastModified);
        final String _tmpParentDate;
        if (_cursor.isNull(_cursorIndexOfParentDate)) {
          _tmpParentDate = null;
        } else {
          _tmpParentDate = _cursor.getString(_cursorIndexOfParentDate);
        }
        _item.setParentDate(_tmpParentDate);
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        _item.setSize(_tmpSize);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          // type is read with getInt and stored as an Integer, while the other numeric columns are
          // read as Long.
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final String _tmpVolumeName;
        if (_cursor.isNull(_cursorIndexOfVolumeName)) {
          _tmpVolumeName = null;
        } else {
          _tmpVolumeName = _cursor.getString(_cursorIndexOfVolumeName);
        }
        _item.setVolumeName(_tmpVolumeName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and _statement.release() runs even when a column lookup or row read throws.
      _cursor.close();
      _statement.release();
    }
  }
}
