/*
 * Feeds a list view of a folder's contents in one of two modes fixed by the constructor. In item
 * mode it holds FileItem rows sorted by SortOrder, keeps the selection in the shared
 * FileSelectionSet and switches the monitor ModeController. In the other mode it holds OPFile rows
 * sorted by a FileSortMode persisted in preferences, keeps the selection in SelectFilesCache and
 * merges new files from AddingFilesCache. getCount, getItem, getView and getItemViewType branch on
 * itemMode, and each group of public methods only works with its own constructor, since the other
 * mode's controller and lists are left null or empty.
 */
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

import com.ixlalor.filemanager.classification.FileListItemView;
import com.ixlalor.filemanager.classification.FolderListItemView;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class DirectoryAdapter extends BaseAdapter {

    /**
     * View type ids must stay in 0..getViewTypeCount()-1, as the list view uses them to index its
     * recycled views.
     */
    private final int VIEW_TYPE_DIRECTORY = 0;
    private final int VIEW_TYPE_FILE = 1;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final ModeController mModeController;

    /**
     * Replaced by each sortFile result; only the refresh methods add to or remove from it in
     * place.
     */
    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    /**
     * Read from preferences in the OPFile constructor and written back by performSortByMode.
     */
    private FileSortMode mFileSortMode;
    /**
     * When non-null, each file row is drawn enabled only if MimeTypeUtil.getEnable accepts it for
     * this category.
     */
    private final FileCategoryUtil.FileCategory mOriginalType;

    /**
     * The storage list and the pickers list FileItem rows instead (built with a ModeController of
     * the monitor package): folders first as the sort puts them, files that do not match the
     * filter drawn inactive. Their selection is the shared FileSelectionSet.
     */
    private final boolean itemMode;

    /**
     * Null in OPFile mode, so the item-mode selection methods need the item-mode constructor.
     */
    private final com.ixlalor.filemanager.monitor.ModeController viewMode;

    /**
     * Null means every file row is drawn enabled.
     */
    private final MediaCategories.Category filter;

    private ArrayList<FileItem> items = new ArrayList<>();

    /**
     * Applied by every setFiles call, so addFile and setSortOrder keep the list in this order.
     */
    private SortOrder sortOrder = SortOrder.NAME_ASC;

    public DirectoryAdapter(Context context, com.ixlalor.filemanager.monitor.ModeController viewMode,
                            MediaCategories.Category filter) {
        this.itemMode = true;
        this.viewMode = viewMode;
        this.filter = filter;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mModeController = null;
        this.mOriginalType = null;
    }

    public void setFiles(ArrayList<FileItem> files) {
        // A null input, or a null result from sortFiles, leaves an empty list, so items is never
        // null. No notifyDataSetChanged here; callers do that.
        ArrayList<FileItem> sorted = files == null ? null : FileOperations.sortFiles(mContext, files, sortOrder, null);
        items = sorted != null ? sorted : new ArrayList<>();
    }

    public ArrayList<FileItem> getFiles() {
        // Returns the adapter's own list; edits to it appear after the next notifyDataSetChanged.
        return items;
    }

    public void toggleSelection(FileItem item) {
        FileSelectionSet.getInstance().toggle(item);
    }

    public TreeSet<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getSet();
    }

    public boolean isAllSelected() {
        // Compares sizes only: 3 rows and 3 selected gives true, and an empty list never counts as
        // all selected.
        return getCount() > 0 && FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void setSortOrder(SortOrder order) {
        // Null or the current order is ignored, which avoids a needless re-sort and redraw.
        if (order != null && order != sortOrder) {
            sortOrder = order;
            setFiles(items);
            notifyDataSetChanged();
        }
    }

    /** Lists a file just made in the folder shown, unless it is there already. */
    public void addFile(String path) {
        // Linear search by path, so a file already listed is not added twice.
        for (FileItem item : items) {
            if (path.equals(item.path)) {
                return;
            }
        }
        File file = new File(path);
        // A path that no longer exists on disk is ignored.
        if (file.exists()) {
            // Builds a copy with the new item so setFiles can place it by the current sort order.
            ArrayList<FileItem> more = new ArrayList<>(items);
            more.add(FileItem.fromFile(file));
            setFiles(more);
            notifyDataSetChanged();
        }
    }

    /** Reads a listed file again from the disk (after a rename or a change), or drops it. */
    public void updateFile(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (path.equals(items.get(i).path)) {
                File file = new File(path);
                if (file.exists()) {
                    // Keeps the row's position; the list is not re-sorted, so a renamed item stays
                    // where it was.
                    items.set(i, FileItem.fromFile(file));
                } else {
                    items.remove(i);
                }
                notifyDataSetChanged();
                return;
            }
        }
        // A path not listed yet goes through addFile, which lists it only if it exists.
        addFile(path);
    }

    public void removeSelectedFiles() {
        // Removal relies on FileItem equality with the selected entries.
        items.removeAll(FileSelectionSet.getInstance().getList());
        FileSelectionSet.getInstance().clear();
        // The selection was just cleared, so this always returns to Normal mode.
        updateSelectionState();
        notifyDataSetChanged();
    }

    /** Selects every listed file, or clears the selection when all are selected already. */
    public void clearSelection() {
        // Acts as a toggle: with 4 rows all selected it empties the selection, otherwise it
        // selects all 4.
        if (isAllSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            FileSelectionSet.getInstance().replaceAll(items);
        }
        updateSelectionState();
        notifyDataSetChanged();
    }

    /** Leaves editor mode once nothing is selected. */
    public void updateSelectionState() {
        // Only leaves editor mode; entering it is left to the caller.
        if (FileSelectionSet.getInstance().getList().isEmpty()) {
            viewMode.setMode(com.ixlalor.filemanager.monitor.ModeController.Mode.Normal);
        }
    }

    private View getItemView(int position, View view) {
        // A recycled view may still be loading for its previous item, so its tasks are cancelled
        // before it is rebound.
        if (view instanceof FolderListItemView) {
            ((FolderListItemView) view).cancelTasks();
        } else if (view instanceof FileListItemView) {
            ((FileListItemView) view).cancelTask();
        }
        FileItem item = items.get(position);
        if (getItemViewType(position) == VIEW_TYPE_DIRECTORY) {
            // The list view hands back only views of the same view type, so a recycled view here
            // is already a folder view.
            if (view == null) {
                view = mInflater.inflate(R.layout.la_classification_common_folder_itemview, null);
            }
            ((FolderListItemView) view).bind(item, viewMode);
        } else {
            if (view == null) {
                view = mInflater.inflate(R.layout.la_classification_common_file_itemview, null);
            }
            ((FileListItemView) view).bind(item, viewMode, filter == null || MimeUtil.matchesCategory(filter, item));
        }
        return view;
    }

    /**
     * OPFile mode: the item-mode fields stay null and the sort mode comes from the saved
     * preference.
     */
    public DirectoryAdapter(Context context, ModeController modeController, FileCategoryUtil.FileCategory originalType) {
        this.itemMode = false;
        this.viewMode = null;
        this.filter = null;
        mModeController = modeController;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFileSortMode = FileSortMode.fromId(SharePreferenceUtil.getFileSortMode(mContext));
        this.mOriginalType = originalType;
    }

    public void updateData(ArrayList<OPFile> files) {
        // Sorts without notifying; the caller must call notifyDataSetChanged.
        mFiles = FileUtil.sortFile(mContext, files, mFileSortMode,null);
    }

    public void selectFile(OPFile file) {
        SelectFilesCache.getInstance().select(file);
    }

    public TreeSet<OPFile> getSelectFiles() {
        return SelectFilesCache.getInstance().getSelectFiles();
    }

    public void selectAllFiles() {
        // Toggles like clearSelection, then updateMode returns to Normal mode if the selection
        // ended up empty.
        if (isSelectAll()) {
            SelectFilesCache.getInstance().clearFiles();
        } else {
            SelectFilesCache.getInstance().selectAll(mFiles);
        }
        updateMode();
        this.notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // With no rows and nothing selected this is true, since 0 equals 0.
        return SelectFilesCache.getInstance().getFiles().size() == getCount();
    }

    public void performSortByMode(FileSortMode mode) {
        // Saves the new mode first so it outlives the adapter, then re-sorts the current rows.
        if (mFileSortMode != mode) {
            SharePreferenceUtil.setFileSortMode(mContext, mode.getId());
            mFileSortMode = mode;
            mFiles = FileUtil.sortFile(mContext, mFiles, mode, null);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Both lists coexist, but only the one matching itemMode is ever read.
        return itemMode ? items.size() : mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return itemMode ? items.get(position) : mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (itemMode) {
            return getItemView(position, view);
        }
        // a recycled view may still be loading content for its previous item
        if (view != null) {
            // Stops loading started for the view's previous item so it cannot draw into the row
            // now being bound.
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
            // A view of an unexpected class is logged with the file and list instead of being
            // cast.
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
            // Without an original category every file is enabled.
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
        if (itemMode) {
            FileItem item = items.get(position);
            // A FolderItem is always a directory row; other items use isDirectory.
            return item instanceof FolderItem || item.isDirectory() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
        }
        final OPFile file = (OPFile) getItem(position);
        return file.isFolder() ? VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two view type constants used by getItemViewType.
        return 2;
    }

    public void refreshCache(String currentPath) {
        // Clears the selection first, since the rows that were selected are about to be refreshed.
        SelectFilesCache.getInstance().clearFiles();
        ArrayList<OPFile> files = AddingFilesCache.getInstance().getFiles();
        boolean isShowHidden = SharePreferenceUtil.isShowHiddenFiles(mContext);
        if (files.size() > 0) {
            for (OPFile file : files) {
                // Names starting with "." count as hidden and are merged only when the preference
                // shows hidden files.
                boolean isHiddenFile = file.mName.startsWith(".");
                // contains uses OPFile equality, so a file already listed is not added again.
                if (!mFiles.contains(file) && (isShowHidden || !isHiddenFile)) {
                    mFiles.add(file);
                }
            }
        }
        // Re-sorts after the merge so new files land in their sorted place rather than at the end.
        mFiles = FileUtil.sortFile(mContext, mFiles, mFileSortMode, null);
        notifyDataSetChanged();
    }

    public ArrayList<OPFile> getAdapterData(){
        return mFiles;
    }

    public void refreshDeletedCache() {
        // Drops the deleted rows, which are the current selection, then empties the selection.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        SelectFilesCache.getInstance().clearFiles();
        notifyDataSetChanged();
    }

    public void refreshReNamedCache(String currentPath) {
        // Removes the old entries of the renamed files, then adds their new entries from
        // AddingFilesCache under the same hidden-file and duplicate rules as refreshCache.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        SelectFilesCache.getInstance().clearFiles();
        ArrayList<OPFile> files = AddingFilesCache.getInstance().getFiles();
        boolean isShowHidden = SharePreferenceUtil.isShowHiddenFiles(mContext);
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
        // Uses mModeController, so it needs the OPFile constructor; it only ever leaves editor
        // mode.
        if (SelectFilesCache.getInstance().getFiles().size() == 0) {
            mModeController.setMode(ModeController.Mode.Normal);
        }
    }

}
