/*
 * Loads recent files through RecentFilesProviderUtils for the window of 2592000 seconds ending
 * now, passing both bounds as decimal strings. A null result from a failed query is passed on.
 */
package com.oplus.filemanager.recent.task;

import com.velvatra.common.MyApplication;
import com.oplus.filemanager.recent.utils.RecentFilesProviderUtils;

import model.RecentFilesResult;

/** 最近文件查询子任务 */
public final class RecentUtilsQueryTask extends BaseCacheDBTask {

    @Override
    public RecentFilesResult loadEntities() {
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        return RecentFilesProviderUtils.queryRecentFiles(MyApplication.getContext(), String.valueOf(currentTimeMillis - 2592000), String.valueOf(currentTimeMillis));
    }
}
