/*
 * Backs the safe-box list: it holds the current entry list and a set of selected entries, and
 * binds each row through SafeFileItemView with that set and a flag for showing selection marks.
 * Selection changes go through toggleSelection, which selectAll and selectItem both use, and
 * clearSelection also empties the global FileSelectionSet. Once the selection becomes empty,
 * updateModeAfterSelection returns the shared ModeController to Normal mode.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.selection.FileSelectionSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SafeBoxFileAdapter extends BaseAdapter {
    private ArrayList<SafeItemEntry> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ModeController fileMode;
    /**
     * Membership relies on SafeItemEntry equality; getSelectedItems hands this set out live, not
     * as a copy.
     */
    private HashSet<SafeItemEntry> selectedItems;

    public SafeBoxFileAdapter(Context context, ModeController fileMode) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.fileMode = fileMode;
        this.selectedItems = new HashSet<>();
    }

    /**
     * Clears first, then toggles each entry, so a list holding the same entry twice ends with it
     * unselected: [a, a] adds a, then removes it.
     */
    public void selectAll(ArrayList<SafeItemEntry> entries) {
        clearSelection();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            toggleSelection((SafeItemEntry) it.next());
        }
    }

    public void selectItem(SafeItemEntry fileItem) {
        toggleSelection(fileItem);
    }

    /**
     * Keeps the caller's list by reference; null instead empties the current list in place. Unlike
     * setItems, the selection is left untouched, and the query is not read.
     */
    public void setSearchResults(ArrayList<SafeItemEntry> files, String searchQuery) {
        if (files == null) {
            this.items.clear();
        } else {
            this.items = files;
        }
        notifyDataSetChanged();
    }

    public synchronized void toggleSelection(final SafeItemEntry entry) {
        if (entry == null) {
            return;
        }
        if (!this.selectedItems.contains(entry)) {
            this.selectedItems.add(entry);
            return;
        }
        this.selectedItems.remove(entry);
    }

    public synchronized void clearSelection() {
        this.selectedItems.clear();
        FileSelectionSet.getInstance().clear();
    }

    public synchronized HashSet<SafeItemEntry> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Compares only counts, so an empty list with nothing selected counts as all selected (0 ==
     * 0).
     */
    public boolean isAllSelected() {
        return this.selectedItems.size() == getCount();
    }

    /**
     * On an empty list this clears the selection and then switches to Normal mode.
     */
    public void toggleAllSelection() {
        if (isAllSelected()) {
            clearSelection();
        } else {
            selectAll(this.items);
        }
        updateModeAfterSelection();
        notifyDataSetChanged();
    }

    /**
     * Only ever leaves Editor mode; entering it is up to the caller.
     */
    public void updateModeAfterSelection() {
        if (this.selectedItems.size() == 0) {
            this.fileMode.setMode(Mode.Normal);
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Replacing the list always drops the selection, including the global FileSelectionSet.
     */
    public void setItems(ArrayList<SafeItemEntry> items) {
        this.items = items;
        clearSelection();
        notifyDataSetChanged();
    }

    /**
     * A recycled row first cancels its pending thumbnail load, so a late image for the previous
     * entry cannot land on the new one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean showSelection = true;
        SafeFileItemView fileItemView = (SafeFileItemView) convertView;
        if (fileItemView == null) {
            fileItemView = (SafeFileItemView) this.inflater.inflate(R.layout.la_safebox_item_view, null);
        } else {
            fileItemView.cancelThumbnailTask();
        }

        SafeItemEntry entry = this.items.get(position);
        int itemViewType = getItemViewType(position);
        if (itemViewType == 1) {
            if (fileItemView == null) {
                fileItemView = (SafeFileItemView) this.inflater.inflate(R.layout.la_search_file_item_view, null);
            }
            if (fileItemView instanceof SafeFileItemView) {
                fileItemView.bind(entry, this.selectedItems, true);
            }
        }

        // Selection marks are shown only while the mode is Editor.
        fileItemView.bind(this.items.get(position), this.selectedItems, this.fileMode.getMode() != Mode.Editor ? false : showSelection);
        return fileItemView;
    }
}
