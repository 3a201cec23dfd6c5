/*
 * Adapter showing thumbnails of a picture group, while the selection lives in the shared
 * SelectFilesCache rather than here. In Editor mode a row's overlay is shown when its file is in
 * the cached selection; in other modes it is hidden. selectAllFiles toggles between everything
 * shown and nothing, and updateMode returns to Normal once the selection is empty.
 */
package com.ixlalor.filemanager.picturedetail;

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

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.ModeController.Mode;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.FileIconUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class PictureGroupDetailAdapter extends BaseAdapter
{
    private final ModeController mModeController;
    private final Resources mResources;
    private final LayoutInflater mInflater;
    private final Point mThumbSize;
    /**
     * Despite the name, holds every displayed file, not the selection; updateData replaces the
     * list.
     */
    private ArrayList<OPFile> mSelectFiles = new ArrayList<OPFile> ();

    public PictureGroupDetailAdapter(Context context, ModeController modeController)
    {
        super();
        mModeController = modeController;
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
        // Square thumbnail, one dimension used for both sides.
        int size = mResources.getDimensionPixelSize(R.dimen.image_icon_size);
        mThumbSize = new Point(size, size);
    }

    @Override
    public int getCount()
    {
        return mSelectFiles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mSelectFiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they are not stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Views are recycled; setupItemView sets the overlay visibility in every branch so a
            // reused view keeps no stale state.
            convertView = mInflater.inflate(R.layout.la_picturedetail_item_view, null);
        }
        OPFile item = mSelectFiles.get(position);

        setupItemView(convertView, item);
        return convertView;
    }

    private void setupItemView(View convertView, OPFile item)
    {
        ImageView img = (ImageView) convertView.findViewById(R.id.image_content); 

        // Content URI built from the file id on the external volume; the path is passed too.
        Uri uri = MediaStore.Files.getContentUri("external", item.mFileId);
        FileIconUtil.bindPhoto(img, uri, item.mPath, mThumbSize);

        ViewGroup icon_group = (ViewGroup) convertView.findViewById(R.id.iamge_container);
        if (mModeController.getMode() == Mode.Editor)
        {
            // TreeSet.contains uses the set's ordering, not equals, to find the file.
            if (getSelectFiles().contains(item))
            {
                icon_group.setVisibility(View.VISIBLE);
            }
            else
            {
                icon_group.setVisibility(View.GONE);
            }

        }
        else
        {
            icon_group.setVisibility(View.GONE);
        }

    }

    public TreeSet<OPFile> getSelectFiles()
    {
        return SelectFilesCache.getInstance().getSelectFiles();
    }

    public void updateData(ArrayList<OPFile> list)
    {
        mSelectFiles = list;
        this.notifyDataSetChanged();
    }

    public void selectFile(OPFile file)
    {
        SelectFilesCache.getInstance().select(file);
    }
    
    public void clearAllSelectFiles()
    {
        SelectFilesCache.getInstance().clearFiles();
    }

    /**
     * Toggles: with 3 shown and 3 selected it clears, otherwise it selects all shown. After
     * clearing, updateMode drops to Normal.
     */
    public void selectAllFiles()
    {
        if (isSelectAll())
        {
            SelectFilesCache.getInstance().clearFiles();
        }
        else
        {
            SelectFilesCache.getInstance().selectAll(mSelectFiles);
        }
        updateMode();
        notifyDataSetChanged();
    }

    public boolean isSelectAll()
    {
        // Compares only sizes, so a selection of equal count holding files not shown here still
        // counts as all.
        return SelectFilesCache.getInstance().getFiles().size() == getCount();
    }
    
    public void refreshReName()
    {
        this.notifyDataSetChanged();
    }
    
    public void updateAfterDelete()
    {
        // Removes the selected files from the displayed list; the cache itself is not cleared
        // here.
        mSelectFiles.removeAll(SelectFilesCache.getInstance().getFiles());
        this.notifyDataSetChanged();
    }
    
    public void updateMode()
    {
        // Only leaves Editor mode; entering it is done elsewhere.
        if(SelectFilesCache.getInstance().getFiles().size() == 0)
        {
            mModeController.setMode(Mode.Normal);
        }
    }
}
