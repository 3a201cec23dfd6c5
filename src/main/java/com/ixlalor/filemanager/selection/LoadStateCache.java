/*
 * Process-wide cache of storage volume lists per authority, each authority having a SLEEP, LOADING
 * or LOADED state; every method locks the singleton. A second map keeps the last list put for each
 * authority, so getList still answers after clearAll or invalidate until putList replaces it.
 */
package com.ixlalor.filemanager.selection;

import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.util.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LoadStateCache {
    private final Map<String, ArrayList<StorageVolume2>> categoryLists = new HashMap<>();
    private final Map<String, ArrayList<StorageVolume2>> fallbackLists = new HashMap<>();
    private final Map<String, LoadState> loadStates = new HashMap<>();

    private static LoadStateCache instance;

    private LoadStateCache() {
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            // Only these authorities start with a state, and isAllLoaded checks only them.
            loadStates.put(authority, LoadState.SLEEP);
        }
    }

    public synchronized static LoadStateCache getInstance() {
        if (instance == null) {
            instance = new LoadStateCache();
        }
        return instance;
    }

    public synchronized void clearAll() {
        // fallbackLists is left intact, which is what keeps getList returning the previous
        // volumes.
        categoryLists.clear();
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            resetLoadState(authority);
        }
    }

    /**
     * 删除指定分类缓存，同时删除已经加载的状态，分类数据会重新加载
     *
     * @param authority the category
     */
    public synchronized void invalidate(String authority) {
        if (categoryLists.containsKey(authority)) {
            categoryLists.remove(authority);
        }
        resetLoadState(authority);
    }

    public synchronized void putList(String authority, ArrayList<StorageVolume2> files) {
        categoryLists.put(authority, files);
        fallbackLists.put(authority, files);
    }

    public synchronized ArrayList<StorageVolume2> getAllLists() {
        ArrayList<StorageVolume2> fileItems = new ArrayList<>();

        // Lists are joined in authority order, and authorities with nothing ever put are skipped.
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            if (getList(authority) != null) {
                fileItems.addAll(getList(authority));
            }
        }

        return fileItems;
    }

    public synchronized ArrayList<StorageVolume2> getList(String category) {
        Map<String, ArrayList<StorageVolume2>> map = categoryLists.get(category) == null ? fallbackLists : categoryLists;
        return map.get(category);
    }

    public boolean isAllLoaded() {
        // Locks the same monitor as the synchronized methods, so no state changes during the scan.
        synchronized (LoadStateCache.this) {
            for (String category : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
                if (loadStates.get(category) != LoadState.LOADED) {
                    return false;
                }
            }
            return true;
        }
    }

    public synchronized boolean isLoaded(String category) {
        // An authority with no state compares as not loaded, because the enum reference is
        // compared and nothing is unboxed.
        return loadStates.get(category) == LoadState.LOADED;
    }

    public synchronized boolean isLoading(String category) {
        return loadStates.get(category) == LoadState.LOADING;
    }

    /**
     * Reset load state.
     *
     * @param category the category
     */
    public synchronized void resetLoadState(String category) {
        loadStates.put(category, LoadState.SLEEP);
    }

    public synchronized void markLoaded(String category) {
        loadStates.put(category, LoadState.LOADED);
    }


    public synchronized void markLoading(String category) {
        loadStates.put(category, LoadState.LOADING);
    }

    public enum LoadState {
        /**
         * 睡眠
         */
        SLEEP,
        /**
         * 加载
         */
        LOADING,
        /**
         * 加载完成
         */
        LOADED
    }
}
