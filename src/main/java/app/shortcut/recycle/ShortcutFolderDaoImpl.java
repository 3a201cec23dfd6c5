/*
 * Implements ShortcutFolderDao over a RoomDatabase for the shortcut_folder table, which has eight
 * columns. Writes run inside a transaction. They go through insert, delete or update adapters, or
 * through shared compiled statements, and all of these are built once in the constructor. Reads
 * take a pooled RoomSQLiteQuery, bind its arguments, run it through DBUtil.query and map each row
 * to a ShortcutFolderEntity, finding columns by name. Every method closes its cursor and releases
 * its query or statement in a finally block, so pooled objects go back even when a call throws.
 */
package app.shortcut.recycle;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.oplus.filemanager.room.model.ShortcutFolderEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows are mapped the same way in every read: id, name and path go to the ShortcutFolderEntity
 * constructor, and open count, open time, modify time, temp1 and temp2 are set afterwards through
 * setters.
 */
@SuppressWarnings("all")
public final class ShortcutFolderDaoImpl implements ShortcutFolderDao {
  /**
   * The database that every adapter and shared statement is bound to; write methods also open and
   * close their transactions on it.
   */
  public final RoomDatabase __db;

  /**
   * Writes a whole entity with INSERT OR REPLACE and is shared by insert and insertAll, which
   * return the new row ids.
   */
  public final EntityInsertionAdapter<ShortcutFolderEntity> __insertionAdapterOfShortcutFolderEntity;

  /**
   * Deletes by the entity's id alone; the other fields of the entity passed in play no part in the
   * match.
   */
  public final EntityDeletionOrUpdateAdapter<ShortcutFolderEntity> __deletionAdapterOfShortcutFolderEntity;

  /**
   * Rewrites all eight columns of the row whose _id equals the entity's id.
   */
  public final EntityDeletionOrUpdateAdapter<ShortcutFolderEntity> __updateAdapterOfShortcutFolderEntity;

  /**
   * Compiled DELETE reused across deleteById calls; a caller must acquire it, bind it, and release
   * it once its transaction has ended.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Compiled UPDATE reused across updateModifyTime calls, with the same acquire, bind and release
   * order as the delete statement.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateModifyTime;

  public ShortcutFolderDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShortcutFolderEntity = new EntityInsertionAdapter<ShortcutFolderEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in _id when the entity's id is 0, so an entity with id 0 is not
        // written under key 0. With OR REPLACE, a row that clashes on a unique key is deleted and
        // the new row takes its place.
        return "INSERT OR REPLACE INTO `shortcut_folder` (`_id`,`name`,`path`,`open_count`,`open_time`,`modify_time`,`temp1`,`temp2`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShortcutFolderEntity entity) {
        // Binding positions 1 to 8 follow the column list of the INSERT exactly, so reordering
        // columns in the SQL means reordering these calls too.
        statement.bindLong(1, entity.getId());
        // bindString does not accept null, so each nullable string column goes through bindNull
        // instead.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getPath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPath());
        }
        // The int open count is widened to long for binding; open and modify times are already
        // longs.
        statement.bindLong(4, entity.getOpenCount());
        statement.bindLong(5, entity.getOpenTime());
        statement.bindLong(6, entity.getModifyTime());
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
    this.__deletionAdapterOfShortcutFolderEntity = new EntityDeletionOrUpdateAdapter<ShortcutFolderEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so deleting a stale copy of an entity still removes the current
        // row with that id.
        return "DELETE FROM `shortcut_folder` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShortcutFolderEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfShortcutFolderEntity = new EntityDeletionOrUpdateAdapter<ShortcutFolderEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is set as well as matched, and OR REPLACE means an update that clashes with
        // another row on a unique key replaces that row instead of failing.
        return "UPDATE OR REPLACE `shortcut_folder` SET `_id` = ?,`name` = ?,`path` = ?,`open_count` = ?,`open_time` = ?,`modify_time` = ?,`temp1` = ?,`temp2` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ShortcutFolderEntity entity) {
        // The id is bound twice, at 1 for SET and at 9 for WHERE. For an entity with id 5 the
        // statement sets _id to 5 where _id is 5, so the key never changes. An id with no row
        // changes 0 rows.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getPath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPath());
        }
        statement.bindLong(4, entity.getOpenCount());
        statement.bindLong(5, entity.getOpenTime());
        statement.bindLong(6, entity.getModifyTime());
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
        statement.bindLong(9, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A single placeholder, bound to the id in deleteById.
        final String _query = "DELETE FROM shortcut_folder WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateModifyTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new modify_time and placeholder 2 is the id, which is the reverse
        // of updateModifyTime's parameter order.
        final String _query = "UPDATE shortcut_folder SET modify_time =? where _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ShortcutFolderEntity shortcutFolder) {
    // Checks for an unsuitable transaction context before any database work begins.
    __db.assertNotSuspendingTransaction();
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
    // finally rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the row id the database assigned to the inserted or replacing row.
      final long _result = __insertionAdapterOfShortcutFolderEntity.insertAndReturnId(shortcutFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<ShortcutFolderEntity> shortcutFolder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so a failure on any of them rolls back the
      // whole list. The ids come back in the same order as the input.
      final List<Long> _result = __insertionAdapterOfShortcutFolderEntity.insertAndReturnIdsList(shortcutFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ShortcutFolderEntity shortcutFolder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The result is the number of rows removed: 1 when a row with the entity's id exists,
      // otherwise 0.
      final int _result = __deletionAdapterOfShortcutFolderEntity.handle(shortcutFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(final List<ShortcutFolderEntity> shortcutFolders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Counts are summed over the list. Deleting entities with ids 3, 4 and 99, where no row 99
      // exists, returns 2, and all of the deletes are committed together.
      final int _result = __deletionAdapterOfShortcutFolderEntity.handleMultiple(shortcutFolders);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final ShortcutFolderEntity shortcutFolder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows changed, which is 0 when no row has the entity's id.
      final int _result = __updateAdapterOfShortcutFolderEntity.handle(shortcutFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(final List<ShortcutFolderEntity> shortcutFolder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates share one transaction and their row counts are added together.
      final int _result = __updateAdapterOfShortcutFolderEntity.handleMultiple(shortcutFolder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateModifyTime(final long id, final long modifyTime) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts, and it is held
    // until the finally block releases it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateModifyTime.acquire();
    int _argIndex = 1;
    // The modify time is bound first because the SQL puts modify_time before the _id condition.
    _stmt.bindLong(_argIndex, modifyTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so an id with no row passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after endTransaction, so it cannot be handed to another
      // call while this one is still using it.
      __preparedStmtOfUpdateModifyTime.release(_stmt);
    }
  }

  @Override
  public List<ShortcutFolderEntity> findAll() {
    // Newest first: rows with modify_time values of 100, 300 and 200 come back in the order 300,
    // 200, 100.
    final String _sql = "SELECT * FROM shortcut_folder ORDER BY modify_time DESC";
    // Takes a pooled query with room for 0 arguments; it must be released after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, before the loop, and a missing column throws
      // at this point rather than partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      // Presizes the list to the row count, so the list does not grow while rows are added.
      final List<ShortcutFolderEntity> _result = new ArrayList<ShortcutFolderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShortcutFolderEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // Text columns are checked for NULL so that a NULL name stays null in the entity.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        // Only id, name and path go through the constructor; the remaining columns are set on the
        // object after it is built.
        _item = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _item.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _item.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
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
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both steps run even if
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShortcutFolderEntity findById(final long id) {
    final String _sql = "SELECT * FROM shortcut_folder WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single placeholder; a query taken with 1 argument must have exactly one
    // bind.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final ShortcutFolderEntity _result;
      // With no matching row, moveToFirst is false and the method returns null rather than
      // throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _result = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _result.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _result.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _result.setModifyTime(_tmpModifyTime);
        final String _tmpTemp1;
        if (_cursor.isNull(_cursorIndexOfTemp1)) {
          _tmpTemp1 = null;
        } else {
          _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
        }
        _result.setTemp1(_tmpTemp1);
        final String _tmpTemp2;
        if (_cursor.isNull(_cursorIndexOfTemp2)) {
          _tmpTemp2 = null;
        } else {
          _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
        }
        _result.setTemp2(_tmpTemp2);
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
  public List<ShortcutFolderEntity> findByPathPrefix(final String folderPath) {
    // Matches the folder itself and everything beneath it. For "/a/b" this matches "/a/b" and
    // "/a/b/c" but not "/a/bc", because the pattern needs a slash right after the prefix. In
    // SQLite, LIKE ignores ASCII case.
    final String _sql = "SELECT * FROM shortcut_folder WHERE path LIKE ? || '/%' OR path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null folder path makes both the LIKE and the equality test NULL, so no rows are returned.
    if (folderPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderPath);
    }
    // The same path is bound again for the equality test in the second placeholder.
    _argIndex = 2;
    if (folderPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folderPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<ShortcutFolderEntity> _result = new ArrayList<ShortcutFolderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShortcutFolderEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _item = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _item.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _item.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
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
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ShortcutFolderEntity> findByPaths(final List<String> paths) {
    // The SQL is built at call time because the number of placeholders depends on the size of the
    // list.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM shortcut_folder WHERE path IN (");
    // A null list throws a NullPointerException here, before any query is run.
    final int _inputSize = paths.size();
    // Appends one comma-separated question mark per path, so a list of 3 paths gives "?,?,?", and
    // an empty list gives none.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, because the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Paths are bound in list order. A null entry is bound as NULL, and a NULL in an IN list never
    // matches a row.
    for (String _item : paths) {
      if (_item == null) {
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
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<ShortcutFolderEntity> _result = new ArrayList<ShortcutFolderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShortcutFolderEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _item_1 = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _item_1.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _item_1.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item_1.setModifyTime(_tmpModifyTime);
        final String _tmpTemp1;
        if (_cursor.isNull(_cursorIndexOfTemp1)) {
          _tmpTemp1 = null;
        } else {
          _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
        }
        _item_1.setTemp1(_tmpTemp1);
        final String _tmpTemp2;
        if (_cursor.isNull(_cursorIndexOfTemp2)) {
          _tmpTemp2 = null;
        } else {
          _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
        }
        _item_1.setTemp2(_tmpTemp2);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ShortcutFolderEntity findByPath(final String path) {
    // Only the first matching row is read. The query has no ORDER BY, so if several rows share a
    // path, which one comes back is not defined.
    final String _sql = "SELECT * FROM shortcut_folder WHERE path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path binds NULL, and path = NULL is never true, so the result is null.
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final ShortcutFolderEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _result = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _result.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _result.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _result.setModifyTime(_tmpModifyTime);
        final String _tmpTemp1;
        if (_cursor.isNull(_cursorIndexOfTemp1)) {
          _tmpTemp1 = null;
        } else {
          _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
        }
        _result.setTemp1(_tmpTemp1);
        final String _tmpTemp2;
        if (_cursor.isNull(_cursorIndexOfTemp2)) {
          _tmpTemp2 = null;
        } else {
          _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
        }
        _result.setTemp2(_tmpTemp2);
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
  public ShortcutFolderEntity findByName(final String name) {
    // An exact match on name, unlike the substring search in searchByName; only the first matching
    // row is returned.
    final String _sql = "SELECT * FROM shortcut_folder WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final ShortcutFolderEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _result = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _result.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _result.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _result.setModifyTime(_tmpModifyTime);
        final String _tmpTemp1;
        if (_cursor.isNull(_cursorIndexOfTemp1)) {
          _tmpTemp1 = null;
        } else {
          _tmpTemp1 = _cursor.getString(_cursorIndexOfTemp1);
        }
        _result.setTemp1(_tmpTemp1);
        final String _tmpTemp2;
        if (_cursor.isNull(_cursorIndexOfTemp2)) {
          _tmpTemp2 = null;
        } else {
          _tmpTemp2 = _cursor.getString(_cursorIndexOfTemp2);
        }
        _result.setTemp2(_tmpTemp2);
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
  public List<ShortcutFolderEntity> searchByName(final String name) {
    // A substring match: "doc" matches the names "doc", "My docs" and, since LIKE ignores ASCII
    // case in SQLite, "Doc". The % and _ characters inside name also act as wildcards.
    final String _sql = "SELECT * FROM shortcut_folder WHERE name LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name makes the whole pattern NULL, so the method returns an empty list.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfOpenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "open_count");
      final int _cursorIndexOfOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "open_time");
      final int _cursorIndexOfModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_time");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<ShortcutFolderEntity> _result = new ArrayList<ShortcutFolderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ShortcutFolderEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _item = new ShortcutFolderEntity(_tmpId,_tmpName,_tmpPath);
        final int _tmpOpenCount;
        _tmpOpenCount = _cursor.getInt(_cursorIndexOfOpenCount);
        _item.setOpenCount(_tmpOpenCount);
        final long _tmpOpenTime;
        _tmpOpenTime = _cursor.getLong(_cursorIndexOfOpenTime);
        _item.setOpenTime(_tmpOpenTime);
        final long _tmpModifyTime;
        _tmpModifyTime = _cursor.getLong(_cursorIndexOfModifyTime);
        _item.setModifyTime(_tmpModifyTime);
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
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction, then released in finally
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 when no row has this id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * An empty list, because every column maps to a string, int or long without any type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
