package dao;

import java.util.List;

/**
 * The writes every table's DAO has: insert (the new row ids), delete and update (the rows
 * changed), one row or a list at a time.
 */
public interface BaseDao<T> {
    long insert(T item);

    List<Long> insertAll(List<T> items);

    int delete(T item);

    int deleteAll(List<T> items);

    int update(T item);

    int updateAll(List<T> items);
}
