/*
 * Lists storage roots in an AdapterView, one row per root. refreshData swaps in a sorted list of
 * the given roots and asks the view to redraw. getView reuses rows through a ViewHolder kept in
 * each row's tag, then hands the row to bindView. bindView picks the icon by provider authority.
 * When a root reports a nonzero total size, it fills the used and available text and a percentage
 * bar; otherwise it shows the root's summary and hides the bar and the available text.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.view.DefaultDrawable;
import com.ixlalor.lib.widget.OPProgressBar;

import java.util.ArrayList;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

public class RootAdapter extends BaseAdapter {
    private final Context mContext;
    private final Resources mResources;
    private final LayoutInflater mInflater;
    /**
     * Starts empty, so getCount returns 0 before the first refreshData call.
     */
    private List<OPRootInfo> mRoots = new ArrayList<OPRootInfo>();

    public RootAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
    }

    public void refreshData(List<OPRootInfo> roots) {
        // The list shown is whatever sortRoots returns, not the caller's list;
        // notifyDataSetChanged then makes the view call getCount and getView again.
        mRoots = DocumentProviderUtil.sortRoots(roots);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRoots.size();
    }

    @Override
    public Object getItem(int position) {
        return mRoots.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are inflated and looked up once per new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            // With a null parent, layout_* attributes on the item's root are not resolved against
            // the list.
            convertView = mInflater.inflate(R.layout.la_main_directory_volumeitem, null);
            viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.volume_icon);
            viewHolder.mName = (TextView) convertView.findViewById(R.id.volume_name);
            viewHolder.mUsed = (TextView) convertView.findViewById(R.id.volume_used_size);
            viewHolder.mAvailable = (TextView) convertView.findViewById(R.id.volume_available_size);
            viewHolder.mProgressBar = (OPProgressBar) convertView.findViewById(R.id.storage_percent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        bindView(position, viewHolder);
        return convertView;
    }

    /**
     * Rasterises a drawable at its intrinsic size, returning null for a null drawable or when the
     * bitmap cannot be allocated.
     */
    private static Bitmap getBitmapByDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // Opaque drawables use RGB_565, which has two bytes per pixel and no alpha; anything
            // else keeps transparency with ARGB_8888.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or the drawable draws at whatever bounds it had
            // before.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    private void bindView(int position, ViewHolder holder) {
        Drawable drawable = null;
        final OPRootInfo root = mRoots.get(position);
        // Roots from this authority get a DefaultDrawable built from derivedIcon. All others load
        // their drawer icon, rasterise it and round its corners with the value 8.
        if ("com.android.externalstorage.documents".equals(root.authority)) {
            holder.mIcon.setImageDrawable(new DefaultDrawable(mContext.getResources(), root.derivedIcon, false, null));
        } else {
            drawable = root.loadDrawerIcon(mContext);
            Bitmap bit = getBitmapByDrawable(drawable);
            // If rasterising fails, the icon view is left unchanged.
            if (bit != null) {
                holder.mIcon.setImageBitmap(FileIconUtil.getRoundedCornerBitmap(bit,8));
            }
        }
        holder.mName.setText(root.title);
        // A zero total means the root reports no size, so the used and available branch is
        // skipped; this also keeps the division below from dividing by zero.
        if (root.totalBytes != 0) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mAvailable.setVisibility(View.VISIBLE);
            // Used size is total minus available.
            String usedSizeStr = StorageUtil.formatFileSize(mContext, root.totalBytes - root.availableBytes);
            usedSizeStr = String.format(mResources.getString(R.string.used_size), usedSizeStr);
            String availableSizeStr = StorageUtil.formatFileSize(mContext, root.availableBytes);
            availableSizeStr = String.format(mResources.getString(R.string.available_size), availableSizeStr);
            holder.mUsed.setText(usedSizeStr);
            holder.mAvailable.setText(availableSizeStr);
            if (root.totalBytes != 0) {
                // Multiplying before dividing keeps integer precision; e.g. total 64000 and
                // available 16000 give 48000 * 100 / 64000 = 75.
                final int percent = (int) (((root.totalBytes - root.availableBytes) * 100) / root.totalBytes);
                holder.mProgressBar.setProgress(percent);
            }
        } else {
            // A null summary becomes an empty string, so a recycled row does not keep another
            // root's text.
            if (root.summary != null)
                holder.mUsed.setText(root.summary);
            else
                holder.mUsed.setText("");
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mAvailable.setVisibility(View.GONE);
        }

    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    protected class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mUsed;
        public TextView mAvailable;
        public OPProgressBar mProgressBar;
    }
}
