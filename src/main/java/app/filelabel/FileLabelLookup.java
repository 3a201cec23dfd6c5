/*
 * Declares three lookups that return lists of FileLabelEntry records for a single path or for a
 * list of paths, on top of the generic BaseDao operations.
 */
package app.filelabel;

import dao.BaseDao;

import entity.FileLabelEntry;

import java.util.List;

public interface FileLabelLookup extends BaseDao<FileLabelEntry> {
    List<FileLabelEntry> findByPath(String path);

    List<FileLabelEntry> findByFilePath(String fileName);

    List<FileLabelEntry> findByFilePaths(List<String> fileNames);
}
