/*
 * Declares the label table's operations: insert, delete and update, each in a single-row and a
 * list form, removal by one or many ids, lookups by id or name, three whole-table lists in
 * different orders, a pinned list and a name search.
 */
package app.filelabel;

import entity.FileLabel;

import java.util.List;

/**
 * Data access for the file_label table (AppDatabase.getFileLabelDao); FileLabelDaoImpl implements it.
 */
public interface FileLabelDao {
    long insert(FileLabel label);

    List<Long> insertAll(List<? extends FileLabel> labels);

    int delete(FileLabel label);

    int deleteAll(List<? extends FileLabel> labels);

    int update(FileLabel label);

    int updateAll(List<? extends FileLabel> labels);

    void deleteById(long id);

    void deleteByIds(List<Long> ids);

    FileLabel findById(long id);

    FileLabel findByName(String name);

    List<FileLabel> findByNames(List<String> names);

    List<FileLabel> findByIds(List<Long> ids);

    List<FileLabel> getAllOrderByUseCount();

    List<FileLabel> getAllOrderByViewCount();

    List<FileLabel> getAllOrderByPinTime();

    List<FileLabel> getPinnedOrderByPinTime();

    List<FileLabel> searchByName(String name);
}
