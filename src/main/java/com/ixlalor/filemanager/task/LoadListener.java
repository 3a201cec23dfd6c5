/*
 * Callback the load tasks call on the main thread with the category, the file list and the query;
 * callers always pass true for finished.
 */
package com.ixlalor.filemanager.task;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.MediaCategories.Category;

import java.util.ArrayList;

public interface LoadListener {
    void onLoadFinished(Category category, ArrayList<FileItem> files, String queryString, boolean finished);
}
