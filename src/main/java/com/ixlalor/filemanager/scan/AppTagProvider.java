/*
 * Content provider over the app_folder table of a bundled SQLite database that maps folder paths
 * to package names and stored icons. A UriMatcher sorts each URI into one of three forms: the
 * whole table, one row by _id, or one row by position. query, update and delete narrow their SQL
 * from that match, insert accepts only the table URI, and call returns the row count. Writes
 * notify observers of the URI used, and query cursors are registered for those notifications.
 */
package com.ixlalor.filemanager.scan;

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

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.HashMap;

public class AppTagProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.ixlalor.filemanager.providers.apptag/item");
	private static final Uri CONTENT_POS_URI = Uri
			.parse("content://com.ixlalor.filemanager.providers.apptag/pos");
	private static final UriMatcher URI_MATCHER;
	private static final HashMap<String, String> PROJECTION_MAP;
	/**
	 * Codes returned by URI_MATCHER: the static block registers item as 1, item/# as 2 and pos/#
	 * as 3, matching these values.
	 */
	private static final int ARTICLES = 1;
	private static final int ARTICLE_ID = 2;
	private static final int ARTICLE_POS = 3;

	private static final String METHOD_GET_ITEM_COUNT = "METHOD_GET_ITEM_COUNT";
	private static final String KEY_ITEM_COUNT = "KEY_ITEM_COUNT";

	private AppTagDatabaseHelper dbHelper = null;
	private ContentResolver contentResolver = null;

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Only METHOD_GET_ITEM_COUNT is supported; any other method name throws.
		if (!method.equals(METHOD_GET_ITEM_COUNT)) {
			throw new IllegalArgumentException("Error method call: " + method);
		}
		return countItems();
	}

	/**
	 * Returns a Bundle with KEY_ITEM_COUNT set to the row count, or 0 if the count query returns
	 * no row.
	 */
	private Bundle countItems() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from app_folder", null);
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		Bundle b = new Bundle();
		b.putInt(KEY_ITEM_COUNT, count);
		c.close();
		return b;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The table URI passes the caller's selection through unchanged, so a null selection
		// removes every row.
		switch (URI_MATCHER.match(uri)) {
		case ARTICLES:
			break;
		case ARTICLE_ID:
			String articleID = uri.getPathSegments().get(1);
			// For item/7 with the selection folderPath = ?, this becomes _id=7 and (folderPath =
			// ?). The # pattern matches digits only, so the id is numeric.
			selection = "_id" + "=" + articleID
					+ (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : "");
			break;
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}

		count = db.delete("app_folder", selection, selectionArgs);
		// Observers are notified even when no row was deleted.
		contentResolver.notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ARTICLES:
			return "vnd.android.cursor.dir/vnd.shy.luo.article";
		case ARTICLE_ID:
			return "vnd.android.cursor.item/vnd.shy.luo.article";
		case ARTICLE_POS:
			return "vnd.android.cursor.item/vnd.shy.luo.article";
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		if (URI_MATCHER.match(uri) != ARTICLES) {
			throw new IllegalArgumentException("Error Uri: " + uri);
		}

		Uri articleUri;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// _id is the null-column hack, so an empty ContentValues still inserts a row. insert
		// returns -1 on failure, which becomes an SQLiteException below.
		long rowId = db.insert("app_folder", "_id", initialValues);

		if (rowId >= 0) {
			// For new row 12 the result is the table URI plus /12, and observers of that row URI
			// are notified.
			articleUri = ContentUris.withAppendedId(uri, rowId);
			contentResolver.notifyChange(articleUri, null);
		} else {
			throw new SQLiteException("Unable to insert " + initialValues
					+ " for " + uri);
		}

		return articleUri;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		contentResolver = context.getContentResolver();
		// Only the helper is built here; the database is opened on the first getReadableDatabase
		// or getWritableDatabase call.
		dbHelper = new AppTagDatabaseHelper(context);
		return true;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		String limit = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case ARTICLES:
			qBuilder.setTables("app_folder");
			// The projection map exposes only the five columns listed in the static block.
			qBuilder.setProjectionMap(PROJECTION_MAP);
			break;
		case ARTICLE_ID:
			String articleID = uri.getPathSegments().get(1);
			qBuilder.setTables("app_folder");
			qBuilder.setProjectionMap(PROJECTION_MAP);
			// appendWhere places _id=N ahead of any caller selection, and the two are joined with
			// AND.
			qBuilder.appendWhere("_id=" + articleID);
			break;
		case ARTICLE_POS:
			String articlePOS = uri.getPathSegments().get(1);
			qBuilder.setTables("app_folder");
			qBuilder.setProjectionMap(PROJECTION_MAP);
			// LIMIT offset, count: pos/3 gives 3, 1, which is the fourth row in the chosen order.
			limit = articlePOS + ", 1";
			break;
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}

		// Rows sort by _id ascending unless the caller supplies a sort order, which also sets the
		// row that pos/# selects.
		String orderBy = "_id asc";
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		Cursor c = qBuilder.query(db, projection, selection, selectionArgs,
				null, null, orderBy, limit);
		// Lets observers of the cursor hear notifyChange calls made on this URI.
		c.setNotificationUri(contentResolver, uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case ARTICLES:
			break;
		case ARTICLE_ID:
			String articleID = uri.getPathSegments().get(1);
			// Same narrowing as delete: for item/7 the selection becomes _id=7, followed by the
			// caller's selection in parentheses.
			selection = "_id" + "=" + articleID
					+ (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : "");
			break;
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}

		count = db.update("app_folder", values, selection, selectionArgs);
		contentResolver.notifyChange(uri, null);

		return count;
	}

	static {
		// -1 is UriMatcher.NO_MATCH, so an unregistered URI falls to the default branch and
		// throws.
		URI_MATCHER = new UriMatcher(-1);
		URI_MATCHER.addURI("com.ixlalor.filemanager.providers.apptag", "item",
				1);
		URI_MATCHER.addURI("com.ixlalor.filemanager.providers.apptag", "item/#",
				2);
		URI_MATCHER.addURI("com.ixlalor.filemanager.providers.apptag", "pos/#",
				3);

		PROJECTION_MAP = new HashMap<String, String>();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("folderPath", "folderPath");
		PROJECTION_MAP.put("folderTitle", "folderTitle");
		PROJECTION_MAP.put("packageName", "packageName");
		PROJECTION_MAP.put("folderIcon", "folderIcon");
	}

	/**
	 * SQLiteAssetHelper copies app_map.db from the APK assets on first open; version 2 is compared
	 * with the installed copy's version.
	 */
	static class AppTagDatabaseHelper extends SQLiteAssetHelper {

		public AppTagDatabaseHelper(Context context) {
			super(context, "app_map.db", null, 2);
		}
	}
}
