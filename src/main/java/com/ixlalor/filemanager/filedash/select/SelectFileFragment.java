/*
 * Lists the files of one media category, taken from CategoryCache, for selection. setup must be
 * called before the view is created, since bindViews and loadIfNeeded use fileType and
 * pageListener. onCreateView loads the category if the cache lacks it, then wires the listeners
 * and the content and package observers. FileLoadManager reports back through LoadCallback, which
 * reads the cache into the adapter. Content changes are debounced by 300 ms and package changes
 * are posted at once. A pull invalidates and reloads the category and rescans app directories.
 * onDestroyView undoes the observers, the loader and any pending reload.
 */
package com.ixlalor.filemanager.filedash.select;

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

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.smart.ui.util.AppConstants;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectFileFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View emptyView;
    private SpringListView listView;
    private FileItemAdapter adapter;
    private FileLoadManager loader;
    private ContentObserver contentObserver;
    private PackageMonitor watcher;
    private Context context;

    private MediaCategories.Category fileType;
    private SelectFileActivity.UpdateListener selectCallback;
    private SelectionManager pageListener;
    /**
     * The SelectionManager a RefreshCallback was last added to. When the view is rebuilt with the
     * same manager, no second listener is added.
     */
    private SelectionManager listenedSelection;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance, so every path that posts it can first remove a pending copy.
     */
    private Runnable reloadRunnable = () -> {
        reload();
    };

    /**
     * On a selection change, redraws the rows so they show the new selection state.
     */
    private static class RefreshCallback
            extends SelectionManager.WeakListener<SelectFileFragment> {

        public RefreshCallback(SelectFileFragment referent) {
            super(referent);
        }

        @Override
        public void onChanged() {
            if (isActive()) {
                getOwner().notifyAdapterChanged();
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            FileItem file = (FileItem) parent.getAdapter().getItem(itemPosition);
            pageListener.toggle(file.path);
            // Redraws the rows after toggling, and does not re-sort.
            adapter.notifyDataSetChanged();
            if (selectCallback != null) {
                selectCallback.onUpdate();
            }
        }
    }

    /**
     * Holds the fragment weakly. Changes arriving less than 300 ms apart keep pushing the reload
     * back, so a burst ends in a single reload.
     */
    private static class ContentChangeObserver extends ContentObserver {

        WeakReference<SelectFileFragment> fragmentRef;

        public ContentChangeObserver(Handler h, SelectFileFragment fragment) {
            super(h);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            SelectFileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handler.removeCallbacks(fragment.reloadRunnable);
                fragment.handler.postDelayed(fragment.reloadRunnable, 300);
            }
        }
    }

    private class LoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category type, ArrayList<FileItem> results, String rootPath, boolean updateCache) {
            // The results argument is not used. onFilesLoaded reads the category from
            // CategoryCache.
            onFilesLoaded(rootPath);
        }
    }

    private void bindViews(View view) {
        listView = view.findViewById(R.id.file_list_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = view.findViewById(R.id.load_progress_bar);
        emptyView = view.findViewById(R.id.empty_view);

        // Built here, so fileType and pageListener from setup must already be set.
        adapter = new FileItemAdapter(context, pageListener, fileType);
        listView.setAdapter(adapter);

        SpringRelativeLayout container = view.findViewById(R.id.spring_directory_layout);
        container.addSpringView(R.id.file_list_view);
        listView.setEdgeEffectFactory(container.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // white with zero alpha, i.e. an invisible edge glow
            listView.setEdgeEffectColor(0x00FFFFFF);
        }
    }

    private void onFilesLoaded(String path) {
        ArrayList<FileItem> files = CategoryCache.getInstance().getFiles(fileType);
        adapter.setFiles(files);
        refreshLayout.setRefreshing(false);
        // A null or empty cache entry both show the empty view. The progress bar is hidden either
        // way.
        if (files == null || files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void refreshFiles() {
        ArrayList<FileItem> files = CategoryCache.getInstance().getFiles(fileType);
        // A null entry is treated as not loaded yet: the progress bar shows and the list is empty.
        // A non-null empty list shows the empty view instead.
        if (files != null) {
            progressBar.setVisibility(View.GONE);
            if (files.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setFiles(files);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setFiles(new ArrayList<FileItem>());
        }
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The pull also rescans app directories through AppScanner.
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setRecyclerListener(recyclerListener);
        // The comparison is by identity.
        if (listenedSelection != pageListener) {
            pageListener.addListener(new RefreshCallback(this));
            listenedSelection = pageListener;
        }
    }

    private void cancelLoader() {
        if (loader != null) {
            loader.cancelAll();
            loader = null;
        }
    }

    private void loadIfNeeded() {
        // Skips the load when the cache already holds the category, which lets refreshFiles in
        // onResume show it directly.
        if (!CategoryCache.getInstance().isLoaded(fileType)) {
            cancelLoader();
            loader = new FileLoadManager(context, fileType);
            loader.loadFiles(new LoadCallback(), null, false);
        }
    }

    private void reload() {
        // Invalidates before the new load starts. The current rows stay on screen until
        // LoadCallback replaces them.
        CategoryCache.getInstance().invalidate(fileType);
        cancelLoader();
        progressBar.setVisibility(View.GONE);
        loader = new FileLoadManager(context, fileType);
        loader.loadFiles(new LoadCallback(), null, false);
    }

    private void registerObservers() {
        contentObserver = new ContentChangeObserver(handler, this);
        // Passes true, so changes under the category URI's descendants are reported too.
        context.getContentResolver().registerContentObserver(MediaCategories.getCategoryUri(fileType), true, contentObserver);
        watcher = new PackageMonitor(context, handler, new PackageMonitor.PackageChangeListener() {
            @Override
            public void onPackageChanged() {
                // Removing first merges this with any pending content-triggered reload. A delay of
                // 0 still posts to the handler rather than reloading inline.
                handler.removeCallbacks(reloadRunnable);
                handler.postDelayed(reloadRunnable, 0);
            }
        });
        watcher.register();
    }

    private void unregisterObservers() {
        // The fields are kept after unregistering. The null checks cover a view that was never
        // created.
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (watcher != null) {
            watcher.unregister();
        }
    }

    /**
     * Stores the selection, category and callback that bindViews, loadIfNeeded and setupListeners
     * read later.
     */
    public void setup(SelectionManager pageListener, MediaCategories.Category type, SelectFileActivity.UpdateListener callback) {
        this.pageListener = pageListener;
        this.selectCallback = callback;
        this.fileType = type;
    }

    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context used by bindViews, the loaders and the observers is set here, before
        // onCreateView.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_select_normal_fragment, null);
        bindViews(view);
        loadIfNeeded();
        setupListeners();
        registerObservers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Observers are removed before cancelling the loader, so no new reload can be posted while
        // teardown runs.
        unregisterObservers();
        cancelLoader();
        handler.removeCallbacks(reloadRunnable);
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
        // Shows whatever the cache holds now, which may have changed while the fragment was
        // paused.
        refreshFiles();
    }

    /**
     * Cancels and clears a CancelableBitmapTask tagged on a scrapped row's file icon.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView image = view.findViewById(R.id.file_icon);
            if (image != null) {
                Object tag = image.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask task = (CancelableBitmapTask) tag;
                    task.cancelLoad();
                    image.setTag(null);
                }
            }
        }
    };
}
