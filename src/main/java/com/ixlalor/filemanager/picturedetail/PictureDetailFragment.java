/*
 * Shows the pictures of one album bucket in a grid, filtered out of the shared picture cache, and
 * lets the user open, pick or multi-select them. The host must call configure before the view is
 * created, because initViews hands the ModeController to the adapter and bindListeners reads
 * pickMode. Loaded data flows from a FileLoadManager scan into ScanCallback, then refreshPictures
 * filters the cache by bucketId and gives the list to the adapter, while onResume shows whatever
 * the cache already holds. A ContentObserver on the picture URI and the swipe-to-refresh gesture
 * both lead to rescan, which invalidates the cache and starts a fresh scan. Selection changes are
 * reported to the ActionCallback as a count and an all-selected flag.
 */
package com.ixlalor.filemanager.picturedetail;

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
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.PickResultHelper;
import com.ixlalor.filemanager.view.SpringGridView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureDetailFragment extends Fragment {
    /**
     * Main-looper handler shared with ImageChangeObserver for delaying reloadTask; onDestroyView
     * removes anything still pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener instance is reused for every scan this fragment starts, so every finished load
     * goes through refreshPictures.
     */
    private final ScanCallback scanCallback = new ScanCallback();
    private Context context;
    private SpringGridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private View emptyView;
    private PictureAdapter adapter;

    private FileLoadManager scanner;
    private ContentObserver observer;
    private ActionCallback actionListener;
    private ModeController selectionMode;
    /**
     * Kept as a single field instance so removeCallbacks can cancel an earlier delayed post of the
     * same task.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            rescan();
        }
    };
    /**
     * Album id that filterByBucket compares with each FileItem.bucketId; set by configure.
     */
    private long bucketId;
    /**
     * When true, a click returns the item to the caller instead of opening it, and no long-press
     * selection listener is installed.
     */
    private boolean pickMode;

    private void initViews(View view) {
        this.gridView = (SpringGridView) view.findViewById(R.id.image_grid_view);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        this.progressBar = (ProgressBar) view.findViewById(R.id.load_progress_bar);
        this.emptyView = view.findViewById(R.id.empty_view);
        // selectionMode must already be set by configure here, since the adapter keeps and shares
        // this controller.
        this.adapter = new PictureAdapter(this.context, this.selectionMode);
        this.gridView.setAdapter(this.adapter);
        // The grid is registered with the surrounding SpringRelativeLayout and takes its edge
        // effect factory from it, so overscroll is handled by that layout.
        SpringRelativeLayout springRelativeLayout = (SpringRelativeLayout) view.findViewById(R.id.spring_directory_layout);
        springRelativeLayout.addSpringView(R.id.image_grid_view);
        this.gridView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
        this.gridView.setOverScrollNested(true);
        // The color setter is only called on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.gridView.setEdgeEffectColor(16777215);
        }
    }

    /**
     * Publishes a loaded list: the adapter gets it, the refresh spinner and progress bar stop, and
     * the empty view shows for a null or empty list.
     */
    private void showItems(ArrayList<FileItem> items) {
        this.adapter.setItems(items);
        this.refreshLayout.setRefreshing(false);
        if (items == null || items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs after each finished scan. In Editor mode the selection is first reconciled with the
     * fresh list by UpdateSelectFilesTask; if nothing stays selected the mode drops back to
     * Normal, otherwise the count and all-selected flag are re-sent and mode listeners are
     * notified.
     */
    private void refreshPictures(String scanPath) {
        final ArrayList<FileItem> items = filterByBucket(CategoryCache.getInstance().getFiles(Category.Picture));
        if (this.selectionMode.getMode() == Mode.Editor) {
            new UpdateSelectFilesTask(items, list -> {
                showItems(items);
                // No selections left after reconciliation ends editing.
                if (FileSelectionSet.getInstance().getList().size() <= 0) {
                    selectionMode.setMode(Mode.Normal);
                } else {
                    updateSelectionState();
                    selectionMode.notifyListeners();
                }
            }).execute(new Boolean[]{Boolean.valueOf(false)});
        } else {
            showItems(items);
        }
    }

    /**
     * Single pass that keeps items whose bucketId equals this fragment's, in their original order;
     * for bucketId 7 and items in buckets 7, 3, 7 the result holds the first and third item, and
     * no match gives an empty list.
     */
    private ArrayList<FileItem> filterByBucket(ArrayList<FileItem> files) {
        ArrayList<FileItem> bucketItems = new ArrayList<>();
        for (FileItem item : files) {
            if (item.bucketId == this.bucketId) {
                bucketItems.add(item);
            }
        }
        return bucketItems;
    }

    /**
     * Called on each resume. A null cache list means the picture category is not loaded yet, so
     * the progress bar shows over an empty adapter until ScanCallback fills it; otherwise the
     * cached bucket items are shown at once.
     */
    private void loadCachedPictures() {
        ArrayList<FileItem> cachedImgList = CategoryCache.getInstance().getFiles(Category.Picture);
        ArrayList<FileItem> bucketItems;
        if (cachedImgList != null) {
            bucketItems = filterByBucket(cachedImgList);
            this.progressBar.setVisibility(View.GONE);
            if (bucketItems.size() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.GONE);
            }
            this.adapter.setItems(bucketItems);
            return;
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.adapter.setItems(new ArrayList<>());
    }

    private void bindListeners() {
        // A swipe both rescans pictures and asks AppScanner to scan app directories with the
        // application context.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PictureDetailFragment.this.rescan();
                AppScanner.getInstance().scanAppDirs(PictureDetailFragment.this.context.getApplicationContext());
            }
        });
        this.gridView.setOnItemClickListener(new ItemClickListener());
        if (!this.pickMode) {
            this.gridView.setOnItemLongClickListener(new LongClickListener());
        }
    }

    /**
     * Query string passed to FileOpener with the clicked item; bucketId 42 gives
     * "category=picture&type=album&bucketId=42".
     */
    private String getBucketUri() {
        return "category=picture&type=album&bucketId=" + this.bucketId;
    }

    /**
     * Cancels all work of the current scanner and drops it so a new one can be created; does
     * nothing when no scan exists.
     */
    private void cancelScan() {
        if (this.scanner != null) {
            this.scanner.cancelAll();
            this.scanner = null;
        }
    }

    /**
     * Scans only when the picture category is not yet cached; otherwise the cached read in
     * onResume is enough.
     */
    private void startScanIfNeeded() {
        CategoryCache cache = CategoryCache.getInstance();
        if (!cache.isLoaded(Category.Picture)) {
            cancelScan();
            this.scanner = new FileLoadManager(this.context, Category.Picture);
            this.scanner.loadFiles(this.scanCallback, null, false);
        }
    }

    /**
     * Unlike startScanIfNeeded this always scans: the cache is invalidated first so later reads do
     * not see old data, and any running scan is cancelled so only one scanner reports into
     * scanCallback.
     */
    private void rescan() {
        CategoryCache.getInstance().invalidate(Category.Picture);
        cancelScan();
        this.progressBar.setVisibility(View.GONE);
        this.scanner = new FileLoadManager(this.context, Category.Picture);
        this.scanner.loadFiles(this.scanCallback, null, false);
    }

    private void registerObserver() {
        // Only the picture category URI itself is watched (no descendants), and changes are
        // delivered on the main looper.
        this.observer = new ImageChangeObserver(new Handler(Looper.getMainLooper()), this);
        this.context.getContentResolver().registerContentObserver(MediaCategories.getCategoryUri(Category.Picture), false, this.observer);
    }

    private void unregisterObserver() {
        if (this.observer != null) {
            this.context.getContentResolver().unregisterContentObserver(this.observer);
        }
    }

    /**
     * Must run before onCreateView; initViews, bindListeners, the click listeners and
     * updateSelectionState all read these values.
     */
    public void configure(ModeController selectionModeController, long targetBucket, boolean openInPickMode, ActionCallback callback) {
        this.selectionMode = selectionModeController;
        this.actionListener = callback;
        this.bucketId = targetBucket;
        this.pickMode = openInPickMode;
    }

    /**
     * Starts Editor mode with exactly this item selected: the global selection set is cleared
     * first so earlier selections do not carry over, then the item is toggled on and the counts
     * are pushed to the ActionCallback.
     */
    public void selectAndEdit(FileItem item) {
        FileSelectionSet.getInstance().clear();
        this.selectionMode.setMode(Mode.Editor);
        this.adapter.toggleItem(item);
        this.adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * True only when the adapter reports every item selected.
     */
    public boolean hasSelection() {
        return this.adapter.isAllItemsSelected();
    }

    protected void selectAll() {
        this.adapter.toggleSelectAll();
        updateSelectionState();
    }

    public void updateSelectionState() {
        // actionListener is set by configure; a call before that throws NullPointerException.
        this.actionListener.onActionAt(this.adapter.getSelectedSet().size());
        boolean hasSelection = this.adapter.isAllItemsSelected();
        this.actionListener.onToggle(hasSelection);
    }

    protected void clearSelection() {
        this.adapter.removeSelectedItems();
    }

    public void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_picturedetail_fragment, null);
        // initViews must come first because the following steps use gridView, refreshLayout and
        // adapter.
        initViews(view);
        startScanIfNeeded();
        bindListeners();
        registerObserver();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The observer is removed before the pending reloadTask, so no new delayed rescan can be
        // posted after the removal; the scan is cancelled last.
        unregisterObserver();
        this.mainHandler.removeCallbacks(this.reloadTask);
        cancelScan();
        this.refreshLayout.setRefreshing(false);
        this.progressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache is re-read on every resume, so results of scans that finished while paused
        // appear here.
        loadCachedPictures();
    }

    /**
     * Static and holding only a weak reference, so the registered observer does not keep the
     * fragment reachable; once the fragment is collected, changes are ignored.
     */
    private static class ImageChangeObserver extends ContentObserver {
        WeakReference<PictureDetailFragment> ownerRef;

        public ImageChangeObserver(Handler handler, PictureDetailFragment owner) {
            super(handler);
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
            PictureDetailFragment fragment = this.ownerRef.get();
            if (fragment != null) {
                // Collapse bursts of media changes into a single delayed rescan.
                fragment.mainHandler.removeCallbacks(fragment.reloadTask);
                // Five changes within 300 ms each cancel the previous post, so only one rescan
                // runs, 300 ms after the last change.
                fragment.mainHandler.postDelayed(fragment.reloadTask, 300);
            }
        }
    }

    /**
     * Each finished load routes to refreshPictures, which builds its list from CategoryCache.
     */
    private class ScanCallback implements LoadListener {
        ScanCallback() {
        }

        @Override
        public void onLoadFinished(Category category, ArrayList<FileItem> arrayList, String path, boolean isIncrement) {
            refreshPictures(path);
        }
    }

    private class LongClickListener implements AdapterView.OnItemLongClickListener {
        LongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long-press enters Editor only from Normal; in other modes the event is still
            // consumed by returning true.
            if (PictureDetailFragment.this.selectionMode.getMode() == Mode.Normal) {
                FileItem item = (FileItem) parent.getAdapter().getItem(position);
                PictureDetailFragment.this.selectAndEdit(item);
            }
            return true;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = (FileItem) parent.getAdapter().getItem(position);
            // Outside Editor a click picks or opens the item; inside, it toggles selection, lets
            // the adapter leave editing when nothing remains selected, redraws and re-reports the
            // counts.
            if (PictureDetailFragment.this.selectionMode.getMode() != Mode.Editor) {
                if (PictureDetailFragment.this.pickMode) {
                    PickResultHelper.setResultAndFinish(PictureDetailFragment.this.context, item);
                } else {
                    FileOpener.openFileWithQuery(PictureDetailFragment.this.context, item, PictureDetailFragment.this.getBucketUri());
                }
            } else {
                PictureDetailFragment.this.adapter.toggleItem(item);
                PictureDetailFragment.this.adapter.exitEditorIfEmpty();
                PictureDetailFragment.this.adapter.notifyDataSetChanged();
                PictureDetailFragment.this.updateSelectionState();
            }
        }
    }
}
