/*
 * Feeds the picker's photo grid, with photos grouped under date headers through the sticky-grid
 * header interface. updateData swaps in a whole list, and each cell then shows a thumbnail loaded
 * from the media store. Each header shows the formatted modification time of the file at that
 * position. Tapping a cell hands that file to PickIntentUtil as the pick result.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.stickygridview.StickyGridHeadersSimpleAdapter;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.utils.PickIntentUtil;

import java.util.ArrayList;

public class PickPhotoGridAdapter extends BaseAdapter implements
        StickyGridHeadersSimpleAdapter {
    private ArrayList<OPFile> mFiles = new ArrayList<OPFile>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final Resources mResources;
    /**
     * Thumbnails are requested as squares whose side is the image_icon_size dimension in pixels.
     */
    private Point mThumbSize;

    public PickPhotoGridAdapter(Context context) {
        mContext = context;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
        final int iconSize = mResources.getDimensionPixelSize(R.dimen.image_icon_size);
        mThumbSize = new Point(iconSize, iconSize);
    }

    public void updateData(ArrayList<OPFile> fileList) {
        // The caller's list is kept by reference, so the caller must not change it afterwards
        // without calling this again.
        mFiles = fileList;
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
        // Ids are plain positions, so they are not stable across updateData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.la_classification_gridpicture_item_view, null);
        }
        final OPFile file = mFiles.get(position);
        // The listener is replaced on every bind so that a recycled cell picks the file now at
        // this position, not the one it showed before.
        setupItemListener(convertView, file);
        setupItemView(convertView, file);
        return convertView;
    }

    private void setupItemView(View view, OPFile file) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.image_content);
        // The content Uri is built from the file's media-store id on the "external" volume, and
        // the path is passed alongside it.
        final Uri uri = MediaStore.Files.getContentUri("external", file.mFileId);
        FileIconUtil.bindPhoto(imageView, uri, file.mPath, mThumbSize);
        final ViewGroup container = (ViewGroup) view.findViewById(R.id.iamge_container);
    }

    private void setupItemListener(View view, final OPFile file) {
        // setup file click listener
        view.setOnClickListener(new FileClickListener(file));
    }

    @Override
    public long getHeaderId(int position) {
        // Files with equal mTimeSection values share a header id and therefore fall under the same
        // header.
        return mFiles.get(position).mTimeSection;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.la_common_section_view, null);
        }
        setupSection(position, view);
        // The header background uses the window background color with the value 87 passed to
        // ColorUtil.
        view.setBackgroundColor(ColorUtil.createColorById(mContext, R.color.window_background,
                87));
        return view;
    }

    private void setupSection(int position, View view) {
        final TextView textView = (TextView) view.findViewById(R.id.section_time);
        textView.setTextColor(ColorUtil.createColorById(mContext, R.color.section_title_base,
                54));
        // The header text comes from the mModifyFormatTime of the file at this position.
        textView.setText(DateTimeUtil.formatTime(mContext, mFiles.get(position).mModifyFormatTime));
    }
    
    private class FileClickListener implements View.OnClickListener {
        final OPFile mFile;
        
        private FileClickListener(OPFile file) {
            mFile = file;
        }
    

        @Override
        public void onClick(View view) {
            PickIntentUtil.setResultIntent(mContext, mFile);
        }

    }
}
