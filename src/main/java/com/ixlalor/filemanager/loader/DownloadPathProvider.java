/*
 * Holds the fixed download directories, seven under internal storage and seven under external
 * storage, that the downloads scan walks recursively. It also holds two UCDownloads cache folders
 * that are left out of that walk.
 */
package com.ixlalor.filemanager.loader;

import com.ixlalor.filemanager.utils.MediaStorageUtil;

public class DownloadPathProvider {
    /**
     * Compared by prefix against absolute paths during the scan, so a directory at or below this
     * path is skipped and never descended into.
     */
    public static final String sUncludeDir1 = MediaStorageUtil.INTERNAL_PATH + "/UCDownloads/cache";
    public static final String sUncludeDir2 = MediaStorageUtil.EXTERNAL_PATH + "/UCDownloads/cache";
    /**
     * Every entry ends in a slash and is scanned in array order, so files appear grouped by
     * directory in this order.
     */
    public static String[] sDownloadDirs = {
        MediaStorageUtil.INTERNAL_PATH + "/Download/",
        MediaStorageUtil.INTERNAL_PATH + "/kbrowser_fast/download/",
        MediaStorageUtil.INTERNAL_PATH + "/baidu/flyflow/downloads/",
        MediaStorageUtil.INTERNAL_PATH + "/baidu/AppSearch_Lite/downloads/",
        MediaStorageUtil.INTERNAL_PATH + "/UCDownloads/",
        MediaStorageUtil.INTERNAL_PATH + "/MxBrowser/Downloads/",
        MediaStorageUtil.INTERNAL_PATH + "/QQBrowser/",
        MediaStorageUtil.EXTERNAL_PATH + "/Download/",
        MediaStorageUtil.EXTERNAL_PATH + "/kbrowser_fast/download/",
        MediaStorageUtil.EXTERNAL_PATH + "/baidu/flyflow/downloads/",
        MediaStorageUtil.EXTERNAL_PATH + "/baidu/AppSearch_Lite/downloads/",
        MediaStorageUtil.EXTERNAL_PATH + "/UCDownloads/",
        MediaStorageUtil.EXTERNAL_PATH + "/MxBrowser/Downloads/",
        MediaStorageUtil.EXTERNAL_PATH + "/QQBrowser/"};
}
