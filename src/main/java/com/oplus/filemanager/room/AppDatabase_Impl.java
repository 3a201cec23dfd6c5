/*
 * Sets up the Room database behind AppDatabase. CREATE holds the schema SQL, TABLES the table
 * names used for dropping, clearing and change tracking, and createOpenHelper wires them into a
 * RoomOpenHelper at version 8. Opening turns on foreign keys and starts the invalidation tracker
 * before builder callbacks run. Each DAO getter goes through dao(), which builds one instance per
 * DAO interface on first use and returns that same instance afterwards, all bound to this
 * database.
 */
package com.oplus.filemanager.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.drive.dao.DriveFileDao;
import app.drive.dao.DriveFileDaoImpl;
import app.filelabel.FileLabelDao;
import app.filelabel.FileLabelDao2;
import app.filelabel.FileLabelDaoImpl;
import app.filelabel.FileLabelLookup;
import app.filelabel.FileLabelLookupImpl;
import app.filelabel.FileLabelMappingDaoImpl;
import app.files.ThirdAppFileDao;
import app.files.ThirdAppFileDaoImpl;
import app.recent.dao.RecentFileDao;
import app.recent.dao.RecentFileDaoImpl;
import app.selronor.FileTimeDao;
import app.selronor.SelroNorDao_Impl;
import app.shortcut.recycle.ShortcutFolderDao;
import app.shortcut.recycle.ShortcutFolderDaoImpl;
import app.shortcut.recycle.ShortcutFolderRecycleDao;
import app.shortcut.recycle.ShortcutFolderRecycleDaoImpl;
import filemanager.search.SearchHistoryDao;
import filemanager.search.SearchHistoryDaoImpl;
import preview.PreviewDataDao;
import preview.PreviewDataDaoImpl;

import java.util.HashMap;

/**
 * AppDatabase as Room's annotation processor would build it (the processor isn't run here): schema
 * version 8, a new database made with the tables the migrations make, and one DAO of each kind.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Every table that CREATE makes, in the same order. The index is not listed because SQLite
     * drops it along with its table. A table added to CREATE but not here would be missed by
     * dropAllTables, clearAllTables and the invalidation tracker.
     */
    private static final String[] TABLES = {"search_history", "search_filter", "recent_files", "file_label",
            "file_label_mapping", "file_label_mapping_recycle", "preview_data", "file_open_time", "drive_file",
            "third_app_file_data", "shortcut_folder", "shortcut_folder_mapping_recycle"};

    /**
     * Run in order by createAllTables: 13 statements, the 12 tables plus one unique index, which
     * must come after third_app_file_data because CREATE INDEX needs its table to exist. The
     * file_label_mapping and file_label_mapping_recycle rows go when their label in file_label is
     * deleted, through ON DELETE CASCADE, which SQLite applies only while foreign keys are on (see
     * onOpen).
     */
    private static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS  search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,search_content TEXT UNIQUE,search_time INTEGER,extend TEXT)",
            "CREATE TABLE IF NOT EXISTS  search_filter (_id INTEGER PRIMARY KEY AUTOINCREMENT,filter_id INTEGER UNIQUE,filter_value INTEGER,filter_desc VARCHAR,extend TEXT)",
            "CREATE TABLE IF NOT EXISTS  recent_files (id INTEGER PRIMARY KEY AUTOINCREMENT,absolute_path TEXT,relative_path TEXT,another_name TEXT,display_name TEXT,last_modified TEXT,parent_date TEXT,size TEXT,type INTEGER,volume_name TEXT)",
            "CREATE TABLE IF NOT EXISTS file_label (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, view_count INTEGER NOT NULL, use_count INTEGER NOT NULL, pin_timestamp INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, last_used_time INTEGER NOT NULL);",
            "CREATE TABLE IF NOT EXISTS file_label_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, label_id INTEGER NOT NULL, file_path TEXT NOT NULL, local_type INTEGER NOT NULL, mime_type TEXT NOT NULL, media_duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, visible INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, FOREIGN KEY(label_id) REFERENCES file_label(_id) ON UPDATE NO ACTION ON DELETE CASCADE);",
            "CREATE TABLE IF NOT EXISTS file_label_mapping_recycle (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, label_id INTEGER NOT NULL, file_path TEXT NOT NULL, local_type INTEGER NOT NULL, mime_type TEXT NOT NULL, media_duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, delete_file_path TEXT NOT NULL, visible INTEGER NOT NULL, temp1 TEXT , temp2 TEXT, FOREIGN KEY(label_id) REFERENCES file_label(_id) ON UPDATE NO ACTION ON DELETE CASCADE);",
            "CREATE TABLE IF NOT EXISTS preview_data (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, file_path TEXT NOT NULL, task_Id TEXT, status INTEGER NOT NULL, error_code INTEGER NOT NULL, upload_progress INTEGER NOT NULL, convert_progress INTEGER NOT NULL, convert_url TEXT, convert_map TEXT, converted_time INTEGER, download_progress INTEGER NOT NULL, save_path TEXT, temp1 TEXT, temp2 TEXT);",
            "CREATE TABLE IF NOT EXISTS file_open_time (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT NOT NULL, file_open_time INTEGER NOT NULL, file_create_time INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, temp3 TEXT, temp4 TEXT, temp5 TEXT);",
            "CREATE TABLE IF NOT EXISTS drive_file (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, size INTEGER NOT NULL,uri TEXT NOT NULL, type TEXT NOT NULL, mimeType TEXT, createTime INTEGER NOT NULL, lastModifyTime INTEGER NOT NULL, lastBrowserTime INTEGER NOT NULL, fileId TEXT NOT NULL, parentId TEXT NOT NULL, openType INTEGER NOT NULL, source TEXT NOT NULL);",
            "CREATE TABLE IF NOT EXISTS third_app_file_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL, size INTEGER, uid TEXT, package TEXT NOT NULL, pkg_version TEXT, source_type INTEGER NOT NULL, source_name TEXT NOT NULL, source_activity TEXT NOT NULL, preview_activity TEXT NOT NULL, file_time INTEGER, detect_time INTEGER NOT NULL, meta_data TEXT NOT NULL, index_checksum INTEGER NOT NULL, identification TEXT, parse_version INTEGER NOT NULL);",
            "CREATE UNIQUE INDEX index_name_sourcename_package ON third_app_file_data (name, package, source_name)",
            "CREATE TABLE IF NOT EXISTS shortcut_folder (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, path TEXT NOT NULL, open_count INTEGER NOT NULL, open_time INTEGER NOT NULL, modify_time INTEGER NOT NULL, temp1 TEXT, temp2 TEXT);",
            "CREATE TABLE IF NOT EXISTS shortcut_folder_mapping_recycle (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, file_path TEXT NOT NULL, delete_file_path TEXT, local_type INTEGER NOT NULL, mime_type TEXT NOT NULL, temp1 TEXT, temp2 TEXT);"
    };

    /**
     * Written into room_master_table on creation and passed to RoomOpenHelper as both the identity
     * and the legacy hash. On open, Room compares the stored value with these and throws if it
     * matches neither.
     */
    private static final String IDENTITY_HASH = "app_database_v8";

    /**
     * Cache for dao(), keyed by DAO interface and guarded by dao()'s synchronized.
     */
    private final HashMap<Class<?>, Object> daos = new HashMap<>();

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 8 is the schema version. Opening an older database runs the configured migrations, and
        // where Room falls back to rebuilding it calls dropAllTables and then createAllTables
        // below.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (String sql : CREATE) {
                    db.execSQL(sql);
                }
                // Room's bookkeeping table; the fixed id 42 makes INSERT OR REPLACE keep a single
                // row.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Callbacks added on the database builder, if any, run after all tables exist.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback c : mCallbacks) {
                        c.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set first so the tracker and the callbacks below can reach the open
                // database.
                mDatabase = db;
                // SQLite leaves foreign key enforcement off on each connection by default, so
                // without this the ON DELETE CASCADE rules in CREATE would not act.
                db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback c : mCallbacks) {
                        c.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Returns valid with no message, whatever tables the file holds.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The open helper comes from the factory in the builder's configuration, named after the
        // database file, with the Room helper above as its callback.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks the TABLES names for change notifications; the two empty maps give no shadow
        // tables and no views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), TABLES);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // One transaction: if any DELETE throws, setTransactionSuccessful is skipped and
        // endTransaction rolls every table back. Because file_label is emptied before the two
        // mapping tables, their rows also go by cascade.
        beginTransaction();
        try {
            for (String table : TABLES) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T dao(Class<T> type, java.util.function.Function<RoomDatabase, T> create) {
        Object dao = daos.get(type);
        if (dao == null) {
            dao = create.apply(this);
            daos.put(type, dao);
        }
        return (T) dao;
    }

    /**
     * Each getter passes its own DAO interface as the key, so the eleven getters keep eleven
     * separate instances.
     */
    @Override
    public RecentFileDao getRecentFilesDao() {
        return dao(RecentFileDao.class, RecentFileDaoImpl::new);
    }

    @Override
    public FileLabelDao getFileLabelDao() {
        return dao(FileLabelDao.class, FileLabelDaoImpl::new);
    }

    @Override
    public FileLabelDao2 getFileLabelMappingDao() {
        return dao(FileLabelDao2.class, FileLabelMappingDaoImpl::new);
    }

    @Override
    public FileLabelLookup getFileLabelMappingRecycleDao() {
        return dao(FileLabelLookup.class, FileLabelLookupImpl::new);
    }

    @Override
    public PreviewDataDao getPreviewDataDao() {
        return dao(PreviewDataDao.class, PreviewDataDaoImpl::new);
    }

    @Override
    public FileTimeDao getSelroNorDao() {
        return dao(FileTimeDao.class, SelroNorDao_Impl::new);
    }

    @Override
    public DriveFileDao getDriveFileDao() {
        return dao(DriveFileDao.class, DriveFileDaoImpl::new);
    }

    @Override
    public ThirdAppFileDao getThirdAppFileDao() {
        return dao(ThirdAppFileDao.class, ThirdAppFileDaoImpl::new);
    }

    @Override
    public ShortcutFolderDao getShortcutFolderDao() {
        return dao(ShortcutFolderDao.class, ShortcutFolderDaoImpl::new);
    }

    @Override
    public ShortcutFolderRecycleDao getShortcutFolderRecycleDao() {
        return dao(ShortcutFolderRecycleDao.class, ShortcutFolderRecycleDaoImpl::new);
    }

    @Override
    public SearchHistoryDao getSearchHistoryDao() {
        return dao(SearchHistoryDao.class, SearchHistoryDaoImpl::new);
    }
}
