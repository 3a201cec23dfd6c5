/*
 * Opens scan.db through SQLiteAssetHelper, which supplies the database file, and reads the
 * configured app folder paths from OPAPP_SCAN_CONFIG.
 */
package com.ixlalor.filemanager.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class AppScanHelper extends SQLiteAssetHelper{

	
	private static final String DATABASE_NAME = "scan.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "OPAPP_SCAN_CONFIG";

	public AppScanHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Returns one OPAppScanConfig per row with only appDirPath set. An empty table gives an empty
	 * list, and with no sort order the list follows SQLite's row order.
	 */
	public ArrayList<OPAppScanConfig> loadAll(){
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		String[] sqlSelect = {"APP_DIR_PATH"};
		String sortOrder = null;
		sqLiteQueryBuilder.setTables(TABLE_NAME);
		Cursor c = sqLiteQueryBuilder.query(db, sqlSelect, null, null, null,null, sortOrder);
		ArrayList<OPAppScanConfig> list = new  ArrayList<>();
		 while (c != null && c.moveToNext()) {
			 OPAppScanConfig appScanConfig = new OPAppScanConfig();
			 // Index 0 is APP_DIR_PATH because the projection has that single column.
			 appScanConfig.setAppDirPath(c.getString(0));
			 list.add(appScanConfig);
		 }
		if(c != null)
			c.close();
		return list;
	}
}
