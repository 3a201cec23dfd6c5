/*
 * Looks up the icon for a folder path through AppTagProvider. When a row has a stored PNG, that is
 * decoded; when it does not, the owning app's icon is loaded and written back as PNG bytes for
 * later calls. Rows are tried in order until one gives a bitmap.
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

public class FolderIconLoader {

	public static Bitmap loadFolderIcon(Context context, String folderPath,
			CancellationSignal cancellationSignal) {
		if (folderPath == null) return null;
		String[] projection = {"packageName", "folderIcon"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppTagProvider.CONTENT_URI, projection,
                    "folderPath = ? ", new String[]{folderPath}, null, cancellationSignal);
        } catch (Exception e) {
            // A failed query leaves cursor null, so the method returns null.
            e.printStackTrace();
        }
		Bitmap bitmap = null;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				AppIconRecord record = AppIconRecord.fromCursor(cursor);
				// No icon is stored yet: fetch it for the package and store it, unless the load
				// has been cancelled.
				if (record.folderIcon == null) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap = OPPackageHelper.getApkIcon(context, record.packageName);
					if (bitmap != null && !cancellationSignal.isCanceled()) {
						// PNG is lossless, so the quality argument 0 is ignored.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
						ContentValues values = new ContentValues();
						values.put("folderIcon", byteArrayOutputStream.toByteArray());
						// The update matches every row with this folderPath, not only the current
						// one.
						context.getContentResolver().update(AppTagProvider.CONTENT_URI, values,
								"folderPath = ? ", new String[]{folderPath});
					}
				} else {
					byte[] folderIcon = record.folderIcon;
					bitmap = BitmapFactory.decodeByteArray(folderIcon, 0 , folderIcon.length);
				}
				// Stops at the first row that yields a bitmap; a row whose icon cannot be loaded
				// or decoded moves on to the next.
				if (bitmap != null) {
					break;
				}
				cursor.moveToNext();
			} while (!cursor.isAfterLast());
		}
		if (cursor != null) cursor.close();
		return bitmap;
	}
}
