/*
 * Implements DriveFileDao over a Room database, reading and writing the drive_file table. The
 * constructor builds three entity adapters and four shared prepared statements once, and every
 * write method reuses one of them inside a transaction of its own. Each list query acquires a
 * RoomSQLiteQuery, binds its arguments, walks the cursor and turns each row into a DriveFile
 * through the same thirteen-argument constructor, then closes the cursor and releases the query.
 * The two paging methods instead bind the query and hand it to a FileQueryPagingSource, whose
 * convertRows override does the same row mapping for each page.
 */
package app.drive.dao;

import android.database.Cursor;

import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;

import androidx.room.util.DBUtil;

import roompaging.FileQueryPagingSource;

import androidx.sqlite.db.SupportSQLiteStatement;

import entity.DriveFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveFileDaoImpl implements DriveFileDao {
  // Database that every adapter, shared statement and transaction in this class is bound to; the
  // query methods also read through it.
  public final RoomDatabase __db;

  // Writes one or many DriveFile rows with INSERT OR REPLACE and reports the row ids back to
  // insert and insertAll.
  public final EntityInsertionAdapter<DriveFile> __insertionAdapterOfDriveFile;

  // Deletes rows by _id for delete and deleteAll; only the entity's id is read.
  public final EntityDeletionOrUpdateAdapter<DriveFile> __deletionAdapterOfDriveFile;

  // Rewrites every column of the row with the entity's _id, for update and updateAll.
  public final EntityDeletionOrUpdateAdapter<DriveFile> __updateAdapterOfDriveFile;

  // Each SharedSQLiteStatement below compiles its SQL lazily and hands out a cached statement on
  // acquire, so every acquire must be paired with a release in a finally block or later callers
  // cannot reuse it.
  public final SharedSQLiteStatement __preparedStmtOfDeleteBySourceAndParent;

  public final SharedSQLiteStatement __preparedStmtOfDeleteBySourceAndFileId;

  public final SharedSQLiteStatement __preparedStmtOfUpdateFileName;

  public final SharedSQLiteStatement __preparedStmtOfDeleteBySource;

  public DriveFileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter's bind must fill all thirteen placeholders in the order of the column
    // list in createQuery; adding a column means changing both together.
    this.__insertionAdapterOfDriveFile = new EntityInsertionAdapter<DriveFile>(__db) {//插入，有则替换
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity with id 0 is written with _id NULL
        // and left to the table's own key handling, while id 42 is written as 42 and, through OR
        // REPLACE, displaces any existing row that conflicts with it.
        return "INSERT OR REPLACE INTO `drive_file` (`_id`,`name`,`size`,`uri`,`type`,`mimeType`,`createTime`,`lastModifyTime`,`lastBrowserTime`,`fileId`,`parentId`,`openType`,`source`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveFile value) {
        // Placeholder 1 is _id, 13 is source; index numbers are 1-based as SQLite requires.
        stmt.bindLong(1, value.getId());
        // Each nullable String column takes bindNull when the getter returns null, since binding a
        // null string directly is not allowed; non-null values are bound as text.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Numeric fields are bound as 64-bit integers, so no null check is needed for them.
        stmt.bindLong(3, value.getSize());
        if (value.getUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUri());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        stmt.bindLong(7, value.getCreateTime());
        stmt.bindLong(8, value.getLastModifyTime());
        stmt.bindLong(9, value.getLastBrowserTime());
        if (value.getFileId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFileId());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getParentId());
        }
        stmt.bindLong(12, value.getOpenType());
        if (value.getSource() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSource());
        }
      }
    };
    // handle returns how many rows the statement removed, 0 when no row has that _id.
    this.__deletionAdapterOfDriveFile = new EntityDeletionOrUpdateAdapter<DriveFile>(__db) {//删除
      @Override
      public String createQuery() {
        return "DELETE FROM `drive_file` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveFile value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // UPDATE OR REPLACE means that if the new values break a uniqueness constraint, SQLite removes
    // the conflicting row instead of failing the update.
    this.__updateAdapterOfDriveFile = new EntityDeletionOrUpdateAdapter<DriveFile>(__db) {//更新
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `drive_file` SET `_id` = ?,`name` = ?,`size` = ?,`uri` = ?,`type` = ?,`mimeType` = ?,`createTime` = ?,`lastModifyTime` = ?,`lastBrowserTime` = ?,`fileId` = ?,`parentId` = ?,`openType` = ?,`source` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveFile value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getSize());
        if (value.getUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUri());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        stmt.bindLong(7, value.getCreateTime());
        stmt.bindLong(8, value.getLastModifyTime());
        stmt.bindLong(9, value.getLastBrowserTime());
        if (value.getFileId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFileId());
        }
        if (value.getParentId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getParentId());
        }
        stmt.bindLong(12, value.getOpenType());
        if (value.getSource() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSource());
        }
        // Placeholder 14 is the WHERE key; because placeholder 1 binds the same id, the row is
        // located by its current _id and keeps it.
        stmt.bindLong(14, value.getId());
      }
    };
    // Removes only the rows that sit directly under one parent within one source; a NULL argument
    // matches nothing because SQL equality with NULL is never true.
    this.__preparedStmtOfDeleteBySourceAndParent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DRIVE_FILE WHERE source = ? AND parentId = ?";
      }
    };
    // Removes the row or rows with one fileId inside one source.
    this.__preparedStmtOfDeleteBySourceAndFileId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DRIVE_FILE WHERE source = ? AND fileId = ?";
      }
    };
    // The rename matches fileId alone, so rows with the same fileId in different sources are all
    // renamed together.
    this.__preparedStmtOfUpdateFileName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE DRIVE_FILE SET name = ? WHERE fileId = ?";
      }
    };
    // Clears every row of one source, whatever its parent.
    this.__preparedStmtOfDeleteBySource = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DRIVE_FILE WHERE source = ?";
      }
    };
  }

  // No type converters are needed because every column maps straight to a primitive or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Returns the number of rows removed; the work runs in its own transaction so the change is
  // committed only if handle returns without throwing.
  @Override
  public int delete(DriveFile driveFile) {
    // Room throws here if the caller is inside a suspending transaction, since this blocking call
    // would bypass it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __deletionAdapterOfDriveFile.handle(driveFile);
      // Marks the transaction for commit; without this line endTransaction would roll the delete
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on success and on exception alike, ending the transaction so the database is not left
      // locked.
      __db.endTransaction();
    }
  }

  // One transaction covers the whole list, so the deletions commit together or not at all; an
  // empty list deletes nothing and returns 0.
  @Override
  public int deleteAll(List<DriveFile> driveFiles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __deletionAdapterOfDriveFile.handleMultiple(driveFiles);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the row id SQLite assigned to the written row; with OR REPLACE that is the id of the
  // new row that took the place of any conflicting one.
  @Override
  public long insert(DriveFile driveFile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDriveFile.insertAndReturnId(driveFile);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns one row id per input entity in the same order, all written under a single transaction.
  @Override
  public List<Long> insertAll(List<DriveFile> folders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfDriveFile.insertAndReturnIdsList(folders);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many rows were changed, 0 when no row has the entity's _id.
  @Override
  public int update(DriveFile driveFile) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __updateAdapterOfDriveFile.handle(driveFile);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Applies every update in one transaction and returns the summed count of changed rows.
  @Override
  public int updateAll(List<DriveFile> driveFiles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _result = __updateAdapterOfDriveFile.handleMultiple(driveFiles);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every row of one source in no guaranteed order, or an empty list when none match.
  @Override
  public List<DriveFile> getAllBySource(String source) {
    // A null source is bound as NULL, and source = NULL is never true in SQL, so null yields an
    // empty list rather than the rows whose source is NULL.
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ?";
    // The query object comes from Room's pool, sized for one argument; the finally block must
    // release it so it can be reused.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly on the calling thread, with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once per query instead of once per row; a missing column
      // throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBrowserTime");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(_cursor, "openType");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      // The list is presized to the row count, so an empty result allocates an empty list and the
      // loop is skipped.
      final List<DriveFile> _result = new ArrayList<DriveFile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DriveFile _item;
        final long _tmpId;
        // _id is read as a long to keep the full row id range.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        // Text columns keep NULL as a Java null instead of an empty string, mirroring how the
        // adapters bind them.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpCreateTime;
        _tmpCreateTime = _cursor.getInt(_cursorIndexOfCreateTime);
        final int _tmpLastModifyTime;
        _tmpLastModifyTime = _cursor.getInt(_cursorIndexOfLastModifyTime);
        final int _tmpLastBrowserTime;
        _tmpLastBrowserTime = _cursor.getInt(_cursorIndexOfLastBrowserTime);
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        final int _tmpOpenType;
        _tmpOpenType = _cursor.getInt(_cursorIndexOfOpenType);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        // The arguments follow DriveFile's constructor order; two String arguments swapped here
        // would still compile but put values in the wrong fields.
        _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Same mapping as getAllBySource, but rows come newest lastModifyTime first; rows with equal
  // times have no fixed order between them.
  @Override
  public List<DriveFile> getAllBySourceSortedByModify(String source) {
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ? ORDER BY lastModifyTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBrowserTime");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(_cursor, "openType");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final List<DriveFile> _result = new ArrayList<DriveFile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DriveFile _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpCreateTime;
        _tmpCreateTime = _cursor.getInt(_cursorIndexOfCreateTime);
        final int _tmpLastModifyTime;
        _tmpLastModifyTime = _cursor.getInt(_cursorIndexOfLastModifyTime);
        final int _tmpLastBrowserTime;
        _tmpLastBrowserTime = _cursor.getInt(_cursorIndexOfLastBrowserTime);
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        final int _tmpOpenType;
        _tmpOpenType = _cursor.getInt(_cursorIndexOfOpenType);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the direct children of one parent in one source; both values must match, and a null
  // parent matches no row because NULL never equals anything.
  @Override
  public List<DriveFile> getChildrenBySourceAndParent(String source, String parent) {
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ? AND parentId = ?";
    // Two placeholders: 1 is the source and 2 is the parent id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (parent == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parent);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBrowserTime");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(_cursor, "openType");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final List<DriveFile> _result = new ArrayList<DriveFile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DriveFile _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpCreateTime;
        _tmpCreateTime = _cursor.getInt(_cursorIndexOfCreateTime);
        final int _tmpLastModifyTime;
        _tmpLastModifyTime = _cursor.getInt(_cursorIndexOfLastModifyTime);
        final int _tmpLastBrowserTime;
        _tmpLastBrowserTime = _cursor.getInt(_cursorIndexOfLastBrowserTime);
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        final int _tmpOpenType;
        _tmpOpenType = _cursor.getInt(_cursorIndexOfOpenType);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one page of a source's rows, newest lastModifyTime first; for example offset 40 and
  // limit 20 skip the first 40 rows and return rows 41 through 60, or fewer on the last page.
  @Override
  public List<DriveFile> getPagedBySource(String source, int offset, int limit) {
    // SQL places LIMIT before OFFSET, so placeholder 2 is the limit and 3 the offset, the reverse
    // of the method's parameter order.
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ? ORDER BY lastModifyTime DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    _argIndex = 2;
    // limit is bound ahead of offset to match those placeholder positions; swapping them would
    // turn offset 40, limit 20 into a page of 40 rows starting at row 21.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBrowserTime");
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(_cursor, "openType");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final List<DriveFile> _result = new ArrayList<DriveFile>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DriveFile _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final int _tmpCreateTime;
        _tmpCreateTime = _cursor.getInt(_cursorIndexOfCreateTime);
        final int _tmpLastModifyTime;
        _tmpLastModifyTime = _cursor.getInt(_cursorIndexOfLastModifyTime);
        final int _tmpLastBrowserTime;
        _tmpLastBrowserTime = _cursor.getInt(_cursorIndexOfLastBrowserTime);
        final String _tmpFileId;
        if (_cursor.isNull(_cursorIndexOfFileId)) {
          _tmpFileId = null;
        } else {
          _tmpFileId = _cursor.getString(_cursorIndexOfFileId);
        }
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        final int _tmpOpenType;
        _tmpOpenType = _cursor.getInt(_cursorIndexOfOpenType);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Builds a paging source for the children of one parent, sorted ascending by the column that
  // mode names.
  @Override
  public PagingSource getPagedChildrenAsc(String source, String parentId, String mode) {
    // lower(?) makes the column name match case-insensitively, so "Name" and "NAME" both sort by
    // name; a null or unknown mode leaves the CASE value NULL for every row, so no sort key
    // applies and the order is left to SQLite.
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ? AND parentId = ? ORDER BY CASE lower(?) WHEN '_id' THEN _id WHEN 'name' THEN name WHEN 'size' THEN size WHEN 'uri' THEN uri WHEN 'type' THEN type WHEN 'mimetype' THEN mimeType WHEN 'createtime' THEN createTime WHEN 'lastmodifytime' THEN lastModifyTime WHEN 'lastbrowsertime' THEN lastBrowserTime WHEN 'fileid' THEN fileId WHEN 'parentid' THEN parentId WHEN 'opentype' THEN openType WHEN 'source' THEN source END ASC";
    // Three placeholders: source, parent id, then the sort mode.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (parentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentId);
    }
    _argIndex = 3;
    if (mode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mode);
    }
    // The bound statement, the database and the table name go to FileQueryPagingSource, which owns
    // the statement from here on, so it is not released in this method.
    return new FileQueryPagingSource<DriveFile>(_statement, __db, "DRIVE_FILE") {
      @Override
      protected List<DriveFile> convertRows(Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
        final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(cursor, "uri");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
        final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
        final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastModifyTime");
        final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastBrowserTime");
        final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(cursor, "fileId");
        final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
        final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(cursor, "openType");
        final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
        final List<DriveFile> _result = new ArrayList<DriveFile>(cursor.getCount());
        // moveToNext starts from wherever the cursor is, so a cursor handed in past its first row
        // would skip those rows.
        while (cursor.moveToNext()) {
          final DriveFile _item;
          final long _tmpId;
          _tmpId = cursor.getLong(_cursorIndexOfId);
          final String _tmpName;
          if (cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = cursor.getString(_cursorIndexOfName);
          }
          final int _tmpSize;
          _tmpSize = cursor.getInt(_cursorIndexOfSize);
          final String _tmpUri;
          if (cursor.isNull(_cursorIndexOfUri)) {
            _tmpUri = null;
          } else {
            _tmpUri = cursor.getString(_cursorIndexOfUri);
          }
          final String _tmpType;
          if (cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = cursor.getString(_cursorIndexOfType);
          }
          final String _tmpMimeType;
          if (cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
          }
          final int _tmpCreateTime;
          _tmpCreateTime = cursor.getInt(_cursorIndexOfCreateTime);
          final int _tmpLastModifyTime;
          _tmpLastModifyTime = cursor.getInt(_cursorIndexOfLastModifyTime);
          final int _tmpLastBrowserTime;
          _tmpLastBrowserTime = cursor.getInt(_cursorIndexOfLastBrowserTime);
          final String _tmpFileId;
          if (cursor.isNull(_cursorIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = cursor.getString(_cursorIndexOfFileId);
          }
          final String _tmpParentId;
          if (cursor.isNull(_cursorIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = cursor.getString(_cursorIndexOfParentId);
          }
          final int _tmpOpenType;
          _tmpOpenType = cursor.getInt(_cursorIndexOfOpenType);
          final String _tmpSource;
          if (cursor.isNull(_cursorIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = cursor.getString(_cursorIndexOfSource);
          }
          _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Same query and mapping as getPagedChildrenAsc except the sort key runs DESC, so the same mode
  // yields the opposite key order.
  @Override
  public PagingSource getPagedChildrenDesc(String source, String parentId, String mode) {
    // Only the final keyword differs from the ascending query; the CASE branches must be kept
    // identical in both when a column is added or renamed.
    final String _sql = "SELECT * FROM DRIVE_FILE WHERE source = ? AND parentId = ? ORDER BY CASE lower(?) WHEN '_id' THEN _id WHEN 'name' THEN name WHEN 'size' THEN size WHEN 'uri' THEN uri WHEN 'type' THEN type WHEN 'mimetype' THEN mimeType WHEN 'createtime' THEN createTime WHEN 'lastmodifytime' THEN lastModifyTime WHEN 'lastbrowsertime' THEN lastBrowserTime WHEN 'fileid' THEN fileId WHEN 'parentid' THEN parentId WHEN 'opentype' THEN openType WHEN 'source' THEN source END DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (parentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentId);
    }
    _argIndex = 3;
    if (mode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mode);
    }
    return new FileQueryPagingSource<DriveFile>(_statement, __db, "DRIVE_FILE") {
      @Override
      protected List<DriveFile> convertRows(Cursor cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
        final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(cursor, "uri");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
        final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
        final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastModifyTime");
        final int _cursorIndexOfLastBrowserTime = CursorUtil.getColumnIndexOrThrow(cursor, "lastBrowserTime");
        final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(cursor, "fileId");
        final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(cursor, "parentId");
        final int _cursorIndexOfOpenType = CursorUtil.getColumnIndexOrThrow(cursor, "openType");
        final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
        final List<DriveFile> _result = new ArrayList<DriveFile>(cursor.getCount());
        while (cursor.moveToNext()) {
          final DriveFile _item;
          final long _tmpId;
          _tmpId = cursor.getLong(_cursorIndexOfId);
          final String _tmpName;
          if (cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = cursor.getString(_cursorIndexOfName);
          }
          final int _tmpSize;
          _tmpSize = cursor.getInt(_cursorIndexOfSize);
          final String _tmpUri;
          if (cursor.isNull(_cursorIndexOfUri)) {
            _tmpUri = null;
          } else {
            _tmpUri = cursor.getString(_cursorIndexOfUri);
          }
          final String _tmpType;
          if (cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = cursor.getString(_cursorIndexOfType);
          }
          final String _tmpMimeType;
          if (cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
          }
          final int _tmpCreateTime;
          _tmpCreateTime = cursor.getInt(_cursorIndexOfCreateTime);
          final int _tmpLastModifyTime;
          _tmpLastModifyTime = cursor.getInt(_cursorIndexOfLastModifyTime);
          final int _tmpLastBrowserTime;
          _tmpLastBrowserTime = cursor.getInt(_cursorIndexOfLastBrowserTime);
          final String _tmpFileId;
          if (cursor.isNull(_cursorIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = cursor.getString(_cursorIndexOfFileId);
          }
          final String _tmpParentId;
          if (cursor.isNull(_cursorIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = cursor.getString(_cursorIndexOfParentId);
          }
          final int _tmpOpenType;
          _tmpOpenType = cursor.getInt(_cursorIndexOfOpenType);
          final String _tmpSource;
          if (cursor.isNull(_cursorIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = cursor.getString(_cursorIndexOfSource);
          }
          _item = new DriveFile(_tmpId,_tmpName,_tmpSize,_tmpUri,_tmpType,_tmpMimeType,_tmpCreateTime,_tmpLastModifyTime,_tmpLastBrowserTime,_tmpFileId,_tmpParentId,_tmpOpenType,_tmpSource);
          _result.add(_item);
        }
        return _result;
      }
    };
  }

  // Deletes only direct children of the parent; rows further down whose parentId points at one of
  // those children stay in the table.
  @Override
  public void deleteBySourceAndParent(String source, String parentId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts and is released
    // only after the transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySourceAndParent.acquire();
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (parentId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, parentId);
    }
    __db.beginTransaction();
    try {
      // The number of deleted rows is discarded, so callers cannot tell whether anything matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySourceAndParent.release(_stmt);
    }
  }

  // Removes the row or rows with that fileId in that source; other sources holding the same fileId
  // are untouched.
  @Override
  public void deleteBySourceAndFileId(String source, String fileId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySourceAndFileId.acquire();
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    _argIndex = 2;
    if (fileId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySourceAndFileId.release(_stmt);
    }
  }

  // Returns how many rows were renamed: 0 when no row has the fileId, and more than 1 when the
  // same fileId is stored under several sources.
  @Override
  public int updateFileName(String fileId, String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileName.acquire();
    // name fills placeholder 1 and fileId placeholder 2, following the SQL text rather than the
    // method's parameter order.
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (fileId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileId);
    }
    __db.beginTransaction();
    try {
      // The row count is captured inside the transaction and returned only after commit and
      // release in the finally block.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFileName.release(_stmt);
    }
  }

  // Removes all rows of one source in one statement; a null source matches nothing.
  @Override
  public void deleteBySource(String source) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySource.acquire();
    int _argIndex = 1;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    // Acquire, bind, then transaction: the same order as the other shared-statement writes, with
    // release after endTransaction in finally.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySource.release(_stmt);
    }
  }
}
