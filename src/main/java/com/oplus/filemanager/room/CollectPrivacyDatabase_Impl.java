/*
 * Implements a Room database holding a single table, collect_privacy, and hands out one lazily
 * built DAO bound to this instance. createOpenHelper wraps a RoomOpenHelper delegate in the
 * configured SQLite helper factory. The delegate creates and validates the table and stores the
 * identity hash. On open it records the database and starts invalidation tracking before any
 * registered callbacks run. clearAllTables empties the table in a transaction and then compacts
 * the file, while the migration hooks report no auto-migrations and list the converters the DAO
 * needs.
 */
package com.oplus.filemanager.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import collect.privacy.store.CollectPrivacyDao;
import collect.privacy.store.CollectPrivacyDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectPrivacyDatabase_Impl extends CollectPrivacyDatabase {
    /**
     * Cached DAO; volatile so the unlocked read in getCollectPrivacyDao sees a fully built
     * instance published by another thread.
     */
    public volatile CollectPrivacyDao privacyDao;

    @Override // com.oplus.filemanager.room.CollectPrivacyDatabase
    public CollectPrivacyDao getCollectPrivacyDao() {
        CollectPrivacyDao collectPrivacyDao;
        // Fast path without locking once the DAO exists.
        if (this.privacyDao != null) {
            return this.privacyDao;
        }
        synchronized (this) {
            // Checks again under the lock so two threads that both passed the first check still
            // create only one CollectPrivacyDaoImpl.
            if (this.privacyDao == null) {
                this.privacyDao = new CollectPrivacyDaoImpl(this);
            }
            collectPrivacyDao = this.privacyDao;
        }
        return collectPrivacyDao;
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Room throws here on the main thread unless the builder allowed main-thread queries,
        // since the delete, checkpoint and VACUUM block on disk I/O.
        super.assertNotMainThread();
        SupportSQLiteDatabase mDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Removes every row but keeps the table, so the schema still validates on the next
            // open.
            mDatabase.execSQL("DELETE FROM `collect_privacy`");
            super.setTransactionSuccessful();
        } finally {
            // Runs in finally so the transaction always closes. If the delete threw,
            // setTransactionSuccessful was never reached and the delete rolls back.
            super.endTransaction();
            // A FULL checkpoint moves write-ahead-log pages into the main file before VACUUM. The
            // cursor is closed at once because only the side effect matters.
            mDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an enclosing
            // transaction is still open.
            if (!mDatabase.inTransaction()) {
                mDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no shadow tables or views, so only collect_privacy
        // is watched for changes.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "collect_privacy");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. The first hash passed after the delegate is what Room compares with
        // the row stored in room_master_table to detect a schema change.
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS makes a repeated create harmless on an existing file.
                db.execSQL("CREATE TABLE IF NOT EXISTS `collect_privacy` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT, `content` TEXT, `time` INTEGER, `temp1` TEXT, `temp2` TEXT, `temp3` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one row with id 42, holding the identity hash
                // that later opens check against.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9af70dc9b6d42b25f9643d2eccf7e4ab')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used for destructive migration; registered callbacks are told after the table is
                // gone.
                db.execSQL("DROP TABLE IF EXISTS `collect_privacy`");
                // mCallbacks is null when no callbacks were added to the builder, so each loop is
                // guarded.
                if (CollectPrivacyDatabase_Impl.this.mCallbacks != null) {
                    int _size = CollectPrivacyDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CollectPrivacyDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (CollectPrivacyDatabase_Impl.this.mCallbacks != null) {
                    int _size = CollectPrivacyDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CollectPrivacyDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the handle and sets up invalidation tracking before the user onOpen
                // callbacks run, so those callbacks can already query and observe changes.
                CollectPrivacyDatabase_Impl.this.mDatabase = db;
                CollectPrivacyDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (CollectPrivacyDatabase_Impl.this.mCallbacks != null) {
                    int _size = CollectPrivacyDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CollectPrivacyDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Drops Room's FTS sync triggers after a migration; with no FTS table in this
                // schema there are normally none to remove.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected schema: only _id is NOT NULL and is the first primary-key column
                // (position 1); the other six columns are nullable with position 0.
                HashMap<String, TableInfo.Column> _columnsCollectPrivacyEntity = new HashMap<>(7);
                _columnsCollectPrivacyEntity.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsCollectPrivacyEntity.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, 1));
                _columnsCollectPrivacyEntity.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                _columnsCollectPrivacyEntity.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, 1));
                _columnsCollectPrivacyEntity.put("temp1", new TableInfo.Column("temp1", "TEXT", false, 0, null, 1));
                _columnsCollectPrivacyEntity.put("temp2", new TableInfo.Column("temp2", "TEXT", false, 0, null, 1));
                _columnsCollectPrivacyEntity.put("temp3", new TableInfo.Column("temp3", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysCollectPrivacyEntity = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesCollectPrivacyEntity = new HashSet<>(0);
                TableInfo _infoCollectPrivacyEntity = new TableInfo("collect_privacy", _columnsCollectPrivacyEntity, _foreignKeysCollectPrivacyEntity, _indicesCollectPrivacyEntity);
                // Reads the live table layout from the opened file. equals compares columns,
                // foreign keys and indices against the expected TableInfo.
                TableInfo _existingCollectPrivacyEntity = TableInfo.read(db, "collect_privacy");
                if (!_infoCollectPrivacyEntity.equals(_existingCollectPrivacyEntity)) {
                    // Room fails the open with this text, which prints the expected and found
                    // layouts side by side.
                    return new RoomOpenHelper.ValidationResult(false, "collect_privacy(com.oplus.filemanager.room.model.CollectPrivacyEntity).\n Expected:\n" + _infoCollectPrivacyEntity + "\n Found:\n" + _existingCollectPrivacyEntity);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9af70dc9b6d42b25f9643d2eccf7e4ab", "30f5931ab4ad5bb21c0dee4e0d4589e2");
        // config.name selects the database file; Room treats a null name as an in-memory database.
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No auto-migrations are declared, so the list is empty.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No AutoMigrationSpec classes are required, since there are no auto-migrations.
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps the DAO interface to the converter classes its implementation needs, so Room can
        // check that the builder supplied them.
        Map<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(CollectPrivacyDao.class, CollectPrivacyDaoImpl.getRequiredConverters());
        return map;
    }
}
