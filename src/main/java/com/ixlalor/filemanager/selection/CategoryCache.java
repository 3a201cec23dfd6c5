/*
 * Process-wide store of file lists per media category, their load states, and the Picture grid
 * with bucket headers. States are plain integers: 0 asleep, 1 loading, 2 loaded. markLoading moves
 * a category to 1 and lifts All with it. putFiles stores a list, and once every category except
 * All and Large is loaded while All is still at 1, it merges them into All. Lists dropped by
 * invalidate or onChanged stay readable through a fallback copy until they are replaced. Only
 * getInstance takes a lock.
 */
package com.ixlalor.filemanager.selection;

import com.ixlalor.filemanager.classification.picture.PictureGridAdapter;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.MediaCategories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CategoryCache {

    private final Map<MediaCategories.Category, ArrayList<FileItem>> categoryFiles = new HashMap<>();
    /**
     * Keeps every list ever put, and getFiles reads it when categoryFiles has none, so
     * invalidation does not leave readers with null.
     */
    private final Map<MediaCategories.Category, ArrayList<FileItem>> fallbackFiles = new HashMap<>(); // 兜底

    /**
     * A category with no entry here makes isLoaded and the other state checks throw
     * NullPointerException when the null Integer is unboxed.
     */
    private final Map<MediaCategories.Category, Integer> loadStates = new HashMap<>();
    /**
     * Picture files flattened for the grid, with a header item inserted before each run of equal
     * groupIndex.
     */
    private final ArrayList<PictureGridAdapter.GridItem> groups = new ArrayList<>();
    private ArrayList<FileItem> recentFiles = new ArrayList<>();

    private static volatile CategoryCache instance;

    private CategoryCache() {
        //初始化状态为 0 睡眠
        for (MediaCategories.Category category : MediaCategories.categories) {
            loadStates.put(category, 0);
        }
        // Down, DownDoc and Favorite get an explicit state too, so isLoaded can be asked about
        // them, as PictureFileProvider does for Down.
        loadStates.put(MediaCategories.Category.Down, 0);
        loadStates.put(MediaCategories.Category.DownDoc, 0);
        loadStates.put(MediaCategories.Category.Favorite, 0);
    }

    private void buildGroups(ArrayList<FileItem> fileItems) {
        groups.clear();
        if (fileItems == null || fileItems.isEmpty()) {
            return;
        }
        //建立分组，混入分组标签元素
        int lastSectionKey = -1;
        int ignoreItems = 0;
        int groupIndex = 0;
        for (int i = 0; i < fileItems.size(); i++) {
            FileItem item = fileItems.get(i);
            if (item == null) {
                continue;
            }
            // Example: groupIndex values 0, 0, 1 give header, item, item, header, item. The first
            // three are tagged 0 and the last two are tagged 3, the position of their header. A
            // leading item with groupIndex -1 gets no header because lastSectionKey starts at -1.
            if (lastSectionKey != item.groupIndex) {
                // The number of entries already in groups gives the header's index in groups.
                groupIndex = groups.size();
                ignoreItems++;
                groups.add(new PictureGridAdapter.GridItem(item.bucketName, true, groupIndex, null));
                lastSectionKey = item.groupIndex;
            }
            groups.add(new PictureGridAdapter.GridItem(item.bucketName, false, groupIndex, item));
        }
    }

    public static CategoryCache getInstance() {
        if (instance == null) {
            synchronized (CategoryCache.class) {
                if (instance == null) {
                    instance = new CategoryCache();
                }
            }
        }
        return instance;
    }

    /**
     * 删除指定分类缓存，同时删除已经加载的状态，分类数据会重新加载
     *
     * @param category the category
     */
    public void invalidate(MediaCategories.Category category) {
        if (categoryFiles.containsKey(category)) {
            categoryFiles.remove(category);

            //清空分组 重新构建 由 getGroups 触发加载
            if (category == MediaCategories.Category.Picture) {
                groups.clear();
            }
        }
        resetLoadState(category);
    }

    private void rebuildAll() {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        //重新合并
        for (MediaCategories.Category item : MediaCategories.categories) {
            if (item == MediaCategories.Category.All || item == MediaCategories.Category.Large) {
                continue;
            }
            fileItems.addAll(getFiles(item));
        }

        // All is marked loaded before putFiles so that the nested needsRebuild sees every category
        // except Large loaded. isAllLoaded then makes it return false, and the merge does not
        // recurse.
        markLoaded(MediaCategories.Category.All);
        //替换原来的文件合集
        putFiles(MediaCategories.Category.All, fileItems);
    }

    public void onChanged() {
        // fallbackFiles is kept, so getFiles goes on returning the previous lists until new ones
        // are put.
        categoryFiles.clear();
        groups.clear();
        for (MediaCategories.Category category : MediaCategories.categories) {
            resetLoadState(category);
        }
    }

    public void putFiles(MediaCategories.Category category, ArrayList<FileItem> fileItems) {
        categoryFiles.put(category, fileItems);
        fallbackFiles.put(category, fileItems);

        if (category == MediaCategories.Category.Picture) {
            buildGroups(fileItems);
        }

        // 重建 ALL
        if (needsRebuild()) {
            rebuildAll();
        }
    }

    /**
     * Copies each grid item's file in grid order. It does not build groups itself, so it returns
     * an empty list until putFiles or getGroups has built them for Picture.
     */
    public ArrayList<FileItem> getAllFiles() {
        ArrayList<FileItem> imageItems = new ArrayList<>();

        for (PictureGridAdapter.GridItem gridItem : groups) {
            imageItems.add(gridItem.file);
        }

        return imageItems;
    }

    public ArrayList<FileItem> getFiles(MediaCategories.Category category) {
        Map<MediaCategories.Category, ArrayList<FileItem>> map = categoryFiles.get(category) == null ? fallbackFiles : categoryFiles;
        return map.get(category);
    }

    public ArrayList<FileItem> getRecentFiles() {
        return recentFiles;
    }

    public ArrayList<PictureGridAdapter.GridItem> getGroups(MediaCategories.Category category) {
        if (category == MediaCategories.Category.Picture) {
            // Built lazily from getFiles when empty, which after an invalidate means from the
            // fallback list. The live list is returned, not a copy.
            if (groups.size() <= 0) {
                buildGroups(getFiles(category));
            }
            return groups;
        }

        return null;
    }

    public boolean isAllLoaded() {
        // All is counted here, while Large never is.
        for (MediaCategories.Category category : MediaCategories.categories) {
            if (category == MediaCategories.Category.Large) {
                continue;
            }
            if (loadStates.get(category) != 2) {
                return false;
            }
        }
        return true;
    }

    public boolean isLoaded(MediaCategories.Category category) {
        return loadStates.get(category) == 2;
    }

    /**
     * Reset load state.
     *
     * @param category the category
     */
    public void resetLoadState(MediaCategories.Category category) {
        loadStates.put(category, 0);
    }

    /**
     * True only when no category other than Large is still at 0, meaning each one is loading or
     * loaded.
     */
    public boolean isAnyUnloaded() {
        for (MediaCategories.Category category : MediaCategories.categories) {
            if (category == MediaCategories.Category.Large) {
                continue;
            }
            if (loadStates.get(category) == 0) {
                return false;
            }
        }
        return true;
    }

    public void markLoaded(MediaCategories.Category category) {
        loadStates.put(category, 2);
    }

    public boolean needsRebuild() {
        // Example: every category except All and Large at 2 and All at 1 gives true; once All
        // reaches 2, isAllLoaded makes the result false.
        if (!isAnyUnloaded() || isAllLoaded()) {
            return false;
        }

        for (MediaCategories.Category category : MediaCategories.categories) {
            if (category == MediaCategories.Category.All || category == MediaCategories.Category.Large) {
                continue;
            }

            if (!isLoaded(category)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Any category except Large also lifts All from 0 to 1, which lets needsRebuild fire when the
     * last merged category finishes. An All already at 1 or 2 is left alone.
     */
    public void markLoading(MediaCategories.Category category) {
        if (category != MediaCategories.Category.Large) {
            if (loadStates.get(MediaCategories.Category.All) == 0) {
                loadStates.put(MediaCategories.Category.All, 1);
            }
        }
        loadStates.put(category, 1);
    }
}
