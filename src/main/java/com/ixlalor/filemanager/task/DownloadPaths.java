/*
 * Holds the fixed directories that DownloadListTask walks for downloads, under the primary
 * external root and under /storage/sdcard1, plus the UC cache directory that the walk skips.
 */
package com.ixlalor.filemanager.task;

import com.ixlalor.filemanager.util.StorageUtil;

public class DownloadPaths {
    /**
     * Built once, when the class loads, from StorageUtil.externalRoot.
     */
    public static final String ucCacheDir = (StorageUtil.externalRoot + "/UCDownloads/cache");
    /**
     * Entries end with a slash, and DownloadListTask skips entries that do not exist; this public,
     * non-final array can be replaced or edited at run time.
     */
    public static String[] downloadDirs = new String[]{StorageUtil.externalRoot + "/Download/", StorageUtil.externalRoot + "/kbrowser_fast/download/", StorageUtil.externalRoot + "/baidu/flyflow/downloads/", StorageUtil.externalRoot + "/baidu/AppSearch_Lite/downloads/", StorageUtil.externalRoot + "/UCDownloads/", StorageUtil.externalRoot + "/MxBrowser/Downloads/", StorageUtil.externalRoot + "/Browser/", StorageUtil.externalRoot + "/Browser/", StorageUtil.externalRoot + "/BaiduDownloads/", "/storage/sdcard1/Download/", "/storage/sdcard1/kbrowser_fast/download/", "/storage/sdcard1/baidu/flyflow/downloads/", "/storage/sdcard1/baidu/AppSearch_Lite/downloads/", "/storage/sdcard1/UCDownloads/", "/storage/sdcard1/MxBrowser/Downloads/", "/storage/sdcard1/Browser/", "/storage/sdcard1/Browser/", "/storage/sdcard1/BaiduDownloads/"};
}
