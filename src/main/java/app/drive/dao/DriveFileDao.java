/*
 * Declares the queries and writes over stored drive file records, keyed by source, parent id and
 * file id, on top of the BaseDao operations. DriveFileDaoImpl implements it against the drive_file
 * table.
 */
package app.drive.dao;

import androidx.paging.PagingSource;

import entity.DriveFile;

import dao.BaseDao;

import java.util.List;

public interface DriveFileDao extends BaseDao<DriveFile> {

    List<DriveFile> getAllBySource(String source);

    List<DriveFile> getAllBySourceSortedByModify(String source);

    List<DriveFile> getChildrenBySourceAndParent(String source, String parent);

    List<DriveFile> getPagedBySource(String source, int offset, int limit);

    /**
     * Returns a raw PagingSource; mode names the column to sort by, matched case-insensitively by
     * the implementation's SQL.
     */
    public PagingSource getPagedChildrenAsc(String source, String parentId, String mode);

    public PagingSource getPagedChildrenDesc(String source, String parentId, String mode);

    void deleteBySource(String source);

    void deleteBySourceAndParent(String source, String parentId);

    void deleteBySourceAndFileId(String source, String fileId);

    int updateFileName(String fileId, String name);

}
