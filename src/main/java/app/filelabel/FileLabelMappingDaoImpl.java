/*
 * Room data access for the file_label_mapping table, with all work running on one shared
 * RoomDatabase. The constructor builds four reusable statement holders: an insert-or-replace
 * adapter, a delete-by-id adapter, an update-by-id adapter and a delete by label and path. Each
 * write method runs its adapter or statement inside a transaction that is committed only if no
 * exception is thrown. Each row-returning read follows the same steps. It acquires a pooled query,
 * binds its arguments and resolves the column indexes once. It then turns every cursor row into a
 * FileLabelMapping and, in a finally block, closes the cursor and releases the query.
 */
package app.filelabel;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.FileLabelMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"deprecation"})
public final class FileLabelMappingDaoImpl implements FileLabelDao2 {
  // Database that runs every statement and query in this class and provides the transactions that
  // wrap the writes.
  public final RoomDatabase __db;

  // Built once in the constructor and reused by insert and insertAll; its SQL replaces any row
  // that conflicts with the new one.
  public final EntityInsertionAdapter<FileLabelMapping> __insertionAdapterOfFileLabelMapping;

  // Deletes rows by `_id` only; delete and deleteAll share it.
  public final EntityDeletionOrUpdateAdapter<FileLabelMapping> __deletionAdapterOfFileLabelMapping;

  // Rewrites every column of the row whose `_id` matches; update and updateAll share it.
  public final EntityDeletionOrUpdateAdapter<FileLabelMapping> __updateAdapterOfFileLabelMapping;

  // Reused holder for the delete by label_id and file_path that rename runs; each acquire must be
  // matched by a release.
  public final SharedSQLiteStatement __preparedStmtOfDeleteByLabelAndPathQuery;

  // Only defines the SQL and the binding for each holder here; Room compiles a statement when it
  // is first acquired and reuses it afterwards.
  public FileLabelMappingDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileLabelMapping = new EntityInsertionAdapter<FileLabelMapping>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid; for example,
        // id 0 creates a new row, while id 7 replaces the existing row 7. OR REPLACE deletes any
        // row that conflicts with the new one before inserting it.
        return "INSERT OR REPLACE INTO `file_label_mapping` (`_id`,`label_id`,`file_path`,`local_type`,`mime_type`,`media_duration`,`timestamp`,`visible`,`temp1`,`temp2`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileLabelMapping entity) {
        // Placeholder positions 1 to 10 must follow the column order in the INSERT; changing one
        // without the other would write values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLabelId());
        // The nullable text fields (file path, mime type, temp1, temp2) are bound as SQL NULL when
        // null, because bindString rejects null.
        if (entity.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFilePath());
        }
        statement.bindLong(4, entity.getLocalType());
        if (entity.getMimeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMimeType());
        }
        statement.bindLong(6, entity.getMediaDuration());
        statement.bindLong(7, entity.getTimestamp());
        statement.bindLong(8, entity.getVisible());
        if (entity.getTemp1() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTemp1());
        }
        if (entity.getTemp2() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTemp2());
        }
      }
    };
    this.__deletionAdapterOfFileLabelMapping = new EntityDeletionOrUpdateAdapter<FileLabelMapping>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on the primary key alone, so the entity's other fields have no effect on which
        // row is deleted.
        return "DELETE FROM `file_label_mapping` WHERE `_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileLabelMapping entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfFileLabelMapping = new EntityDeletionOrUpdateAdapter<FileLabelMapping>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets `_id` to the value it already has, because positions 1 and 11 are both bound from
        // getId. OR REPLACE removes any other row that would conflict with the new values instead
        // of failing the update.
        return "UPDATE OR REPLACE `file_label_mapping` SET `_id` = ?,`label_id` = ?,`file_path` = ?,`local_type` = ?,`mime_type` = ?,`media_duration` = ?,`timestamp` = ?,`visible` = ?,`temp1` = ?,`temp2` = ? WHERE `_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileLabelMapping entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getLabelId());
        if (entity.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFilePath());
        }
        statement.bindLong(4, entity.getLocalType());
        if (entity.getMimeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMimeType());
        }
        statement.bindLong(6, entity.getMediaDuration());
        statement.bindLong(7, entity.getTimestamp());
        statement.bindLong(8, entity.getVisible());
        if (entity.getTemp1() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getTemp1());
        }
        if (entity.getTemp2() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTemp2());
        }
        // Bound last to match the WHERE placeholder. An entity whose id has no row updates
        // nothing, and its count is 0.
        statement.bindLong(11, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteByLabelAndPathQuery = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // SQLite treats table names case-insensitively, so the uppercase FILE_LABEL_MAPPING names
        // the same table as the other statements.
        final String _query = "DELETE FROM FILE_LABEL_MAPPING WHERE label_id = ? AND file_path = ?";
        return _query;
      }
    };
  }

  @NonNull
  public static List<?> getEmptyList() {
    return Collections.emptyList();
  }

  @Override
  public long insert(@NonNull final FileLabelMapping mapping) {
    // Room's guard that throws if this blocking call is made while a suspending transaction is
    // open.
    __db.assertNotSuspendingTransaction();
    // The insert commits only when setTransactionSuccessful runs. If insertAndReturnId throws,
    // endTransaction in finally rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row; for an entity with id 0 this is the id SQLite just
      // assigned.
      final long _result = __insertionAdapterOfFileLabelMapping.insertAndReturnId(mapping);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(@NonNull final FileLabelMapping mapping) {
    int _result;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted: 1 when a row with this id exists, otherwise 0.
      _result = __deletionAdapterOfFileLabelMapping.handle(mapping);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(@NonNull final FileLabelMapping mapping) {
    int _result;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows rewritten, which is 0 when no row has the entity's id.
      _result = __updateAdapterOfFileLabelMapping.handle(mapping);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> getAll() {
    // No WHERE or ORDER BY clause, so every row comes back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM file_label_mapping";
    // Takes a pooled query object sized for zero arguments; the release in finally returns it to
    // the pool for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal, so the rows are
    // read straight from the open cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a missing column throws here instead
      // of yielding bad rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      // Presizes the list to the row count so adding rows never has to grow it.
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        // Checks for NULL first because getString on a NULL column cannot be relied on to return
        // null.
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        // Argument order must match the FileLabelMapping constructor: id, label, path, local type,
        // mime type, duration, timestamp, visible, temp1, temp2.
        _item = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor before releasing the query object, on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> findAllByPrefix(@Nullable final String filePath) {
    // Uses exact equality on file_path rather than a prefix match. A null argument returns an
    // empty list, since `= NULL` is never true in SQL.
    final String _sql = "SELECT * FROM file_label_mapping WHERE file_path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path is bound as SQL NULL because bindString does not accept null.
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _item = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> searchByKeyword(@Nullable final String keyword) {
    // Appends '%' to the argument, so "/sdcard/DCIM" matches "/sdcard/DCIM/a.jpg". SQLite LIKE
    // ignores ASCII case by default, and any '%' or '_' in the keyword acts as a wildcard. A null
    // keyword makes the whole pattern NULL, so no rows match.
    final String _sql = "SELECT * FROM file_label_mapping WHERE file_path LIKE ? || '%' ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor holds only paths that start with the keyword, read in scan order with no sorting.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _item = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> getPage(final long groupId, final int limit) {
    // Returns the newest rows of one label first. With limit 20 and 50 matching rows, only the 20
    // with the largest timestamps are returned. SQLite treats a negative LIMIT as no limit, and a
    // limit of 0 returns nothing.
    final String _sql = "SELECT * FROM file_label_mapping WHERE label_id = ? ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // groupId fills position 1 (label_id) and limit fills position 2; swapping them would filter
    // by the limit value.
    _statement.bindLong(_argIndex, groupId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      // At most `limit` rows are added, because the LIMIT clause caps the cursor itself.
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _item = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> findByGroupId(final long groupId) {
    // Same filter and newest-first order as getPage but with no cap, so every row of the label is
    // returned.
    final String _sql = "SELECT * FROM file_label_mapping WHERE label_id = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _item = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public FileLabelMapping findByIdAndName(final long groupId, @Nullable final String name) {
    // Matches label and exact path together; a null name matches no row because `= NULL` is never
    // true.
    final String _sql = "SELECT * FROM file_label_mapping WHERE label_id = ? AND file_path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final FileLabelMapping _result;
      // Only the first row is read. Without ORDER BY, which row comes first is unspecified when
      // several match, and no match yields null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _result = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
      } else {
        // The result is null rather than an exception when the cursor is empty, which is why the
        // method is marked @Nullable.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<Long> insertAll(@NonNull final List<FileLabelMapping> mappings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts the entities in list order and returns one rowid per entity in the same order. All
      // the inserts share one transaction, so a failure rolls every one of them back.
      final List<Long> _result = __insertionAdapterOfFileLabelMapping.insertAndReturnIdsList(mappings);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll(@NonNull final List<FileLabelMapping> mappings) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity and sums the counts; for example, three
      // entities of which one id is missing give 2.
      _total +=__deletionAdapterOfFileLabelMapping.handleMultiple(mappings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(@NonNull final List<FileLabelMapping> mappings) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Sums the update counts of all entities, all committed together or rolled back together.
      _total +=__updateAdapterOfFileLabelMapping.handleMultiple(mappings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<FileLabelMapping> getAllByNames(@NonNull final List<String> filePaths) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built per call because its placeholder count depends on the input; three
    // paths produce "IN (?,?,?)".
    _stringBuilder.append("SELECT * FROM file_label_mapping WHERE file_path IN (");
    final int _inputSize = filePaths.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The pooled query must be sized to the number of placeholders, one per path, with no other
    // arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Paths are bound from position 1 in list order. A null entry is bound as NULL, which never
    // matches in an IN list.
    for (String _item : filePaths) {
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
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "label_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfLocalType = CursorUtil.getColumnIndexOrThrow(_cursor, "local_type");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfMediaDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "media_duration");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
      final int _cursorIndexOfTemp1 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp1");
      final int _cursorIndexOfTemp2 = CursorUtil.getColumnIndexOrThrow(_cursor, "temp2");
      final List<FileLabelMapping> _result = new ArrayList<FileLabelMapping>(_cursor.getCount());
      // A row appears once no matter how many times its path repeats in the input, since IN tests
      // membership.
      while (_cursor.moveToNext()) {
        final FileLabelMapping _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLabelId;
        _tmpLabelId = _cursor.getLong(_cursorIndexOfLabelId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        final int _tmpLocalType;
        _tmpLocalType = _cursor.getInt(_cursorIndexOfLocalType);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        final long _tmpMediaDuration;
        _tmpMediaDuration = _cursor.getLong(_cursorIndexOfMediaDuration);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmpVisible;
        _tmpVisible = _cursor.getInt(_cursorIndexOfVisible);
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
        _item_1 = new FileLabelMapping(_tmpId,_tmpLabelId,_tmpFilePath,_tmpLocalType,_tmpMimeType,_tmpMediaDuration,_tmpTimestamp,_tmpVisible,_tmpTemp1,_tmpTemp2);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<String> filterNames(final long groupId, @NonNull final List<String> names) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only file_path is selected, so each result row has a single column at index 0.
    _stringBuilder.append("SELECT file_path FROM file_label_mapping WHERE label_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND file_path IN (");
    final int _inputSize = names.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One extra argument for label_id ahead of the path placeholders; with two names the count is
    // 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // label_id takes position 1, so the names start at position 2; for example, names [a, b] bind
    // to positions 2 and 3.
    _statement.bindLong(_argIndex, groupId);
    _argIndex = 2;
    for (String _item : names) {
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
      // Returns the paths from the input that have a row under this label. A path that has several
      // matching rows appears once for each of them.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item_1;
        // Reads column 0 directly because the SELECT names only file_path; no index lookup by name
        // is needed.
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getString(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAllNamed(@NonNull final List<String> names) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // A fresh statement is compiled each call because the number of placeholders follows the list
    // size, so the shared holders cannot be reused here.
    _stringBuilder.append("DELETE FROM file_label_mapping WHERE file_path IN (");
    StringUtil.appendPlaceholders(_stringBuilder, names.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binds every path before the transaction starts, from position 1 in list order; null entries
    // delete nothing.
    for (String _item : names) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The delete runs inside a transaction, so an exception from executeUpdateDelete rolls back
    // every removal in this call.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void rename(final long groupId, @Nullable final String name) {
    __db.assertNotSuspendingTransaction();
    // Runs the shared DELETE on label_id and file_path, which removes matching rows rather than
    // changing any value. A null name deletes nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLabelAndPathQuery.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, groupId);
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    // The transaction begins only after binding, and commits only if executeUpdateDelete returns
    // normally.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releases the statement in finally so later calls can acquire it again, even if the delete
      // threw.
      __preparedStmtOfDeleteByLabelAndPathQuery.release(_stmt);
    }
  }
}
