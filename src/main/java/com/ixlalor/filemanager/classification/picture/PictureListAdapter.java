/*
 * Backs a ListView of pictures grouped by bucketId, one row per group. Each row shows at most 12
 * of the group's files, newest first, through PictureFewItemView. Groups come first from the
 * camera folder, then Pictures/Screenshots, then DCIM/Screenshots, and the rest are ordered by the
 * lastModified of each group's first item. Selection is kept both per file, in the shared
 * FileSelectionSet, and per group, in selectedIds. The counts and select-all state are based on
 * selectedIds.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PictureListAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ModeController selectionMode;

    private ArrayList<ArrayList<FileItem>> groups = new ArrayList<>();
    /**
     * setItems stores the caller's list itself, and removeDeletedItems removes entries from it in
     * place.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Bucket ids of the selected groups. Removal uses Long.valueOf so it removes the value, not an
     * index.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();

    public PictureListAdapter(Context context, ModeController modeController) {
        this.context = context;
        this.selectionMode = modeController;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Groups reaching here are never empty, because groupItems creates each list with one item.
     * For example, times of 1000 and 2000 give a compare of -1, flipped to 1, so the 2000 group
     * comes first.
     */
    private static int compareGroups(ArrayList<FileItem> g1, ArrayList<FileItem> g2) {
        // newer first
        return Long.compare(g1.get(0).lastModified, g2.get(0).lastModified) * (-1);
    }

    /**
     * n must not exceed src.size(); getView passes 12 only when the group has at least 12 files.
     */
    private ArrayList<FileItem> firstItems(ArrayList<FileItem> src, int n) {
        ArrayList<FileItem> result = new ArrayList<>();
        for (int i = 0; i < n; i++)
            result.add(src.get(i));
        return result;
    }

    /**
     * A null list yields no groups. The result follows HashMap iteration order, so callers always
     * sort it afterwards.
     */
    private ArrayList<ArrayList<FileItem>> groupItems(ArrayList<FileItem> items) {
        HashMap<Long, ArrayList<FileItem>> map = new HashMap<>();
        if (items != null)
            for (FileItem item : items) {
                if (map.containsKey(item.bucketId))
                    map.get(item.bucketId).add(item);
                else {
                    ArrayList<FileItem> list = new ArrayList<>();
                    list.add(item);
                    map.put(item.bucketId, list);
                }
            }

        ArrayList<ArrayList<FileItem>> result = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileItem>> entry : map.entrySet())
            result.add(entry.getValue());
        return result;
    }

    /**
     * Sorts the list in place and returns the same list. Ties inside one special folder return 0,
     * and Collections.sort is stable, so those groups keep the order they had.
     */
    private static ArrayList<ArrayList<FileItem>> sortGroups(ArrayList<ArrayList<FileItem>> input) {

        Collections.sort(input, (g1, g2) -> {
            //camera item sorted first
            boolean g1Camera = g1.get(0).path.startsWith("/storage/emulated/0/DCIM/Camera");
            boolean g2Camera = g2.get(0).path.startsWith("/storage/emulated/0/DCIM/Camera");
            if (g1Camera && g2Camera)
                return 0;
            else if (!g1Camera && !g2Camera) {
                //screenshot
                boolean g1Screenshot = g1.get(0).path.startsWith("/storage/emulated/0/Pictures/Screenshots");
                boolean g2Screenshot = g2.get(0).path.startsWith("/storage/emulated/0/Pictures/Screenshots");
                if (g1Screenshot && g2Screenshot)
                    return 0;
                else if (!g1Screenshot && !g2Screenshot) {
                    //screenshot in camera
                    boolean g1Screenshot2 = g1.get(0).path.startsWith("/storage/emulated/0/DCIM/Screenshots");
                    boolean g2Screenshot2 = g2.get(0).path.startsWith("/storage/emulated/0/DCIM/Screenshots");
                    if (g1Screenshot2 && g2Screenshot2)
                        return 0;
                    else if (!g1Screenshot2 && !g2Screenshot2)
                        return compareGroups(g1, g2);
                    else
                        return (!g1Screenshot2) ? 1 : -1;
                } else
                    return (!g1Screenshot) ? 1 : -1;
            } else
                return (!g1Camera) ? 1 : -1;
        });
        return input;
    }

    /**
     * files must not be empty. Each file is flipped on its own in the shared set, and the group id
     * is flipped from the first file's bucketId.
     */
    public void toggleSelection(ArrayList<FileItem> files) {
        for (FileItem item : files) {
            FileSelectionSet.getInstance().toggle(item);
        }
        long groupId = files.get(0).bucketId;
        if (selectedIds.contains(groupId))
            selectedIds.remove(Long.valueOf(groupId));
        else
            selectedIds.add(groupId);
    }

    public void clearSelection() {
        selectedIds.clear();
        // Also empties the shared FileSelectionSet, not just this adapter's group ids.
        FileSelectionSet.getInstance().clear();
    }

    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        groups = groupItems(items);
        groups = sortGroups(groups);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Covers every loaded item, not only the selection.
     */
    public long getTotalSize() {
        return FileOperations.totalSize(items);
    }

    public boolean isAllSelected() {
        // Compares group counts. With zero groups and nothing selected, this is true.
        return selectedIds.size() == getCount();
    }

    public void refreshAfterRename() {
        // update data source
        ArrayList<FileItem> selectfiles = FileSelectionSet.getInstance().getList();
        ArrayList<FileItem> addfiles = SelectionCache.getInstance().getItems();
        Log.d("PictureListAdapter", "refreshReName selectfiles.size = " + selectfiles.size() + " addfiles size = " + addfiles.size());
        // Only a single selected file with a single cached entry is treated as a rename; otherwise
        // the list is just redrawn.
        if (selectfiles.size() == 1 && addfiles.size() == 1) {
            FileItem selectItem = selectfiles.get(0);
            FileItem addItem = addfiles.get(0);
            Log.d("PictureListAdapter", "reset file path start");
            for (FileItem item : items) {
                if (!TextUtils.isEmpty(item.path) && item.path.equals(selectItem.path)) {
                    item.name = addItem.name;
                    // groups holds these same FileItem objects, so the rows show the new name
                    // without regrouping.
                    item.path = addItem.path;
                    Log.d("PictureListAdapter", "reset file path end");
                    break;
                }
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    public void toggleSelectAll() {
        boolean allSelected = isAllSelected();
        // Clearing first matters because toggleSelection flips state. With 2 of 3 groups selected,
        // all 3 end up selected. With 3 of 3, none stay selected and exitSelectionIfEmpty leaves
        // editor mode.
        clearSelection();
        if (!allSelected) {
            for (int i = 0; i < getCount(); i++) {
                ArrayList<FileItem> sectionItem = (ArrayList<FileItem>) getItem(i);
                toggleSelection(sectionItem);
            }
        }
        exitSelectionIfEmpty();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever groups are re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<FileItem> sectionItem = (ArrayList<FileItem>) getItem(position);
        // The group is sorted on every bind. A group of 30 files shows its 12 newest files, and 30
        // is passed as the total.
        ArrayList<FileItem> sortItem = FileOperations.sortFiles(context, sectionItem, SortOrder.DATE_DESC, null);
        boolean isEditMode = selectionMode.getMode() == ModeController.Mode.Editor;
        if (convertView == null)
            convertView = inflater.inflate(R.layout.la_classification_listpicture_fewitem_view, null);
        // Assumes the root view of the inflated layout is a PictureFewItemView, so reused views
        // cast the same way.
        PictureFewItemView fewItemView = (PictureFewItemView) convertView;
        fewItemView.bind(sortItem.size() >= 12 ? firstItems(sortItem, 12) : sortItem, sortItem.size(),
                isEditMode, selectedIds);
        return convertView;
    }

    public void removeDeletedItems() {
        ArrayList<FileItem> deletedItems = FileSelectionSet.getInstance().getList();
        ArrayList<FileItem> actualDeletedItems = new ArrayList<>();
        // Matches by path, so copies held by FileSelectionSet still remove the adapter's own
        // objects. The groups are rebuilt and sorted afterwards.
        for (FileItem item : items) {
            for (FileItem deleteItem : deletedItems) {
                if (item.path.equals(deleteItem.path)) {
                    actualDeletedItems.add(item);
                    break;
                }
            }
        }
        items.removeAll(actualDeletedItems);
        actualDeletedItems.clear();
        groups = groupItems(items);
        groups = sortGroups(groups);
        notifyDataSetChanged();
    }

    public void exitSelectionIfEmpty() {
        if (selectedIds.size() == 0)
            selectionMode.setMode(ModeController.Mode.Normal);
    }
}
