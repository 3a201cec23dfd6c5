/*
 * Backs a list of storage volumes. setItems sorts the given list with StorageUtils and adopts it.
 * getView inflates a row or reuses a recycled one, caching its child views in a ViewHolder tag,
 * and then bindView fills the row from the volume at that position. bindView picks an icon, a
 * BadgeDrawable for the external storage documents authority or else the volume's own icon drawn
 * to a bitmap by toBitmap and then scaled. It then chooses one of three row layouts by rootId and
 * authority: a fixed summary string, the volume's own summary text, or used and available sizes
 * with a percentage bar.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.view.BadgeDrawable;
import com.ixlalor.lib.widget.OPProgressBar;

import java.util.ArrayList;
import java.util.List;

public class VolumeAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 before the first setItems call. setItems replaces this
     * reference with the caller's list object.
     */
    private List<StorageVolume2> items = new ArrayList<StorageVolume2>();

    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;

    public VolumeAdapter(Context c) {
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        this.resources = c.getResources();
    }

    /**
     * Draws a drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 unless the
     * drawable reports itself opaque, in which case it uses RGB_565. It returns null for a null
     * drawable or when the generic path runs out of memory.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return bitmap;
        }

        // N_MR1 is API 25, so this branch only runs from API 26, where AdaptiveIconDrawable
        // exists. Only the foreground layer is drawn, and then the extra inset margin is cropped
        // from every side.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                && drawable instanceof AdaptiveIconDrawable) {
            Drawable adaptiveIcon = ((AdaptiveIconDrawable) drawable).getForeground();
            bitmap = Bitmap.createBitmap(adaptiveIcon.getIntrinsicWidth(), adaptiveIcon.getIntrinsicHeight(),
                    adaptiveIcon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            adaptiveIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            adaptiveIcon.draw(canvas);
            // The inset is width × f / (1 + 2f). For example, a fraction of 0.25 gives width/6, so
            // a 108 px foreground loses 18 px per side and yields a 72×72 bitmap.
            int inset = (int) (bitmap.getWidth() * AdaptiveIconDrawable.getExtraInsetFraction()
                    / (1f + 2 * AdaptiveIconDrawable.getExtraInsetFraction()));
            bitmap = Bitmap.createBitmap(bitmap, inset, inset, bitmap.getWidth() - 2 * inset,
                    bitmap.getHeight() - 2 * inset);
            return bitmap;
        }

        // A failed allocation here yields null, which bindView treats as no icon to set.
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Fills one row from items[pos]. It assumes pos is within the list, which getView guarantees
     * by passing adapter positions.
     */
    private void bindView(int pos, ViewHolder holder) {
        final StorageVolume2 item = items.get(pos);
        // A null bitmap from toBitmap leaves the ImageView showing whatever it held before.
        if("com.android.externalstorage.documents".equals(item.authority)){
            holder.icon.setImageDrawable(new BadgeDrawable(context.getResources(), item.iconRes, false, null));
        }else{
            Bitmap b = toBitmap(item.loadIcon(context));
            if (b != null) {
                holder.icon.setImageBitmap(FileThumbnails.scaleToThumbnail(b, 8.0F));
            }
        }

        holder.nameView.setText(item.title);

        // These rootId checks override the title set just above with fixed string resources.
        if ("primary".equals(item.rootId)) {
            holder.nameView.setText(resources.getString(R.string.internal_storage));
        }

        // This row shows only the fixed summary string. The size bar and storage info block are
        // hidden in favour of parallelInfoView.
        if ("parallel".equals(item.rootId)) {
            holder.nameView.setText(resources.getString(R.string.parallel_data));
            holder.progressBar.setVisibility(View.GONE);
            holder.storageInfoView.setVisibility(View.GONE);
            holder.parallelInfoView.setVisibility(View.VISIBLE);
            holder.parallelInfoView.setText(resources.getString(R.string.parallel_root_summary));
        } else {
            // No byte counts are shown for this authority. The summary, or empty text when it is
            // null, goes into the used-size view, and the bar and the available size are hidden.
            if ("com.google.android.apps.docs.storage".equals(item.authority)) {
                if (item.summary != null) {
                    holder.usedSizeView.setText(item.summary);
                } else {
                    holder.usedSizeView.setText("");
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.storageInfoView.setVisibility(View.VISIBLE);
                holder.parallelInfoView.setVisibility(View.GONE);
                holder.availableSizeView.setVisibility(View.GONE);
            } else {
                // Zero total bytes or a negative available count means the sizes are unknown. The
                // row then falls back to the summary text and returns before any size math runs.
                if (item.totalBytes == 0 || item.availableBytes <= -1) {
                    if (item.summary != null) {
                        holder.usedSizeView.setText(item.summary);
                    } else {
                        holder.usedSizeView.setText("");
                    }
                    holder.progressBar.setVisibility(View.GONE);
                    holder.storageInfoView.setVisibility(View.VISIBLE);
                    holder.parallelInfoView.setVisibility(View.GONE);
                    holder.availableSizeView.setVisibility(View.GONE);
                    return;
                }

                holder.progressBar.setVisibility(View.VISIBLE);
                holder.storageInfoView.setVisibility(View.VISIBLE);
                holder.parallelInfoView.setVisibility(View.GONE);
                holder.availableSizeView.setVisibility(View.VISIBLE);

                final String usedFormat;
                // Used bytes are derived as total minus available. For example, 64,000,000,000
                // total and 16,000,000,000 available give 48,000,000,000 used.
                String usedFileSize = StorageUtil.formatFileSizeCompat(context, item.totalBytes - item.availableBytes);
                usedFormat = String.format(resources.getString(R.string.used_size), usedFileSize);

                final String availableFormat;
                String availableFileSize = StorageUtil.formatFileSizeCompat(context, item.availableBytes);
                availableFormat = String.format(resources.getString(R.string.available_size), availableFileSize);
                holder.usedSizeView.setText(usedFormat);
                holder.availableSizeView.setText(availableFormat);

                if (item.totalBytes != 0) {
                    // Multiplying by 100 before dividing keeps precision in the long arithmetic.
                    // For example, 48 GB used of 64 GB gives 4800 / 64 = 75 percent.
                    int percent = (int) ((item.totalBytes - item.availableBytes) * 100 / item.totalBytes);
                    holder.progressBar.setProgress(percent);
                }
            }
        }
    }

    /**
     * Hands the list to StorageUtils.sortStorageFiles, keeps that same list object, and then asks
     * attached views to rebind.
     */
    public void setItems(List<StorageVolume2> list) {
        StorageUtils.sortStorageFiles(list);
        items = list;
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
        // The position doubles as the id, so an id refers to a different volume after setItems
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to use. A new row is inflated, and its
        // child lookups are cached in a ViewHolder stored as the tag. Otherwise the tag is reused,
        // so bindView has to overwrite whatever a previous item left on the row.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.la_main_directory_volumeitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.volume_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.volume_name);
            holder.usedSizeView = (TextView) convertView.findViewById(R.id.volume_used_size);
            holder.availableSizeView = (TextView) convertView.findViewById(R.id.volume_available_size);
            holder.storageInfoView = convertView.findViewById(R.id.storage_info);
            holder.parallelInfoView = (TextView) convertView.findViewById(R.id.parallel_info);
            holder.progressBar = (OPProgressBar) convertView.findViewById(R.id.storage_percent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(position, holder);
        return convertView;
    }

    /**
     * Holds one row's child views, found once at inflation and reused every time the row is
     * recycled.
     */
    protected class ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView availableSizeView;
        public TextView usedSizeView;
        public View storageInfoView;
        public TextView parallelInfoView;
        public OPProgressBar progressBar;
    }
}
