/*
 * Feeds a list of DownloadItem objects to a list view. It fills each row with a file icon, name
 * and formatted size, and binds the row's state icon and progress bar to the item. Recycled rows
 * keep their last item in the view tag, so that item can be detached before the row shows a
 * different one.
 */
package com.ixlalor.filemanager.filedash.client;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.view.BadgeDrawable;

import java.util.ArrayList;
import java.util.List;

public class DownloadItemAdapter extends BaseAdapter {

  private final Activity activity;
  private List<DownloadItem> items = new ArrayList<>();

  public DownloadItemAdapter(Activity activity) {
    this.activity = activity;
  }

  public void setItems(List<DownloadItem> items) {
    // A null argument empties the list held now, in place. Because non-null lists are kept by
    // reference, that can be a list a caller passed in earlier.
    if (items != null) {
      this.items = items;
    } else {
      this.items.clear();
    }
    notifyDataSetChanged();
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
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(activity);
      convertView = inflater.inflate(R.layout.la_receivefile_download_itemview, null);
    }
    // Detaching the previous item with a null holder stops its later progress updates from drawing
    // into a row that now shows another file.
    DownloadItem oldItem = (DownloadItem) convertView.getTag();
    if (oldItem != null) {
      oldItem.bindViewHolder(null);
    }
    DownloadItem item = items.get(position);
    ImageView iconView = (ImageView) convertView.findViewById(R.id.file_icon);
    iconView.setImageDrawable(
        new BadgeDrawable(activity.getResources(), FileThumbnails.getFileIcon(item.fileName), false,
            FileThumbnails.getDocumentType(item.fileName)));
    ((TextView) convertView.findViewById(R.id.file_name)).setText(item.fileName);
    ((TextView) convertView.findViewById(R.id.file_size)).setText(
        StorageUtil.formatFileSize(activity, item.fileSize));
    ImageView stateIcon = (ImageView) convertView.findViewById(R.id.download_state);
    CBProgressBar progressIcon = (CBProgressBar) convertView.findViewById(R.id.downloading_icon);
    // A new holder is made on every bind. It carries the activity that the item checks before
    // drawing.
    item.bindViewHolder(
        new DownloadItem.ItemViewHolder(activity, stateIcon, progressIcon));
    convertView.setTag(item);
    return convertView;
  }
}
