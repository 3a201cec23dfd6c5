/*
 * Declares the data-access contract for FileLabelMapping records, on top of what BaseDao supplies.
 * It covers reading all rows, lookups by names, by file id with a name, by prefix, by group and by
 * keyword, and reading one page from an offset. It also covers renaming a label, deleting by
 * names, and narrowing a label list for one file.
 */
package app.filelabel;

import dao.BaseDao;
import entity.FileLabelMapping;

import java.util.List;

public interface FileLabelDao2 extends BaseDao<FileLabelMapping> {
    List<FileLabelMapping> getAll();

    List<FileLabelMapping> getAllByNames(List<String> allName);

    void deleteAllNamed(List<String> names);

    FileLabelMapping findByIdAndName(long fileId, String name);

    List<FileLabelMapping> findAllByPrefix(String prefix);

    List<FileLabelMapping> findByGroupId(long groupId);

    void rename(long labelId, String newName);

    List<String> filterNames(long fileId, List<String> labels);

    List<FileLabelMapping> searchByKeyword(String keyword);

    List<FileLabelMapping> getPage(long offset, int pageSize);
}
