/*
 * Adapts a mixed list of picker root entries for a ListView. getItemViewType chooses one of five
 * row types from each item's class, and for OPRootInfo also from its type. getView inflates the
 * matching layout when no recycled view is given and fills in icon, title and, for storage rows,
 * free space. Divider and section rows are reported as disabled, and refreshData swaps the whole
 * list and redraws.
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
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.FileCategoryUtil;

import java.util.ArrayList;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

public class RootListAdapter extends BaseAdapter{
    /**
     * The ListView indexes its recycled-view pools by these values, so they must stay in 0 to
     * getViewTypeCount()-1, which is 0..4 here.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_STORAGE = 2;
    private static final int VIEW_TYPE_SECTION = 3;
    private static final int VIEW_TYPE_APP = 4;

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts empty so getCount returns 0 before the first refreshData.
     */
    private List<Object> mAllItems = new ArrayList<Object>();
   
    public RootListAdapter(Context context ) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    
    public void refreshData(List<Object> allItems) {
        // The caller's list is held by reference, not copied, so later edits to it need another
        // refreshData or notifyDataSetChanged.
        mAllItems = allItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAllItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mAllItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever items shift after refreshData.
        return position;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Divider and section rows are headers only; returning false keeps the ListView from
        // selecting or clicking them.
        return (getItemViewType(position) != VIEW_TYPE_DIVIDER)
                && (getItemViewType(position) != VIEW_TYPE_SECTION);
    }

    
    @Override
    public int getItemViewType(int position) {
        // An OPRootInfo of type Root becomes a storage row and any other OPRootInfo a normal row.
        // Anything that is not a divider, section or OPRootInfo falls to the app type, and getView
        // casts it to ResolveInfo, so such items must be ResolveInfo.
        final Object item = getItem(position);
        if (item instanceof DividerInfo) {
            //divider
            return VIEW_TYPE_DIVIDER;
        } else if (item instanceof OPRootInfo) {
            OPRootInfo opRootInfo = (OPRootInfo) item;
            
            if (opRootInfo.type == FileCategoryUtil.FileCategory.Root) {
                //access root
                return VIEW_TYPE_STORAGE;
            } else {
                //normal item
                return VIEW_TYPE_NORMAL;
            }
        } else if (item instanceof SectionInfo) {
            //section item
            return VIEW_TYPE_SECTION;
        } else {
            return VIEW_TYPE_APP;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, here five.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is reused without a type check; the ListView only passes a view
        // of the same view type, as keyed by getItemViewType.
        View convertView_ = convertView;
        final Object item = mAllItems.get(position);
        if (getItemViewType(position) == VIEW_TYPE_NORMAL) {
            if (convertView_ == null) {
                convertView_ = mInflater.inflate(R.layout.la_pickfile_root_normal_item, null);
            }
            final ImageView icon = (ImageView) convertView_.findViewById(R.id.normal_icon);
            final TextView title = (TextView) convertView_.findViewById(R.id.normal_title);
            OPRootInfo rootNormalItem = (OPRootInfo) item;
            icon.setImageResource(rootNormalItem.derivedIcon);
            title.setText(rootNormalItem.title);
        } else if (getItemViewType(position) == VIEW_TYPE_DIVIDER) {
            // Dividers and sections use fixed layouts, so nothing is bound after inflating.
            if (convertView_ == null) {
                convertView_ = mInflater.inflate(R.layout.la_pickfile_root_divider_item,
                        null);
            }
        } else if (getItemViewType(position) == VIEW_TYPE_STORAGE) {
            if (convertView_ == null) {
                convertView_ = mInflater.inflate(R.layout.la_pickfile_root_storage_item, null);
            }
            final ImageView icon = (ImageView) convertView_.findViewById(R.id.storage_icon);
            final TextView title = (TextView) convertView_.findViewById(R.id.storage_title);
            final TextView detail = (TextView) convertView_.findViewById(R.id.storage_detail);
            OPRootInfo storageItem = (OPRootInfo) item;
            icon.setImageDrawable(storageItem.loadDrawerIcon(mContext));
            title.setText(storageItem.title);
            // Every branch sets the detail text because a recycled row still shows the previous
            // row's text. With a nonzero totalBytes, availableBytes is formatted by StorageUtil
            // and placed into the storage_available string. With 0 the summary is used, or an
            // empty string when it is null.
            if (storageItem.totalBytes != 0) {
                String availString = StorageUtil.formatFileSize(mContext, storageItem.availableBytes);
                String availSpace = String.format(
                        mContext.getResources().getString(R.string.storage_available), availString);
                detail.setText(availSpace);
            } else {
                if (storageItem.summary != null)
                    detail.setText(storageItem.summary);
                else
                    detail.setText("");
            }
        } else if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            if (convertView_ == null) {
                convertView_ = mInflater.inflate(R.layout.la_pickfile_root_section_item, null);
            }
        } else if (getItemViewType(position) == VIEW_TYPE_APP) {
            if (convertView_ == null) {
                convertView_ = mInflater.inflate(R.layout.la_pickfile_root_app_item, null);
            }
            
            final ImageView icon = (ImageView) convertView_.findViewById(R.id.app_icon);
            final TextView title = (TextView) convertView_.findViewById(R.id.app_title);
            ResolveInfo appInfo = (ResolveInfo) item;
            // The app's icon and label are loaded through PackageManager on every bind, with no
            // caching.
            PackageManager pm = mContext.getPackageManager();
            icon.setImageDrawable(appInfo.loadIcon(pm));
            title.setText(appInfo.loadLabel(pm));
        }
        return convertView_;
    }
    
}
