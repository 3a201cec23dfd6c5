/*
 * Shows every picture in a sectioned grid through PictureGroupAdapter, backed by the Picture entry
 * of the shared CategoryCache. onCreateView builds the views, loads only if pictures are not
 * cached, binds refresh and recycler listeners, and registers an observer on the picture URI. The
 * observer, which holds the fragment weakly, debounces changes on the main-looper handler into
 * forceReload. A finished load calls updateGrid, and onResume calls reloadData. Item taps are
 * handled by listeners the adapter sets on each cell, not by the grid.
 */
package com.ixlalor.filemanager.pick;

import static com.ixlalor.filemanager.util.MediaCategories.Category.Picture;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureGridFragment extends Fragment {
    private Context context;
    private GridView gridView;
    private PictureGroupAdapter adapter;
    private ContentObserver observer;
    private FileLoadManager loader;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View emptyView;

    /**
     * Main-looper handler that receives refreshRunnable, so reloads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same instance is removed before each post and in onDestroyView, so at most one refresh
     * is pending.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            PictureGridFragment.this.forceReload();
        }
    };

    // =================================================
    //                   Initialization
    // =================================================

    private void initViews(View view) {
        gridView = view.findViewById(R.id.image_grid_view);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);

        progressBar = view.findViewById(R.id.load_progress_bar);
        emptyView = view.findViewById(R.id.empty_view);
        // The grid gets no item-click listener here, because the adapter sets a click listener on
        // each cell.
        adapter = new PictureGroupAdapter(context);
        gridView.setAdapter(adapter);
    }

    /**
     * Runs when a load finishes; it rereads the cache, ignores the path argument, shows the empty
     * view for a null or empty list, and stops both progress indicators.
     */
    private void updateGrid(String path) {
        ArrayList<FileItem> dataList = CategoryCache.getInstance().getFiles(Picture);
        adapter.setItems(dataList);
        refreshLayout.setRefreshing(false);
        if (dataList == null || dataList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A null list means the pictures are not loaded yet, so the progress bar shows. A non-null
     * list, even an empty one, is displayed as final.
     */
    private void reloadData() {
        ArrayList<FileItem> dataList = CategoryCache.getInstance().getFiles(Picture);
        if (dataList != null) {
            progressBar.setVisibility(View.GONE);
            if (dataList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(dataList);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(new ArrayList<>());
        }
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PictureGridFragment.this.forceReload();
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
        gridView.setRecyclerListener(recyclerListener);
    }

    // =================================================
    //                   Data Loading
    // =================================================

    private void cancelLoad() {
        if (loader != null) {
            loader.cancelAll();
            loader = null;
        }
    }

    private void loadIfNeeded() {
        // Skips loading when the Picture entry is already cached, for example when the view is
        // recreated.
        if (!CategoryCache.getInstance().isLoaded(Picture)) {
            cancelLoad();
            loader = new FileLoadManager(context, Picture);
            loader.loadFiles(new PictureLoadCallback(), null, false);
        }
    }

    private void forceReload() {
        // The cache entry is invalidated, the previous load is cancelled, and a fresh one starts.
        // The progress bar stays hidden because only the first load uses it.
        CategoryCache.getInstance().invalidate(Picture);
        cancelLoad();
        progressBar.setVisibility(View.GONE);
        loader = new FileLoadManager(context, Picture);
        loader.loadFiles(new PictureLoadCallback(), null, false);
    }

    /**
     * Static class with a weak reference, so the registered observer does not keep the fragment
     * reachable. Once the fragment is collected, changes are ignored.
     */
    private static class PictureContentObserver extends ContentObserver {
        WeakReference<PictureGridFragment> owner;

        public PictureContentObserver(Handler handler, PictureGridFragment owner) {
            super(handler);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
            PictureGridFragment fragment = owner.get();
            if (fragment != null) {
                // Debounce: each change restarts the delay, so changes 100 ms apart lead to one
                // reload 300 ms after the last.
                fragment.handler.removeCallbacks(fragment.refreshRunnable);
                fragment.handler.postDelayed(fragment.refreshRunnable, 300);
            }
        }
    }

    private class PictureLoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> files, String countInfo, boolean recycleMode) {
            // countInfo is passed in as updateGrid's unused path, and the callback's own list is
            // ignored.
            updateGrid(countInfo);
        }
    }

    // =================================================
    //                   Media Observer
    // =================================================

    private void registerObserver() {
        // The observer gets its own main-looper handler, so onChange is delivered on the UI
        // thread. Only exact Picture URI notifications arrive, because notifyForDescendants is
        // false.
        observer = new PictureContentObserver(new Handler(Looper.getMainLooper()), this);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(Picture), false, observer);
    }

    private void unregisterObserver() {
        // Safe to call when nothing was registered. The field is not cleared afterwards.
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    // =================================================
    //                   Recycler
    // =================================================

    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            // When a cell is scrapped, its pending thumbnail task, kept in the image's tag, is
            // cancelled and the tag cleared before the cell is reused.
            ImageView imageView = view.findViewById(R.id.image_content);
            if (imageView != null) {
                Object tag = imageView.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask task = (CancelableBitmapTask) tag;
                    task.cancelLoad();
                    imageView.setTag(null);
                }
            }
        }
    };

    // =================================================
    //                   Lifecycle
    // =================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's XML layout params are not applied.
        View view = inflater.inflate(R.layout.la_classification_gridpicture_fragment, null);
        initViews(view);
        loadIfNeeded();
        bindListeners();
        registerObserver();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops new refresh posts first, then drops the pending one and cancels the load.
        unregisterObserver();
        handler.removeCallbacks(refreshRunnable);
        cancelLoad();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }
}
