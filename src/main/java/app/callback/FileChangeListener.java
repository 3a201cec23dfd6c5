/*
 * Reports files changing: a modified group with a long value, a removal by id, or an updated item.
 */
package app.callback;

import app.filelist.FileItem2;

public interface FileChangeListener {

    void onFileModified(String groupKey, long items);

    void onFileRemoved(String id);

    void onItemUpdated(String id, FileItem2 item);
}
