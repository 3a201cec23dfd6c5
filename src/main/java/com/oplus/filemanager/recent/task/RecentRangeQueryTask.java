/*
 * Loads recent files from RecentDbHelper for the window of 2592000 seconds ending now, with both
 * bounds in epoch seconds.
 */
package com.oplus.filemanager.recent.task;

import recent.db.RecentDbHelper;
import model.RecentFilesResult;

/** 最近文件查询子任务 */
public final class RecentRangeQueryTask extends BaseCacheDBTask {

    @Override
    public RecentFilesResult loadEntities() {
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        return RecentDbHelper.INSTANCE.getRecentFiles(currentTimeMillis - 2592000, currentTimeMillis);
    }
}
