/*
 * Defines the app's main Room database, a process-wide singleton stored in the file
 * internal_filemanager.db, together with the schema steps that bring older copies of it up to
 * date. getInstance builds it once. buildDatabase registers a creation callback and the migrations
 * from version 1 upward, and Room runs those steps in order when it opens an older file. A newly
 * created database and one upgraded through step 2 to 3 are both seeded by insertDefaultLabels.
 * That method writes four default labels and then links the paths from TimePathList to the first
 * one. The abstract getters hand out the DAOs for the tables.
 */
package com.oplus.filemanager.room

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.MediaDurationUtil
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import app.drive.dao.DriveFileDao
import app.filelist.FileItem2
import app.selronor.FileTimeDao
import app.filelabel.FileLabelDao
import app.filelabel.FileLabelDao2
import app.filelabel.FileLabelLookup
import app.fileinfo.DestPathHolder
import preview.PreviewDataDao
import app.recent.dao.RecentFileDao
import filemanager.search.SearchHistoryDao
import app.shortcut.recycle.ShortcutFolderDao
import app.shortcut.recycle.ShortcutFolderRecycleDao
import app.files.ThirdAppFileDao
import timepath.TimePathList

/**
 * Room generates the concrete subclass, so callers never construct it themselves and go through
 * getInstance to share one instance.
 */
abstract class AppDatabase : RoomDatabase() {

    companion object {
        const val TAG = "AppDatabase"

        /**
         * Volatile so that a thread reading a non-null INSTANCE outside the lock sees a fully
         * built database, which the unlocked first check in getInstance relies on.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the fast path returns the cached instance without locking. On a
         * miss, the second check inside synchronized stops two threads that both saw null from
         * building two databases. The application context is stored so that the singleton does not
         * keep an Activity alive.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }

        private val MIGRATION_0_1 = object : Migration(0, 1) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val recentFileTable =
                    "CREATE TABLE IF NOT EXISTS  search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,search_content TEXT UNIQUE,search_time INTEGER,extend TEXT)"
                database.execSQL(recentFileTable)

                val fileFilterTable =
                    "CREATE TABLE IF NOT EXISTS  search_filter (_id INTEGER PRIMARY KEY AUTOINCREMENT,filter_id INTEGER UNIQUE,filter_value INTEGER,filter_desc VARCHAR,extend TEXT)"
                database.execSQL(fileFilterTable)
            }
        }

        /**
         * Room checks migrated tables against its entity definitions when it opens the database,
         * so the column names and types written here have to match the entity exactly.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val recentFileTable =
                    "CREATE TABLE IF NOT EXISTS  recent_files (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "absolute_path TEXT," +
                        "relative_path TEXT," +
                        "another_name TEXT," +
                        "display_name TEXT," +
                        "last_modified TEXT," +
                        "parent_date TEXT," +
                        "size TEXT," +
                        "type INTEGER," +
                        "volume_name TEXT)"
                database.execSQL(recentFileTable)
            }
        }

        @Suppress("MagicNumber")
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val fileLabelTable =
                    "CREATE TABLE IF NOT EXISTS file_label (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, view_count INTEGER NOT NULL, use_count INTEGER NOT NULL, pin_timestamp INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, last_used_time INTEGER NOT NULL);"
                database.execSQL(fileLabelTable)

                // label_id references file_label with ON DELETE CASCADE, so where SQLite enforces
                // foreign keys, deleting a label also deletes every mapping row that points to it.
                val fileLabelMappingTable =
                    "CREATE TABLE IF NOT EXISTS file_label_mapping (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, label_id INTEGER NOT NULL, file_path TEXT NOT NULL, local_type INTEGER NOT NULL, mime_type TEXT NOT NULL, media_duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, visible INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, FOREIGN KEY(label_id) REFERENCES file_label(_id) ON UPDATE NO ACTION ON DELETE CASCADE);"
                database.execSQL(fileLabelMappingTable)

                // This table has the same columns as file_label_mapping plus delete_file_path, and
                // the same cascade from file_label.
                val fileLabelMappingRecycleTable =
                    "CREATE TABLE IF NOT EXISTS file_label_mapping_recycle (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, label_id INTEGER NOT NULL, file_path TEXT NOT NULL, local_type INTEGER NOT NULL, mime_type TEXT NOT NULL, media_duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, delete_file_path TEXT NOT NULL, visible INTEGER NOT NULL, temp1 TEXT , temp2 TEXT, FOREIGN KEY(label_id) REFERENCES file_label(_id) ON UPDATE NO ACTION ON DELETE CASCADE);"
                database.execSQL(fileLabelMappingRecycleTable)

                // An upgraded database reaches this step without onCreate ever running, so the
                // default labels are seeded here as well as in the creation callback.
                insertDefaultLabels(database)
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val table =
                    "CREATE TABLE IF NOT EXISTS preview_data (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, file_path TEXT NOT NULL, task_Id TEXT, status INTEGER NOT NULL, error_code INTEGER NOT NULL, upload_progress INTEGER NOT NULL, convert_progress INTEGER NOT NULL, convert_url TEXT, convert_map TEXT, converted_time INTEGER, download_progress INTEGER NOT NULL, save_path TEXT, temp1 TEXT, temp2 TEXT);"
                database.execSQL(table)
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The SQL for this step is supplied by the file open time module, if it is available
                val selroNor = Injector.injectFactory<ISelroNor>()
                // When no module is injected or it returns null, the step runs no SQL, and Room
                // still treats the upgrade to version 5 as done.
                selroNor?.getLastOpenedPath()?.let { database.execSQL(it) }
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only _id is constrained to be unique here, so nothing at the table level stops
                // two rows from sharing the same fileId.
                val table =
                    "CREATE TABLE IF NOT EXISTS drive_file (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "name TEXT NOT NULL, " +
                        "size INTEGER NOT NULL," +
                        "uri TEXT NOT NULL, " +
                        "type TEXT NOT NULL, " +
                        "mimeType TEXT, " +
                        "createTime INTEGER NOT NULL, " +
                        "lastModifyTime INTEGER NOT NULL, " +
                        "lastBrowserTime INTEGER NOT NULL, " +
                        "fileId TEXT NOT NULL, " +
                        "parentId TEXT NOT NULL, " +
                        "openType INTEGER NOT NULL, " +
                        "source TEXT NOT NULL);"

                database.execSQL(table)
            }
        }

        private val MIGRATION_6_7 =
            object : Migration(6, 7) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    val createTableSql =
                        "CREATE TABLE IF NOT EXISTS third_app_file_data (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "name TEXT NOT NULL, " +
                            "size INTEGER, " +
                            "uid TEXT, " +
                            "package TEXT NOT NULL, " +
                            "pkg_version TEXT, " +
                            "source_type INTEGER NOT NULL, " +
                            "source_name TEXT NOT NULL, " +
                            "source_activity TEXT NOT NULL, " +
                            "preview_activity TEXT NOT NULL, " +
                            "file_time INTEGER, " +
                            "detect_time INTEGER NOT NULL, " +
                            "meta_data TEXT NOT NULL, " +
                            "index_checksum INTEGER NOT NULL, " +
                            "identification TEXT, " +
                            "parse_version INTEGER NOT NULL);"
                    // The unique index makes any insert that repeats an existing name, package and
                    // source_name combination conflict with the row already stored.
                    val createIndexString =
                        "CREATE UNIQUE INDEX index_name_sourcename_package ON third_app_file_data (name, package, source_name)"
                    // The log is written before either statement runs, so it still appears when
                    // the table or index creation fails.
                    FileManagerLog.info(
                        TAG,
                        "AppDatabase migrate 6_7, createTableSql string $createTableSql, createIndexString $createIndexString"
                    )
                    database.execSQL(createTableSql)
                    database.execSQL(createIndexString)
                }
            }

        private val MIGRATION_7_8 =
            object : Migration(7, 8) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    val createShortCutFolderSql =
                        "CREATE TABLE IF NOT EXISTS shortcut_folder (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "name TEXT NOT NULL, " +
                            "path TEXT NOT NULL, " +
                            "open_count INTEGER NOT NULL, " +
                            "open_time INTEGER NOT NULL, " +
                            "modify_time INTEGER NOT NULL, " +
                            "temp1 TEXT, " +
                            "temp2 TEXT);"
                    // delete_file_path is nullable here, unlike in file_label_mapping_recycle,
                    // where the same column is NOT NULL.
                    val creareShortCutFolderRecycleSql =
                        "CREATE TABLE IF NOT EXISTS shortcut_folder_mapping_recycle (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "file_path TEXT NOT NULL, " +
                            "delete_file_path TEXT, " +
                            "local_type INTEGER NOT NULL, " +
                            "mime_type TEXT NOT NULL, " +
                            "temp1 TEXT, " +
                            "temp2 TEXT);"
                    database.execSQL(createShortCutFolderSql)
                    database.execSQL(creareShortCutFolderRecycleSql)
                    FileManagerLog.debug(
                        TAG,
                        "migration 7_8 shortcut_folder table: $createShortCutFolderSql \n" +
                            "shortcut_folder_mapping_recycle table: $creareShortCutFolderRecycleSql"
                    )
                }
            }

        /**
         * Room uses only the migrations passed to addMigrations, so every step from 1 up to 8 must
         * stay registered. No destructive fallback is set, so an upgrade with no path from the
         * stored version makes Room throw when the database is opened instead of wiping the data.
         */
        private fun buildDatabase(context: Context): AppDatabase {
            return Room
                .databaseBuilder(context, AppDatabase::class.java, "internal_filemanager.db")
                .addCallback(
                    object : RoomDatabase.Callback() {
                        // This runs only when the database file is first created, after Room has
                        // built the current tables. New installs therefore get the default labels
                        // without going through any migration.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            insertDefaultLabels(db)
                        }
                    }
                )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8)
                .build()
        }

        /**
         * Inserts the four default label names in the order important, work, study, life. The
         * names are read from resources, so they follow the device language at the moment of
         * seeding. Only the row id of the first label is kept and passed to insertLabelMappings.
         */
        private fun insertDefaultLabels(db: SupportSQLiteDatabase) {
            val labels = listOf(
                MyApplication.getAppContext().resources.getString(R.string.default_label_important),
                MyApplication.getAppContext().resources.getString(R.string.default_label_work),
                MyApplication.getAppContext().resources.getString(R.string.default_label_study),
                MyApplication.getAppContext().resources.getString(R.string.default_label_life)
            )

            // The first label is pinned and receives the initial file mappings
            var importantLabelId = 0L
            labels.forEachIndexed { index, name ->
                val values = ContentValues().apply {
                    put("name", name)
                    put("view_count", 0)
                    put("use_count", 0)
                    // Only index 0 gets a nonzero pin_timestamp, the current time in milliseconds,
                    // which makes the first label the pinned one; the other three get 0.
                    put("pin_timestamp", if (index == 0) System.currentTimeMillis().toString() else "0")
                    put("last_used_time", 0)
                }
                // insert returns the new row id, or -1 on failure, and importantLabelId is
                // overwritten only on success, so it stays 0 if the first insert fails. On an
                // empty new table the first id is 1, so the mappings below get label_id 1.
                val result = db.insert("file_label", SQLiteDatabase.CONFLICT_REPLACE, values)
                if (index == 0 && result != -1L) importantLabelId = result
            }

            insertLabelMappings(db, importantLabelId)
        }

        /**
         * Writes one file_label_mapping row for each path returned by TimePathList, each tied to
         * labelId and hidden with visible set to 0. The local type, MIME type and media duration
         * are all derived from the path itself at insert time.
         */
        private fun insertLabelMappings(db: SupportSQLiteDatabase, labelId: Long) {
            val timePathList = TimePathList()
            // A null list means there is nothing to map, and the method returns before the loop.
            val mappings = timePathList.getPaths() ?: return
            for (mapping in mappings) {
                val localType = mapping?.let { DestPathHolder(it).localType }
                val mimeType = FileTypeHelper.getMimeType(mapping)
                val values = ContentValues().apply {
                    put("label_id", labelId)
                    put("file_path", mapping ?: "")
                    put("local_type", localType)
                    put("mime_type", mimeType)
                    // The media duration is read through a throwaway FileItem2 because
                    // MediaDurationUtil takes an item rather than a path. Its fileType is the
                    // path's local type, or 1 when the path is null.
                    put("media_duration", FileItem2().apply {
                        fileType = localType ?: 1
                        path = mapping
                    }.let { MediaDurationUtil.getMediaDuration(it) })
                    put("timestamp", System.currentTimeMillis())
                    put("visible", 0)
                }
                db.insert("file_label_mapping", SQLiteDatabase.CONFLICT_REPLACE, values)
            }
            // Called after the loop, so the list is released only once every path has been
            // written.
            timePathList.release()
        }
    }

    /**
     * Room generates the bodies of these getters, and every DAO works against this same database
     * instance.
     */
    abstract fun getRecentFilesDao(): RecentFileDao

    abstract fun getFileLabelDao(): FileLabelDao

    abstract fun getFileLabelMappingDao(): FileLabelDao2

    abstract fun getFileLabelMappingRecycleDao(): FileLabelLookup

    abstract fun getPreviewDataDao(): PreviewDataDao

    abstract fun getSelroNorDao(): FileTimeDao

    abstract fun getDriveFileDao(): DriveFileDao

    abstract fun getThirdAppFileDao(): ThirdAppFileDao

    abstract fun getShortcutFolderDao(): ShortcutFolderDao

    abstract fun getShortcutFolderRecycleDao(): ShortcutFolderRecycleDao

    abstract fun getSearchHistoryDao(): SearchHistoryDao
}
