/*
 * Trims the shared FileSelectionSet to the selected files that also appear in a given file list,
 * in the background. When the first parameter is true, that list is rebuilt from the cached
 * picture category groups and replaces the list passed to the constructor. getCollectionList
 * intersects the two lists by key. The set is replaced with the result off the main thread, and
 * the result then reaches the optional callback on the main thread.
 */
package com.ixlalor.filemanager.task;

import android.os.AsyncTask;

import com.ixlalor.filemanager.classification.picture.PictureGridAdapter;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateSelectFilesTask extends AsyncTask<Boolean, Void, ArrayList<FileItem>> {

    private ArrayList<FileItem> mFiles;
    private ResultCallback mCallback;

    public UpdateSelectFilesTask(ArrayList<FileItem> files,ResultCallback callback){
        this.mFiles = files;
        this.mCallback = callback;
    }

    public interface ResultCallback{
        void onResult(ArrayList<FileItem> result);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Boolean... params) {

        // execute must pass at least one non-null Boolean; with none, indexing or unboxing
        // params[0] throws.
        if(params[0]){
            ArrayList<PictureGridAdapter.GridItem> items = CategoryCache.getInstance().getGroups(MediaCategories.Category.Picture);
            // With no cached picture groups the constructor's list stays in use.
            if (items != null) {
                ArrayList<PictureGridAdapter.GridItem> itemsReversed = new ArrayList<>();
                ArrayList<FileItem> mFilesTmp = new ArrayList<>();
                itemsReversed.addAll(items);
                for (PictureGridAdapter.GridItem item : itemsReversed) {
                    // Section headers and items without a file are skipped, so only real files
                    // count as present.
                    if (item != null && !item.isSection) {
                        if(item.file!=null){
                            mFilesTmp.add(item.file);
                        }
                    }
                }
                mFiles = mFilesTmp;
                Logger.logDebugIfEnabled("UpdateSelectFilesTask","doInBackground pictureGrid mFiles size:"+mFiles.size());
            }
        }
        ArrayList<FileItem> result = new ArrayList<>();
        result.clear();
        // The result follows HashMap iteration order, not the order of the current selection.
        result.addAll(getCollectionList(FileSelectionSet.getInstance().getList(),mFiles));
        FileSelectionSet.getInstance().replaceAll(result);
        return result;
    }

    /**
     * Returns the elements of the first list whose key also occurs in the second, taken from the
     * first. Both lists must be non-null. Trace: first [A,B], second [B,C] gives counts A=1, B=2,
     * C=1, so only B is returned.
     */
    private List<FileItem> getCollectionList(List<FileItem> firstArrayList, List<FileItem> secondArrayList) {
        Logger.logDebugIfEnabled("UpdateSelectFilesTask","getCollectionList firstArrayList size:" + firstArrayList.size() + " secondArrayList size:" + secondArrayList.size());
        List<FileItem> resultList = new ArrayList<>();
        Map<String, Integer> duplicatesMap = new HashMap<>();
        Map<String, FileItem> sourceMap = new HashMap<>();
        long time = System.currentTimeMillis();

        for (FileItem element : firstArrayList) {
            // Repeated keys in the first list count once; the last element with a key is the one
            // kept.
            duplicatesMap.put(element.getKey(), 1);
            sourceMap.put(element.getKey(),element);
        }
        for (FileItem element : secondArrayList) {
            Integer count = duplicatesMap.get(element.getKey());
            duplicatesMap.put(element.getKey(), count != null ? Integer.valueOf(count + 1) : 1);
        }
        for (Map.Entry<String, Integer> entry : duplicatesMap.entrySet()) {
            // A key found only in the second list, even twice, has no source element and is
            // excluded.
            if (entry.getValue() != 1 && sourceMap.get(entry.getKey())!=null) {
                resultList.add(sourceMap.get(entry.getKey()));
            }
        }
        Logger.logDebugIfEnabled("UpdateSelectFilesTask","getCollectionList took time: " + (System.currentTimeMillis() - time) + "ms, resultList size:" + resultList.size());
        return resultList;
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> result) {
        super.onPostExecute(result);
        if(mCallback!=null){
            mCallback.onResult(result);
        }
    }
}
