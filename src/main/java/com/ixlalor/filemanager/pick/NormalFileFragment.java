/*
 * Shows the files of one media category as a pickable list, reading them from the shared
 * CategoryCache and loading them through FileLoadManager when the cache lacks that category.
 * onCreateView builds the views and starts a load only if the category is not cached yet. It then
 * wires swipe-to-refresh and item clicks, and registers a media ContentObserver plus a
 * PackageMonitor. Both observers post the same runnable on a main-looper handler, so a burst of
 * changes collapses into one forceReload. A finished load calls updateList, and onResume calls
 * reloadData to show whatever the cache holds at that moment. setCategory must run before
 * onCreateView, because the views, loads and observer registration all read mCategory.
 */
package com.ixlalor.filemanager.pick;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationAdapter;
import com.ixlalor.filemanager.monitor.MediaObserver;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.PickResultHelper;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.smart.ui.util.AppConstants;

import java.util.ArrayList;

public class NormalFileFragment extends Fragment {
    /**
     * Category whose files are listed; it stays null until setCategory is called.
     */
    private MediaCategories.Category mCategory;

    private Context mContext;
    private ListView mListView;
    private ClassificationAdapter mAdapter;
    /**
     * Current loader, replaced on every load and cleared by cancelLoad, so this fragment keeps at
     * most one load running.
     */
    private FileLoadManager mLoadTask;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mProgressBar;
    private View mEmptyView;
    private ContentObserver mContentObserver;
    private PackageMonitor mMediaScanner;
    /**
     * Bound to the main looper, so debounced refreshes run on the UI thread where they may touch
     * views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance that both observers remove before posting, so pending refreshes replace
     * each other instead of piling up.
     */
    private Runnable mRefreshRunnable = () -> forceReload();

    // =================================================
    //                   Initialization
    // =================================================

    private void initViews(View view) {
        mListView = view.findViewById(R.id.file_list_view);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        mProgressBar = view.findViewById(R.id.load_progress_bar);
        mEmptyView = view.findViewById(R.id.empty_view);
        // The adapter keeps the category and later receives the sort order from setFilter.
        mAdapter = new ClassificationAdapter(mContext, new ModeController(), mCategory, null);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Runs when a load finishes; it rereads the cache instead of using the list in the callback,
     * and ignores the path argument. A null or empty result shows the empty view, and both the
     * refresh spinner and the progress bar are stopped.
     */
    private void updateList(String path) {
        ArrayList<FileItem> dataList = CategoryCache.getInstance().getFiles(mCategory);
        mAdapter.setItems(dataList);
        mRefreshLayout.setRefreshing(false);
        if (dataList == null || dataList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * A null list means the category has not been loaded yet, so the progress bar shows until the
     * load callback arrives. A non-null list, even an empty one, is treated as final.
     */
    private void reloadData() {
        ArrayList<FileItem> dataList = CategoryCache.getInstance().getFiles(mCategory);
        if (dataList != null) {
            mProgressBar.setVisibility(View.GONE);
            if (dataList.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            mAdapter.setItems(dataList);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // The adapter gets an empty list rather than null while loading.
            mAdapter.setItems(new ArrayList<>());
        }
    }

    private void bindListeners() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload first, then start the app-directory scan with the application context
                // rather than the activity.
                NormalFileFragment.this.forceReload();
                AppScanner.getInstance().scanAppDirs(mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecyclerListener);
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read back from the list's own adapter by position and returned as the
            // pick result.
            FileItem item = (FileItem) parent.getAdapter().getItem(position);
            PickResultHelper.setResultAndFinish(mContext, item);
        }
    }

    // =================================================
    //                   Data Loading
    // =================================================

    private void cancelLoad() {
        if (mLoadTask != null) {
            // Cancels the old loader's work before dropping it, so its callback is not left
            // pending.
            mLoadTask.cancelAll();
            mLoadTask = null;
        }
    }

    private void loadIfNeeded() {
        // Skips the load when the cache already holds this category, for example when the view is
        // recreated after an earlier load.
        if (!CategoryCache.getInstance().isLoaded(mCategory)) {
            cancelLoad();
            mLoadTask = new FileLoadManager(mContext, mCategory);
            mLoadTask.loadFiles(new FileLoadCallback(), null, false);
        }
    }

    private void forceReload() {
        // The cache entry is invalidated before the old load is cancelled and a new one starts.
        // The progress bar is hidden because only the first load (see reloadData) uses it; a
        // forced reload shows the swipe spinner or nothing.
        CategoryCache.getInstance().invalidate(mCategory);
        cancelLoad();
        mProgressBar.setVisibility(View.GONE);
        mLoadTask = new FileLoadManager(mContext, mCategory);
        mLoadTask.loadFiles(new FileLoadCallback(), null, false);
    }

    private class FileLoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> files, String countInfo, boolean recycleMode) {
            // countInfo is passed in as updateList's unused path, and category, files and
            // recycleMode are ignored because updateList rereads the cache.
            updateList(countInfo);
        }
    }

    // =================================================
    //                   Media Observer
    // =================================================

    private void registerObservers() {
        mContentObserver = new MediaObserver(mHandler, new MediaObserver.MediaChangeListener() {
            @Override
            public void onChanged() {
                // Debounce: each change pushes the reload back. For example, three changes 100 ms
                // apart give one reload 300 ms after the last.
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.postDelayed(mRefreshRunnable, 300);
            }
        });
        mContext.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(mCategory), false, mContentObserver);
        mMediaScanner = new PackageMonitor(mContext, mHandler,
                new PackageMonitor.PackageChangeListener() {
                    @Override
                    public void onPackageChanged() {
                        mHandler.removeCallbacks(mRefreshRunnable);
                        // A package change also cancels any pending delayed refresh, but reloads
                        // on the next handler turn.
                        mHandler.postDelayed(mRefreshRunnable, 0);
                    }
                });
        mMediaScanner.register();
    }

    private void unregisterObservers() {
        // The null checks allow teardown when registration never happened. The fields are not
        // cleared afterwards.
        if (mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if (mMediaScanner != null) {
            mMediaScanner.unregister();
        }
    }

    // =================================================
    //                   Recycler
    // =================================================

    private final AbsListView.RecyclerListener mRecyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            // When a row goes to the scrap heap for reuse, the thumbnail task kept in its icon's
            // tag is cancelled and the tag cleared, so the old item's load stops before the row
            // shows another file.
            ImageView imageView = view.findViewById(R.id.file_icon);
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

    public void setCategory(MediaCategories.Category category) {
        mCategory = category;
    }

    /**
     * This uses mAdapter, which exists only after onCreateView has run initViews.
     */
    public void setFilter(SortOrder sortType) {
        mAdapter.setSortOrder(sortType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for views, loads, observers and pick results.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's XML layout params are not applied.
        View view = inflater.inflate(R.layout.la_classification_normal_file_fragment, null);
        initViews(view);
        // Order matters: views must exist before loading, binding or observing, since the
        // callbacks touch them.
        loadIfNeeded();
        bindListeners();
        registerObservers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Observers are unregistered first, so no new refresh can be posted. Then the load is
        // cancelled and any refresh already pending is removed.
        unregisterObservers();
        cancelLoad();
        mHandler.removeCallbacks(mRefreshRunnable);
        mRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up data a load may have stored in the cache while the fragment was paused.
        reloadData();
    }
}
