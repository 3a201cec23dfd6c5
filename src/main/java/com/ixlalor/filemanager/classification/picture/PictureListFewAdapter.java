package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.graphics.Point;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.view.SquareImageView;

import java.util.ArrayList;

/**
 * Feeds a picture group's preview grid one square thumbnail cell per file.
 */
public class PictureListFewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<OPFile> mFiles;
    private final Point mSize;

    public PictureListFewAdapter(Context context, ArrayList<OPFile> files, int iconWidth, int iconHeight) {
        mContext = context;
        mFiles = files;
        mSize = new Point(iconWidth, iconHeight);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new SquareImageView(mContext);
        }
        OPFile file = mFiles.get(position);
        FileIconUtil.bindPhoto(imageView, MediaStore.Files.getContentUri("external", file.mFileId), file.mPath, mSize);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSize.y));
        return imageView;
    }
}
