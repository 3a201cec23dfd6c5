/*
 * Callback through which the loaders hand back a category's file list; tasks here pass a null path
 * and true.
 */
package com.ixlalor.filemanager.loader;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

import java.util.ArrayList;

public interface LoadFileListener {

    void onLoaded(FileCategory fileCategory, ArrayList<OPFile> fileLists,
            String path, boolean hasData);
}
