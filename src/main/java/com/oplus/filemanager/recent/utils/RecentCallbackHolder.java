/*
 * Holds one FileItem2 in a process-wide Observable singleton, created when the nested holder class
 * is first used, as getInstance does. setCallback only stores the reference; it neither marks the
 * observable changed nor notifies observers.
 */
package com.oplus.filemanager.recent.utils;

import app.filelist.FileItem2;

import java.util.Observable;

public class RecentCallbackHolder extends Observable {
    public FileItem2 callback;

    public RecentCallbackHolder() {
    }

    public abstract static class InstanceHolder {
        public static RecentCallbackHolder instance = new RecentCallbackHolder();
    }

    public static RecentCallbackHolder getInstance() {
        return RecentCallbackHolder.InstanceHolder.instance;
    }

    public FileItem2 getCallback() {
        return callback;
    }

    public void setCallback(FileItem2 callback) {
        this.callback = callback;
    }
}
