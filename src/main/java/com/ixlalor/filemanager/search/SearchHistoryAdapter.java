/*
 * Adapts a list of history FileItems to rows, using a folder row view for directories and a file
 * row view for everything else, each bound with no query. Selection is kept not here but in the
 * shared FileSelectionSet, so toggling, select-all and removal read and change the same set as the
 * result adapter.
 */
package com.ixlalor.filemanager.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;

import java.util.ArrayList;

public class SearchHistoryAdapter
        extends BaseAdapter {
    private ArrayList<FileItem> items = new ArrayList<>();

    private final LayoutInflater inflater;

    private final ModeController selectionMode;

    public SearchHistoryAdapter(Context context, ModeController modeController) {
        this.inflater = LayoutInflater.from(context);
        this.selectionMode = modeController;
    }

    /**
     * Toggles membership in the shared set; the caller is responsible for redrawing.
     */
    public void selectItem(FileItem item) {
        FileSelectionSet.getInstance().toggle(item);
    }

    /**
     * Keeps the caller's list itself, so a later removeSelected changes that same list.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // Compares the global selection size with this list's count, so an empty list with nothing
        // selected counts as all selected.
        return FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void toggleSelectAll() {
        // When everything is selected, the set is cleared and exitEditModeIfEmpty then leaves
        // Editor mode; otherwise the set is replaced with exactly these rows.
        if (isAllSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            FileSelectionSet.getInstance().replaceAll(items);
        }
        exitEditModeIfEmpty();
        notifyDataSetChanged();
    }

    public void removeSelected() {
        // Matching uses FileItem equality, so any row equal to a selected item is removed.
        this.items.removeAll(FileSelectionSet.getInstance().getList());
        notifyDataSetChanged();
    }

    public void exitEditModeIfEmpty() {
        if (FileSelectionSet.getInstance().getList().size() == 0) {
            this.selectionMode.setMode(ModeController.Mode.Normal);
        }
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 0 for folders and 1 for files, matching the two types declared by getViewTypeCount.
        return ((FileItem) getItem(pos)).isDirectory() ? 0 : 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A recycled row is reset before reuse so that state from its previous item does not carry
        // over.
        if (convertView != null) {
            if (convertView instanceof SearchFolderItemView) {
                ((SearchFolderItemView) convertView).reset();
            } else if (convertView instanceof SearchFileItemView) {
                ((SearchFileItemView) convertView).reset();
            }
        }

        FileItem fileItem = items.get(pos);
        if (getItemViewType(pos) == 0) {

            // A new row is inflated when nothing is recycled or the recycled row is of the other
            // kind.
            if (convertView == null || !(convertView instanceof SearchFolderItemView)) {
                convertView = inflater.inflate(R.layout.la_search_folder_item_view, null);
            }
            ((SearchFolderItemView) convertView).bind(fileItem, selectionMode, null);

        } else if (getItemViewType(pos) == 1) {
            if (convertView == null || !(convertView instanceof SearchFileItemView)) {
                convertView = inflater.inflate(R.layout.la_search_file_item_view, null);
            }

            ((SearchFileItemView) convertView).bind(fileItem, selectionMode, null);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
