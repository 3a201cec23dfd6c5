package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.AddingFilesCache;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.LogUtil;
import com.ixlalor.filemanager.utils.MimeTypeUtil;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Backs the directory list. Selection is kept in the shared SelectFilesCache singleton rather than
 * in this adapter, so replacing the data leaves it in place.
 */
public class DirectoryAdapter extends BaseAdapter {

    private final int VIEW_TYPE_DIRECTORY = 0;
    private final int VIEW_TYPE_FILE = 1;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final ModeController mModeController;

    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private FileSortMode mFileSortMode;
    private final FileCategoryUtil.FileCategory mOriginalType;

    public DirectoryAdapter(Context context, ModeController modeController, FileCategoryUtil.FileCategory originalType) {
        mModeController = modeController;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFileSortMode = FileSortMode.fromId(SharePreferenceUtil.readFileSortPreference(mContext));
        this.mOriginalType = originalType;
    }

    /**
     * This re-sorts with the current mode but does not notify the list. The caller must call
     * notifyDataSetChanged.
     */
    public void updateData(ArrayList<OPFile> files) {
        mFiles = FileUtil.sortFile(mContext, files, mFileSortMode,null);
    }

    public void selectFile(OPFile file) {
        SelectFilesCache.getInstance().select(file);
    }

    public TreeSet<OPFile> getSelectFiles() {
        return SelectFilesCache.getInstance().getSelectFiles();
    }

    /**
     * This toggles the selection. When every row is selected it clears the selection, otherwise it
     * selects all loaded rows. updateMode then returns to Normal mode if nothing is left selected.
     */
    public void selectAllFiles() {
        if (isSelectAll()) {
            SelectFilesCache.getInstance().clearFiles();
        } else {
            SelectFilesCache.getInstance().selectAll(mFiles);
        }
        updateMode();
        this.notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        return SelectFilesCache.getInstance().getFiles().size() == getCount();
    }

    public void performSortByMode(FileSortMode mode) {
        // Only a changed mode is written to preferences and triggers a re-sort.
        if (mFileSortMode != mode) {
            SharePreferenceUtil.writeFileSortPreference(mContext, mode.getId());
            mFileSortMode = mode;
            mFiles = FileUtil.sortFile(mContext, mFiles, mode, null);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // a recycled view may still be loading content for its previous item
        if (view != null) {
            if (view instanceof DirectoryFileItemView) {
                ((DirectoryFileItemView) view).stopAllLoadTask();
            } else if (view instanceof DirectoryFolderItemView) {
                ((DirectoryFolderItemView) view).stopAllLoadTask();
            }
        }
        OPFile file = mFiles.get(position);
        if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
            if (view == null) {
                view = mInflater.inflate(R.layout.la_main_directory_folderitem, null);
            }
            // A recycled view of the other layout is not bound. The mismatch is logged instead.
            if(view instanceof DirectoryFolderItemView){
                ((DirectoryFolderItemView)view).bindView(file, mModeController);
            }else{
                LogUtil.tempLog("Folder", file, mFiles);
            }
        } else if (getItemViewType(position) == VIEW_TYPE_FILE) {
            if (view == null) {
                view = mInflater.inflate(R.layout.la_main_directory_fileitem, null);
            }
            boolean isEnabled = true;
            // With no original category every file row is enabled. Otherwise MimeTypeUtil decides
            // for each file from that category.
            if (mOriginalType != null) {
                isEnabled = MimeTypeUtil.getEnable(mOriginalType, file);
            }
            if(view instanceof DirectoryFileItemView){
                ((DirectoryFileItemView)view).bindView(file, mModeController, isEnabled);
            }else{
                LogUtil.tempLog("File", file, mFiles);
            }
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        final OPFile file = (OPFile) getItem(position);
        // This must return only 0 or 1 to match getViewTypeCount.
        return file.isFolder() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Clears the selection, then merges in entries from AddingFilesCache that the list does not
     * already contain, by equals. Names starting with a dot are added only when hidden files are
     * shown.
     */
    public void refreshCache(String currentPath) {
        SelectFilesCache.getInstance().clearFiles();
        ArrayList<OPFile> files = AddingFilesCache.getInstance().getFiles();
        boolean isShowHidden = SharePreferenceUtil.readShowHiddenPreference(mContext);
        if (files.size() > 0) {
            for (OPFile file : files) {
                boolean isHiddenFile = file.mName.startsWith(".");
                if (!mFiles.contains(file) && (isShowHidden || !isHiddenFile)) {
                    mFiles.add(file);
                }
            }
        }
        // Re-sorting after the append puts added entries in their sorted place instead of at the
        // end.
        mFiles = FileUtil.sortFile(mContext, mFiles, mFileSortMode, null);
        notifyDataSetChanged();
    }

    public ArrayList<OPFile> getAdapterData(){
        return mFiles;
    }

    public void refreshDeletedCache() {
        // This must run before clearFiles, because the selected entries are the ones being
        // removed.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        SelectFilesCache.getInstance().clearFiles();
        notifyDataSetChanged();
    }

    public void refreshReNamedCache(String currentPath) {
        // The selected entries are removed under their current identity. Then entries from
        // AddingFilesCache are merged in as in refreshCache.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        SelectFilesCache.getInstance().clearFiles();
        ArrayList<OPFile> files = AddingFilesCache.getInstance().getFiles();
        boolean isShowHidden = SharePreferenceUtil.readShowHiddenPreference(mContext);
        if (files.size() > 0) {
            for (OPFile file : files) {
                boolean isHiddenFile = file.mName.startsWith(".");
                if (!mFiles.contains(file) && (isShowHidden || !isHiddenFile)) {
                    mFiles.add(file);
                }
            }
        }
        mFiles = FileUtil.sortFile(mContext, mFiles, mFileSortMode, null);
        notifyDataSetChanged();
    }

    public void updateMode() {
        // The mode is left unchanged while anything is still selected. This only ever switches
        // back to Normal.
        if (SelectFilesCache.getInstance().getFiles().size() == 0) {
            mModeController.setMode(ModeController.Mode.Normal);
        }
    }

}
