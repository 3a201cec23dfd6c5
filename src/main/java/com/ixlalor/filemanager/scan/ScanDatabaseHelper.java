/*
 * Opens the bundled scan.db (version 1) through SQLiteAssetHelper and reads the scan folder list
 * from it.
 */
package com.ixlalor.filemanager.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class ScanDatabaseHelper extends SQLiteAssetHelper {
	

	public ScanDatabaseHelper(Context context) {
		super(context, "scan.db", null, 1);
	}

	/**
	 * Reads only APP_DIR_PATH from every OPAPP_SCAN_CONFIG row, with no ORDER BY, so the order is
	 * whatever SQLite returns. Each row becomes an AppScanConfig that carries only its path.
	 */
	public ArrayList<AppScanConfig> loadScanConfigs() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		String[] v = {"APP_DIR_PATH"};
		qBuilder.setTables("OPAPP_SCAN_CONFIG");
		Cursor c = qBuilder.query(db, v, null, null, null, null, null);
		ArrayList<AppScanConfig> res = new ArrayList<AppScanConfig>();
		while (c != null && c.moveToNext()) {
			AppScanConfig scanConfig = new AppScanConfig();
			scanConfig.setAppDirPath(c.getString(0));
			res.add(scanConfig);
		}
		if (c != null) {
			c.close();
		}
		// The database is closed after each read, so every call opens it again.
		db.close();
		return res;
	}
}
