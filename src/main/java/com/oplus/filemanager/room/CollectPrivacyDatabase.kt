/*
 * Holds a second Room database, stored in collect-privacy.db, as a lazily built double-checked
 * singleton whose only DAO is CollectPrivacyDao.
 */
package com.oplus.filemanager.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import collect.privacy.store.CollectPrivacyDao

abstract class CollectPrivacyDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var INSTANCE: CollectPrivacyDatabase? = null

        /**
         * With destructive fallback, a version change that has no migration makes Room drop and
         * recreate the tables, discarding stored rows instead of failing.
         */
        @JvmStatic
        private fun buildDatabase(context: Context): CollectPrivacyDatabase {
            return Room
                .databaseBuilder(context, CollectPrivacyDatabase::class.java, "collect-privacy.db")
                .fallbackToDestructiveMigration()
                .build()
        }

        @JvmStatic
        fun getDatabase(context: Context): CollectPrivacyDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    abstract fun getCollectPrivacyDao(): CollectPrivacyDao
}
