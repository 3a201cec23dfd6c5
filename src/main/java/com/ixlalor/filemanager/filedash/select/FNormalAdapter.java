/*
 * Backs a list for one file category. updateData sorts incoming files by the sort mode saved for
 * that category and replaces the list, and getView binds each row through FNormalFileItem with the
 * SelectController so rows can show their selection state.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;

import java.util.ArrayList;

public class FNormalAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private final SelectController mSelectController;
    private final FileCategoryUtil.FileCategory mType;
    /**
     * Default only; the constructor replaces it with the saved mode.
     */
    private FileSortMode mSortMode = FileSortMode.DATE_DESC;

    public FNormalAdapter(Context ctx, SelectController select, FileCategoryUtil.FileCategory type) {
        mSelectController = select;
        mContext = ctx;
        mType = type;
        mInflater = LayoutInflater.from(ctx);
        // Read once per adapter from preferences keyed by the category's media category, so a
        // later preference change applies only to a new adapter.
        mSortMode = FileSortMode.fromId(SharePreferenceUtil.getSortMode(mContext,
                MediaCategories.getCategory(FileCategoryUtil.getTypeIndex(mType))));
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
        // Row positions serve as ids, so ids change whenever the list is re-sorted or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the list's layout params are not applied to the row
            // root.
            convertView = mInflater.inflate(R.layout.la_select_normal_itemview, null);
        }
        OPFile file = mFiles.get(position);
        // Rows are bound only when the inflated root is an FNormalFileItem; any other view is
        // returned as is.
        if (convertView instanceof FNormalFileItem) {
            ((FNormalFileItem) convertView).bindView(file, mSelectController);
        }
        return convertView;
    }

    public void updateData(ArrayList<OPFile> files) {
        // A null result from sortFile clears the current list instead of replacing it.
        ArrayList<OPFile> temp = FileUtil.sortFile(mContext, files, mSortMode, null);
        if (temp != null) {
            mFiles = temp;
        } else {
            mFiles.clear();
        }
        // Notifies the list itself, so callers need not.
        notifyDataSetChanged();
    }

}
