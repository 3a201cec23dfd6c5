/*
 * Adapter for the recent-files grid: it sorts the given files newest first and groups them under
 * sticky date headers by giving each dateKey a section id. Rows read selection from the shared
 * FileSelectionSet and the mode from ModeController; a tap opens a file or toggles it, a long
 * press enters Editor mode, and selection changes are reported through the ActionCallback.
 */
package com.ixlalor.filemanager.classification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.stickygridview.StickyGridHeadersSimpleAdapter;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class RecentFileAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private class ItemClickListener implements View.OnClickListener {

        final FileItem item;

        private ItemClickListener(FileItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Outside Editor mode the file opens with the query string; in Editor mode the tap
            // toggles it and returns to Normal mode once nothing is selected.
            if (mode.getMode() != ModeController.Mode.Editor) {
                FileOpener.openFileWithQuery(context, item, "category=recent");
            } else {
                RecentFileAdapter.this.selectItem(item);
                RecentFileAdapter.this.exitEditModeIfEmpty();
                RecentFileAdapter.this.notifyDataSetChanged();
                RecentFileAdapter.this.updateSelectionSummary();
            }
        }
    }

    private class ItemLongClickListener implements View.OnLongClickListener {

        final FileItem item;

        private ItemLongClickListener(FileItem item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            // Editing starts only from Normal mode; returning true consumes the press so no click
            // follows.
            if (mode.getMode() == ModeController.Mode.Normal) {
                enterEditMode(v, item);
            }
            return true;
        }
    }

    private  ArrayList<FileItem> items = new ArrayList<>();

    private final LayoutInflater inflater;
    private final Context context;
    private final ModeController mode;
    private final ActionCallback selectionListener;
    /**
     * sectionIds outlives setItems calls, so a dateKey keeps its header id across refreshes while
     * new keys get the next free id.
     */
    private int nextSectionId = 0;
    private Map<String, Integer> sectionIds = new HashMap<>();

    public RecentFileAdapter(Context context, ModeController mode, ActionCallback selectionListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.selectionListener = selectionListener;
    }

    private void bindSection(int position, View header) {
        TextView sectionView = header.findViewById(R.id.section_time);
        FileItem item = items.get(position);
        // The header text is the formatted dateKey of the item at the requested position.
        String desc = DateTimeUtil.formatTime(context, item.dateKey);
        sectionView.setText(desc);
    }

    private void enterEditMode(View view, FileItem item) {
        // Clearing before the mode switch leaves only the long-pressed item selected.
        FileSelectionSet.getInstance().clear();
        mode.setMode(ModeController.Mode.Editor);
        selectItem(item);
        notifyDataSetChanged();
        updateSelectionSummary();
    }

    /**
     * Example: dateKeys A, A, B get ids 0, 0, 1; a later call with B, C gives B 1 again and C 2.
     * Ids only grow.
     */
    private ArrayList<FileItem> assignSectionIds(ArrayList<FileItem> itemList) {
        for (FileItem item: itemList) {
            String key = item.dateKey;
            if (!sectionIds.containsKey(key)) {
                item.sectionId = nextSectionId;
                sectionIds.put(key, nextSectionId);
                nextSectionId++;
            } else {
                item.sectionId = sectionIds.get(key);
            }
        }
        return itemList;
    }

    private void bindItemListeners(View view, FileItem item) {
        view.setOnClickListener(new ItemClickListener(item));
        view.setOnLongClickListener(new ItemLongClickListener(item));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View header = convertView;
        if (convertView == null) {
            header = inflater.inflate(R.layout.la_common_section_view, null);
        }
        bindSection(position, header);
        int alpha = 87;
        int color = ThemeColorRes.resolveThemeAttrRes(context, R.attr.color_window_background);
        header.setBackgroundColor(ColorUtil.createColorById(context, color, alpha));
        return header;
    }

    public void selectItem(FileItem item) {
        FileSelectionSet.getInstance().toggle(item);
    }

    public void setItems(ArrayList<FileItem> items) {
        // Sorted by date descending before ids are assigned; getHeaderId reads ids in this order.
        items = FileOperations.sortFiles(context, items, SortOrder.DATE_DESC, null);
        items = assignSectionIds(items);
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int i) {
        // Consecutive rows with equal ids share one sticky header.
        return items.get(i).sectionId;
    }

    public TreeSet<FileItem> getSelectedItems() {
        return FileSelectionSet.getInstance().getSet();
    }

    public boolean isAllSelected() {
        // Compares the shared selection's size with this adapter's row count, so every entry in
        // the set counts, whether or not it is a row here.
        return FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void toggleSelectAll() {
        if (isAllSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            // Selects every row by replacing the set's contents with items.
            FileSelectionSet.getInstance().replaceAll(items);
        }
        // After clearing, this drops the mode back to Normal.
        exitEditModeIfEmpty();
        updateSelectionSummary();
        notifyDataSetChanged();
    }

    public void updateSelectionSummary() {
        selectionListener.onActionAt(getSelectedItems().size());
        boolean all = isAllSelected();
        selectionListener.onToggle(all);
    }

    public void removeSelectedItems() {
        // Drops selected files from the shown rows by FileItem equality; the selection set is left
        // unchanged.
        items.removeAll(FileSelectionSet.getInstance().getList());
        notifyDataSetChanged();
    }

    public void exitEditModeIfEmpty() {
        if (FileSelectionSet.getInstance().getList().size() == 0) {
            mode.setMode(ModeController.Mode.Normal);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids are not stable across setItems.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentFileItemView convertType = (RecentFileItemView) convertView;
        RecentFileItemView view = convertType;

        if (convertType == null) {
            view = (RecentFileItemView) inflater.inflate(R.layout.la_classification_recent_item_view, null);
        } else if (convertType != null && convertType instanceof RecentFileItemView) {
            // A recycled row cancels its pending task before being rebound to another item.
            convertType.cancelTask();
        }

        FileItem item = items.get(position);
        TreeSet<FileItem> set = FileSelectionSet.getInstance().getSet();
        boolean isEditMode = mode.getMode() == ModeController.Mode.Editor;
        // Example: ids 0, 0, 1 give false at position 0, true at 1 since the next id differs, and
        // true at 2 as the last row; the size test comes first so get(position + 1) stays in
        // range.
        boolean needDivider = items.size() == position + 1 || items.get(position + 1).sectionId != item.sectionId;
        view.bind(item, set, isEditMode, needDivider);
        // Listeners are recreated on each bind because a recycled row may show a different item.
        bindItemListeners(view, item);
        return view;
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
