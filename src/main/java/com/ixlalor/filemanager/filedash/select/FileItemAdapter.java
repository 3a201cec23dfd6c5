/*
 * A list adapter over FileItems of one media category. It sorts them by the sort mode stored for
 * that category, read once in the constructor. Each row is an FNormalFileItem bound to the shared
 * SelectionManager, so it can show its selection state.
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
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.SortOrder;

import java.util.ArrayList;

public class FileItemAdapter extends BaseAdapter {

    private final MediaCategories.Category viewType;
    private ArrayList<FileItem> files = new ArrayList<FileItem>();  // never null

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The default is replaced in the constructor by the saved mode. A later change to the setting
     * needs a new adapter.
     */
    private SortOrder sortOrder = SortOrder.DATE_DESC;
    private final SelectionManager pageListener;

    public FileItemAdapter(Context context, SelectionManager pageListener, MediaCategories.Category type) {
        this.pageListener = pageListener;
        this.context = context;
        this.viewType = type;
        inflater = LayoutInflater.from(context);
        sortOrder = SortOrder.fromValue(SharePreferenceUtil.getSortMode(this.context, viewType));
    }

    public void setFiles(ArrayList<FileItem> files) {
        // If sorting returns null, the current list is emptied in place. The list then reads as
        // empty and never as null.
        ArrayList<FileItem> sortedFiles = FileOperations.sortFiles(context, files, sortOrder, null);
        if (sortedFiles != null) {
            this.files = sortedFiles;
        } else {
            this.files.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int position) {
        return this.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted or replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.la_select_normal_itemview, null);
        }
        FileItem file = files.get(position);
        // A row that is not an FNormalFileItem is returned without being bound.
        if (convertView instanceof FNormalFileItem) {
            FNormalFileItem normalItem = (FNormalFileItem) convertView;
            normalItem.bind(file, pageListener);
        }
        return convertView;
    }

}
