/*
 * Reports per-path file changes in status, removal and size, and produces a key for a path and
 * item.
 */
package app.callback;

import app.filelist.FileItem2;

public interface FileOperationCallback {
  void onStatusChanged(String filePath, int status);

  void onItemRemoved(String filePath);

  void onSizeChanged(String filePath, long newSize);

  String getItemKey(String filePath, FileItem2 item);
}
