/*
 * Backs the safe box file list and sorts it newest first whenever updateData replaces it.
 * Selection is not stored here but in the shared SelectFilesCache singleton, so selecting all,
 * deleting and checking the mode all read that cache. Each row shows its selection state only
 * while the ModeController is in Editor mode.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class SafeFileAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;

    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private final ModeController mModeController;

    public SafeFileAdapter(Context context, ModeController modeController) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mModeController = modeController;
    }

    public TreeSet<OPFile> getSelectFiles() {
        return SelectFilesCache.getInstance().getSelectFiles();
    }

    public void selectFile(OPFile f) {
        SelectFilesCache.getInstance().select(f);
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
        // The position is used as the id, so ids change whenever the list is re-sorted or shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row first cancels its pending thumbnail task so an old image cannot land on
        // the new file.
        SafeFileItemView safeFileItemView = (SafeFileItemView) convertView;
        if (safeFileItemView == null) {
            safeFileItemView = (SafeFileItemView) mInflater.inflate(R.layout.la_safebox_item_view, null);
        } else {
            if (safeFileItemView != null && safeFileItemView instanceof SafeFileItemView) {
                safeFileItemView.cancelThumbnailTask();
            }
        }
        OPFile f = mFiles.get(position);
        safeFileItemView.bindView(f, SelectFilesCache.getInstance().getSelectFiles(), mModeController.getMode() == ModeController.Mode.Editor);
        return safeFileItemView;
    }

    /**
     * Goes back to Normal mode once nothing is selected.
     */
    public void updateMode() {
        if (SelectFilesCache.getInstance().getFiles().size() == 0) {
            mModeController.setMode(ModeController.Mode.Normal);
        }
    }

    public void updateData(ArrayList<OPFile> files) {
        mFiles = FileUtil.sortFile(mContext, files, FileSortMode.DATE_DESC, null);
        notifyDataSetChanged();
    }

    /**
     * Toggles between selecting everything and clearing the selection, based on isSelectAll.
     */
    public void selectAllFiles() {
        if (isSelectAll()) {
            SelectFilesCache.getInstance().clearFiles();
        } else {
            SelectFilesCache.getInstance().selectAll(mFiles);
        }
        updateMode();
        notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // Compares counts only; with an empty list and an empty selection, 0 equals 0 and this
        // returns true.
        return SelectFilesCache.getInstance().getFiles().size() == getCount();
    }

    public void updateAfterDelete() {
        // Drops the selected files from the shown list; the selection cache itself is left as it
        // is.
        mFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        notifyDataSetChanged();
    }

    public void updateView() {
        notifyDataSetChanged();
    }
}
