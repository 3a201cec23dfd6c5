/*
 * Moves safe-box files from older storage locations into the current one, and removes old
 * locations that hold nothing. needsMigration checks each other location's safebox.db row count
 * and its migrate folder. When every one is empty, it starts CleanupTask, which deletes them and
 * stores the current version so later checks return false at once. Migration uses
 * queryRecordsInLocation to get live rows and migrateRecord to move each file. The file is renamed
 * into the migrate folder with its thumbnail and its row is deleted, then it is copied into the
 * current files folder. listLocationFiles and transferFile handle files already staged.
 */
package com.ixlalor.filemanager.safebox.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.operation.AddSafeTask;
import com.ixlalor.filemanager.safebox.PasswordUtils;
import com.ixlalor.filemanager.safebox.storage.StorageLocation;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SafeBoxMigrator {

    /**
     * Returns true as soon as one other location still has a row or a staged file, so no cleanup
     * runs on that call. A location without safebox.db is neither counted as pending nor cleaned
     * up.
     */
    public static boolean needsMigration(Context context) {
        // Fast path, taken once CleanupTask has stored the current version after a full cleanup.
        if (SharePreferenceUtil.getSafeBoxMigratedVersion(context) == StorageLocations.getCurrent().getVersion()) {
            return false;
        }

        // A location counts as empty when its `encrypt_files` table has no rows and its migration
        // folder holds no files (thumbnails aside).

        // Invariant: only empty locations are stored here.
        List<StorageLocation> emptyLocations = new ArrayList<>();

        for (StorageLocation location : StorageLocations.getAll()) {
            if (location == StorageLocations.getCurrent()) {
                continue;
            }

            if (!(new File(location.getSafeDirectory(context), "safebox.db").exists())) {
                continue;
            }

            LocationDbHelper dbHelper = new LocationDbHelper(context, location);
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            int rows = 0;
            // If the cursor is null or empty, rows stays 0 and the location is judged by its files
            // alone.
            Cursor countCursor = database.rawQuery("select count(*) from encrypt_files", null);
            if (countCursor != null && countCursor.moveToFirst()) {
                rows = countCursor.getInt(0);
            }
            if (countCursor != null) {
                countCursor.close();
            }

            database.close();
            dbHelper.close();

            // A location with 0 rows can still hold staged files whose rows were deleted when they
            // were moved but which were not yet copied on.
            if (rows <= 0 && !hasFiles(context, location)) {
                emptyLocations.add(location);
            } else {
                return true;
            }
        }

        // Nothing left to migrate; delete the empty old locations.
        startCleanup(context, emptyLocations);

        return false;
    }

    /**
     * True only if the migrate folder exists and lists at least one entry besides .safe_thumbnail
     * sidecars. A null listing counts as no files.
     */
    private static boolean hasFiles(Context context, StorageLocation location) {
        File file = new File(location.getMigrateDirectory(context));
        if (!file.exists()) {
            return false;
        }
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.endsWith(".safe_thumbnail");
            }
        });
        return files != null && files.length > 0;
    }

    /**
     * Free bytes in the current safe folder after a 256 MiB reserve and room for the largest
     * pending file, which is the bigger of the largest staged file and the largest row elsewhere.
     * Example: 2048 MiB usable and a 100 MiB largest file give 2048 − 256 − 100 = 1692 MiB. The
     * result can be negative.
     */
    public static long getAvailableSpace(Context context) {
        String safeDirectory = StorageLocations.getCurrent().getSafeDirectory(context);
        File file = new File(safeDirectory);
        // Creating the folder first lets getUsableSpace report the volume instead of 0 for a
        // missing path.
        file.mkdirs();

        return file.getUsableSpace()
                - 256/*MB*/ * 1024 * 1024
                - Math.max(maxSizeInOtherLocations(context), maxDbSizeOutside(context));
    }

    public static List<FileItem> listLocationFiles(Context context, StorageLocation location) {
        final List<FileItem> items = new ArrayList<>();
        File[] files = new File(location.getMigrateDirectory(context)).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return !name.endsWith(".safe_thumbnail");
            }
        });

        if (files != null) {
            for (File file : files) {
                FileItem item = FileOperations.createItem(file);
                item.thumbnail = readThumbnail(context, file, location);
                items.add(item);
            }
        }

        return items;
    }

    /**
     * A null item, which is what moveFileToLocation returns on any failure, gives false; otherwise
     * the copy's own result is returned.
     */
    public static boolean transferFile(Context context, FileItem fileItem) {
        if (fileItem == null) {
            return false;
        }

        StorageLocation currentLocation = StorageLocations.getCurrent();
        return AddSafeTask.copyFileTo(context, fileItem, currentLocation.getSafeFilesDirectory(context));
    }

    /// Finds the max size of files located in other storage locations.
    private static long maxSizeInOtherLocations(Context context) {
        long max = 0;
        for (StorageLocation location : StorageLocations.getAll()) {
            if (location == StorageLocations.getCurrent()) {
                continue;
            }

            List<FileItem> items = listLocationFiles(context, location);
            for (FileItem item : items) {
                max = Math.max(max, item.size);
            }
        }
        return max;
    }

    /**
     * Reads the first row of a descending file_size sort in each other location. Locations without
     * safebox.db, or with an empty table, add nothing.
     */
    private static long maxDbSizeOutside(Context context) {
        long max = 0;
        for (StorageLocation location : StorageLocations.getAll()) {
            if (location == StorageLocations.getCurrent()) {
                continue;
            }

            if (!(new File(location.getSafeDirectory(context), "safebox.db").exists())) {
                continue;
            }

            LocationDbHelper dbHelper = new LocationDbHelper(context, location);
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("encrypt_files");
            queryBuilder.setProjectionMap(SafeProvider.projectionMap);
            Cursor cursor = queryBuilder.query(database, SafeContanse.sQueryProject, null, null, null, null, " file_size DESC ");
            if (cursor != null && cursor.moveToFirst()) {
                SafeFile record = SafeFile.formCursor(cursor);
                max = Math.max(max, record.size);
            }
            if (cursor != null) {
                cursor.close();
            }

            database.close();
            dbHelper.close();
        }
        return max;
    }

    /**
     * The row is deleted during the move stage, before the copy. If transferFile then fails, the
     * staged file in the migrate folder is what hasFiles and listLocationFiles still see.
     */
    public static boolean migrateRecord(Context context, SafeFile record, StorageLocation location) {
        Log.i("MigrateTools", "startMigrate, file: " + record.name);

        FilePair files = new FilePair(new File(record.safePath),
                new File(location.getMigrateDirectory(context), record.safeName));
        FileItem fileItem = moveFileToLocation(context, files, record, location);
        // Transfer file
        return transferFile(context, fileItem);
    }

    /**
     * Returns null and leaves the database untouched in three cases: source and target are the
     * same path, the source is missing, or renameTo fails, for example across file systems.
     */
    private static FileItem moveFileToLocation(Context context, FilePair files, SafeFile record, StorageLocation location) {
        if (files.source.getAbsolutePath().equals(files.target.getAbsolutePath())) {
            return null;
        }

        File source = files.source;
        File target = files.target;

        // Make sure the target directory exists
        target.getParentFile().mkdirs();

        // Move file to new location
        if (!source.exists() || !source.renameTo(target)) {
            return null;
        }

        // Save the file thumbnail to the new dir
        writeThumbnail(context, record, location);

        // Remove the source record from the database
        LocationDbHelper dbHelper = new LocationDbHelper(context, location);
        // The row is deleted only after the rename and thumbnail write, so a failed move keeps the
        // record for a later attempt.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        database.delete("encrypt_files", "_id" + "=" + record.id, null);
        database.close();
        dbHelper.close();

        FileItem fileItem = FileOperations.createItem(target);
        // The thumbnail comes from the record's bytes in memory, not from the sidecar just
        // written.
        fileItem.thumbnail = record.iamge;
        return fileItem;
    }

    /**
     * Returns rows smallest file first. Rows whose encrypted file no longer exists are deleted
     * during the scan, so callers get only records that migrateRecord can move.
     */
    public static List<SafeFile> queryRecordsInLocation(Context context, StorageLocation location) {
        List<SafeFile> records = new ArrayList<>();

        LocationDbHelper dbHelper = new LocationDbHelper(context, location);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("encrypt_files");
        queryBuilder.setProjectionMap(SafeProvider.projectionMap);
        Cursor cursor = queryBuilder.query(database, SafeContanse.sQueryProject, null, null, null, null, " file_size ASC ");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SafeFile record = SafeFile.formCursor(cursor);
                if (new File(record.safePath).exists()) {
                    records.add(record);
                } else {
                    database.delete("encrypt_files", "_id" + "=" + record.id, null);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (database != null) {
            database.close();
        }
        dbHelper.close();

        return records;
    }

    /**
     * Writes the thumbnail beside the staged file, replacing any earlier sidecar. A record without
     * a thumbnail writes nothing, and I/O errors are only printed.
     */
    private static void writeThumbnail(Context context, SafeFile record, StorageLocation location) {
        if (record.iamge == null) {
            return;
        }

        File thumbnail = new File(location.getMigrateDirectory(context), record.safeName + ".safe_thumbnail");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(thumbnail, false);
            fos.write(record.iamge);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Reads the whole sidecar into a buffer sized from its length, looping because one read may
     * return fewer bytes than asked. A missing sidecar or a read error gives null.
     */
    private static byte[] readThumbnail(Context context, File mediaFile, StorageLocation location) {
        File thumbnail = new File(location.getMigrateDirectory(context), mediaFile.getName() + ".safe_thumbnail");
        if (!thumbnail.exists()) {
            return null;
        }

        int length = (int) thumbnail.length();
        byte[] bytes = new byte[length];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(thumbnail);
            int offset = 0;
            while (offset < length) {
                int remain = length - offset;
                offset += fis.read(bytes, offset, remain);
            }
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) { }
        }

        return bytes;
    }

    // Copies the first password found in another location when none is set.
    public static void restorePassword(Context context) {
        if (!SharePreferenceUtil.hasSafeBoxPassword(context)) {
            // Other locations are tried in enum order and the first non-empty password wins.
            // Nothing is read when a password is already set.
            for (StorageLocation location : StorageLocations.getAll()) {
                if (location == StorageLocations.getCurrent()) {
                    continue;
                }
                String password = PasswordUtils.readPasswordFile(context, location);
                if (!TextUtils.isEmpty(password)) {
                    PasswordUtils.writeRawPassword(context, password);
                    return;
                }
            }
        }
    }

    /**
     * Deletion runs off the main thread. With an empty list it only records the migrated version.
     */
    private static void startCleanup(Context context, List<StorageLocation> locations) {
        new CleanupTask(context, locations)
                .executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Opens safebox.db inside any given location's safe folder at schema version 1.
     */
    private static class LocationDbHelper extends BaseDatabaseHelper {

        public LocationDbHelper(Context context, StorageLocation location) {
            super(
                    context,
                    "safebox.db",
                    location.getSafeDirectory(context),
                    null,
                    1
            );
        }

    }

    /**
     * The current version is written in onPostExecute, on the main thread, whatever
     * deleteFileOrDirectory reported for each folder.
     */
    private static class CleanupTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final List<StorageLocation> locations;

        public CleanupTask(Context context, List<StorageLocation> locations) {
            this.context = context;
            this.locations = locations;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (StorageLocation location : locations) {
                FileOperations.deleteFileOrDirectory(new File(location.getSafeDirectory(context)));
                FileOperations.deleteFileOrDirectory(new File(location.getMigrateDirectory(context)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SharePreferenceUtil.setSafeBoxMigratedVersion(context, StorageLocations.getCurrent().getVersion());
        }
    }

}
