/*
 * Builds a horizontal breadcrumb row from a DirectoryHistory, with one tappable text item per
 * directory, and moves the history when an item is tapped. Callers bind the container views with
 * bindViews, supply the storage volume with setRoot, and call attachRefreshListener. After that,
 * each directory change rebuilds the whole row through a listener that holds the bar only weakly.
 * While no root is set, rebuilding is skipped.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.directory.PathNavigationItem;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.util.ThemeColorRes;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.StorageVolume2;

import java.util.LinkedList;

public class PathNavigationBar {
    private final NavigationItemClickListener mItemClickListener = new NavigationItemClickListener();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final DirectoryHistory mNavigator;
    private TextView mRootView;
    private HorizontalScrollView mScrollView;
    private LinearLayout mNavigationView;
    /**
     * Volume whose title labels the root entry; while it is null, rebuildNavigation does nothing.
     */
    private StorageVolume2 mRoot = null;

    public PathNavigationBar(Context context, DirectoryHistory directory) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mNavigator = directory;
    }

    // =================================================
    //                   UI Construction
    // =================================================

    private TextView createItemView(CropParams directory, boolean lastItem) {
        // The layout's root view must be a PathNavigationItem for this cast to succeed.
        PathNavigationItem item = (PathNavigationItem) mInflater.inflate(
                R.layout.la_main_directory_navigationitem, null);
        String title;
        if (directory.isRoot()) {
            // The "primary" volume always gets the internal-storage label, overwriting any title
            // it had. Any other volume with an empty title gets the OTG label. The chosen text is
            // written back into mRoot, so it persists for later rebuilds.
            if ("primary".equals(mRoot.rootId)) {
                mRoot.title = mContext.getString(R.string.internal_storage);
            } else if (TextUtils.isEmpty(mRoot.title)) {
                mRoot.title = mContext.getString(R.string.external_otg);
            }
            title = mRoot.title;
        } else {
            title = directory.name;
        }
        item.setText(title);
        // Theme attribute, then color resource, then color: the last item uses primary_color1 and
        // the others use hint_color.
        int textColorRes = mContext.getResources().getColor(
                ThemeColorRes.resolveThemeAttrRes(mContext, lastItem ? R.attr.primary_color1 : R.attr.hint_color));
        item.setTextColor(textColorRes);
        // The directory is stored on the view so the click listener can read it back.
        item.setPath(directory);
        item.setOnClickListener(mItemClickListener);
        return item;
    }

    private void rebuildNavigation() {
        if (mRoot == null) {
            return;
        }
        mNavigationView.removeAllViews();
        LinkedList<CropParams> dirList = mNavigator.getHistory();
        // The history is walked from its end to index 0, and index 0 is added last. With history
        // [c, b, root], the row reads root, b, c, and c is highlighted.
        for (int i = dirList.size() - 1; i >= 0; i--) {
            boolean lastItem = i == 0;
            TextView item = createItemView(dirList.get(i), lastItem);
            mNavigationView.addView(item, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        scrollToEnd();
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the new children are laid out; an immediate fullScroll
        // would measure the old row.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    // =================================================
    //                   Navigation
    // =================================================

    private class NavigationItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            PathNavigationItem item = (PathNavigationItem) view;
            // If attachRefreshListener was called, the resulting change notification rebuilds the
            // row.
            mNavigator.setCurrent(item.getPath());
        }
    }

    public void attachRefreshListener() {
        // Each call adds one more listener, so calling it twice rebuilds the row twice on every
        // change.
        mNavigator.addListener(new NavigationRefreshListener(this));
    }

    private static class NavigationRefreshListener extends DirectoryHistory.WeakDirectoryListener<PathNavigationBar> {

        public NavigationRefreshListener(PathNavigationBar host) {
            super(host);
        }

        @Override
        public void onDirectoryChanged(CropParams directory) {
            // The bar may already have been garbage-collected; in that case the callback does
            // nothing.
            if (!isReferentAlive()) {
                return;
            }
            getReferent().rebuildNavigation();
        }
    }

    public void bindViews(View view) {
        mRootView = view.findViewById(R.id.root_view);
        mScrollView = view.findViewById(R.id.horizontal_scrollview);
        mNavigationView = view.findViewById(R.id.navigation_view);
        // The separate root view is always hidden, because the root appears as the first
        // navigation item instead.
        mRootView.setVisibility(View.GONE);
    }

    public void setRoot(StorageVolume2 root) {
        mRoot = root;
    }
}
