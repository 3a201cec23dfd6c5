/*
 * Adds queries only, on top of BaseDao, for recycled shortcut folder entries: listing all rows,
 * counting rows by name or path, partial-name and path-prefix searches, lookup over a list of
 * paths, and single fetches by path or id.
 */
package app.shortcut.recycle;

import com.oplus.filemanager.room.model.ShortcutFolderRecycleEntity;

import java.util.List;

import dao.BaseDao;

/**
 * 快捷文件夹回收
 */
public interface ShortcutFolderRecycleDao extends BaseDao<ShortcutFolderRecycleEntity> {

    List<ShortcutFolderRecycleEntity> findAll();

    int countByName(String name);

    int countByPath(String path);

    List<ShortcutFolderRecycleEntity> findByNameLike(String name);

    List<ShortcutFolderRecycleEntity> findByPathPrefix(String folderPath);

    List<ShortcutFolderRecycleEntity> findByPaths(List<String> paths);

    ShortcutFolderRecycleEntity findByPath(String path);

    ShortcutFolderRecycleEntity findById(long id);
}
