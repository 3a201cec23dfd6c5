/*
 * Shows the files of one media category as a list, read from the shared CategoryCache. When the
 * view is created, a FileLoadManager starts only if the cache lacks the category, and each
 * finished load rereads the cache into the adapter. Changes under the category URI are debounced
 * through refreshTask into a full reload, package events only redraw rows, and swipe-to-refresh
 * reloads and also rescans app directories. A tap opens a file in Normal mode or toggles it in
 * Editor mode, and a long press enters Editor mode; the selection itself lives in the shared
 * FileSelectionSet.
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

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.PackageMonitor;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NormalFileFragment extends Fragment {

    /**
     * Holds the fragment only through a weak reference, so a registered observer does not keep it
     * alive; onDestroyView unregisters it.
     */
    private static class MediaObserver extends ContentObserver {

        WeakReference<NormalFileFragment> ref;

        public MediaObserver(Handler handler, NormalFileFragment fragment) {
            super(handler);
            ref = new WeakReference<NormalFileFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            NormalFileFragment f = ref.get();
            if (f != null) {
                // Removing the pending task before posting again debounces bursts: five
                // notifications 100 ms apart run reloadAll once, 300 ms after the last one.
                f.handler.removeCallbacks(f.refreshTask);
                f.handler.postDelayed(f.refreshTask, 300);
            }
        }
    }

    private class LoadCallback implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> items,
                String info, boolean isAppend) {
            // The list and flags passed in are ignored and info is unused downstream; reloadFiles
            // rereads the category from CategoryCache.
            reloadFiles(info);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = (FileItem) parent.getAdapter().getItem(position);
            // In Editor mode a tap toggles the item in the shared selection and leaves Editor mode
            // if the selection became empty; then the rows and the selection count are redrawn.
            if (mode.getMode() != ModeController.Mode.Editor) {
                FileOpener.openFile(context, item);
            } else {
                adapter.selectItem(item);
                adapter.exitEditorIfEmpty();
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            }
        }
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Editing starts only from Normal mode; returning true in every mode consumes the
            // press so no click follows it.
            if (mode.getMode() == ModeController.Mode.Normal) {
                FileItem item = (FileItem) parent.getAdapter().getItem(position);
                enterEditMode(item);
            }
            return true;
        }
    }

    private SpringListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View emptyView;
    private ClassificationAdapter adapter;

    private MediaCategories.Category category;

    private Context context;

    /**
     * Main-looper handler: MediaObserver posts refreshTask here, so reloads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ContentObserver observer;
    private PackageMonitor scanMonitor;

    private ModeController mode;
    private ActionCallback listener;

    /**
     * The same instance must be both posted and removed, by MediaObserver and by onDestroyView.
     */
    private Runnable refreshTask = () -> reloadAll();

    private void initViews(View view) {
        listView = view.findViewById(R.id.file_list_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = view.findViewById(R.id.load_progress_bar);
        emptyView = view.findViewById(R.id.empty_view);
        // The adapter is built with mode and category, so setMode and setCategory must have run
        // before onCreateView.
        adapter = new ClassificationAdapter(context, mode, category, null);
        listView.setAdapter(adapter);

        SpringRelativeLayout springRelativeLayout =
                (SpringRelativeLayout) view.findViewById(R.id.spring_directory_layout);
        springRelativeLayout.addSpringView(R.id.file_list_view);
        listView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        // setEdgeEffectColor exists only from Android Q, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(16777215);
        }
    }

    private void enterEditMode(FileItem item) {
        mode.setMode(ModeController.Mode.Editor);
        // Clearing the shared set first leaves the long-pressed item as the only selection.
        FileSelectionSet.getInstance().clear();
        adapter.selectItem(item);
        adapter.notifyDataSetChanged();
        updateSelectionUi();
    }

    /**
     * The single in-flight loader; cancelLoad stops it and nulls the field, so later calls skip
     * it.
     */
    private FileLoadManager loader;

    private void cancelLoad() {
        if (loader != null) {
            loader.cancelAll();
            loader = null;
        }
    }

    /**
     * Applies a finished list and clears both the swipe and progress indicators; a null or empty
     * list shows the empty view.
     */
    private void showFiles(ArrayList<FileItem> items) {
        adapter.setItems(items);
        refreshLayout.setRefreshing(false);
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void reloadFiles(String info) {
        ArrayList<FileItem> fileItems = CategoryCache.getInstance().getFiles(category);
        // In Editor mode the list is shown only in UpdateSelectFilesTask's callback; then an empty
        // shared selection drops the mode to Normal, otherwise the count and toggle are refreshed
        // and mode listeners notified.
        if (mode.getMode() == ModeController.Mode.Editor) {
            new UpdateSelectFilesTask(fileItems, (result) -> {
                showFiles(fileItems);
                if (FileSelectionSet.getInstance().getList().size() <= 0) {
                    mode.setMode(ModeController.Mode.Normal);
                } else {
                    updateSelectionUi();
                    mode.notifyListeners();
                }
            }).execute(false);
        } else {
            showFiles(fileItems);
        }
    }

    /**
     * Redraws from the cache without loading. A null entry counts as still loading: progress bar
     * shown, empty view hidden, adapter given an empty list.
     */
    private void refreshListView() {
        ArrayList<FileItem> fileItems = CategoryCache.getInstance().getFiles(category);
        if (fileItems != null) {
            progressBar.setVisibility(View.GONE);
            if (fileItems.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(fileItems);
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
                reloadAll();
                // Uses the application context, so the scan does not hold the activity.
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        // Lets scrapped rows cancel pending icon loads.
        listView.setRecyclerListener(recyclerListener);
    }

    private void loadFilesIfNeeded() {
        if (!CategoryCache.getInstance().isLoaded(category)) {
            // Only load files if not in memory
            cancelLoad();
            // Cancelling first keeps at most one loader running for this fragment.
            loader = new FileLoadManager(context, category);
            loader.loadFiles(new LoadCallback(), null, false);
        }
    }

    private void reloadAll() {
        // Unlike loadFilesIfNeeded, drops the cached category and always reloads; the old rows
        // stay in the adapter until LoadCallback replaces them.
        CategoryCache.getInstance().invalidate(category);
        cancelLoad();
        progressBar.setVisibility(View.GONE);
        loader = new FileLoadManager(context, category);
        loader.loadFiles(new LoadCallback(), null, false);
    }

    private void registerObservers() {
        observer = new MediaObserver(handler, NormalFileFragment.this);
        // notifyForDescendants is true, so changes to any URI below the category URI also trigger
        // the debounced reload.
        context.getContentResolver().registerContentObserver(MediaCategories.getCategoryUri(category),
                true, observer);
        // Package events only redraw existing rows through notifyDataChanged; the file list is not
        // reloaded.
        scanMonitor = new PackageMonitor(context, handler, this::notifyDataChanged);
        scanMonitor.register();
    }

    private void unregisterObservers() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        if (scanMonitor != null) {
            scanMonitor.unregister();
        }
    }

    private void updateSelectionUi() {
        // listener comes from setMode, so it must be set before any selection happens.
        listener.onActionAt(adapter.getSelectedItems().size());
        boolean all = adapter.isAllSelected();
        listener.onToggle(all);
    }

    public void setMode(ModeController mode, ActionCallback listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public void setCategory(MediaCategories.Category category) {
        this.category = category;
    }

    public void setSortOrder(SortOrder order) {
        // The adapter is created in initViews, so this needs the view to exist.
        this.adapter.setSortOrder(order);
    }

    public long getSelectedSize() {
        return adapter.getTotalSize();
    }

    public boolean isAllSelected() {
        return adapter.isAllSelected();
    }

    protected void selectAll() {
        adapter.toggleSelectAll();
        updateSelectionUi();
    }

    protected void clearSelection() {
        adapter.removeSelected();
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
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
        // The instance survives configuration changes, keeping mode, category and loader while
        // views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_classification_normal_file_fragment, null);
        // initViews runs first because loading, listeners and observers all use the views and
        // adapter it creates.
        initViews(view);
        loadFilesIfNeeded();
        bindListeners();
        registerObservers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Observers go first so no new refreshTask is posted; then the load and any pending
        // refresh are cancelled, since the retained instance could otherwise reload into a
        // destroyed view.
        unregisterObservers();
        cancelLoad();
        handler.removeCallbacks(refreshTask);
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
        // Resyncs rows with the cache on every resume, including the first one after onCreateView.
        refreshListView();
    }
    /* End of fragment callback */

    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // When a row leaves the screen, its icon's pending CancelableBitmapTask is
                // cancelled and the tag cleared, so the reused row holds no task for its previous
                // item.
                ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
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
