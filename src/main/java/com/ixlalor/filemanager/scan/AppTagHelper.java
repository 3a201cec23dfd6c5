/*
 * Finds an icon for a folder by querying AppTagProvider rows with that folderPath. A cached PNG in
 * folderIcon is decoded; otherwise the package's app icon is loaded and written back as PNG. Rows
 * are tried in order until one gives a bitmap.
 */
package com.ixlalor.filemanager.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CancellationSignal;

import com.ixlalor.filemanager.common.OPPackageHelper;

import java.io.ByteArrayOutputStream;

public class AppTagHelper{

	
	
	
	/**
	 * Returns null for a null folderPath, for a failed query, for no matching rows, or when no row
	 * yields a bitmap.
	 */
	public static Bitmap getAppIcon(Context appContext,String folderPath,CancellationSignal cancellationSignal) {
		if(folderPath == null) {
			return null;
		}
		
		final String[] projection = {
			"packageName",
			"folderIcon"
		};
		Bitmap result = null;
		String where = "folderPath = ? ";
		String[] whereArgs = {folderPath};
		Cursor cursor = null;
		try {
			cursor = appContext.getContentResolver().query(AppTagProvider.CONTENT_URI, projection, where, whereArgs, null, cancellationSignal);
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(cursor != null&& cursor.moveToFirst()) {
			do {
				AppIconRecord appTag = AppIconRecord.fromCursor(cursor);
				if(appTag.folderIcon == null ){//没有缓存图标时取应用图标并写回缓存
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					result = OPPackageHelper.getApkIcon(appContext,appTag.packageName);
					// Once the signal is cancelled the write-back is skipped, but the loaded icon
					// is still returned.
					if(result != null&&!cancellationSignal.isCanceled()) {
						// PNG is lossless, so the quality argument of 0 is ignored.
						result.compress(Bitmap.CompressFormat.PNG, 0, out);
						ContentValues cv = new ContentValues();
						cv.put("folderIcon", out.toByteArray());
						// The update reuses the folderPath selection, so every row for that folder
						// gets this icon, not only the current one.
						appContext.getContentResolver().update(AppTagProvider.CONTENT_URI, cv, where, whereArgs);
					}
				}else {//使用已缓存的图标
					result = BitmapFactory.decodeByteArray(appTag.folderIcon, 0, appTag.folderIcon.length);
				}
				if(result != null) {
					break;
				}else {
					// The cursor is advanced by hand; the loop ends when it moves past the last
					// row.
					cursor.moveToNext();
				}
			}while(!cursor.isAfterLast());
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
		
	}
}
