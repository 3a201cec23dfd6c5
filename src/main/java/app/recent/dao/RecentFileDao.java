/*
 * Declares storage for recent-file records. It adds a modification-time range query, an update
 * keyed by absolute path and a bulk delete by paths to the inherited BaseDao operations.
 */
package app.recent.dao;

import java.util.List;

import dao.BaseDao;

import entity.RecentFile;

public interface RecentFileDao extends BaseDao<RecentFile> {

    // 查询最近修改
    List<RecentFile> queryRecent(long startDate, long endDate);

    int updateRecord(String absolutePath, String relativePath, String anotherName, String displayName, long lastModified, String parentDate, long size, int type, String volumeName);

    int deleteByPaths(String[] paths);
}
