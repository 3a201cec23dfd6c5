/*
 * Shows the cached list of downloaded files for picking, taken from CategoryCache under
 * Category.Down. A DownloadListTask reloads the list when the cache is not loaded yet, on swipe
 * refresh, and when the content observer or package monitor fires. The task's callback only
 * signals completion; the fragment then reads CategoryCache again. onResume redraws from the cache
 * and shows a progress bar while the cache holds no list. setDependencies must be called before
 * onCreateView, because the adapter is built with mode and sorter.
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

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationAdapter;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.DownloadListTask;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.PickResultHelper;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PickNormalFileFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay by the content observer (300 ms) and the package monitor (0 ms); removed
     * before each post, so bursts of changes collapse into one reload.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadFiles();
        }
    };
    /**
     * Cancels a row's pending thumbnail load and clears its tag when the row is recycled.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView thumbView = (ImageView) view
                    .findViewById(R.id.file_icon);
            if (thumbView != null) {
                Object tag = thumbView.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    ((CancelableBitmapTask) tag).cancelLoad();
                    thumbView.setTag(null);
                }
            }
        }
    };
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private DownloadListTask loadTask;
    private ContentObserver observer;
    private PackageMonitor refreshScheduler;
    private ClassificationAdapter adapter;
    private Category mode;
    private ModeController sorter;
    private View emptyView;
    private ActionCallback countView;
    private Context context;

    private void bindViews(View root) {
        listView = (ListView) root.findViewById(R.id.file_list_view);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = (ProgressBar) root.findViewById(R.id.load_progress_bar);
        emptyView = root.findViewById(R.id.empty_view);
        adapter = new ClassificationAdapter(context, sorter, Category.Down, mode);
        listView.setAdapter(adapter);
    }

    /**
     * Ignores the task's own result and reads the cache instead. The tag argument is unused.
     */
    private void onLoadFinished(String tag) {
        ArrayList<FileItem> files = CategoryCache.getInstance().getFiles(Category.Down);
        adapter.setItems(files);
        refreshLayout.setRefreshing(false);
        // Null and zero-size lists both show the empty view.
        if (files == null || files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A null list means the category has not been loaded yet, so the progress bar shows. A loaded
     * but empty list shows the empty view instead.
     */
    private void updateFromRepository() {
        ArrayList<FileItem> repoFiles = CategoryCache.getInstance().getFiles(Category.Down);
        if (repoFiles != null) {
            progressBar.setVisibility(View.GONE);
            if (repoFiles.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(repoFiles);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // An empty list is set so the adapter shows no earlier rows while the load runs.
            adapter.setItems(new ArrayList<FileItem>());
        }
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFiles();
                // A swipe refresh also starts an app-directory scan with the application context.
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
        listView.setOnItemClickListener(new FileItemClickListener());
        listView.setRecyclerListener(recyclerListener);
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) stops the AsyncTask, and the task's own cancel() is called as well.
            loadTask.cancel(true);
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * Skips the load when the cache already holds this category; the view is filled from the cache
     * in onResume.
     */
    private void loadIfNeeded() {
        if (CategoryCache.getInstance().isLoaded(Category.Down)) {
            return;
        }
        startLoadTask();
    }

    /**
     * Invalidating the cache first makes the new task's result the one that onLoadFinished reads
     * back.
     */
    private void reloadFiles() {
        CategoryCache.getInstance().invalidate(Category.Down);
        progressBar.setVisibility(View.GONE);
        startLoadTask();
    }

    private void startObserving() {
        // One observer watches both the category URI and all downloads, including descendant URIs.
        observer = new FileChangeObserver(mainHandler, this);
        context.getContentResolver()
                .registerContentObserver(MediaCategories.getCategoryUri(Category.Down),
                        true, observer);
        context.getContentResolver().registerContentObserver(
                StorageUtils.ALL_DOWNLOADS_URI, true, observer);

        refreshScheduler = new PackageMonitor(context, mainHandler,
                new PackageMonitor.PackageChangeListener() {
                    @Override
                    public void onPackageChanged() {
                        mainHandler.removeCallbacks(refreshRunnable);
                        // A zero delay still posts asynchronously, and the earlier removal keeps
                        // several package events from queueing several reloads.
                        mainHandler.postDelayed(refreshRunnable, 0);
                    }
                });
        refreshScheduler.register();
    }

    private void startLoadTask() {
        cancelLoadTask();
        loadTask = new DownloadListTask(context, new FileListCallback(), false);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void stopObserving() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (refreshScheduler != null) {
            refreshScheduler.unregister();
        }
    }

    /**
     * Reports the selected count and the all-selected state to the callback supplied in
     * setDependencies.
     */
    private void updateCounts() {
        countView.onActionAt(adapter.getSelectedItems().size());
        boolean isAllSelected = adapter.isAllSelected();
        countView.onToggle(isAllSelected);
    }

    public void setDependencies(Category mode, ModeController mController, ActionCallback callback) {
        this.mode = mode;
        this.sorter = mController;
        this.countView = callback;
    }

    public void onFileChanged(SortOrder order) {
        adapter.setSortOrder(order);
    }

    public boolean isListEmpty() {
        return adapter.isAllSelected();
    }

    /**
     * Toggles select-all in the adapter, then pushes the new counts to the callback.
     */
    public void reloadAdapter() {
        adapter.toggleSelectAll();
        updateCounts();
    }

    public void stopRefreshing() {
        adapter.removeSelected();
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.la_classification_normal_file_fragment, null);
        // bindViews creates the adapter before loadIfNeeded, whose callback writes into it.
        bindViews(root);
        loadIfNeeded();
        bindListeners();
        startObserving();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Observers and the pending runnable are removed before the task is cancelled, so nothing
        // can start a new load during teardown.
        stopObserving();
        mainHandler.removeCallbacks(refreshRunnable);
        cancelLoadTask();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();

        FragmentTracker.track(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFromRepository();
    }

    /**
     * Holds the fragment weakly so a registered observer does not keep it alive; each change
     * restarts a 300 ms wait before reloading.
     */
    private static class FileChangeObserver extends ContentObserver {

        WeakReference<PickNormalFileFragment> fragmentRef;

        public FileChangeObserver(Handler handler, PickNormalFileFragment fragment) {
            super(handler);
            this.fragmentRef = new WeakReference<PickNormalFileFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            PickNormalFileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.mainHandler.removeCallbacks(fragment.refreshRunnable);
                fragment.mainHandler.postDelayed(fragment.refreshRunnable, 300);
            }
        }
    }

    /**
     * Only reports completion back to the fragment; the mode, file list and completed flag are not
     * used.
     */
    private class FileListCallback implements LoadListener {

        @Override
        public void onLoadFinished(Category mode, ArrayList<FileItem> files, String tag, boolean completed) {
            PickNormalFileFragment.this.onLoadFinished(tag);
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem selectedItem = (FileItem) parent.getAdapter().getItem(position);
            // Only files that match the category finish the pick; other taps do nothing.
            if (MimeUtil.matchesCategory(mode, selectedItem)) {
                PickResultHelper.setResultAndFinish(context, selectedItem);
            }
        }
    }
}
