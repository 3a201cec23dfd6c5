/*
 * Singleton that queues app-folder files unknown to the MediaStore for scanning. startScaning runs
 * on a new thread: it calls loadScanConfig, which fills mAppScanConfigList once, then lists each
 * configured folder's direct children under external storage. Each non-hidden child is checked
 * with isExistsDB, and the missing ones go to MediaScanner in one batch. The list and helper are
 * shared by every call after the first load.
 */
package com.ixlalor.filemanager.scan;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描配置数据库中列出的app文件夹，把媒体库中还没有的文件交给MediaScanner扫描
 * 
 */
public class OPAppScanConfigManager {
	/**
	 * volatile lets the double-checked null test in getInstance see a fully built instance.
	 */
	private static volatile OPAppScanConfigManager sInstance;
	private List<OPAppScanConfig> mAppScanConfigList;
	private AppScanHelper mAppScanHelper;


	public static OPAppScanConfigManager getInstance() {
		if (sInstance == null) {
			synchronized (OPAppScanConfigManager.class) {
				if (sInstance == null) {
					sInstance = new OPAppScanConfigManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Loads only on the first call; later calls, even with another Context, keep the first helper
	 * and list. It locks the same class object as getInstance.
	 */
	public void loadScanConfig(Context context) {
		synchronized (OPAppScanConfigManager.class) {
			if (mAppScanConfigList == null) {
				mAppScanHelper = new AppScanHelper(context);
				mAppScanConfigList = mAppScanHelper.loadAll();
			}
		}
	}

	public void startScaning(final Context context) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// With a null context the thread ends without scanning.
				if(context != null ) {
					loadScanConfig(context);
					List<MediaScanner.ScanEntry> scanfiles = new ArrayList<>();
					for (OPAppScanConfig appScanConfig : mAppScanConfigList) {
						// The root and appDirPath are joined by plain concatenation, so
						// "/storage/emulated/0" plus "/DCIM" gives "/storage/emulated/0/DCIM".
						File file = new File(Environment.getExternalStorageDirectory() + appScanConfig.getAppDirPath());
						if (file.exists()) {
							// Only direct children are checked; a subdirectory is queued as an
							// entry itself, not walked.
							File[] files = FileUtil.opListFiles(file);
							if (files != null && files.length != 0) {
								for (File subFile : files) {
									if(subFile.isHidden()) 
										continue;
									// One MediaStore query runs for each child file.
									if(!isExistsDB(subFile.getAbsolutePath(),context)) {
										MediaScanner.ScanEntry sfile = new MediaScanner.ScanEntry(subFile.getAbsolutePath(), null);
										scanfiles.add(sfile);
									}
								}
							}
						}
			
					}
					// Called even when the list is empty.
					MediaScanner.getInstance().scanFiles(context, scanfiles);
				}
			}
		};
		new Thread(run).start();
	}
	/**
	 * True only when an external MediaStore files row has _data equal to the path. A failed query
	 * is swallowed and counts as absent, so that file gets queued.
	 */
	private boolean isExistsDB(String filePath,Context appContext) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id"}, "_data = ? ", new String[]{filePath}, null);
			result = (cursor != null)&&(cursor.getCount()>0);
		}catch(Exception e) {
		
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
