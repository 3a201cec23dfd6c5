/*
 * Holds one download's URL, name, sizes, status and local path, either built directly or read from
 * a cursor row whose columns follow the selection array order. formCursor reads each column by a
 * fixed index and marks the record complete only when the byte counts match, the file exists on
 * disk and the status is 200. Equality and hashing depend on downloadUrl alone, so records for the
 * same URL are equal whatever their progress.
 */
package com.ixlalor.filemanager.filedash.client;

import android.database.Cursor;

import java.io.File;

public class DownloadFileInfo implements Comparable<DownloadFileInfo>{

	public String downloadUrl;
	
	public String fileName;
	
	public long fileSize = 0;

	/**
	 * Stays -1 unless filled from the cursor's _id column by formCursor.
	 */
	public long reference = -1;

	public long downloadSize = 0;

	public String filePath;

	public int status;
	
	public boolean isComplete = false;

	public boolean isCanceled = false;

	/**
	 * Query projection; each COLUMN_*_INDEX constant below is a position in this array, so
	 * reordering it means changing those indexes too.
	 */
	public final static String[] selection = new String[] { "_id", 
		"uri", "title", "total_bytes",
		"current_bytes", "status",
		"_data"};
	
	public final static int COLUMN_ID_INDEX = 0;

	public final static int COLUMN_URI_INDEX = 1;
	
	public final static int COLUMN_TITLE_INDEX = 2;

	public final static int COLUMN_TOTAL_INDEX = 3;

	public final static int COLUMN_CURRENT_INDEX = 4;

	public final static int COLUMN_STATUS_INDEX = 5;
	
	public final static int COLUMN_DATA_INDEX = 6;

	public DownloadFileInfo() {
		
	}

	public DownloadFileInfo(String downloadUrl, String fileName, long fileSize) {
		this.downloadUrl = downloadUrl;
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	/**
	 * The cursor must sit on a row queried with selection as its projection, because every column
	 * is read by index rather than by name.
	 */
	public static DownloadFileInfo formCursor(Cursor cursor) {
		DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
		downloadFileInfo.reference = cursor.getLong(COLUMN_ID_INDEX);
		downloadFileInfo.downloadUrl = cursor.getString(COLUMN_URI_INDEX);
		downloadFileInfo.fileName = cursor.getString(COLUMN_TITLE_INDEX);
		downloadFileInfo.status = cursor.getInt(COLUMN_STATUS_INDEX);
		downloadFileInfo.downloadSize = cursor.getLong(COLUMN_CURRENT_INDEX);
		downloadFileInfo.fileSize = cursor.getLong(COLUMN_TOTAL_INDEX);
		downloadFileInfo.filePath = cursor.getString(COLUMN_DATA_INDEX);
		// Example: total 1000 and current 1000 with an existing file and status 200 sets
		// isComplete; status 404 or a missing file leaves it false. Zero total and zero current
		// also pass the size check.
		if (downloadFileInfo.fileSize == downloadFileInfo.downloadSize
				&& downloadFileInfo.filePath != null) {
				File file = new File(downloadFileInfo.filePath);
				if (file.exists() && downloadFileInfo.status == 200) {
					downloadFileInfo.isComplete = true;
				}
		}
		return downloadFileInfo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" reference = " + reference);
		sb.append(", downloadUrl = " + downloadUrl);
		sb.append(", fileName = " + fileName);
		sb.append(", fileSize = " + fileSize);
		sb.append(", downloadSize = " + downloadSize);
		sb.append(", filePath = " + filePath);
		sb.append(", status = " + status);
		sb.append(", isComplete = " + isComplete);
		return sb.toString();
	}
	
	/**
	 * Orders by URL ignoring case; a null URL on either side compares equal to anything.
	 */
	@Override
	public int compareTo(DownloadFileInfo another) {
		return this.downloadUrl == null || another.downloadUrl == null ? 0 : this.downloadUrl
				.compareToIgnoreCase(another.downloadUrl);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only downloadUrl is compared below, which matches hashCode using only the URL.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		DownloadFileInfo other = (DownloadFileInfo) obj;
		if (this.downloadUrl == null) {
			if (other.downloadUrl != null) {
				return false;
			}
		} else if (!this.downloadUrl.equals(other.downloadUrl)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A null URL hashes to 0, in line with equals treating two null URLs as equal.
		return downloadUrl == null ? 0 : downloadUrl.hashCode();
	}
	
}
