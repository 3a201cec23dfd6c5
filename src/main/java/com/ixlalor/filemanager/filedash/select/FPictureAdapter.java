/*
 * Backs the picture selection grid. Each cell shows an OPFile thumbnail, plus a checkbox and an
 * overlay that reflect whether the file's path is in the SelectController's shared path set. Cells
 * are grouped under time-section headers. The owning fragment pushes loaded lists in through
 * updateData. Tapping a cell toggles that path in the controller, redraws the grid and calls the
 * optional UpdateListener. Selection state lives only in the controller, so every bind reads it
 * afresh instead of remembering it per cell.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.filedash.select.SelectFileActivity.UpdateListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.stickygridview.StickyGridHeadersSimpleAdapter;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.utils.FileIconUtil;

import java.util.ArrayList;

public class FPictureAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final Resources mResources;
    /**
     * Starts empty so the counting methods work before the first updateData; updateData replaces
     * it rather than copying into it.
     */
    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private Point mThumbSize;
    /**
     * Shared with the fragment; holds the selected paths that this adapter reads on every bind and
     * toggles on every tap.
     */
    private SelectController mSelectController;
    private UpdateListener mListener;

    public FPictureAdapter(Context context, SelectController selectController, UpdateListener listener) {
        mContext = context;
        mSelectController = selectController;
        mListener = listener;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);

        // Init grid size.
        int dimension = mResources.getDimensionPixelSize(R.dimen.image_icon_size);
        // Square thumbnail bounds: a 96 px dimension, for example, gives a 96x96 size to bindPhoto
        // for every cell.
        mThumbSize = new Point(dimension, dimension);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then asks the grid to redraw.
     */
    public void updateData(ArrayList<OPFile> files) {
        mFiles = files;
        notifyDataSetChanged();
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
        // Positions double as ids, so an id names a slot, not a file, and changes meaning after
        // updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // Inflated only when no recycled cell is offered. A recycled cell keeps its old image,
            // checkbox and listener until the two setup calls below overwrite them.
            itemView = mInflater.inflate(R.layout.la_select_picture_itemview, null);
        }
        OPFile oFile = mFiles.get(position);
        // The listener is replaced on every bind because a recycled cell would otherwise toggle
        // the file it showed before.
        setupItemListener(itemView, oFile);
        setupItemView(itemView, oFile);
        return itemView;
    }

    private void setupItemView(View itemView, OPFile oFile) {
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_content);
        // Builds a MediaStore content URI for the file's row id on the external volume. bindPhoto
        // is also given the path and the thumbnail size.
        Uri uri = MediaStore.Files.getContentUri("external", oFile.mFileId);
        FileIconUtil.bindPhoto(imageView, uri, oFile.mPath, mThumbSize);

        ImageView checkBox = (ImageView) itemView
                .findViewById(R.id.select_checkbox);
        ImageView checkImage = (ImageView) itemView
                .findViewById(R.id.image_select);
        // Checked against the controller's live path set, so a toggle made anywhere shows here on
        // the next redraw.
        if (mSelectController.getGlobalFiles().contains(oFile.mPath)) {
            checkBox.setImageResource(R.drawable.ic_checkbox_on);
            checkImage.setVisibility(View.VISIBLE);
        } else {
            checkBox.setImageResource(R.drawable.ic_checkbox_off);
            checkImage.setVisibility(View.GONE);
        }
    }

    private void setupItemListener(View itemView, OPFile oFile) {
        itemView.setOnClickListener(new FileClickListener(oFile));
    }

    private class FileClickListener implements OnClickListener {
        final OPFile mFile;

        private FileClickListener(OPFile oFile) {
            mFile = oFile;
        }

        @Override
        public void onClick(View v) {
            // Toggling also makes the controller notify its listeners. The notifyDataSetChanged
            // below redraws this grid's checkboxes directly.
            mSelectController.selectFile(mFile.mPath);
            notifyDataSetChanged();
            // The UpdateListener is optional; it stays null when setInit was given none.
            if (mListener != null) {
                mListener.onUpdate();
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Positions with the same mTimeSection return the same id and so fall under one header in
        // the sticky grid.
        return mFiles.get(position).mTimeSection;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View sectionView = convertView;
        if (sectionView == null) {
            sectionView = mInflater.inflate(R.layout.la_common_section_view, null);
        }
        setupSection(position, sectionView);
        sectionView.setBackgroundColor(ColorUtil.createColorById(mContext, R.color.window_background, 87));
        return sectionView;
    }

    private void setupSection(int position, View sectionView) {
        TextView sectionTitle = (TextView) sectionView.findViewById(R.id.section_time);
        sectionTitle.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base, 54));
        // The title is formatted from the mModifyFormatTime of the file at the header's position.
        sectionTitle.setText(DateTimeUtil.formatTime(mContext, mFiles.get(position).mModifyFormatTime));

    }
}
