/*
 * Holds a file list and a load status (SLEEP, LOADING, LOADED) for each file category. Loaders
 * call notifyStart, then notifyEnd, then setFilesByType. This order matters: setFilesByType checks
 * tryLoadTypeAll, which needs every other category already marked LOADED before it builds the All
 * list by joining those lists. A second history map keeps each last list after clearing, so
 * getFilesByType still returns it. No method here is synchronized.
 */
package com.ixlalor.filemanager.cache;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FileCacheManager {

    /**
     * Status codes stored in mTaskStatusMap.
     */
    public static final int SLEEP = 0;

    public static final int LOADING = 1;

    public static final int LOADED = 2;

    private static FileCacheManager sInstance;

    private final Map<FileCategory, ArrayList<OPFile>> mFilesMap;

    /**
     * Neither clear nor clearByType touches this map, so it is the fallback for getFilesByType
     * after a clear.
     */
    private final Map<FileCategory, ArrayList<OPFile>> mHistoryFilesMap;

    private final Map<FileCategory, Integer> mTaskStatusMap;

    private FileCacheManager() {
        mFilesMap = new HashMap<FileCategory, ArrayList<OPFile>>();
        mHistoryFilesMap = new HashMap<FileCategory, ArrayList<OPFile>>();
        mTaskStatusMap = new HashMap<FileCategory, Integer>();

        for (FileCategory type : FileCategoryUtil.sTypesArray) {
            mTaskStatusMap.put(type, SLEEP);
        }
        // These categories get a status as well. The status checks compare an Integer with an int,
        // which unboxes it, so a category with no entry would throw a NullPointerException rather
        // than return false.
        mTaskStatusMap.put(FileCategory.Down, SLEEP);
        mTaskStatusMap.put(FileCategory.DownDoc, SLEEP);
        mTaskStatusMap.put(FileCategory.Favorite, SLEEP);
    }

    public void notifyStart(FileCategory type) {
        // All leaves SLEEP as soon as any category starts. isLoadingAll checks every type in
        // sTypesArray, All included, so without this step it would stay false.
        if (mTaskStatusMap.get(FileCategory.All) == SLEEP) {
            mTaskStatusMap.put(FileCategory.All, LOADING);
        }
        mTaskStatusMap.put(type, LOADING);
    }

    public void notifyEnd(FileCategory type) {
        mTaskStatusMap.put(type, LOADED);
    }

    public void notifyClear(FileCategory type) {
        mTaskStatusMap.put(type, SLEEP);
    }

    public boolean isLoadingByType(FileCategory type) {
        return mTaskStatusMap.get(type) == LOADING;
    }

    public boolean isLoadedByType(FileCategory type) {
        return mTaskStatusMap.get(type) == LOADED;
    }

    /**
     * True when no category is SLEEP, meaning each one is either loading or loaded, not
     * necessarily still loading.
     */
    public boolean isLoadingAll() {
        for (FileCategory type : FileCategoryUtil.sTypesArray) {
            if (mTaskStatusMap.get(type) == SLEEP) {
                return false;
            }
        }
        return true;
    }

    public boolean isLoadedAll() {
        for (FileCategory type : FileCategoryUtil.sTypesArray) {
            if (mTaskStatusMap.get(type) != LOADED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every category has started, not all are loaded, and every one except All is
     * LOADED, so the All list is the only thing left to build.
     */
    public boolean tryLoadTypeAll() {
        if (isLoadingAll() && !isLoadedAll()) {
            for (FileCategory type : FileCategoryUtil.sTypesArray) {
                if (type == FileCategory.All) {
                    continue;
                }
                if (!isLoadedByType(type)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static FileCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileCacheManager();
        }
        return sInstance;
    }

    public ArrayList<OPFile> getFilesByType(FileCategory type) {
        return mFilesMap.get(type) == null ? mHistoryFilesMap.get(type) : mFilesMap.get(type);
    }

    public void setFilesByType(FileCategory type, ArrayList<OPFile> list) {
        mFilesMap.put(type, list);
        mHistoryFilesMap.put(type, list);
        if (tryLoadTypeAll()) {
            loadTypeAll();
        }
    }

    /**
     * notifyEnd(All) runs before setFilesByType. That makes isLoadedAll true in the nested call,
     * so tryLoadTypeAll returns false there and the recursion stops after one level.
     */
    private void loadTypeAll() {
        ArrayList<OPFile> list = new ArrayList<OPFile>();
        for (FileCategory type : FileCategoryUtil.sTypesArray) {
            if (type == FileCategory.All) {
                continue;
            } else {
                list.addAll(getFilesByType(type));
            }
        }
        notifyEnd(FileCategory.All);
        setFilesByType(FileCategory.All, list);
    }

    /**
     * Only the current list is dropped. getFilesByType then returns the history list, while the
     * status goes back to SLEEP.
     */
    public void clearByType(FileCategory type) {
        if (mFilesMap.containsKey(type)) {
            mFilesMap.remove(type);
        }
        notifyClear(type);
    }

    public void clear() {
        mFilesMap.clear();
        for (FileCategory type : FileCategoryUtil.sTypesArray) {
            notifyClear(type);
        }
    }
}
