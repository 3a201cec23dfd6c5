/*
 * Shows the picture category as a sectioned grid backed by CategoryCache, and reloads it when the
 * media store reports changes. onCreateView builds the views, starts a FileLoadManager load only
 * if the cache is not yet loaded, and registers a content observer. onResume redraws from whatever
 * the cache already holds. Load completion, pull-to-refresh and debounced observer callbacks all
 * end in updateList, which passes the cached groups to PictureGridAdapter and sets the empty view
 * and progress bar. setSelectionCallbacks must be called before onCreateView, because initViews
 * hands both objects to the adapter and onLoadFinished calls selectionMode.getMode().
 */
package com.ixlalor.filemanager.classification.picture;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.superslim.LayoutManager;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureGridFragment extends Fragment {
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PictureGridAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private SpringRelativeLayout springLayout;
    private FileLoadManager loader;
    private ContentObserver observer;
    /**
     * Bound to the main looper so refreshRunnable runs on the UI thread. FragmentContentObserver
     * shares it to debounce reloads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so handler.removeCallbacks can cancel a pending post before a new one
     * is queued.
     */
    private Runnable refreshRunnable = () -> reloadData();

    private ActionCallback selectionListener;
    private ModeController selectionMode;

    /**
     * Needs context from onAttach and the selection callbacks already set, since both are passed
     * into the adapter here.
     */
    private void initViews(View parent) {
        recyclerView = parent.findViewById(R.id.image_grid_view);
        refreshLayout = parent.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = parent.findViewById(R.id.load_progress_bar);
        emptyView = parent.findViewById(R.id.empty_view);
        LayoutManager layoutManager = new LayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PictureGridAdapter(context, selectionMode, selectionListener);
        recyclerView.setAdapter(adapter);
        springLayout = parent.findViewById(R.id.spring_layout);
        springLayout.addSpringView(R.id.image_grid_view);
        recyclerView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
        // The value is used directly as view padding in pixels by the decoration below.
        recyclerView.addItemDecoration(new GridSpacingDecoration(4));
    }

    /**
     * A null or empty list shows the empty view. Every path also stops the swipe spinner and hides
     * the progress bar.
     */
    private void updateList(ArrayList<PictureGridAdapter.GridItem> items) {
        adapter.setItems(items);
        refreshLayout.setRefreshing(false);
        if (items != null && items.size() != 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The token and the loader's own items are ignored; the grid is always rebuilt from the groups
     * in CategoryCache.
     */
    private void onLoadFinished(String token) {
        final ArrayList<PictureGridAdapter.GridItem> gridItems = CategoryCache.getInstance()
                .getGroups(MediaCategories.Category.Picture);
        if (getActivity() instanceof ClassificationActivity) {
            boolean isRestoring = ((ClassificationActivity) getActivity()).isRestoring();
            // In editor mode, the selection is first reconciled against the reloaded files. The
            // list is shown only when that task calls back.
            if (!isRestoring && selectionMode.getMode() == ModeController.Mode.Editor) {
                UpdateSelectFilesTask task = new UpdateSelectFilesTask(null, resetFiles -> {
                    updateList(gridItems);
                    // If nothing stays selected, editor mode is left. Otherwise the adapter's
                    // check marks and the mode listeners are refreshed.
                    if (FileSelectionSet.getInstance().getList().size() <= 0)
                        selectionMode.setMode(ModeController.Mode.Normal);
                    else {
                        adapter.updateSelectionState();
                        selectionMode.notifyListeners();
                    }
                });
                task.execute(true);
                // Returning here stops updateList from running a second time before the task
                // finishes.
                return;
            }
        }
        updateList(gridItems);
    }

    /**
     * There are three outcomes. If no files or no groups are cached, a spinner and a blank list
     * are shown. If the cache is only partly loaded and the adapter already has rows, nothing
     * changes. Otherwise the cached groups are shown.
     */
    private void reloadFromCache() {
        final ArrayList<PictureGridAdapter.GridItem> gridItems;
        if (CategoryCache.getInstance().getFiles(MediaCategories.Category.Picture) != null) {
            // load from cache if exist
            gridItems = CategoryCache.getInstance().getGroups(MediaCategories.Category.Picture);
            if (gridItems == null) {
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.setItems(new ArrayList<>());
                return;
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(new ArrayList<>());
            return;
        }
        // Keeps the rows already on screen rather than replacing them while the category is still
        // loading.
        if (!CategoryCache.getInstance().isLoaded(MediaCategories.Category.Picture) && adapter.getItemCount() > 0)
            return;

        progressBar.setVisibility(View.GONE);
        if (gridItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.setItems(gridItems);
    }

    private void initRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
                // Besides reloading pictures, a swipe also asks AppScanner to rescan app
                // directories.
                AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
            }
        });
    }

    private void cancelLoad() {
        if (loader != null) {
            loader.cancelAll();
            // Clearing the field makes a second cancelLoad a no-op.
            loader = null;
        }
    }

    private void startLoadIfNeeded() {
        // Loads only when the category isn't loaded, so recreating the view reuses the cache.
        if (!CategoryCache.getInstance().isLoaded(MediaCategories.Category.Picture)) {
            cancelLoad();
            loader = new FileLoadManager(context, MediaCategories.Category.Picture);
            loader.loadFiles(new LoadCompleteListener(), null, false);
        }
    }

    /**
     * Invalidates the cache first, so the load always runs even if data was cached. The progress
     * bar is hidden, not shown; the grid keeps its old rows until onLoadFinished replaces them.
     */
    private void reloadData() {
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Picture);
        cancelLoad();
        progressBar.setVisibility(View.GONE);
        loader = new FileLoadManager(context, MediaCategories.Category.Picture);
        loader.loadFiles(new LoadCompleteListener(), null, false);
    }

    private void registerObserver() {
        observer = new FragmentContentObserver(new Handler(Looper.getMainLooper()), this);
        context.getContentResolver().registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Picture), true, observer);
    }

    private void unregisterObserver() {
        // Guarded because the observer exists only after onCreateView.
        if (observer != null)
            context.getContentResolver().unregisterContentObserver(observer);
    }

    public void setSelectionCallbacks(ModeController modeController, ActionCallback actionCallback) {
        selectionMode = modeController;
        selectionListener = actionCallback;
    }

    public long getTotalSize() {
        // Only valid after onCreateView has created the adapter. It reports the adapter's selected
        // size, not the size of every picture.
        return adapter.getSelectedSize();
    }

    public boolean isAllSelected() {
        return adapter.isAllSelected();
    }

    public void resetSelection() {
        // Does nothing before the view exists. After that, it delegates to the adapter's
        // refreshRename.
        if (adapter != null) {
            adapter.refreshRename();
        }
    }

    protected void refreshAdapterSelection() {
        adapter.toggleSelectAll();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for loaders, the adapter and the content resolver.
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The framework attaches the returned view.
        View parent = inflater.inflate(R.layout.la_classification_gridpicture_fragment_new, null);
        initViews(parent);
        startLoadIfNeeded();
        initRefreshListener();
        registerObserver();
        return parent;
    }

    @Override
    public void onDestroyView() {
        // The observer is removed first and any queued refresh is dropped next, so no reload can
        // start after the load is cancelled on a torn-down view.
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
        // Stops a swipe spinner that would otherwise still show when the fragment comes back.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the cache on each resume, which covers loads that finished while the
        // fragment was paused.
        reloadFromCache();
    }

    protected void refreshAfterDelete() {
        // Drops sections that deletion left empty. The empty view is only shown here, never
        // hidden.
        adapter.removeEmptySections();
        if (adapter.getFileCount() == 0)
            emptyView.setVisibility(View.VISIBLE);
    }

    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, with a weak reference, so the registered observer does not keep a destroyed fragment
     * alive.
     */
    private static class FragmentContentObserver extends ContentObserver {
        WeakReference<PictureGridFragment> fragmentRef;

        public FragmentContentObserver(Handler handler, PictureGridFragment fragment) {
            super(handler);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            PictureGridFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handler.removeCallbacks(fragment.refreshRunnable);
                // Debounces bursts of changes. Changes at 0, 100 and 200 ms leave one reload at
                // 500 ms.
                fragment.handler.postDelayed(fragment.refreshRunnable, 300);
            }
        }
    }

    private class LoadCompleteListener implements LoadListener {
        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> items, String token, boolean isEnd) {
            PictureGridFragment.this.onLoadFinished(token);
        }
    }

    /**
     * Spaces cells by changing each child's padding. outRect is left untouched.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // By default each cell gets left and bottom padding.
            view.setPadding(spacing, 0, 0, spacing);

            int itemPosition = parent.getChildLayoutPosition(view);
            // If getPositionInSection returns 1, 5 or 9, position becomes 0, 4 or 8 and the left
            // padding is removed. If it returns 0, position is -1, and -1 % 4 is -1 in Java, so
            // the left padding stays.
            int position = adapter.getPositionInSection(itemPosition) - 1;
            if (position % 4 == 0)
                view.setPadding(0, 0, 0, spacing);
        }
    }
}
