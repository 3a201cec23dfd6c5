/*
 * Draws a horizontal breadcrumb of the directories recorded in a DirectoryHistory and lets a tap
 * jump back to one of them. bindViews must run first to find the scroll view and crumb container,
 * and setPathState must supply the storage volume before any rebuild, because rebuildPath returns
 * early while it is null. After registerListener, each directory change reported by the history
 * rebuilds every crumb from scratch, highlights the current one and scrolls to the right end.
 * Clicking a crumb hands its stored path back to the history with setCurrent.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.directory.PathNavigationItem;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.util.LinkedList;

public class PathNavigator {

    private HorizontalScrollView scrollView;

    private TextView rootView;

    private LinearLayout navigationLayout;
    private StorageVolume2 pathState = null;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * One shared listener serves every crumb; it reads the target path from the clicked view.
     */
    private final PathClickListener itemClickListener = new PathClickListener();
    private final DirectoryHistory loader;

    public PathNavigator(Context context, DirectoryHistory loader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.loader = loader;
    }

    private TextView createPathItem(CropParams file, boolean isCurrent) {
        PathNavigationItem item = (PathNavigationItem) inflater.inflate(
                R.layout.la_main_directory_navigationitem, null);
        String newName = null;

        // The root crumb shows the volume title instead of a directory name: the primary volume
        // always gets the internal storage string, and any other volume gets the OTG string only
        // when its title is empty. The chosen text is written back into pathState.title.
        if (file.isRoot()) {
            if ("primary".equals(pathState.rootId)) {
                pathState.title = context.getString(R.string.internal_storage);
            } else if(TextUtils.isEmpty(pathState.title)){
                pathState.title = context.getString(R.string.external_otg);
            }
            newName = pathState.title;
        } else {
            newName = file.name;
        }
        item.setText(newName);
        if(isCurrent){
            // The current directory uses the theme primary colour and all others the hint colour,
            // each resolved from theme attributes when the crumb is created.
            item.setTextColor(context.getResources().getColor(ThemeColorRes.resolveThemeAttrRes(context, R.attr.primary_color1)));
        } else {
            item.setTextColor(context.getResources().getColor(ThemeColorRes.resolveThemeAttrRes(context, R.attr.hint_color)));
        }
        item.setPath(file);
        item.setOnClickListener(itemClickListener);
        return item;
    }

    private void rebuildPath(CropParams pathHead) {
        if(pathState == null)
            return;
        navigationLayout.removeAllViews();
        final LinkedList<CropParams> navigationItems = loader.getHistory();
        // The history is walked from its last index down to 0 so the entry at index 0, treated as
        // current, ends up rightmost; a history of [c, b, root] gives crumbs root, b, c with c
        // highlighted.
        for (int i = navigationItems.size() - 1; i >= 0; i--) {
            boolean isCurrent = false;
            CropParams file = navigationItems.get(i);
            if(i == 0){
                isCurrent = true;
            }
            TextView pathItem = createPathItem(file, isCurrent);
            navigationLayout.addView(pathItem, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        scrollToEnd();
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the new crumbs have been laid out and the full width is
        // known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }


    public void registerListener() {
        // The weak wrapper lets the history hold this listener without keeping the navigator
        // alive.
        loader.addListener(new WeakPathCallback(this));
    }

    public void bindViews(View fragmentRootView) {
        rootView = (TextView) fragmentRootView.findViewById(R.id.root_view);
        scrollView = (HorizontalScrollView) fragmentRootView
                .findViewById(R.id.horizontal_scrollview);
        navigationLayout = (LinearLayout) fragmentRootView
                .findViewById(R.id.navigation_view);
        // The separate root label is hidden; the root appears as an ordinary crumb instead.
        rootView.setVisibility(View.GONE);
    }

    public void setPathState(StorageVolume2 pathState){
        this.pathState = pathState;
    }

    private static class WeakPathCallback extends DirectoryHistory.WeakDirectoryListener<PathNavigator> {
        public WeakPathCallback(PathNavigator referent) {
            super(referent);
        }

        @Override
        public void onDirectoryChanged(CropParams currentPath) {
            // Once the navigator has been collected, directory changes are ignored.
            if (isReferentAlive()) {
                getReferent().rebuildPath(currentPath);
            }
        }
    }

    private class PathClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PathNavigationItem clickedItem = (PathNavigationItem) v;
            loader.setCurrent(clickedItem.getPath());
        }
    }
}
