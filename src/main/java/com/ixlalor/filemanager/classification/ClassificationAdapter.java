/*
 * Backs a list of file and folder rows for one media category, keeping its items sorted and
 * turning each into a folder row or a file row. The sort order is read from preferences for the
 * category when the adapter is built, and written back whenever it changes. The list is re-sorted
 * through FileOperations.sortFiles whenever the items or the order change. Selection is not stored
 * here but in the process-wide FileSelectionSet, which the row views also read when binding. An
 * empty selection switches the shared ModeController back to Normal.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.SortOrder;

import java.util.ArrayList;
import java.util.TreeSet;

public class ClassificationAdapter extends BaseAdapter {

    /**
     * When non-null, file rows whose item does not match this category are still shown, but bound
     * as inactive.
     */
    private final MediaCategories.Category filterCallback;
    /**
     * Category whose key stores the sort-mode preference, both when reading it and when writing it
     * back.
     */
    private final MediaCategories.Category fileFilter;
    private final Context context;
    private final LayoutInflater inflater;
    private final ModeController viewMode;
    private ArrayList<FileItem> items = new ArrayList<>();
    private SortOrder sortOrder = SortOrder.DATE_DESC;

    public ClassificationAdapter(Context context,
                                 ModeController viewMode,
                                 MediaCategories.Category filter,
                                 MediaCategories.Category filterCallback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.viewMode = viewMode;
        this.fileFilter = filter;
        // Overwrites the DATE_DESC default with the order saved for this category.
        sortOrder = SortOrder.fromValue(SharePreferenceUtil.getSortMode(this.context,
                filter));
        this.filterCallback = filterCallback;
    }

    public void selectItem(final FileItem item) {
        // Only the shared set changes; nothing is redrawn here, so the caller must refresh the
        // list to update checkboxes.
        FileSelectionSet.getInstance().toggle(item);
    }

    public void setSortOrder(SortOrder order) {
        // Skipping an unchanged order avoids a preference write and a full re-sort.
        if (sortOrder != order) {
            sortOrder = order;
            SharePreferenceUtil.setSortMode(context, fileFilter,
                    sortOrder.getValue());
            items = FileOperations.sortFiles(context, items, sortOrder, null);
            notifyDataSetChanged();
        }
    }

    public void setItems(final ArrayList<FileItem> itemList) {
        final ArrayList<FileItem> fileItems = FileOperations.sortFiles(context,
                itemList, sortOrder, null);
        // A null result from sortFiles leaves the adapter empty rather than holding null, so
        // getCount and getView stay valid.
        if (fileItems != null) {
            items = fileItems;
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    public TreeSet<FileItem> getSelectedItems() {
        return FileSelectionSet.getInstance().getSet();
    }

    public long getTotalSize() {
        return FileOperations.totalSize(items);
    }

    public boolean isAllSelected() {
        // Compares only counts: for example, 3 selected items and 3 rows count as all selected.
        return FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void toggleSelectAll() {
        if (isAllSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            // Selects exactly the current rows, dropping anything selected before.
            FileSelectionSet.getInstance().replaceAll(items);
        }
        // After clearing, the selection is empty, so the view leaves editor mode here.
        exitEditorIfEmpty();
        notifyDataSetChanged();
    }

    public void removeSelected() {
        // Matches by FileItem equality, so the selection should hold the same items the adapter
        // lists.
        items.removeAll(FileSelectionSet.getInstance().getList());
        notifyDataSetChanged();
    }

    public void exitEditorIfEmpty() {
        // The double negation means the selection size is 0.
        if (!(FileSelectionSet.getInstance().getList().size() != 0)) {
            viewMode.setMode(ModeController.Mode.Normal);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so a row's id changes after a re-sort or removal.
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        // Folder rows use type 0 and file rows type 1, so a recycled view always matches the cast
        // that getView performs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof FolderItem) {
            return 0;
        }
        return 1;
    }

    @Override
    public View getView(int pos, View oldView, ViewGroup parent) {
        // Cancels the recycled row's pending loads so a late result for its previous item cannot
        // rebind it.
        if (oldView != null) {
            if (oldView instanceof FolderListItemView) {
                ((FolderListItemView) oldView).cancelTasks();
            } else if (oldView instanceof FileListItemView) {
                ((FileListItemView) oldView).cancelTask();
            }
        }
        FileItem item = items.get(pos);
        View newView = oldView;
        if (getItemViewType(pos) == 0) {
            if (oldView == null) {
                // Inflated without a parent, so the layout's root element must be a
                // FolderListItemView for the cast below.
                newView = inflater.inflate(
                        R.layout.la_classification_common_folder_itemview, null);
            }
            ((FolderListItemView) newView).bind(item, viewMode);
        } else if (getItemViewType(pos) == 1) {
            if (oldView == null) {
                newView = inflater.inflate(
                        R.layout.la_classification_common_file_itemview, null);
            }
            boolean availableItem = true;
            // A file outside the callback category stays listed but is dimmed through
            // setActive(false).
            if (filterCallback != null && !MimeUtil.matchesCategory(filterCallback,
                    item)) {
                availableItem = false;
            }
            ((FileListItemView) newView).bind(item, viewMode, availableItem);
        }
        return newView;
    }
}
