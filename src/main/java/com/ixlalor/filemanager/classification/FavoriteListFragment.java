/*
 * Shows the Favorite category in a swipe-to-refresh list backed by CategoryCache: a
 * FavoriteLoadTask fills the cache, and its callback makes the fragment read and display the
 * cached list. Reloads come from pull-to-refresh, from content changes under the favorite URI
 * (debounced by 300 ms), from package changes, and from the "filemanager.refreshaction.broadcast"
 * intent, which restarts loading directly. Tapping a folder opens it in HomePageActivity, tapping
 * a file opens the file, and in editor mode taps change the selection kept by the adapter and the
 * shared FileSelectionSet, with every change reported to the ActionCallback. setModeAndCallback
 * must run before the view is created, because the adapter and the click handlers depend on
 * viewMode and callback.
 */
package com.ixlalor.filemanager.classification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FavoriteLoadTask;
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

public class FavoriteListFragment extends Fragment {

    private Context context;
    private SpringListView listView;
    private View emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private ClassificationAdapter adapter;
    private FavoriteLoadTask loadTask;
    private ContentObserver observer;
    private ModeController viewMode;
    private ActionCallback callback;
    private PackageMonitor watcher;
    /**
     * Main-looper handler shared by the observers and refreshRunnable, so reloads run on the UI
     * thread and a queued one can be cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once with the fragment but registered on each view creation and unregistered in
     * onDestroyView; it holds the fragment only weakly.
     */
    private final RefreshReceiver receiver = new RefreshReceiver(this);

    /**
     * Goes through the handler so that a new trigger can remove the queued reload before posting
     * its own, leaving at most one pending.
     */
    private Runnable refreshRunnable = () -> reloadData();

    /**
     * Favorite rows can carry both a file icon and an app icon, so each pending bitmap task bound
     * to a scrapped row is cancelled and its tag cleared before the row shows another item.
     */
    private final AbsListView.RecyclerListener recycleListener = view -> {
        ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
        if (imageView != null) {
            Object bindInfo = imageView.getTag();
            if (bindInfo instanceof CancelableBitmapTask) {
                ((CancelableBitmapTask) bindInfo).cancelLoad();
                imageView.setTag(null);
            }
        }
        ImageView imageViewApp = (ImageView) view.findViewById(R.id.app_icon);

        if (imageViewApp != null) {
            Object bindInfoApp = imageViewApp.getTag();

            if (bindInfoApp instanceof CancelableBitmapTask) {
                ((CancelableBitmapTask) bindInfoApp).cancelLoad();
                imageViewApp.setTag(null);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Updated on every attach because the retained instance is reattached to each new
        // activity.
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, with viewMode, callback and loadTask, survives activity recreation; only
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.la_classification_normal_file_fragment, container, false);
        // Views come first because loading and listener binding use listView, refreshLayout and
        // the adapter; observers registered here are released in onDestroyView, so each view
        // creation gets its own registration.
        initViews(rootView);
        loadIfNeeded();
        bindListeners();
        registerObservers();
        return rootView;
    }

    private class FavoriteItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = (FileItem) parent.getAdapter().getItem(position);
            if (viewMode.getMode() != Mode.Editor) {
                // Folders are opened in HomePageActivity with the folder path;
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of that activity to the top
                // by finishing any activities above it, rather than stacking a new one on them.
                if (item instanceof FolderItem) {
                    Intent intent = new Intent(context, HomePageActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("file_path", item.path);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    FileOpener.openFile(context, item);
                }

            } else {
                // In editor mode a tap updates the adapter's selection, calls exitEditorIfEmpty,
                // redraws and reports the new state.
                adapter.selectItem(item);
                adapter.exitEditorIfEmpty();
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }
        }

    }

    private class FavoriteLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press starts a selection only from normal mode; it is consumed in every mode
            // by returning true, so no item click follows.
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
        // The adapter receives viewMode here, so setModeAndCallback must already have been called
        // or it gets null.
        adapter = new ClassificationAdapter(context, viewMode, Category.Favorite, null);
        listView.setAdapter(adapter);
        SpringRelativeLayout springRelative = (SpringRelativeLayout) rootView.findViewById(R.id.spring_directory_layout);
        // Registers the list with the spring layout, whose factory supplies the list's overscroll
        // edge effect.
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
        // Switches to editor mode and clears the shared FileSelectionSet, so the long-pressed item
        // becomes the sole selection.
        viewMode.setMode(Mode.Editor);
        FileSelectionSet.getInstance().clear();
        adapter.selectItem(fileItem);
        adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * Used once a load completes; a null or empty list reveals the empty view, and both spinners
     * are hidden either way.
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
        // No task is started if the cache already marks Favorite as loaded; onResume then fills
        // the adapter from the cached list.
        if (!CategoryCache.getInstance().isLoaded(Category.Favorite)) {
            startLoading();
        }
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(() -> {
            reloadData();
            // A pull reloads favorites and also triggers an app directory rescan.
            AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
        });
        listView.setOnItemClickListener(new FavoriteItemClickListener());
        listView.setOnItemLongClickListener(new FavoriteLongClickListener());
        listView.setRecyclerListener(recycleListener);
    }

    private void reloadData() {
        // Marks the Favorite entry as loading in the cache before a new task replaces any running
        // one.
        CategoryCache.getInstance().markLoading(Category.Favorite);
        progressBar.setVisibility(View.GONE);
        startLoading();
    }

    private void registerObservers() {
        observer = new FavoriteRefreshObserver(handler, this);
        // The true flag also watches descendant URIs, so changes beneath the favorite URI are
        // reported too.
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(Category.Favorite), true, observer);
        watcher = new PackageMonitor(context, handler, () -> {
            // Package changes reload immediately, still replacing any reload queued by the content
            // observer.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 0);
        });
        watcher.register();
        IntentFilter filter = new IntentFilter();
        filter.addAction("filemanager.refreshaction.broadcast");
        // The receiver is registered on every view creation, which is why unregisterObservers
        // releases it unconditionally.
        context.registerReceiver(receiver, filter);
    }

    private void unregisterObservers() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (watcher != null) {
            watcher.unregister();
        }
        // The receiver is always registered by registerObservers, so no null check is made here.
        context.unregisterReceiver(receiver);
    }

    private void startLoading() {
        cancelLoading();
        // Cancels the previous task first so that only one task is referenced; the new task
        // reports through FavoriteLoadCallback.
        loadTask = new FavoriteLoadTask(context, new FavoriteLoadCallback());
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getTaskExecutor());
    }

    private void restartLoading() {
        // Used by the broadcast receiver; unlike reloadData, it neither marks the cache as loading
        // nor touches the progress bar.
        startLoading();
    }

    private void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancel();
            loadTask = null;
        }
    }

    /**
     * The displayed list comes from CategoryCache. In editor mode UpdateSelectFilesTask first
     * reconciles the selection with the new list. If anything is still selected, the count is
     * re-reported and mode listeners are notified; otherwise the mode falls back to normal.
     */
    private void onDataLoaded(String reason) {
        ArrayList<FileItem> items = CategoryCache.getInstance().getFiles(Category.Favorite);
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
        // Sends the selected count and then the all-selected flag to callback; two selected items,
        // for example, produce onActionAt(2).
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
        // Flips select-all in the adapter and reports the result.
        adapter.toggleSelectAll();
        updateSelectionState();
    }

    protected void clearSelection() {
        adapter.removeSelected();
    }

    @Override
    public void onDestroyView() {
        // Observers and queued reloads are dropped before the views are destroyed, since a late
        // reload would touch the progressBar and refreshLayout of a destroyed view; any running
        // task is cancelled too.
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
        // Stops the swipe spinner so it is not still spinning when the fragment resumes.
        refreshLayout.setRefreshing(false);
    }

    private void refreshList() {
        // A null cache entry means no load has finished yet, so the progress bar shows over an
        // empty adapter; an empty list shows the empty view instead.
        ArrayList<FileItem> items = CategoryCache.getInstance().getFiles(Category.Favorite);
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

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    private static class RefreshReceiver extends BroadcastReceiver {
        /**
         * Weak so that a receiver left registered does not keep the fragment alive; broadcasts
         * that arrive after the fragment has been collected are ignored.
         */
        private final WeakReference<FavoriteListFragment> fragmentRef;

        public RefreshReceiver(FavoriteListFragment fragment) {
            fragmentRef = new WeakReference<FavoriteListFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FavoriteListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.restartLoading();
            }
        }
    }

    private static class FavoriteRefreshObserver extends ContentObserver {

        /**
         * Weak so that the registered observer does not keep the fragment reachable.
         */
        WeakReference<FavoriteListFragment> fragmentRef;

        public FavoriteRefreshObserver(Handler handler, FavoriteListFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<FavoriteListFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            FavoriteListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Debounces change bursts: each notification re-posts the reload 300 ms ahead, so
                // changes at 0, 100 and 200 ms produce one reload at 500 ms.
                fragment.handler.removeCallbacks(fragment.refreshRunnable);
                fragment.handler.postDelayed(fragment.refreshRunnable, 300);
            }
        }

    }

    private class FavoriteLoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(Category category, ArrayList<FileItem> items,
                                   String reason, boolean forced) {
            // The list itself is read from the cache inside onDataLoaded, not taken from items.
            onDataLoaded(reason);
        }

    }
}
