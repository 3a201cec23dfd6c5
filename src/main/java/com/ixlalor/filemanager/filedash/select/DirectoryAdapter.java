/*
 * Supplies the list rows for one directory of the selection screen, holding its entries sorted by
 * the file sort mode read from preferences at construction. Callers pass new entries through
 * setItems, which sorts them, rebuilds the subset whose paths are in the shared SelectionManager
 * and notifies the list. getView picks a folder or file row layout by view type, resets a reused
 * row before rebinding it, and gives file rows the selection manager so they can show and change
 * selection.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.SortOrder;

import java.util.ArrayList;

public class DirectoryAdapter extends BaseAdapter {

    private final SelectionManager selectionSet;
    private final LayoutInflater inflater;
    private final Context context;

    private ArrayList<FileItem> items = new ArrayList<>();
    private ArrayList<FileItem> visibleItems = new ArrayList<>();

    private SortOrder sortSetting;

    public DirectoryAdapter(Context context, SelectionManager selectionSet) {
        this.selectionSet = selectionSet;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The sort mode is read once here, so a later preference change only applies to adapters
        // created afterwards.
        sortSetting = SortOrder.fromValue(SharePreferenceUtil.getFileSortMode(context));
    }

    public void setItems(ArrayList<FileItem> items) {
        // A null list empties the current entries instead of being sorted, and the selected subset
        // is still rebuilt below.
        if (items != null) {
            this.items = FileOperations.sortFiles(
                    context, items, sortSetting, null);
        } else {
            this.items.clear();
        }
        filterVisible();
    }

    /**
     * Rebuilds visibleItems as the entries whose path is currently selected, then notifies
     * observers so any attached list redraws.
     */
    public void filterVisible() {
        visibleItems.clear();
        for (FileItem item : items) {
            if (selectionSet.getSelected().contains(item.path)) {
                visibleItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 for directories and 1 for files, so
        // the list only hands back a recycled row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final FileItem item = (FileItem) getItem(position);

        if (item.isDirectory()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is reset through its own recycle before being bound to a different entry.
        if (convertView != null) {
            if (convertView instanceof FDirectoryFileItem) {
                ((FDirectoryFileItem) convertView).recycle();
            } else if (convertView instanceof FDirectoryFolderItem) {
                ((FDirectoryFolderItem) convertView).recycle();
            }
        }
        final FileItem item = items.get(position);
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                // Inflated without a parent, so the root layout attributes of the row layout are
                // not applied.
                convertView = inflater.inflate(R.layout.la_select_directory_folderitem, null);
            }
            if (convertView instanceof FDirectoryFolderItem) {
                ((FDirectoryFolderItem) convertView).bind(item);
            }
        } else if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.la_select_directory_fileitem, null);
            }
            // File rows also receive the selection manager, while folder rows are bound with the
            // entry alone.
            if (convertView instanceof FDirectoryFileItem) {
                ((FDirectoryFileItem) convertView).bind(item, selectionSet);
            }
        }
        return convertView;
    }

}
