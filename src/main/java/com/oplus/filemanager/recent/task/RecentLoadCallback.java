package com.oplus.filemanager.recent.task;

import java.util.List;

import model.RecentFileGroup;

/** Told by RecentFileObserver how a recent files load ended. */
public interface RecentLoadCallback {
    void loadSucc(int type, List<RecentFileGroup> list);

    void loadInvalid();

    void loadFail(int type, Object data);
}
