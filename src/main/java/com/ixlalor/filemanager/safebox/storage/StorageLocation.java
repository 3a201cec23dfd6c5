/*
 * Defines the two on-disk safe-box layouts, each with a version number and three folders: the safe
 * folder holding safebox.db, its files subfolder for encrypted files, and a migrate folder for
 * staged files. V1 sits on shared external storage under .fileManager and ignores the context. V2
 * sits in the app's private files directory. Because files is nested in safe, deleting the safe
 * folder removes the encrypted files too.
 */
package com.ixlalor.filemanager.safebox.storage;

import android.content.Context;
import android.os.Environment;

public enum StorageLocation {
    V1 {
        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getMigrateDirectory(Context context) {
            return Environment.getExternalStorageDirectory() + "/.fileManager/Migrate/";
        }

        @Override
        public String getSafeDirectory(Context context) {
            return Environment.getExternalStorageDirectory() + "/.fileManager/safe/";
        }

        @Override
        public String getSafeFilesDirectory(Context context) {
            return Environment.getExternalStorageDirectory() + "/.fileManager/safe/files/";
        }
    },
    V2 {
        @Override
        public int getVersion() {
            return 2;
        }

        @Override
        public String getMigrateDirectory(Context context) {
            return context.getFilesDir().getAbsolutePath() + "/.Migrate/";
        }

        @Override
        public String getSafeDirectory(Context context) {
            return context.getFilesDir().getAbsolutePath() + "/.safe/";
        }

        @Override
        public String getSafeFilesDirectory(Context context) {
            return context.getFilesDir().getAbsolutePath() + "/.safe/files/";
        }
    };

    public abstract int getVersion();

    public abstract String getMigrateDirectory(Context context);

    public abstract String getSafeDirectory(Context context);

    public abstract String getSafeFilesDirectory(Context context);
}
