/*
 * Shows a set of picture items as a grid or list and marks the ones that are selected. Selection
 * state is not kept here: every method reads or changes the shared FileSelectionSet singleton, so
 * other screens see the same picks. The ModeController decides whether the selection marks show at
 * all, and it is sent back to Normal once the selection becomes empty. getView reuses recycled
 * rows and hands each one to bindItemView, which picks a thumbnail source and sets the selection
 * overlay.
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
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;

import java.util.ArrayList;
import java.util.TreeSet;

public class PictureAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<FileItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final ModeController selectionManager;
    private final Resources resources;
    /**
     * Square thumbnail bounds in pixels, passed to every thumbnail load.
     */
    private final Point iconSize;

    public PictureAdapter(Context context, ModeController selectionManager) {
        this.selectionManager = selectionManager;
        this.resources = context.getResources();
        inflater = LayoutInflater.from(context);
        int iconSizeValue = resources.getDimensionPixelSize(R.dimen.image_icon_size);
        // Width and height both come from one dimension, so thumbnails are asked for as squares.
        iconSize = new Point(iconSizeValue, iconSizeValue);
        this.context = context;
    }

    public void toggleItem(FileItem item) {
        FileSelectionSet.getInstance().toggle(item);
    }

    public void setItems(ArrayList<FileItem> items) {
        // Keeps the caller's list itself, not a copy, so removeSelectedItems later changes that
        // same list.
        this.items = items;
        notifyDataSetChanged();
    }

    public TreeSet<FileItem> getSelectedSet() {
        return FileSelectionSet.getInstance().getSet();
    }

    /**
     * Compares sizes only: with 5 items and 5 selected entries this is true. An empty adapter with
     * an empty selection also counts as all selected (0 == 0).
     */
    public boolean isAllItemsSelected() {
        return FileSelectionSet.getInstance().getList().size() == getCount();
    }

    public void toggleSelectAll() {
        if (isAllItemsSelected()) {
            FileSelectionSet.getInstance().clear();
        } else {
            // Replaces any earlier selection with exactly this adapter's items.
            FileSelectionSet.getInstance().replaceAll(items);
        }
        // After a clear the selection is empty, so this drops back to Normal mode.
        exitEditorIfEmpty();
        notifyDataSetChanged();
    }

    public void removeSelectedItems() {
        // Only this adapter's list shrinks; the shared selection set is left as it was.
        items.removeAll(FileSelectionSet.getInstance().getList());
        notifyDataSetChanged();
    }

    public void exitEditorIfEmpty() {
        if (FileSelectionSet.getInstance().getList().size() == 0) {
            selectionManager.setMode(ModeController.Mode.Normal);
        }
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
        // The id is the position, so ids shift when items before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflates only when there is no recycled row; a recycled row is bound again with the
            // new item.
            convertView = inflater.inflate(R.layout.la_picturedetail_item_view, null);
        }
        bindItemView(convertView, items.get(position));
        return convertView;
    }

    private void bindItemView(View view, FileItem item) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image_content);
        // Items without a media store id are loaded from their path
        if (item.mediaId == -1) {
            Uri uri = StorageUtils.buildDocumentUri(context, item.path);
            int iconResId = FileThumbnails.getFileIcon(item.path);
            // On Android Q and later, the callback variant also gets the item itself.
            if (SystemUtils.isAndroidQPlus()) {
                FileThumbnails.showUriThumbnailWithCallback(imageView, iconResId, uri, item, iconSize, FileThumbnails.getDocumentType(item.path));
            } else {
                FileThumbnails.showUriThumbnail(imageView, iconResId, uri, iconSize, FileThumbnails.getDocumentType(item.path));
            }
        } else {
            // Media store rows are loaded from the external files collection by their id.
            Uri uri = MediaStore.Files.getContentUri("external", item.mediaId);
            FileThumbnails.showUriImage(imageView, uri, item, iconSize);
        }

        ViewGroup imageContainer = (ViewGroup) view.findViewById(R.id.image_container);
        // The overlay shows only in Editor mode and only for selected items, so in Normal mode
        // every overlay is hidden.
        int visibility = (selectionManager.getMode() == ModeController.Mode.Editor
                && getSelectedSet().contains(item)) ? View.VISIBLE : View.GONE;
        imageContainer.setVisibility(visibility);
    }
}
