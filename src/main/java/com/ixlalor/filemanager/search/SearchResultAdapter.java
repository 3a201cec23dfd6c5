/*
 * Adapts query results to folder and file rows and passes the current query to each row's bind.
 * Like the history adapter, it keeps no selection of its own: FileSelectionSet holds it, and
 * select-all, removal and the all-selected check compare that shared set with this adapter's list.
 * setItems replaces the list and query together, and clearItems empties the list in place.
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
import java.util.TreeSet;

public class SearchResultAdapter
        extends BaseAdapter {
    /**
     * Query from the last setItems call, given to each row on bind; null until the first results
     * arrive.
     */
    private String query = null;

    private ArrayList<FileItem> items = new ArrayList<>();

    private final LayoutInflater inflater;

    private final ModeController selectionMode;

    public SearchResultAdapter(Context context, ModeController modeController) {
        this.inflater = LayoutInflater.from(context);
        this.selectionMode = modeController;
    }

    public void selectItem(FileItem item) {
        FileSelectionSet.getInstance().toggle(item);
    }

    public void setItems(ArrayList<FileItem> items, String query) {
        // A null list empties the current list in place instead of storing null, so getCount keeps
        // working.
        if (items == null) {
            this.items.clear();
        } else {
            // The caller's list itself is kept, so clearItems and removeSelected later change that
            // same list.
            this.items = items;
        }
        this.query = query;

        notifyDataSetChanged();
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    public TreeSet<FileItem> getSelectedItems() {
        // Returns the shared set from FileSelectionSet; the fragment uses its size as the selected
        // count for both lists.
        return FileSelectionSet.getInstance().getSet();
    }

    public boolean isAllSelected() {
        // An empty list with an empty selection reports true.
        return FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void toggleSelectAll() {
        // When all rows are selected, the set is cleared and Editor mode ends; otherwise the
        // selection becomes exactly this list.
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
        SearchFolderItemView folderView;
        // A recycled row is reset before reuse so that state from its previous item does not carry
        // over.
        if (convertView != null) {
            if (convertView instanceof SearchFolderItemView) {
                folderView = (SearchFolderItemView) convertView;
                folderView.reset();
            } else if (convertView instanceof SearchFileItemView) {
                SearchFileItemView fileItemView = (SearchFileItemView) convertView;
                fileItemView.reset();
            }
        }

        FileItem fileItem = this.items.get(pos);
        if (getItemViewType(pos) == 0) {
            // Inflates only when nothing is recycled; ListView passes back rows by view type, and
            // the instanceof check below skips binding a row of the other kind.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.la_search_folder_item_view, null);
            }

            if (convertView instanceof SearchFolderItemView) {
                folderView = (SearchFolderItemView) convertView;
                folderView.bind(fileItem, this.selectionMode, this.query);
            }

        } else if (getItemViewType(pos) == 1) {
            SearchFileItemView fileItemView;
            if (convertView == null) {
                convertView = (SearchFileItemView) this.inflater
                        .inflate(R.layout.la_search_file_item_view, null);
            }

            if (convertView instanceof SearchFileItemView) {
                fileItemView = (SearchFileItemView) convertView;
                fileItemView.bind(fileItem, this.selectionMode, this.query);
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
