package app.keymove.model;

import java.util.ArrayList;

/**
 * Exposes count, size, timestamp and the items, plus selection by index.
 */
public interface FileItemInfo {
    int getCount();

    ArrayList toList();

    long getSize();

    long getTimestamp();

    void selectAll(int state);
}
