/*
 * Declares the storage operations for collect_privacy records: single and batch insert, update and
 * delete by entity, a full clear, and lookups by category, optionally narrowed to a time window.
 * Writes return new row ids or affected-row counts.
 */
package collect.privacy.store;

import com.oplus.filemanager.room.model.CollectPrivacyEntity;

import java.util.List;

public interface CollectPrivacyDao {
    long insert(CollectPrivacyEntity collectPrivacyEntity);

    List<Long> insertAll(List<CollectPrivacyEntity> records);

    int updateAll(List<CollectPrivacyEntity> collectSyncEntityList);

    int update(CollectPrivacyEntity collectPrivacyEntity);

    int deleteAll(List<CollectPrivacyEntity> collectSyncEntityList);

    int delete(CollectPrivacyEntity collectPrivacyEntity);

    int clear();

    List<CollectPrivacyEntity> queryByCategory(String category);

    List<CollectPrivacyEntity> queryByCategoryAndTime(String category, long startTime, long endTime);

}
