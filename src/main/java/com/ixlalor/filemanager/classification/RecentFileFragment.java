/*
 * Shows a grid of the files that FileOperations.filterRecentFiles picks from the cached All
 * category. One FileLoadManager runs per category except All, and each finished load calls
 * reloadFiles, which waits until CategoryCache reports everything loaded before showing the
 * filtered list. Changes on the All, Picture, Music and Video URIs are debounced into reloadAll,
 * which restarts every loader and rescans app directories. Row clicks and selection are handled by
 * RecentFileAdapter; setMode must run before the view is created because the adapter is built with
 * its values.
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
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.view.SpringGridView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecentFileFragment extends Fragment {

    /**
     * The weak reference lets the fragment be collected while the observer is registered;
     * onDestroyView unregisters it.
     */
    private static class MediaObserver extends ContentObserver {

        WeakReference<RecentFileFragment> ref;

        public MediaObserver(Handler handler, RecentFileFragment fragment) {
            super(handler);
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            RecentFileFragment f = ref.get();
            if (f != null) {
                // Removing before posting debounces bursts: changes on several observed URIs
                // within 300 ms lead to one reloadAll.
                f.handler.removeCallbacks(f.refreshTask);
                f.handler.postDelayed(f.refreshTask, 300);
            }
        }
    }

    private class LoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> items,
                String info, boolean isAppend) {
            // Arguments are ignored; every category's load lands here, and reloadFiles acts only
            // once all are loaded.
            reloadFiles(info);
        }
    }

    private SpringGridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View emptyView;
    private RecentFileAdapter adapter;

    private Context context;

    /**
     * Main-looper handler on which refreshTask is posted and from which onDestroyView removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ContentObserver observer;

    private ModeController mode;
    private ActionCallback listener;

    private Runnable refreshTask = () -> reloadAll();

    private void initViews(View view) {
        gridView = view.findViewById(R.id.file_list_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = view.findViewById(R.id.load_progress_bar);
        emptyView = view.findViewById(R.id.empty_view);
        // Needs mode and listener from setMode to be set already.
        adapter = new RecentFileAdapter(context, mode, listener);
        gridView.setAdapter(adapter);

        SpringRelativeLayout springRelativeLayout =
                (SpringRelativeLayout) view.findViewById(R.id.spring_directory_layout);
        springRelativeLayout.addSpringView(R.id.file_list_view);
        gridView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        gridView.setOverScrollNested(true);
        // setEdgeEffectColor exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gridView.setEdgeEffectColor(16777215);
        }
    }

    /**
     * One loader per category; entries are replaced on reload and dropped only in onDestroyView.
     */
    private Map<MediaCategories.Category, FileLoadManager> loaders = new HashMap<>();

    private void cancelLoader(MediaCategories.Category category) {
        // Cancels without removing the entry; callers replace it or clear the map. A category with
        // no loader is skipped.
        FileLoadManager manager = loaders.get(category);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Does not stop the swipe indicator; reloadFiles does that before calling here.
     */
    private void showFiles(ArrayList<FileItem> items) {
        adapter.setItems(items);
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void reloadFiles(String info) {
        // Until the last category finishes, this check fails and nothing changes, so partial
        // results are never shown.
        if (CategoryCache.getInstance().isAllLoaded()) {
            ArrayList<FileItem> items = CategoryCache.getInstance()
                    .getFiles(MediaCategories.Category.All);
            refreshLayout.setRefreshing(false);
            ArrayList<FileItem> filteredItems = FileOperations.filterRecentFiles(context, items);
            // In Editor mode the list is shown in UpdateSelectFilesTask's callback; an empty
            // shared selection then returns to Normal, otherwise the adapter reports its selection
            // and mode listeners are notified.
            if (mode.getMode() == ModeController.Mode.Editor) {
                new UpdateSelectFilesTask(filteredItems, (result) -> {
                    showFiles(filteredItems);
                    if (FileSelectionSet.getInstance().getList().size() <= 0) {
                        mode.setMode(ModeController.Mode.Normal);
                    } else {
                        adapter.updateSelectionSummary();
                        mode.notifyListeners();
                    }
                }).execute(false);
            } else {
                showFiles(filteredItems);
            }
        }
    }

    private void refreshFromCache() {
        ArrayList<FileItem> items = CategoryCache.getInstance()
                .getFiles(MediaCategories.Category.All);
        ArrayList<FileItem> filteredItems;
        // A null All list counts as still loading: progress bar shown, empty view hidden, adapter
        // given an empty list.
        if (items != null) {
            filteredItems = FileOperations.filterRecentFiles(context, items);
            progressBar.setVisibility(View.GONE);
            if (filteredItems.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(filteredItems);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(new ArrayList<FileItem>());
        }
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // reloadAll also rescans app directories, so the swipe handler needs nothing else.
                reloadAll();
            }
        });
        gridView.setRecyclerListener(recyclerListener);
    }

    private void cancelAllLoaders() {
        for (MediaCategories.Category category: MediaCategories.categories) {
            cancelLoader(category);
        }
    }

    private void loadCategories() {
        // With everything cached, onResume's refreshFromCache fills the grid without loading.
        if (CategoryCache.getInstance().isAllLoaded()) {
            return;
        }

        for (MediaCategories.Category cat: MediaCategories.categories) {
            // All gets no loader of its own; only the other categories are loaded.
            if (cat == MediaCategories.Category.All) {
                continue;
            }
            if (!CategoryCache.getInstance().isLoaded(cat)) {
                // Any earlier loader for this category is cancelled before being replaced, so one
                // loader runs per category.
                cancelLoader(cat);
                loaders.put(cat, new FileLoadManager(context, cat));
                loaders.get(cat).loadFiles(new LoadCallback(), null, false);
            }
        }
    }

    private void reloadAll() {
        // The cache is told of the change first, then every loader restarts regardless of what is
        // cached.
        CategoryCache.getInstance().onChanged();
        cancelAllLoaders();
        progressBar.setVisibility(View.GONE);
        for (MediaCategories.Category cat: MediaCategories.categories) {
            if (cat == MediaCategories.Category.All) {
                continue;
            }
            loaders.put(cat, new FileLoadManager(context, cat));
            loaders.get(cat).loadFiles(new LoadCallback(), null, false);
        }
        AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
    }

    private void registerObservers() {
        // One observer on four URIs including descendants; a single unregisterContentObserver call
        // removes all of its registrations.
        observer = new MediaObserver(new Handler(Looper.getMainLooper()),
                RecentFileFragment.this);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.All),
                true, observer);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Picture),
                true, observer);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Music),
                true, observer);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Video),
                true, observer);
    }

    private void unregisterObservers() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    public void setMode(ModeController mode, ActionCallback listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public boolean isAllSelected() {
        return adapter.isAllSelected();
    }

    protected void selectAll() {
        // toggleSelectAll reports the selection itself, so nothing more is needed here.
        adapter.toggleSelectAll();
    }

    protected void clearSelection() {
        // Removes selected files from the grid; the shared selection set is not cleared here.
        adapter.removeSelectedItems();
    }

    public void notifyDataChanged() {
        adapter.refresh();
    }

    /* Fragment callback */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so loaders, mode and listener persist while views
        // are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_classification_recent_file_fragment, null);
        // Views and adapter are created first because loading, listeners and observers all use
        // them.
        initViews(view);
        loadCategories();
        bindListeners();
        registerObservers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Observers go first so no new refreshTask is posted; then pending refreshes and loads
        // stop and the map empties, so the retained instance keeps no loaders after the view is
        // gone.
        unregisterObservers();
        handler.removeCallbacks(refreshTask);
        cancelAllLoaders();
        loaders.clear();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the grid with the cache on every resume, including right after onCreateView.
        refreshFromCache();
    }
    /* End of fragment callbacks */

    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // A row moving to the scrap heap cancels its icon's pending CancelableBitmapTask
                // and clears the tag, so the reused row holds no task for its previous item.
                ImageView imageView = view.findViewById(R.id.file_icon);
                if (imageView != null) {
                    Object tag = imageView.getTag();
                    if (tag != null && tag instanceof CancelableBitmapTask) {
                        ((CancelableBitmapTask) tag).cancelLoad();
                        imageView.setTag(null);
                    }
                }
            }
        };
}
