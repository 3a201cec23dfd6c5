/*
 * Stores and reads ThirdAppFileData records in the third_app_file_data table of a Room database,
 * mapping the sixteen properties of each record to sixteen columns. Writes go through three entity
 * adapters (insert-or-replace, delete by _id and update by _id) and three shared delete
 * statements. Each write runs inside a transaction that commits only when the statement returns
 * normally. Reads fill a pooled query with arguments, walk the cursor column by column into new
 * ThirdAppFileData objects, and close the cursor and release the query on every path. All adapters
 * and statements share the one database handle given to the constructor, and every instance method
 * first asserts that no suspending transaction is open.
 */
package app.files;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.ThirdAppFileData;

/**
 * Implements ThirdAppFileDao on top of Room's statement helpers. The adapters and shared
 * statements built in the constructor are kept for the life of the instance and reused by every
 * call, so each write acquires them and releases them rather than compiling new SQL each time.
 */
@SuppressWarnings("unchecked")
public final class ThirdAppFileDaoImpl implements ThirdAppFileDao {
  /**
   * Database handle used to open transactions and run queries. Every adapter and shared statement
   * below is built against it, so all of them work on the same database and take part in the
   * transactions opened here.
   */
  public final RoomDatabase __db;

  /**
   * Writes a whole entity with INSERT OR REPLACE. If the new row clashes with an existing row on a
   * uniqueness constraint, SQLite removes the existing row and keeps the new one instead of
   * failing the insert.
   */
  public final EntityInsertionAdapter<ThirdAppFileData> __insertAdapter;

  /**
   * Deletes by the entity's _id alone; every other property of the object passed in is ignored.
   */
  public final EntityDeletionOrUpdateAdapter<ThirdAppFileData> __deleteAdapter;

  /**
   * Rewrites all sixteen columns of the row whose _id matches the entity's id, using UPDATE OR
   * REPLACE.
   */
  public final EntityDeletionOrUpdateAdapter<ThirdAppFileData> __updateAdapter;

  /**
   * Compiled DELETE keyed on name, package and source_name, used only by
   * deleteByNamePackageAndSource. Each use must acquire it, bind its three arguments, and release
   * it afterwards so the next caller can take it.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByNamePackageAndSource;

  /**
   * Compiled DELETE by _id for deleteById. Unlike the delete adapter, it takes a bare int instead
   * of a whole entity.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Compiled DELETE with no WHERE clause, used by deleteAll to empty the table.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds every adapter and shared statement against the given database. Each one only supplies
   * its SQL text and binding code at this point; the DAO methods below acquire and run them later.
   */
  public ThirdAppFileDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertionAdapter<ThirdAppFileData>(__db) {
      @Override
      public String createQuery() {
        // Placeholders are numbered 1 to 16 in the same order as the column list, so the bind
        // positions below must follow exactly this order. Adding or moving a column means changing
        // the column list, the VALUES count and the bind code together, plus the matching read
        // code in every query method.
        return "INSERT OR REPLACE INTO `third_app_file_data` (`_id`,`name`,`size`,`uid`,`package`,`pkg_version`,`source_type`,`source_name`,`source_activity`,`preview_activity`,`file_time`,`detect_time`,`meta_data`,`index_checksum`,`identification`,`parse_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThirdAppFileData value) {
        // When _id is declared as an INTEGER PRIMARY KEY, SQLite fills a NULL with a fresh row id,
        // and insertAndReturnId then hands back that new id.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // Each nullable property is tested before binding so that a null reaches the database as
        // SQL NULL and not as a string or a number.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // size is a boxed Long, like the id and file_time. Testing it for null first avoids the
        // NullPointerException that unboxing would throw inside bindLong.
        if (value.getSize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSize());
        }
        if (value.getUid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUid());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
        if (value.getPkgVersion() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPkgVersion());
        }
        // source_type is bound with no null test, as are detect_time, index_checksum and
        // parse_version at positions 12, 14 and 16. The read methods load these four columns as
        // primitives too, without an isNull check.
        stmt.bindLong(7, value.getSourceType());
        if (value.getSourceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSourceName());
        }
        if (value.getSourceActivity() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSourceActivity());
        }
        if (value.getPreviewActivity() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPreviewActivity());
        }
        if (value.getFileTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getFileTime());
        }
        stmt.bindLong(12, value.getDetectTime());
        if (value.getMetaData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMetaData());
        }
        stmt.bindLong(14, value.getIndexChecksum());
        // identification may be null, empty or filled. findUnidentified and findIdentified split
        // the rows on exactly that difference, so the value written here decides which of the two
        // lists a row appears in.
        if (value.getIdentification() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getIdentification());
        }
        // parse_version is the number that findBySourceActivityAndOlderParseVersion compares
        // against, so the value written here decides whether a row counts as older later.
        stmt.bindLong(16, value.getParseVersion());
      }
    };
    this.__deleteAdapter = new EntityDeletionOrUpdateAdapter<ThirdAppFileData>(__db) {
      @Override
      public String createQuery() {
        // The row is found by _id only. The statement has a single placeholder, so bind fills
        // position 1 and nothing else.
        return "DELETE FROM `third_app_file_data` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThirdAppFileData value) {
        // With a null id the clause becomes _id = NULL, which is never true in SQL. The delete
        // then affects no row, and handle counts 0 for this entity.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapter = new EntityDeletionOrUpdateAdapter<ThirdAppFileData>(__db) {
      @Override
      public String createQuery() {
        // Seventeen placeholders: 1 to 16 set the columns in the same order as the insert, and 17
        // selects the row. With OR REPLACE, if the new values clash with another row on a
        // uniqueness constraint, SQLite deletes that other row instead of aborting the update.
        return "UPDATE OR REPLACE `third_app_file_data` SET `_id` = ?,`name` = ?,`size` = ?,`uid` = ?,`package` = ?,`pkg_version` = ?,`source_type` = ?,`source_name` = ?,`source_activity` = ?,`preview_activity` = ?,`file_time` = ?,`detect_time` = ?,`meta_data` = ?,`index_checksum` = ?,`identification` = ?,`parse_version` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThirdAppFileData value) {
        // Position 1 writes _id with the same value that position 17 matches, so the updated row
        // keeps its key.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSize() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSize());
        }
        if (value.getUid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUid());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
        if (value.getPkgVersion() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPkgVersion());
        }
        stmt.bindLong(7, value.getSourceType());
        if (value.getSourceName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSourceName());
        }
        if (value.getSourceActivity() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSourceActivity());
        }
        if (value.getPreviewActivity() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPreviewActivity());
        }
        if (value.getFileTime() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getFileTime());
        }
        stmt.bindLong(12, value.getDetectTime());
        if (value.getMetaData() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMetaData());
        }
        stmt.bindLong(14, value.getIndexChecksum());
        if (value.getIdentification() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getIdentification());
        }
        stmt.bindLong(16, value.getParseVersion());
        // id for the WHERE clause
        if (value.getId() == null) {
          // An entity with no id cannot match any row here, so updating it changes nothing and the
          // adapter reports 0 for it instead of raising an error.
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getId());
        }
      }
    };
    // The SQL text is fixed. deleteByNamePackageAndSource binds the three values on each call
    // after acquiring the statement.
    this.__preparedStmtOfDeleteByNamePackageAndSource = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM third_app_file_data  WHERE name = ? AND package = ? AND source_name = ?";
        return _query;
      }
    };
    // Same effect as the delete adapter, but keyed on a raw int id instead of an entity.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM third_app_file_data  WHERE _id = ?";
        return _query;
      }
    };
    // With no WHERE clause, running this statement removes every row in the table, and
    // executeUpdateDelete reports how many rows were removed.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM third_app_file_data";
        return _query;
      }
    };
  }

  /**
   * Inserts one record in a transaction and returns the row id SQLite reports for the inserted
   * row, which is also the id of the replacing row when an older row was replaced.
   */
  @Override
  public long insertAndReturnId(final ThirdAppFileData thirdAppFileData) {
    // The assertion fails when a suspending transaction is open on this thread. It runs before
    // beginTransaction so that nothing has been started when it fails.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertAdapter.insertAndReturnId(thirdAppFileData);
      // Marking success before endTransaction is what makes the insert commit. If
      // insertAndReturnId throws, this line is skipped and endTransaction rolls the change back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row whose _id equals id, or null when there is none.
   */
  @Override
  public ThirdAppFileData findById(final int id) {
    // The ORDER BY only matters if several rows share the id; then the row with the largest
    // detect_time comes first and is returned, for example 200 before 100.
    final String _sql = "SELECT * FROM third_app_file_data WHERE _id = ? ORDER BY detect_time DESC";
    // The pooled query is sized for one bind argument. It is released in the finally block so the
    // pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The query reads straight from the database without copying the cursor and without a
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws when a name is absent from the result, so a table missing any of these sixteen
      // columns fails here rather than later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      final ThirdAppFileData _result;
      // Only the first row is read. moveToFirst returns false for an empty result, and that case
      // gives null.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId;
        // Nullable columns are tested with isNull before reading, so a NULL stays null in the
        // boxed local and is not turned into a number or text.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // _id is read with getInt into an Integer, the type the ThirdAppFileData constructor
          // takes for the id.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        // source_type goes straight into an int with no NULL test, matching the primitive bind on
        // insert.
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        // detect_time is read as a primitive long. It is also the sort key for every query here
        // except getAllByFileTime.
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        // Constructor arguments follow the table's column order, the same order used by the insert
        // bind. Where two neighbouring arguments have the same type, swapping them would compile
        // and silently put the values into the wrong properties.
        _result = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
      } else {
        // With no matching row the method returns null instead of throwing, so callers have to
        // check the result.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the query frees both resources even when a column
      // lookup or a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes the row with the given id and returns the number of rows removed, which is 0 when no
   * row has that id.
   */
  @Override
  public int deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction opens and released in the finally
    // block after endTransaction, so the compiled SQL goes back for reuse on every path.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE removed, and that number becomes
      // the method's result.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Looks up the most recently detected row that matches the file name, the package and the source
   * name together, and returns null when no row matches all three.
   */
  @Override
  public ThirdAppFileData findByNamePackageAndSource(final String filename,
      final String packageName, final String source) {
    // If several rows match the three values, sorting by detect_time DESC puts the newest first.
    // With detect_time values 100 and 250, the row with 250 is the one returned.
    final String _sql = "SELECT * FROM third_app_file_data WHERE name = ? AND package = ? AND source_name = ? ORDER BY detect_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL, and name = NULL is never true. Passing null for any of
    // the three values therefore returns null; it does not find rows whose column is NULL.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    _argIndex = 2;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 3;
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
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      final ThirdAppFileData _result;
      // As in findById, only the first row after sorting is turned into the result.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        _result = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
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
   * Deletes the row whose _id equals the id of file and returns the number of rows removed. The
   * result is 0 when the id is null or matches no row.
   */
  @Override
  public int deleteFile(final ThirdAppFileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity through the delete adapter, runs the statement once and returns
      // the number of rows it changed.
      final int _result = __deleteAdapter.handle(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Behaves exactly like insertAndReturnId: it uses the same insert adapter and the same
   * transaction steps, and returns the row id in the same way.
   */
  @Override
  public long insertFile(final ThirdAppFileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertAdapter.insertAndReturnId(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row with the values of file, matched by id, and returns the number of
   * rows changed, which is 0 when the id matches no row.
   */
  @Override
  public int updateFile(final ThirdAppFileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If handle throws, success is never marked and the update is rolled back by endTransaction.
      final int _result = __updateAdapter.handle(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same effect as updateFile. Both run the same update adapter inside their own transaction and
   * return the same count.
   */
  @Override
  public int updateFileRow(final ThirdAppFileData file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _result = __updateAdapter.handle(file);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row in the table, the newest file_time first.
   */
  @Override
  public List<ThirdAppFileData> getAllByFileTime() {
    // SQLite sorts NULL below any number, so under DESC the rows whose file_time is NULL come
    // last.
    final String _sql = "SELECT * FROM third_app_file_data ORDER BY file_time DESC";
    // The SQL has no placeholders, so the pooled query is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      // getCount sizes the list up front. An empty table gives an empty list, never null.
      final List<ThirdAppFileData> _result = new ArrayList<ThirdAppFileData>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once and returns
      // false after the last one.
      while(_cursor.moveToNext()) {
        final ThirdAppFileData _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        _item = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
        // Each row becomes a new ThirdAppFileData, and the list keeps the cursor's sort order.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes every row that matches all three values and returns how many rows were removed.
   */
  @Override
  public int deleteByNamePackageAndSource(final String filename, final String packageName,
      final String source) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNamePackageAndSource.acquire();
    int _argIndex = 1;
    // A null argument makes its comparison impossible to satisfy, so null for any of the three
    // values deletes nothing and the method returns 0.
    if (filename == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filename);
    }
    _argIndex = 2;
    if (packageName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, packageName);
    }
    _argIndex = 3;
    if (source == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, source);
    }
    // The arguments are bound before the transaction starts; only the statement's execution runs
    // inside it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after endTransaction even when the delete throws, so the compiled statement goes
      // back to its shared slot.
      __preparedStmtOfDeleteByNamePackageAndSource.release(_stmt);
    }
  }

  /**
   * Empties the table in one transaction and returns the number of rows deleted, which is 0 when
   * the table was already empty.
   */
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Lists the rows whose identification is missing, counting NULL and the empty string alike, with
   * the newest detect_time first.
   */
  @Override
  public List<ThirdAppFileData> findUnidentified() {
    // The IS NULL test is needed because identification = '' is not true for a NULL value. With
    // findIdentified's condition, every row falls into exactly one of the two lists.
    final String _sql = "SELECT * FROM third_app_file_data WHERE identification is null or identification = '' ORDER BY detect_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      final List<ThirdAppFileData> _result = new ArrayList<ThirdAppFileData>(_cursor.getCount());
      // Rows arrive in detect_time DESC order and are appended in that order.
      while(_cursor.moveToNext()) {
        final ThirdAppFileData _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        _item = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts every item in one transaction and returns their row ids in the order of the input
   * list. If any insert throws, the transaction is not marked successful and none of the rows are
   * kept.
   */
  @Override
  public List<Long> insertAllAndReturnIds(final List<ThirdAppFileData> thirdAppFileDatas) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnIdsList runs the same INSERT OR REPLACE for each item in turn, so the
      // returned list holds one id per input item.
      final List<Long> _result = __insertAdapter.insertAndReturnIdsList(thirdAppFileDatas);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each entity by its id in one transaction and returns the total number of rows removed.
   * An entity with a null or unknown id adds 0, so three entities of which one is unknown give 2.
   */
  @Override
  public int deleteFiles(final List<ThirdAppFileData> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple reuses the one compiled delete for every entity and adds up the rows each
      // run changes.
      final int _result = __deleteAdapter.handleMultiple(files);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the update adapter for every entity in one transaction and returns the total number of
   * rows changed. A failure partway through rolls back the earlier updates as well.
   */
  @Override
  public int updateFiles(final List<ThirdAppFileData> files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _result = __updateAdapter.handleMultiple(files);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Lists the rows from the given source_activity whose parse_version is strictly below
   * parseVersion, with the newest detect_time first.
   */
  @Override
  public List<ThirdAppFileData> findBySourceActivityAndOlderParseVersion(
      final String sourceActivity, final int parseVersion) {
    // The comparison is strict. With parseVersion 3, rows at 0, 1 or 2 are returned, but a row at
    // 3 is not.
    final String _sql = "SELECT * FROM third_app_file_data WHERE source_activity = ? AND parse_version < ? ORDER BY detect_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null sourceActivity binds NULL, and source_activity = NULL matches nothing, so the result
    // is an empty list.
    if (sourceActivity == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sourceActivity);
    }
    _argIndex = 2;
    // parseVersion widens to long for bindLong and is compared with the integer parse_version
    // column.
    _statement.bindLong(_argIndex, parseVersion);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      final List<ThirdAppFileData> _result = new ArrayList<ThirdAppFileData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ThirdAppFileData _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        _item = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists the rows whose identification holds a non-empty string, with the newest detect_time
   * first.
   */
  @Override
  public List<ThirdAppFileData> findIdentified() {
    // IS NOT NULL together with != '' makes this condition the exact opposite of
    // findUnidentified's, so the two lists never share a row and together cover the whole table.
    final String _sql = "SELECT * FROM third_app_file_data WHERE identification is not null AND identification != '' ORDER BY detect_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "package");
      final int _cursorIndexOfPkgVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg_version");
      final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "source_type");
      final int _cursorIndexOfSourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "source_name");
      final int _cursorIndexOfSourceActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "source_activity");
      final int _cursorIndexOfPreviewActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_activity");
      final int _cursorIndexOfFileTime = CursorUtil.getColumnIndexOrThrow(_cursor, "file_time");
      final int _cursorIndexOfDetectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "detect_time");
      final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
      final int _cursorIndexOfIndexChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "index_checksum");
      final int _cursorIndexOfIdentification = CursorUtil.getColumnIndexOrThrow(_cursor, "identification");
      final int _cursorIndexOfParseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "parse_version");
      final List<ThirdAppFileData> _result = new ArrayList<ThirdAppFileData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ThirdAppFileData _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpSize;
        if (_cursor.isNull(_cursorIndexOfSize)) {
          _tmpSize = null;
        } else {
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        }
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpPackage;
        if (_cursor.isNull(_cursorIndexOfPackage)) {
          _tmpPackage = null;
        } else {
          _tmpPackage = _cursor.getString(_cursorIndexOfPackage);
        }
        final String _tmpPkgVersion;
        if (_cursor.isNull(_cursorIndexOfPkgVersion)) {
          _tmpPkgVersion = null;
        } else {
          _tmpPkgVersion = _cursor.getString(_cursorIndexOfPkgVersion);
        }
        final int _tmpSourceType;
        _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        final String _tmpSourceName;
        if (_cursor.isNull(_cursorIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _cursor.getString(_cursorIndexOfSourceName);
        }
        final String _tmpSourceActivity;
        if (_cursor.isNull(_cursorIndexOfSourceActivity)) {
          _tmpSourceActivity = null;
        } else {
          _tmpSourceActivity = _cursor.getString(_cursorIndexOfSourceActivity);
        }
        final String _tmpPreviewActivity;
        if (_cursor.isNull(_cursorIndexOfPreviewActivity)) {
          _tmpPreviewActivity = null;
        } else {
          _tmpPreviewActivity = _cursor.getString(_cursorIndexOfPreviewActivity);
        }
        final Long _tmpFileTime;
        if (_cursor.isNull(_cursorIndexOfFileTime)) {
          _tmpFileTime = null;
        } else {
          _tmpFileTime = _cursor.getLong(_cursorIndexOfFileTime);
        }
        final long _tmpDetectTime;
        _tmpDetectTime = _cursor.getLong(_cursorIndexOfDetectTime);
        final String _tmpMetaData;
        if (_cursor.isNull(_cursorIndexOfMetaData)) {
          _tmpMetaData = null;
        } else {
          _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
        }
        final long _tmpIndexChecksum;
        _tmpIndexChecksum = _cursor.getLong(_cursorIndexOfIndexChecksum);
        final String _tmpIdentification;
        if (_cursor.isNull(_cursorIndexOfIdentification)) {
          _tmpIdentification = null;
        } else {
          _tmpIdentification = _cursor.getString(_cursorIndexOfIdentification);
        }
        final int _tmpParseVersion;
        _tmpParseVersion = _cursor.getInt(_cursorIndexOfParseVersion);
        _item = new ThirdAppFileData(_tmpId,_tmpName,_tmpSize,_tmpUid,_tmpPackage,_tmpPkgVersion,_tmpSourceType,_tmpSourceName,_tmpSourceActivity,_tmpPreviewActivity,_tmpFileTime,_tmpDetectTime,_tmpMetaData,_tmpIndexChecksum,_tmpIdentification,_tmpParseVersion);
        _result.add(_item);
      }
      // The list is empty when every row's identification is NULL or empty.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because each column is bound and
   * read directly as a long, an int or a string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
