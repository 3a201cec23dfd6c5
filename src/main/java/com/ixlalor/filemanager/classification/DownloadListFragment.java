/*
 * Shows the Down category's files in a swipe-to-refresh list that mirrors CategoryCache, which
 * holds the loaded files. The fragment never builds the list itself: it starts a DownloadListTask
 * and, when the task reports back, reads the cached list. Reloads come from pull-to-refresh, from
 * content changes under the category URI (debounced by 300 ms) and from package changes (posted at
 * once). The last two run through refreshRunnable on the main-thread handler. Taps open a file or,
 * in editor mode, change the selection held by the adapter and the shared FileSelectionSet, and
 * each change is reported to the ActionCallback. setModeAndCallback must be called before the view
 * is created, because the adapter and the click handlers use viewMode and callback.
 */
package com.ixlalor.filemanager.classification;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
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
import android.widget.ProgressBar;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.monitor.PackageMonitor.PackageChangeListener;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.DownloadListTask;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadListFragment extends Fragment {

    private Context context;
    private SpringListView listView;
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private ClassificationAdapter adapter;
    private DownloadListTask loadTask;
    private ContentObserver observer;
    private ModeController viewMode;
    private ActionCallback callback;
    private PackageMonitor watcher;
    /**
     * Main-looper handler shared by the content observer, the package monitor and refreshRunnable,
     * so every reload runs on the UI thread and a pending one can be dropped with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted rather than called directly so that repeated triggers replace each other: removing it
     * and then re-posting it leaves at most one reload pending.
     */
    private Runnable refreshRunnable = () -> reloadData();


    /**
     * Rows are reused as the list scrolls, so an icon load still bound to a scrapped row is
     * cancelled and its tag cleared; otherwise a late bitmap could land in a row that now shows
     * another file.
     */
    private final AbsListView.RecyclerListener recycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
            if (imageView != null) {
                Object bindInfo = imageView.getTag();
                if (bindInfo != null && bindInfo instanceof CancelableBitmapTask) {
                    ((CancelableBitmapTask) bindInfo).cancelLoad();
                    imageView.setTag(null);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context is updated on every attach because the retained instance outlives the
        // activity it was first attached to.
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as viewMode, callback and loadTask across activity recreation; only
        // the views are rebuilt, in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.la_classification_normal_file_fragment, null);
        // Views must exist before loading or binding listeners, since both touch listView,
        // refreshLayout and the adapter; observers are registered on each view creation and
        // released in onDestroyView, so the two stay paired across rebuilds.
        initViews(rootView);
        loadIfNeeded();
        bindListeners();
        registerObservers();
        return rootView;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = (FileItem) parent.getAdapter().getItem(position);
            // Outside editor mode a tap opens the file; in editor mode it updates the adapter's
            // selection, calls exitEditorIfEmpty, redraws the rows and reports the new state to
            // callback.
            if (viewMode.getMode() != Mode.Editor) {
                FileOpener.openFileWithQuery(context, item, "category=download");
            } else {
                adapter.selectItem(item);
                adapter.exitEditorIfEmpty();
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }
        }

    }

    private class LongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press starts a selection only from normal mode, but returning true consumes
            // it in every mode, so no item click follows it.
            if (viewMode.getMode() == Mode.Normal) {
                FileItem item = (FileItem) parent.getAdapter().getItem(position);
                selectItem(item);
            }
            return true;
        }

    }

    private void initViews(View rootView) {
        listView = (SpringListView) rootView.findViewById(R.id.file_list_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = (ProgressBar) rootView.findViewById(R.id.load_progress_bar);
        emptyView = rootView.findViewById(R.id.empty_view);
        // viewMode is handed to the adapter here, so setModeAndCallback has to run before
        // onCreateView or the adapter gets null.
        adapter = new ClassificationAdapter(context, viewMode, Category.Down, null);
        listView.setAdapter(adapter);
        SpringRelativeLayout springRelative = (SpringRelativeLayout) rootView.findViewById(R.id.spring_directory_layout);
        // The list is registered with the surrounding spring layout, which supplies the edge
        // effect drawn when the list is overscrolled.
        springRelative.addSpringView(R.id.file_list_view);
        listView.setEdgeEffectFactory(springRelative.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // white with zero alpha
            listView.setEdgeEffectColor(16777215);
        }
    }

    public void setModeAndCallback(ModeController mode, ActionCallback callback) {
        viewMode = mode;
        this.callback = callback;
    }

    private void selectItem(FileItem fileItem) {
        // Entering editor mode clears the process-wide FileSelectionSet first, so the long-pressed
        // item becomes the only selection.
        viewMode.setMode(Mode.Editor);
        FileSelectionSet.getInstance().clear();
        adapter.selectItem(fileItem);
        adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * Called after a load finishes; a null or empty list shows the empty view, and both the swipe
     * spinner and the progress bar are stopped in either case.
     */
    private void showList(ArrayList<FileItem> items) {
        adapter.setItems(items);
        refreshLayout.setRefreshing(false);
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void loadIfNeeded() {
        // Skips the load when the cache already marks Down as loaded, for example when a retained
        // fragment rebuilds its view; onResume then fills the adapter from the cache.
        if (!CategoryCache.getInstance().isLoaded(Category.Down)) {
            startLoading();
        }
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Besides reloading this list, a pull also asks AppScanner to rescan app
                // directories.
                reloadData();
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new LongClickListener());
        listView.setRecyclerListener(recycleListener);
    }

    private void reloadData() {
        // Marks the Down entry as loading in the cache before a new task replaces any running one.
        CategoryCache.getInstance().markLoading(Category.Down);
        progressBar.setVisibility(View.GONE);
        startLoading();
    }

    private void registerObservers() {
        observer = new RefreshObserver(handler, this);
        // Passing true also watches descendant URIs, so a change anywhere under the category URI
        // triggers a reload.
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(Category.Down), true, observer);
        watcher = new PackageMonitor(context, handler, new PackageChangeListener() {
            @Override
            public void onPackageChanged() {
                // Package changes reload with no delay, but they still replace any reload already
                // pending from the content observer.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 0);
            }
        });
        watcher.register();
    }

    private void unregisterObservers() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (watcher != null) {
            watcher.unregister();
        }
    }

    private void startLoading() {
        // Cancelling first keeps at most one task referenced; the new task reports back through
        // LoadCallback.
        cancelLoading();
        loadTask = new DownloadListTask(context, new LoadCallback(), false);
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getTaskExecutor());
    }

    private void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * The list is read from CategoryCache, not from the callback's items. In editor mode
     * UpdateSelectFilesTask first reconciles the selection with the new items. If any files remain
     * selected, the count is re-reported and mode listeners are notified; otherwise the fragment
     * drops back to normal mode.
     */
    private void onDataLoaded(String reason) {
        ArrayList<FileItem> items = CategoryCache.getInstance().getFiles(Category.Down);
        if (viewMode.getMode() == Mode.Editor) {
            new UpdateSelectFilesTask(items, result -> {
                showList(items);
                if (FileSelectionSet.getInstance().getList().size() > 0) {
                    updateSelectionState();
                    viewMode.notifyListeners();
                } else {
                    viewMode.setMode(Mode.Normal);
                }
            }).execute(new Boolean[]{false});
        } else {
            showList(items);
        }
    }

    private void updateSelectionState() {
        // Reports the selected count and then the adapter's all-selected flag to callback; for
        // example, three selected items give onActionAt(3).
        ArrayList<FileItem> items = new ArrayList<>(adapter.getSelectedItems());
        callback.onActionAt(items.size());
        boolean isAll = adapter.isAllSelected();
        callback.onToggle(isAll);
    }

    public void applyFilter(SortOrder order) {
        adapter.setSortOrder(order);
    }

    public boolean hasSelection() {
        return adapter.isAllSelected();
    }

    protected void resetSelection() {
        // Flips select-all in the adapter, then reports the resulting count and flag.
        adapter.toggleSelectAll();
        updateSelectionState();
    }

    protected void clearSelection() {
        adapter.removeSelected();
    }

    @Override
    public void onDestroyView() {
        // Observers and any pending refreshRunnable are removed before the views go, because a
        // late reload would touch the progressBar and refreshLayout of a destroyed view; any
        // running load is cancelled as well.
        unregisterObservers();
        handler.removeCallbacks(refreshRunnable);
        cancelLoading();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the swipe spinner so that it is not still spinning when the fragment comes back.
        refreshLayout.setRefreshing(false);
    }

    private void refreshList() {
        // On resume the view state is rebuilt from the cache. A null list means no load has
        // finished, so the progress bar shows over an empty adapter. An empty list shows the empty
        // view instead.
        ArrayList<FileItem> items = CategoryCache.getInstance().getFiles(Category.Down);
        if (items != null) {
            progressBar.setVisibility(View.GONE);
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            items = new ArrayList<FileItem>();
        }
        adapter.setItems(items);
    }

    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    private static class RefreshObserver extends ContentObserver {

        /**
         * Weak so that the observer, which stays registered with the content resolver until
         * onDestroyView, does not keep the fragment reachable.
         */
        WeakReference<DownloadListFragment> fragmentRef;

        public RefreshObserver(Handler handler, DownloadListFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<DownloadListFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Debounces bursts of notifications: each one drops the pending reload and
                // re-posts it 300 ms later, so five changes 100 ms apart produce a single reload
                // 300 ms after the last one.
                fragment.handler.removeCallbacks(fragment.refreshRunnable);
                fragment.handler.postDelayed(fragment.refreshRunnable, 300);
            }
        }

    }

    private class LoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(Category category, ArrayList<FileItem> items,
                                   String reason, boolean forced) {
            // The reason is forwarded, but onDataLoaded takes the list from the cache.
            onDataLoaded(reason);
        }

    }
}
