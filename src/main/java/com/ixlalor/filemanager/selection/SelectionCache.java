/*
 * Process-wide selection keyed by file path, with every method locked on the singleton.
 */
package com.ixlalor.filemanager.selection;

import com.ixlalor.filemanager.item.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectionCache {
    private static SelectionCache instance;
    /**
     * Keyed by path, so toggling a different FileItem object with the same path removes the stored
     * one instead of adding it.
     */
    private Map<String, FileItem> items = new HashMap<>();

    private SelectionCache() {
    }

    public synchronized static SelectionCache getInstance() {
        if (instance == null) {
            synchronized (SelectionCache.class) {
                instance = new SelectionCache();
            }
        }
        return instance;
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized void toggle(FileItem toggle) {
        if (toggle == null) {
            return;
        }
        if (!items.containsKey(toggle.path)) {
            items.put(toggle.path, toggle);
        } else {
            items.remove(toggle.path);
        }
    }

    public synchronized ArrayList<FileItem> getItems() {
        // Returns a new list in HashMap iteration order, which need not match the order of
        // selection.
        ArrayList<FileItem> list = new ArrayList<>();

        for (FileItem item : items.values()) {
            list.add(item);
        }

        return list;
    }
}
