/*
 * Supplies the cells for a small grid of picture thumbnails, one per FileItem in a list the caller
 * passes in. getView reuses a recycled SquareImageView or makes a new one. It picks how to load
 * the picture by whether the item has a media-store id, and gives each cell the fixed height set
 * at construction.
 */
package com.ixlalor.filemanager.classification.picture;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.view.SquareImageView;

import java.util.ArrayList;

public class PictureFewAdapter extends BaseAdapter {

    /**
     * Requested thumbnail size in pixels; its y value also sets every cell's layout height.
     */
    private Point size ;
    private final ArrayList<FileItem> items;
    private final Context context;

    public PictureFewAdapter(Context context, ArrayList<FileItem> items, int itemWidth,int itemHeight) {
        this.context = context;
        this.size =  new Point(itemWidth, itemHeight );
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes.
        return  position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast relies on recycled views being SquareImageViews, which holds because this
        // method creates only those.
        ImageView imageView = (SquareImageView) convertView;
        if(imageView == null) {
            imageView = new SquareImageView(context);
        }


        FileItem item =  items.get(position);


        // A mediaId of -1 marks a file with no media-store entry. It loads through a document Uri
        // built from its path, with a type icon and document type, and uses the callback variant
        // on Android Q and later.
        if (item.mediaId == -1) {
            Uri uRi = StorageUtils.buildDocumentUri(context, item.path);
            String documentType = FileThumbnails.getDocumentType(item.path);
            int resId = FileThumbnails.getFileIcon(item.path);
            if(SystemUtils.isAndroidQPlus()) {
                FileThumbnails.showUriThumbnailWithCallback(imageView, resId, uRi, item, size, documentType);
            } else {
                FileThumbnails.showUriThumbnail(imageView, resId, uRi, size, documentType);
            }
        } else {
            // Otherwise the image is read from the external media-store files collection by its
            // mediaId.
            FileThumbnails.showUriImage(imageView, MediaStore.Files.getContentUri("external",
                    items.get(position).mediaId), items.get(position), size);

        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cell fills its column's width and takes size.y as its height.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,size.y));
        return imageView;
    }

}
