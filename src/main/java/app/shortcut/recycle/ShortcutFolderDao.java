/*
 * Declares the queries for shortcut folder rows that go beyond BaseDao: lookups by id, exact path,
 * path prefix, a list of paths, and exact or partial name, plus deletion by id and setting the
 * modify time.
 */
package app.shortcut.recycle;

import com.oplus.filemanager.room.model.ShortcutFolderEntity;

import java.util.List;

import dao.BaseDao;

public interface ShortcutFolderDao extends BaseDao<ShortcutFolderEntity> {

    List<ShortcutFolderEntity> findAll();

    ShortcutFolderEntity findById(long id);

    List<ShortcutFolderEntity> findByPathPrefix(String folderPath);

    List<ShortcutFolderEntity> findByPaths(List<String> paths);

    ShortcutFolderEntity findByPath(String path);

    ShortcutFolderEntity findByName(String name);

    List<ShortcutFolderEntity> searchByName(String name);

    int deleteById(long id);

    void updateModifyTime(long id, long modifyTime);
}
