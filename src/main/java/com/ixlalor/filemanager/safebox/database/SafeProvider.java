/*
 * Serves encrypted-file records from the encrypt_files table in the current location's safebox.db.
 * uriMatcher routes each request to the whole table, to one row by _id, or, for queries only, to
 * one row by position. Every call goes through one shared DatabaseHelper created in onCreate, and
 * writes notify observers of the URI. After each delete and insert, the box's emptiness is stored
 * through BoxVacuoState. That flag and the count returned by call() both come from countItems,
 * which counts entries in the files folder rather than table rows.
 */
package com.ixlalor.filemanager.safebox.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.util.HashMap;

/**
 * This class is used to create database to store encrypted file information.
 */
public class SafeProvider extends ContentProvider {
    /**
     * Authority com.ixlalor.filemanager.safe. "file" is the whole table, "file/#" is one row by
     * _id, and "pos/#" is one row by position in the sort order.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Volatile so that a helper replaced in insert is visible to threads running other calls.
     */
    private volatile DatabaseHelper dbHelper = null;
    private ContentResolver resolver = null;

    private static final int FILES = 1;
    private static final int FILE_ID = 2;
    private static final int POSITION_ID = 3;

    static {
        uriMatcher.addURI("com.ixlalor.filemanager.safe", "file", FILES);
        uriMatcher.addURI("com.ixlalor.filemanager.safe", "file" +
                "/#", FILE_ID);
        uriMatcher.addURI("com.ixlalor.filemanager.safe", "pos"
                + "/#", POSITION_ID);
    }

    /**
     * Projection map of the encrypted files table.
     */
    static final HashMap<String, String> projectionMap;
    static {
        // Each column maps to itself. With the map set, SQLiteQueryBuilder rejects plain column
        // names that are not in it.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("file_name", "file_name");
        projectionMap.put("safe_file_path", "safe_file_path");
        projectionMap.put("safe_file_name", "safe_file_name");
        projectionMap.put("date_modify", "date_modify");
        projectionMap.put("file_size", "file_size");
        projectionMap.put("mime_type", "mime_type");
        projectionMap.put("thumbnail", "thumbnail");
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Each write uses the shared database and leaves it open. It then notifies observers and
        // refreshes the empty-box flag.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Logger.logInfo("SafeProvider delete uri = " + url + " selection = " + where  +
                " selectionArgs = " + (whereArgs != null ? whereArgs.length : -1));
        int count;
        switch (uriMatcher.match(url)) {
            case FILES: {
                Logger.logInfo("SafeProvider delete  from files");
                count = db.delete("encrypt_files", where, whereArgs);
                break;
            }
            case FILE_ID: {
                Logger.logInfo("SafeProvider delete  from file id");
                // For "file/42" the path segments are ["file", "42"], so index 1 is the id. A
                // caller's where clause is ANDed in brackets, giving "_id=42 and (mime_type=?)".
                String fileID = url.getPathSegments().get(1);
                count = db.delete("encrypt_files", "_id" + "=" +
                        fileID + (!TextUtils.isEmpty(where) ? " and (" + where + ")" : ""), whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Error Uri: " + url);
        }
        // Reaches cursors that query registered through setNotificationUri.
        resolver.notifyChange(url, null);
        BoxVacuoState.setBoxVacuo(countItems() <= 0);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int value = uriMatcher.match(uri);
        switch(value){
           case FILES: {
               return "vnd.android.cursor.dir/com.ixlalor.filemanager.files";
           }
           case FILE_ID:
           case POSITION_ID: {
               return "vnd.android.cursor.item/com.ixlalor.filemanager.file";
           }
           default:{
               throw new IllegalArgumentException("Error Uri: " + uri);
           }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;
        switch(uriMatcher.match(uri)){
            case FILES:{
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                rowId = db.insert("encrypt_files", "_id", initialValues);
                // On failure the helper is rebuilt when a context exists, which also re-reads the
                // current location's path, and the insert is tried once more. A second failure
                // throws SQLiteException.
                if (rowId < 0) {
                    if (getContext() != null) {
                        dbHelper = new DatabaseHelper(getContext());
                    }
                    db = dbHelper.getWritableDatabase();
                    rowId = db.insert("encrypt_files", "_id", initialValues);
                    if (rowId < 0) {
                        throw new SQLiteException("Unable to insert " + initialValues + " for " + uri);
                    }
                }
                // Row 7 inserted at ".../file" yields ".../file/7", which matches FILE_ID.
                Uri fileUri = ContentUris.withAppendedId(uri, rowId);
                resolver.notifyChange(fileUri, null);
                BoxVacuoState.setBoxVacuo(countItems() <= 0);
                return fileUri;
            }
            default:{
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        resolver = context.getContentResolver();
        dbHelper = new DatabaseHelper(context);
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String limit = null;

        switch(uriMatcher.match(uri)) {
            case FILES: {
                qb.setTables("encrypt_files");
                qb.setProjectionMap(projectionMap);
                break;
            }
            case FILE_ID: {
                String fileID = uri.getPathSegments().get(1);
                qb.setTables("encrypt_files");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("_id" + "=" + fileID);
                break;
            }
            case POSITION_ID: {
                String position = uri.getPathSegments().get(1);
                qb.setTables("encrypt_files");
                qb.setProjectionMap(projectionMap);
                // For "pos/3" the limit is "3, 1": skip 3 rows and return one, the fourth row in
                // orderBy order, with positions counted from 0.
                limit = position + ", 1";
                break;
            }
            default:{
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
        }
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Without a sort order, rows come back by ascending _id, which also fixes what a
            // position refers to.
            orderBy = "_id" + " asc";
        }else {
            orderBy = sortOrder;
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);
        c.setNotificationUri(resolver, uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where;
        switch(uriMatcher.match(uri)){
           case FILES:{
                where = selection;
                break;
            }
            case FILE_ID:{
                // Builds the same _id filter as delete. Unlike delete and insert, update leaves
                // the empty-box flag as it is.
                String fileID = uri.getPathSegments().get(1);
                where =  "_id" + "=" + fileID +
                        (!TextUtils.isEmpty(selection) ? " and (" + selection + ')' : "");
                break;
             }
            default:{
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
        }
        int count = db.update("encrypt_files", values, where, selectionArgs);
        resolver.notifyChange(uri, null);
        return count;
    }

    /**
     * Opens safebox.db at schema version 2 in the safe folder of whatever location is current when
     * the helper is built.
     */
    static class DatabaseHelper extends BaseDatabaseHelper {

        public DatabaseHelper(Context context) {
            super(context, "safebox.db",
                    StorageLocations.getCurrent().getSafeDirectory(context),
                    null,
                    2);
        }
    }

    private Bundle buildCountBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_ITEM_COUNT", countItems());
        return bundle;
    }

    /**
     * Counts entries directly in the current files folder. An absent folder gives 0, and with no
     * context at all it returns 1, so the box reads as not empty.
     */
    private int countItems() {
        Context context = getContext();
        if (context == null) {
            // Fall back to the application context
            context = GestureBarApplication.getAppContext();
        }
        if (context == null) {
            // No context available; report a non-empty box.
            return 1;
        }
        int filesCount = 0;
        String filesFolderPath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        File filesFolder = new File(filesFolderPath);
        File[] files = filesFolder.listFiles();
        if (files != null) {
            filesCount = files.length;
        }
        return filesCount;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only "METHOD_GET_ITEM_COUNT" is served, with countItems returned under "KEY_ITEM_COUNT".
        // Any other name throws.
        if (!method.equals("METHOD_GET_ITEM_COUNT")) {
            throw new IllegalArgumentException("Error method call: " + method);
        }
        return buildCountBundle();
    }
}
