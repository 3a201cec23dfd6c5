/*
 * Caches storage root lists for each document provider authority, along with a load status per
 * authority. Loaders set the list and move the status to LOADED, and readers such as the storage
 * status view check isLoadedByAuthority before reading. Every instance method is synchronized on
 * the manager. A history map keeps the last list after a clear, so reads fall back to it.
 */
package com.ixlalor.filemanager.cache;

import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RootCacheManager {

    public enum AuthorityStatus {
        SLEEP, LOADING, LOADED,
    }

    private static RootCacheManager sInstance;

    private final Map<String, ArrayList<OPRootInfo>> mRootsMap;

    private final Map<String, ArrayList<OPRootInfo>> mHistoryRootsMap;

    private final Map<String, AuthorityStatus> mTaskStatusMap;

    private RootCacheManager() {
        mRootsMap = new HashMap<String, ArrayList<OPRootInfo>>();
        mHistoryRootsMap = new HashMap<String, ArrayList<OPRootInfo>>();
        mTaskStatusMap = new HashMap<String, AuthorityStatus>();

        // Only authorities in sAuthoritys get a starting status. Any other authority reads as
        // null, and the status checks then return false, since enum values are compared by
        // reference without unboxing.
        for (String authority : DocumentProviderUtil.sAuthoritys) {
            mTaskStatusMap.put(authority, AuthorityStatus.SLEEP);
        }
    }

    public synchronized void notifyStart(String authority) {
        mTaskStatusMap.put(authority, AuthorityStatus.LOADING);
    }

    public synchronized void notifyEnd(String authority) {
        mTaskStatusMap.put(authority, AuthorityStatus.LOADED);
    }

    public synchronized void notifyClear(String authority) {
        mTaskStatusMap.put(authority, AuthorityStatus.SLEEP);
    }

    public synchronized boolean isLoadingByAuthority(String authority) {
        return mTaskStatusMap.get(authority) == AuthorityStatus.LOADING;
    }

    public synchronized boolean isLoadedByAuthority(String authority) {
        return mTaskStatusMap.get(authority) == AuthorityStatus.LOADED;
    }

    public synchronized boolean isLoadedAll() {
        for (String authority : DocumentProviderUtil.sAuthoritys) {
            if (mTaskStatusMap.get(authority) != AuthorityStatus.LOADED) {
                return false;
            }
        }
        return true;
    }

    public static synchronized RootCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new RootCacheManager();
        }
        return sInstance;
    }

    public synchronized ArrayList<OPRootInfo> getRootsByAuthority(String authority) {
        // Returns the history list after clearByAuthority, or null for an authority that was never
        // set.
        return mRootsMap.get(authority) == null ? mHistoryRootsMap.get(authority) : mRootsMap.get(authority);
    }

    public synchronized ArrayList<OPRootInfo> getAllRoots() {
        ArrayList<OPRootInfo> all = new ArrayList<>();
        // Joins the lists in sAuthoritys order and skips authorities with no list; lists stored
        // under other authorities are left out.
        for (String authority : DocumentProviderUtil.sAuthoritys) {
            if(getRootsByAuthority(authority)!=null){
                all.addAll(getRootsByAuthority(authority));
            }
        }
        return all;
    }

    public synchronized void setRootsByAuthority(String authority, ArrayList<OPRootInfo> list) {
        // The same list object goes into both maps, so later changes to it by the caller show
        // through either lookup.
        mRootsMap.put(authority, list);
        mHistoryRootsMap.put(authority, list);
    }

    public synchronized void clearByAuthority(String authority) {
        if (mRootsMap.containsKey(authority)) {
            mRootsMap.remove(authority);
        }
        // Status returns to SLEEP, but the history list stays readable.
        notifyClear(authority);
    }

    public synchronized void clear() {
        mRootsMap.clear();
        for (String authority : DocumentProviderUtil.sAuthoritys) {
            notifyClear(authority);
        }
    }
}
