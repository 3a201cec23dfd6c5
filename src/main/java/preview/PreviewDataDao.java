package preview;

import java.util.List;

import model.PreviewData;

/**
 * The preview_data table: the conversion state of files previewed through a server (the task, its
 * progress, the converted file's url and where it was saved).
 */
public interface PreviewDataDao {
    long insertEntity(PreviewData entity);

    List<Long> insertAll(List<? extends PreviewData> entities);

    int deleteEntity(PreviewData entity);

    int deleteAll(List<? extends PreviewData> entities);

    int updateEntity(PreviewData entity);

    int updateAll(List<? extends PreviewData> entities);

    void deleteById(long id);

    void deleteBySavePath(String savePath);

    void deleteByFilePath(String filePath);

    void deleteOlderThan(long time);

    PreviewData findById(long id);

    PreviewData findBySavePath(String savePath);

    PreviewData findByFilePath(String filePath);

    PreviewData findByConvertUrl(String convertUrl);
}
