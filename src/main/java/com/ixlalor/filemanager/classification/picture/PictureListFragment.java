/*
 * Shows the picture files grouped by bucket in a list, backed by the Picture entry of
 * CategoryCache. onCreateView builds the views, starts a FileLoadManager load only when the cache
 * is not yet loaded, wires the listeners and registers a content observer. A finished load reads
 * the files back from the cache and shows them, first reconciling the selection through
 * UpdateSelectFilesTask when the host is in picture edit mode. Swipe-to-refresh and media changes
 * both invalidate the cache and reload, and bursts of media changes are debounced on mainHandler.
 * Selection lives in the adapter and the shared FileSelectionSet, and counts are reported through
 * the ActionCallback given to bindSelection, which should run before the view is created because
 * initViews hands selectionManager to the adapter.
 */
package com.ixlalor.filemanager.classification.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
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
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.scan.AppScanner;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.task.UpdateSelectFilesTask;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.smart.ui.util.AppConstants;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureListFragment extends Fragment {

    private ModeController selectionManager;
    private Context context;
    private ActionCallback selectionCallback;
    private View emptyView;
    private ProgressBar progressBar;
    private PictureListAdapter adapter;
    private FileLoadManager loader;
    private ContentObserver changeObserver;

    private SpringListView listView;
    private SwipeRefreshLayout refreshLayout;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * PictureChangeObserver and onDestroyView share this one instance, so removeCallbacks can
     * cancel a pending debounced rescan.
     */
    private Runnable refreshRunnable = () -> startRescan();

    private void initViews(View view) {
        listView = view.findViewById(R.id.image_list_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        progressBar = view.findViewById(R.id.load_progress_bar);
        emptyView = view.findViewById(R.id.empty_view);
        adapter = new PictureListAdapter(context, selectionManager);
        listView.setAdapter(adapter);
        SpringRelativeLayout springLayout = view.findViewById(R.id.spring_directory_layout);
        springLayout.addSpringView(R.id.image_list_view);
        listView.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The colour has a zero alpha byte, so the platform edge glow is drawn fully
            // transparent and only the spring effect shows; the call is guarded to API 29 and
            // above.
            listView.setEdgeEffectColor(0x00FFFFFF);
        }
    }

    /**
     * Runs when a load completes: it stops the swipe indicator and hides the progress bar, and
     * shows the empty view for a null or zero-size list.
     */
    private void showPictures(ArrayList<FileItem> items) {
        adapter.setItems(items);
        refreshLayout.setRefreshing(false);
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Repaints from the cache on every resume without loading anything: a null entry means nothing
     * is loaded yet, so the progress bar shows over an empty adapter, while a loaded but empty
     * list (size 0) shows the empty view instead.
     */
    private void refreshData() {
        ArrayList<FileItem> cached = CategoryCache.getInstance().getFiles(MediaCategories.Category.Picture);
        if (cached != null) {
            progressBar.setVisibility(View.GONE);
            if (cached.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            adapter.setItems(cached);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(new ArrayList<>());
        }
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A manual refresh reloads the pictures and also asks AppScanner to scan app
                    // directories, using the application context.
                    startRescan();
                    AppScanner.getInstance().scanAppDirs(context.getApplicationContext());
                }
            });
        listView.setOnItemClickListener(new GroupClickListener());
        listView.setOnItemLongClickListener(new GroupLongClickListener());
    }

    /**
     * Cancels any in-flight load before it is replaced or the view is torn down; clearing the
     * field makes repeat calls no-ops.
     */
    private void stopLoading() {
        if (loader != null) {
            loader.cancelAll();
            loader = null;
        }
    }

    /**
     * Skips loading when the cache is already filled, since onResume's refreshData paints that
     * data straight away.
     */
    private void startLoading() {
        if (!CategoryCache.getInstance().isLoaded(MediaCategories.Category.Picture)) {
            stopLoading();
            loader = new FileLoadManager(context, MediaCategories.Category.Picture);
            loader.loadFiles(new PictureLoadListener(), null, false);
        }
    }

    /**
     * Reads the files from the cache rather than from the listener arguments. Only when the
     * activity is a ClassificationActivity in picture edit mode and the controller is in Editor
     * does it reconcile the selection: after the task, an empty FileSelectionSet returns to Normal
     * mode, otherwise counts are re-reported and listeners notified.
     */
    private void onLoadFinished() {
        ArrayList<FileItem> data = CategoryCache.getInstance().getFiles(MediaCategories.Category.Picture);
        if (getActivity() instanceof ClassificationActivity && ((ClassificationActivity) getActivity()).isPictureEditMode() && selectionManager.getMode() == ModeController.Mode.Editor) {
            new UpdateSelectFilesTask(data, result -> {
                showPictures(data);
                if (FileSelectionSet.getInstance().getList().size()<=0){
                    selectionManager.setMode(ModeController.Mode.Normal);
                }else{
                    updateSelectionState();
                    selectionManager.notifyListeners();
                }
            }).execute(false);
        } else {
            showPictures(data);
        }
    }

    /**
     * Unlike startLoading this always reloads; the cache is invalidated first so the new load
     * cannot be satisfied from stale data, and the progress bar stays hidden so the current list
     * remains in view.
     */
    private void startRescan() {
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Picture);
        stopLoading();
        progressBar.setVisibility(View.GONE);
        loader = new FileLoadManager(context, MediaCategories.Category.Picture);
        loader.loadFiles(new PictureLoadListener(), null, false);
    }

    private void registerObserver() {
        changeObserver = new PictureChangeObserver(new Handler(Looper.getMainLooper()), this);
        Uri uri = MediaCategories.getCategoryUri(MediaCategories.Category.Picture);
        // Passing true also delivers changes on descendant URIs of the category URI.
        context.getContentResolver().registerContentObserver(uri, true, changeObserver);
    }

    private void unregisterObserver() {
        if (changeObserver != null) {
            context.getContentResolver().unregisterContentObserver(changeObserver);
        }
    }

    public void bindSelection(ModeController modeController, ActionCallback callback) {
        selectionManager = modeController;
        selectionCallback = callback;
    }

    /**
     * Starting edit mode wipes any earlier global selection, then selects the long-pressed group
     * and pushes the new count and all-selected flag to the callback.
     */
    public void enterEditMode(ArrayList<FileItem> items) {
        FileSelectionSet.getInstance().clear();
        selectionManager.setMode(ModeController.Mode.Editor);
        adapter.toggleSelection(items);
        updateSelectionState();
        adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    public long getSelectedSize() {
        return adapter.getTotalSize();
    }

    public boolean isAllSelected() {
        return adapter.isAllSelected();
    }

    public void resetAdapter() {
        if (adapter != null) {
            adapter.refreshAfterRename();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.la_classification_listpicture_fragment, null);
        initViews(root);
        startLoading();
        setListeners();
        registerObserver();
        return root;
    }

    @Override
    public void onDestroyView() {
        mainHandler.removeCallbacks(refreshRunnable);
        unregisterObserver();
        stopLoading();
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
        refreshData();
    }

    public void cancelEdit() {
        // Delegates to the adapter's select-all toggle and then reports the resulting count and
        // all-selected flag.
        adapter.toggleSelectAll();
        updateSelectionState();
    }

    /**
     * Drops deleted items from the adapter; it only ever shows the empty view and never hides it.
     */
    public void refreshEmptyState() {
        adapter.removeDeletedItems();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    public void updateSelectionState() {
        // The count goes through onActionAt and the all-selected flag through onToggle.
        selectionCallback.onActionAt(adapter.getSelectedCount());
        boolean allSelected = adapter.isAllSelected();
        selectionCallback.onToggle(allSelected);
    }

    private class GroupClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each adapter item is one group, a list of FileItems.
            ArrayList<FileItem> items = (ArrayList<FileItem>) parent.getAdapter().getItem(position);
            if (selectionManager.getMode() != ModeController.Mode.Editor) {
                // The first file of the group supplies the bucket name, path and id for the whole
                // group.
                FileItem sample = items.get(0);
                String groupName = sample.bucketName;
                // Camera and screenshot folders get localized group titles
                if (sample.path.startsWith("/storage/emulated/0/DCIM/Camera")) {
                    groupName = getString(R.string.camera_group);
                } else if (sample.path.startsWith("/storage/emulated/0/Pictures/Screenshots")) {
                    groupName = getString(R.string.hotscreen_group);
                }
                // The detail screen receives the display title, possibly localized, plus the
                // bucket id.
                Intent intent = new Intent(context, PictureGoupDeitalActivity.class);
                intent.putExtra("bucket_name", groupName);
                intent.putExtra("bucket_id", sample.bucketId);
                context.startActivity(intent);
            } else {
                // In edit mode a tap toggles the whole group, and exitSelectionIfEmpty is called
                // before the list is redrawn and counts are re-reported.
                adapter.toggleSelection(items);
                adapter.exitSelectionIfEmpty();
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }
        }
    }

    private class GroupLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press enters edit mode only from Normal; returning true in every case
            // consumes the event so no click follows.
            if (selectionManager.getMode() == ModeController.Mode.Normal) {
                ArrayList<FileItem> items = (ArrayList<FileItem>) parent.getAdapter().getItem(position);
                enterEditMode(items);
            }
            return true;
        }
    }

    private class PictureLoadListener implements LoadListener {

        @Override
        public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> files, String dirPath, boolean keepHiddenQuiet) {
            // Ignores the delivered files; the outer method reads the cache itself.
            PictureListFragment.this.onLoadFinished();
        }
    }

    /**
     * Static and holding only a weak reference, so the registration does not keep a destroyed
     * fragment alive; onChange does nothing once the fragment has been collected.
     */
    private static class PictureChangeObserver extends ContentObserver {

        WeakReference<PictureListFragment> fragmentRef;

        public PictureChangeObserver(Handler handler, PictureListFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            PictureListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Debounce bursts of media changes into a single rescan
                fragment.mainHandler.removeCallbacks(fragment.refreshRunnable);
                // Each change restarts the 300 ms timer: five changes 100 ms apart give one
                // rescan, 300 ms after the last.
                fragment.mainHandler.postDelayed(fragment.refreshRunnable, 300);
            }
        }
    }
}
