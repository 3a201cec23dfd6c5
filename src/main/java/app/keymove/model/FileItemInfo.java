/*
 * Contract for a group of file items: count, size, timestamp, list conversion and a select-all
 * state.
 */
package app.keymove.model;

import app.filelist.FileItem2;
import java.util.ArrayList;

public interface FileItemInfo {
    int getCount();

    ArrayList<FileItem2> toList();

    long getSize();

    long getTimestamp();

    void selectAll(int state);
}
