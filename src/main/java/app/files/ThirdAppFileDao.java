/*
 * Declares reads and writes of ThirdAppFileData rows, addressed either by an int id or by a
 * filename, package name and source triple. Single and list variants sit side by side. Inserts
 * return long row ids, one per element for the list insert, and the delete and update methods
 * return ints.
 */
package app.files;

import model.ThirdAppFileData;

import java.util.List;

/**
 * Data access for the third_app_file_data table (AppDatabase.getThirdAppFileDao); ThirdAppFileDaoImpl implements it.
 */
public interface ThirdAppFileDao {
    long insertAndReturnId(ThirdAppFileData thirdAppFileData);

    ThirdAppFileData findById(int id);

    int deleteById(int id);

    ThirdAppFileData findByNamePackageAndSource(String filename, String packageName, String source);

    int deleteFile(ThirdAppFileData file);

    long insertFile(ThirdAppFileData file);

    int updateFile(ThirdAppFileData file);

    int updateFileRow(ThirdAppFileData file);

    List<ThirdAppFileData> getAllByFileTime();

    int deleteByNamePackageAndSource(String filename, String packageName, String source);

    int deleteAll();

    List<ThirdAppFileData> findUnidentified();

    List<Long> insertAllAndReturnIds(List<ThirdAppFileData> thirdAppFileDatas);

    int deleteFiles(List<ThirdAppFileData> files);

    int updateFiles(List<ThirdAppFileData> files);

    List<ThirdAppFileData> findBySourceActivityAndOlderParseVersion(String sourceActivity, int parseVersion);

    List<ThirdAppFileData> findIdentified();
}
