/*
 * Turns the mixed row list built by PickRootFragment into list rows, choosing a layout by the
 * row's class: category rows, storage roots, a section marker and app entries. The fragment
 * replaces the whole list through setItems. getItemViewType drives both the layout choice and
 * which rows can be clicked, and getView binds each kind of row and sets its divider style.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.view.DividerView;

import java.util.ArrayList;
import java.util.List;

public class RootItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * setItems stores the caller's list reference as is, not a copy.
     */
    private List<Object> items;
    private final Context context;

    public RootItemAdapter(Context context) {
        super();
        this.items = new ArrayList<Object>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable across setItems.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list view recycles rows by type index, so this count must exceed the highest type
        // that getItemViewType returns.
        return 5;
    }

    /**
     * A StorageVolume2 that is not Root maps to 0 (category row) and a Root one to 2 (storage). A
     * SectionMarker maps to 3, and anything else, such as a ResolveInfo, maps to 4.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof StorageVolume2) {
            if (((StorageVolume2)item).category != Category.Root) {
                return 0;
            } else {
                return 2;
            }
        } else if (item instanceof SectionMarker) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Section markers report as disabled, so taps on them never reach the fragment's click
        // listener.
        return getItemViewType(position) != 1 && getItemViewType(position) != 3;
    }

    /**
     * A recycled convertView always comes from the same view type, so each branch inflates only
     * when it is null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = this.items.get(position);
        View view = convertView;

        if (getItemViewType(position) == 0) {
            if (view == null) {
                view = inflater.inflate(R.layout.la_pickfile_root_normal_item, null);
            }
            ImageView icon = (ImageView)view.findViewById(R.id.normal_icon);
            TextView title = (TextView)view.findViewById(R.id.normal_title);

            StorageVolume2 info = (StorageVolume2)item;
            icon.setImageResource(info.iconRes);
            title.setText(info.title);
        } else if (getItemViewType(position) == 1) {
            if (view == null) {
                view = inflater.inflate(R.layout.la_pickfile_root_divider_item, null);
            }
        } else if (getItemViewType(position) == 2) {
            if (view == null) {
                view = inflater.inflate(R.layout.la_pickfile_root_storage_item, null);
            }
            ImageView icon = (ImageView)view.findViewById(R.id.storage_icon);
            TextView titleText = (TextView)view.findViewById(R.id.storage_title);
            TextView infoText = (TextView)view.findViewById(R.id.storage_detail);

            StorageVolume2 info = (StorageVolume2)item;
            icon.setImageDrawable(info.loadIcon(context));
            titleText.setText(info.title);

            // Cleared first because a recycled row may still show another root's text.
            infoText.setText(null);
            // For the one authority compared here, the summary is shown even when sizes are known.
            // Other roots show free space when the total is nonzero, and their summary otherwise.
            if ("com.google.android.apps.docs.storage".equals(info.authority)) {
                if (info.summary != null) {
                    infoText.setText(info.summary);
                }
            } else if (info.totalBytes != 0L) {
                // The available byte count is formatted and placed into the storage_available
                // string.
                String size = StorageUtil.formatFileSize(context, info.availableBytes);
                String availableText = context.getResources().getString(R.string.storage_available, size);
                infoText.setText(availableText);
            } else {
                if (info.summary != null) {
                    infoText.setText(info.summary);
                }
            }

            // A row with no detail text collapses that line entirely.
            if (infoText.getText().length() == 0) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
            }
        } else if (getItemViewType(position) == 3) {
            if (view == null) {
                view = inflater.inflate(R.layout.la_pickfile_root_section_item, null);
            }
        } else if (getItemViewType(position) == 4) {
            if (view == null) {
                view = inflater.inflate(R.layout.la_pickfile_root_app_item, null);
            }
            ImageView icon = (ImageView)view.findViewById(R.id.app_icon);
            TextView title = (TextView)view.findViewById(R.id.app_title);

            ResolveInfo info = (ResolveInfo)item;
            PackageManager pm = context.getPackageManager();
            icon.setImageDrawable(info.loadIcon(pm));
            title.setText(info.loadLabel(pm));
        }

        // The divider is filled on the last row and on the row just above a section marker. For
        // example, in [Picture, Download, storage, marker, app], the storage row (index 2) and the
        // app row (index 4, the last) get filled dividers. Layouts without divider_line are
        // skipped.
        DividerView divider = (DividerView)view.findViewById(R.id.divider_line);
        if (divider != null) {
            if (position == getCount() - 1 || getItemViewType(position + 1) == 3) {
                divider.setDividerStateFill(true);
            } else {
                divider.setDividerStateFill(false);
            }
        }

        return view;
    }
}
