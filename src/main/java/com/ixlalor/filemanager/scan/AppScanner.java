/*
 * Process-wide singleton that finds files in configured app folders on external storage that the
 * media store does not list yet, and passes them to MediaScanner. scanAppDirs loads the folder
 * list once from the scan database and caches it. All disk and provider work runs on the
 * application's background executor.
 */
package com.ixlalor.filemanager.scan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.util.FileOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppScanner {
	private ScanDatabaseHelper dbHelper;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AppScanner instance;
	private List<AppScanConfig> cachedConfigs;

	public static AppScanner getInstance() {
		if (instance == null) {
			synchronized (AppScanner.class) {
				if (instance == null) {
					instance = new AppScanner();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Matches rows whose DATA column equals the exact absolute path. Any exception, including a
	 * SecurityException, counts as no entry, so that file is queued for scanning.
	 */
	private boolean hasMediaEntry(String filePath, Context context) {
		boolean hasEntry = false;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
					new String[] {MediaStore.Files.FileColumns._ID},
					MediaStore.Files.FileColumns.DATA + " = ? ",
					new String[] {filePath}, null);
			if (c != null && c.getCount() > 0) {
				hasEntry = true;
			}
		} catch(Exception e) {
			// a failed lookup counts as no entry
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return hasEntry;
	}

	private List<AppScanConfig> loadConfigs(Context context) {
		synchronized (AppScanner.class) {
			// Configs load once per process. On a database error an empty list is cached, so later
			// scans find nothing and the load is not retried.
			if (this.cachedConfigs == null) {
				dbHelper = new ScanDatabaseHelper(context);
				try {
					this.cachedConfigs = dbHelper.loadScanConfigs();
				} catch (SQLiteException e) {
					e.printStackTrace();
					this.cachedConfigs = new ArrayList<AppScanConfig>();
				}
			}
		}
		return this.cachedConfigs;
	}

	public void scanAppDirs(final Context context) {
		Runnable runnable = new Runnable() {
			@Override
			public void run()  {
				if(context == null)  {
					return;
				}
				List<AppScanConfig> scanConfigs = loadConfigs(context);
				List<MediaScanner.ScanEntry> scanEntries = new ArrayList<MediaScanner.ScanEntry>();
				for (AppScanConfig config : scanConfigs) {
					// The config path is appended to the storage root as is, so it must start with
					// a separator; for example /Download gives <root>/Download.
					File dir = new File(Environment.getExternalStorageDirectory() + config.getAppDirPath());
					if (!dir.exists()) {
						continue;
					}
					File[] puzzledFiles = FileOperations.listFilesSafely(dir);
					if (puzzledFiles == null) {
						continue;
					}
					// Only the direct entries of each folder are checked, with no descent into
					// subfolders, and hidden entries are skipped.
					for (File puzzledFile: puzzledFiles) {
						if (puzzledFile.isHidden()) {
							continue;
						}
						if (!hasMediaEntry(puzzledFile.getAbsolutePath(), context)) {
							scanEntries.add(new MediaScanner.ScanEntry(puzzledFile.getAbsolutePath(), null));
						}
					}
				}
				// One batched call with every collected path, made even when the list is empty.
				MediaScanner.getInstance().scanFiles(context, scanEntries);
			}
		};
		FilemanagerApplication.backgroundExecutor.execute(runnable);
	}
}
