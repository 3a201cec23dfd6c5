/*
 * Feeds a sticky-header grid of pictures. Each position is one FileItem, and getHeaderId groups
 * positions by the item's sectionId. A header shows the modification time of the item at its
 * position, formatted by DateTimeUtil. Each cell loads a thumbnail from the item's MediaStore URI
 * at a fixed square size. Tapping a cell returns that item as the pick result.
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
import com.ixlalor.filemanager.stickygridview.StickyGridHeadersSimpleAdapter;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.PickResultHelper;
import com.ixlalor.filemanager.item.FileItem;

import java.util.ArrayList;

public class PictureGroupAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;
    /**
     * Square thumbnail size: both sides equal the image_icon_size dimension in pixels.
     */
    private Point imageSize;
    private ArrayList<FileItem> items = new ArrayList<>();

    public PictureGroupAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);

        int file_icon_size = resources.getDimensionPixelSize(R.dimen.image_icon_size);
        imageSize = new Point(file_icon_size, file_icon_size);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.la_common_section_view, null);
        }
        bindHeader(position, convertView);
        return convertView;
    }

    private void bindHeader(int position, View headerView) {
        TextView textView = headerView.findViewById(R.id.section_time);
        FileItem item = items.get(position);
        textView.setText(DateTimeUtil.formatTime(context, item.lastModified));
    }

    // ==================================================================
    //                        Adapter implements
    // ==================================================================

    public void setItems(ArrayList<FileItem> list) {
        // Stores the caller's list object itself, so the fragments share the cache's list, then
        // asks the grid to redraw.
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        return items.get(position).sectionId;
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
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.la_classification_gridpicture_item_view, null);
        }

        FileItem item = items.get(position);
        // A new listener is set on every bind, because a recycled cell may now show a different
        // item.
        setItemClickListener(convertView, item);
        bindThumbnail(convertView, item);

        return convertView;
    }

    private class ItemClickListener implements View.OnClickListener {
        final FileItem item;

        private ItemClickListener(FileItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            PickResultHelper.setResultAndFinish(context, item);
        }
    }

    private void setItemClickListener(View view, FileItem item) {
        view.setOnClickListener(new ItemClickListener(item));
    }

    private void bindThumbnail(View view, FileItem item) {
        ImageView imageContent = view.findViewById(R.id.image_content);
        // The thumbnail URI is built from the item's mediaId on the external volume.
        Uri uri = MediaStore.Files.getContentUri("external", item.mediaId);
        FileThumbnails.showUriImage(imageContent, uri, item, imageSize);
        ViewGroup container = view.findViewById(R.id.image_container);
    }
}
