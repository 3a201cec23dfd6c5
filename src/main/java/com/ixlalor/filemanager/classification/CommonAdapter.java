/*
 * Feeds a list with the files of one category, with directories and files drawn by two recycled
 * row layouts. The list is replaced through updateData and reordered through performSortByMode,
 * and both go through FileUtil.sortFile with the sort mode saved per category in preferences.
 * Selection is not held here: every selection call reads or writes the shared SelectFilesCache
 * singleton, so the fragment and the adapter see the same selected set. Methods that change data
 * or the whole selection call notifyDataSetChanged themselves, but selectFile does not, so its
 * caller must refresh the rows.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.directory.DirectoryFileItemView;
import com.ixlalor.filemanager.directory.DirectoryFolderItemView;
import com.ixlalor.filemanager.model.OPDirectory;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.MimeTypeUtil;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Common adapter to show directory and files in category page
 */
public class CommonAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ModeController mModeController;
    private final FileCategoryUtil.FileCategory mType;
    /**
     * When null, every file row is bound as enabled; otherwise getView asks MimeTypeUtil.getEnable
     * per file against this category.
     */
    private final FileCategoryUtil.FileCategory mOriginalType;
    private final int VIEW_TYPE_DIRECTORY = 0;
    private final int VIEW_TYPE_FILE = 1;

    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private FileSortMode mSortMode = FileSortMode.DATE_DESC;

    public CommonAdapter(Context context, ModeController modeController, FileCategoryUtil.FileCategory type,FileCategoryUtil.FileCategory originalType) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mModeController = modeController;
        mType = type;
        // The category name must match a MediaCategories.Category constant, or valueOf throws
        // IllegalArgumentException; the saved mode replaces the DATE_DESC default.
        mSortMode = FileSortMode.fromId(SharePreferenceUtil.getSortMode(mContext, MediaCategories.Category.valueOf(mType.name())));
        mOriginalType = originalType;
    }

    public TreeSet<OPFile> getSelectFiles() {
        return SelectFilesCache.getInstance().getSelectFiles();
    }

    /**
     * Only updates the shared cache; the caller has to call notifyDataSetChanged to redraw the
     * row.
     */
    public void selectFile(OPFile file) {
        SelectFilesCache.getInstance().select(file);
    }

    public void clearAllSelectFiles() {
        SelectFilesCache.getInstance().clearFiles();
        notifyDataSetChanged();
    }

    /**
     * Sort list of files with the given mode.
     *
     * @param mode sort mode
     */
    public void performSortByMode(FileSortMode mode) {
        // Picking the current mode again does nothing: nothing is saved, resorted or redrawn.
        if (mSortMode != mode) {
            mSortMode = mode;
            SharePreferenceUtil.setSortMode(mContext, MediaCategories.Category.valueOf(mType.name()), mSortMode.getId());
            mFiles = FileUtil.sortFile(mContext, mFiles, mSortMode, null);
            notifyDataSetChanged();
        }
    }

    /**
     * Get the count of file list
     *
     * @return file count
     */
    @Override
    public int getCount() {
        return mFiles.size();
    }

    /**
     * Get file at the given position
     */
    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    /**
     * Get item id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get item VIEW
     *
     * @return converted view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row may still run tasks for the file it showed before, so they are stopped
        // before it is bound to another file.
        if (convertView != null) {
            if (convertView instanceof DirectoryFolderItemView) {
                ((DirectoryFolderItemView)convertView).stopAllLoadTask();
            } else if (convertView instanceof DirectoryFileItemView) {
                ((DirectoryFileItemView)convertView).stopAllLoadTask();
            }
        }

        OPFile file = mFiles.get(position);
        // The casts below hold because getItemViewType and getViewTypeCount make the list recycle
        // a row only into a position of the same type.
        if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.la_main_directory_folderitem,
                        null);
            }
            ((DirectoryFolderItemView)convertView).bindView(file, mModeController);
        } else if (getItemViewType(position) == VIEW_TYPE_FILE) {
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.la_main_directory_fileitem,
                        null);
            }

            boolean enable=true;
            if(mOriginalType!=null){
                enable= MimeTypeUtil.getEnable(mOriginalType, file);
            }
            ((DirectoryFileItemView)convertView).bindView(file, mModeController,enable);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        OPFile file = (OPFile) getItem(position);
        // OPDirectory items map to type 0 and all others to 1; both values must stay below
        // getViewTypeCount.
        return (file instanceof OPDirectory) ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Replace the list with the sorted given files, then update view
     *
     * @param files new files
     */
    public void updateData(ArrayList<OPFile> files) {
        // Sort the file with the sort way,then show the sorted file.
        // Otherwise,new file is not sorted and the file list is unordered.
        ArrayList<OPFile> temp = FileUtil.sortFile(mContext, files, mSortMode, null);
        // A null result from sortFile is treated as an empty list, so the adapter never holds
        // null.
        if (temp != null) {
            mFiles = temp;
        } else {
            mFiles.clear();
        }
        notifyDataSetChanged();
    }

    public void selectAllFiles() {
        // Acts as a toggle: when everything is already selected, the selection is cleared instead.
        if (isSelectAll()) {
            SelectFilesCache.getInstance().clearFiles();
        } else {
            SelectFilesCache.getInstance().selectAll(mFiles);
        }
        // After a clear the cache is empty, so updateMode puts the controller back to Normal.
        updateMode();
        notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // Compares sizes only: with 3 rows and 3 cached files this is true, and with no rows and
        // an empty cache 0 equals 0, so it is also true.
        return SelectFilesCache.getInstance().getFiles().size() == getCount();
    }

    public void updateAfterDelete() {
        // removeAll matches by OPFile.equals; the selection cache itself is left as it is.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        notifyDataSetChanged();
    }

    public void updateMode(){
        // Leaves Editor mode once nothing is selected and does nothing otherwise.
        if(SelectFilesCache.getInstance().getFiles().size()==0){
            mModeController.setMode(ModeController.Mode.Normal);
        }
    }
}
