/*
 * Data-access contract for search history entries that adds emptying the table, deletion by id
 * list, reading every entry and updating one entry's search time to the base DAO.
 */
package filemanager.search;

import java.util.List;

import dao.BaseDao;
import entity.SearchHistory;

public interface SearchHistoryDao extends BaseDao<SearchHistory> {
    int deleteAll();

    int deleteByIds(List<Long> list);

    List<SearchHistory> getAll();

    int updateSearchTime(long id, long time);
}
