/*
 * Shows one directory's contents as a list for picking files. The directory is the current entry
 * of a DirectoryHistory. Listings are built off the main thread by LoadFileTask and handed to
 * DirectoryAdapter through showFiles. Tapping a folder saves the scroll position and makes a child
 * CropParams current; when the history reports a change, refresh starts a reload. Tapping a file
 * toggles it in the SelectionManager and calls the update listener. Call bindViews first, then
 * initAdapter (it needs listView), then registerListeners. stopLoading cancels both load slots and
 * any delayed refresh.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DirectoryPresenter {

    private ViewGroup structureView;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private SpringListView listView;

    private final DirectoryHistory directoryManager;
    private DirectoryAdapter adapter;
    private SelectFileActivity.UpdateListener selectCallback;
    private final Context context;
    private final SelectionManager pageListener;
    private LoadFileTask loadTask;
    /**
     * This is tracked apart from loadTask so that cancelling one kind of load never cancels the
     * other. Both deliver to showFiles; a result for a directory that is no longer current is
     * dropped.
     */
    private LoadFileTask reloadTask;
    /**
     * First visible row for each directory, stored before leaving it. removeScrollPosition drops
     * the entry once restoreScrollPosition has used it, so a saved position is applied once at
     * most.
     */
    private Map<CropParams, Integer> scrollPositions = new HashMap<>();
    /**
     * The directory of the listing showFiles last displayed. A result for the same directory, such
     * as a refresh, keeps the current scroll place instead of restoring a saved one.
     */
    private CropParams lastDirectory;
    /**
     * Swipe-to-refresh clears this flag. If restoreScrollPosition runs while it is false, the list
     * goes to the top instead of a saved row. showFiles and the else branch of
     * restoreScrollPosition set it back to true.
     */
    private boolean restoreScrollPosition = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so postRefreshDelayed and stopLoading can remove a pending post by
     * reference.
     */
    private Runnable refreshRunnable = () -> loadCurrentDirectory();

    public DirectoryPresenter(Context context, DirectoryHistory manager, SelectionManager pageListener, SelectFileActivity.UpdateListener callback) {
        this.context = context;
        this.selectCallback = callback;
        this.directoryManager = manager;
        this.pageListener = pageListener;
    }

    /**
     * Reacts to history changes by reloading, as long as the presenter is still alive. It ignores
     * the reported path, because the load reads the current entry from the history.
     */
    private static class DirectoryChangeCallback
            extends DirectoryHistory.WeakDirectoryListener<DirectoryPresenter> {

        public DirectoryChangeCallback(DirectoryPresenter referent) {
            super(referent);
        }

        @Override
        public void onDirectoryChanged(CropParams path) {
            if (isReferentAlive()) {
                getReferent().refresh();
            }
        }
    }

    /**
     * On a selection change, re-runs the adapter's visibility filter for the presenter that owns
     * this listener.
     */
    private static class RefreshCallback
            extends SelectionManager.WeakListener<DirectoryPresenter> {

        public RefreshCallback(DirectoryPresenter referent) {
            super(referent);
        }

        @Override
        public void onChanged() {
            if (isActive()) {
                getOwner().resetAdapter();
            }
        }
    }

    /**
     * Lists one directory on the executor. The presenter is held through a WeakReference. The
     * listed directory is recorded so that onPostExecute can drop a result that no longer matches
     * the current directory.
     */
    private static class LoadFileTask extends AsyncTask<CropParams, Void, ArrayList<FileItem>> {
        private final Context context;
        private final WeakReference<DirectoryPresenter> viewRef;
        /**
         * Handed to the listing calls in doInBackground; the no-argument cancel sets it.
         */
        private CancellationSignal cancellationSignal = new CancellationSignal();
        private CropParams directory;

        public LoadFileTask(Context context, DirectoryPresenter view) {
            this.context = context;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(CropParams... paths) {
            Logger.logInfo("FDirectoryShow-LoadFileTask doInBackground params[0] " + paths[0] + " mContext = " + context);
            ArrayList<FileItem> files = new ArrayList<FileItem>();
            // Set on the background thread and read in onPostExecute. AsyncTask makes fields
            // written in doInBackground visible there.
            directory = paths[0];
            // A signal set before work starts yields an empty list without touching storage.
            if (cancellationSignal.isCanceled()) {
                return files;
            }
            boolean showHidden = SharePreferenceUtil.isShowHiddenFiles(context);
            // A non-empty path means a file-system listing. Otherwise the children come from a
            // documents provider, using the authority and documentId. A null argument leaves the
            // list empty, and onPostExecute then drops it because directory is null.
            if (paths[0] != null && !TextUtils.isEmpty(paths[0].path)) {
                files = FileOperations.listFiles(context, paths[0].path, showHidden, cancellationSignal);
            } else if (paths[0] != null) {
                Uri uri = DocumentsContract.buildChildDocumentsUri(paths[0].authority, paths[0].documentId);
                files = FileOperations.listFilesFromProvider(context, uri, showHidden, cancellationSignal);
            }
            return files;
        }

        /**
         * Only sets the signal. It does not cancel the AsyncTask, which is why the cancel helpers
         * also call cancel(true).
         */
        public void cancel() {
            cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> files) {
            DirectoryPresenter view = viewRef.get();
            Logger.logInfo("FDirectoryShow-LoadFileTask onPostExecute show = " + view + " files size = " + files.size());
            // The result is shown only if the presenter still exists and the listed directory
            // equals the current one. For example, a listing of A that finishes after the user has
            // opened B is discarded.
            if (view != null && directory != null && directory.equals(view.directoryManager.getCurrent())) {
                view.showFiles(files);
            }
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            FileItem file = (FileItem) parent.getAdapter().getItem(itemPosition);
            if (file.isDirectory()) {
                if (directoryManager.getCurrent() != null) {
                    // Must run before setCurrent, because saveScrollPosition keys the position by
                    // the directory that is still current.
                    saveScrollPosition();
                    CropParams currentFolder = directoryManager.getCurrent();
                    // The child inherits the parent's authority and links back through parent.
                    // This is how DocumentsContract children of the same provider are addressed.
                    CropParams nextFolder = new CropParams(directoryManager.getCurrent().authority, file.documentId, file.path,
                            file.name);
                    nextFolder.name = file.name;
                    nextFolder.parent = currentFolder;
                    directoryManager.setCurrent(nextFolder);
                    // Empties the list at once, so the old folder's rows cannot be tapped while
                    // the new listing loads. The load itself is not started here.
                    adapter.setItems(new ArrayList<FileItem>());
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Files are toggled by path. The adapter is re-filtered and the update listener
                // told, so selection counts stay current.
                pageListener.toggle(file.path);
                adapter.filterVisible();
                notifySelectCallback();
            }
        }
    }

    private void showFiles(ArrayList<FileItem> files) {
        refreshLayout.setRefreshing(false);
        adapter.setItems(files);
        animateFadeIn();
        // A null or empty listing shows the empty view and skips scroll restoration.
        if (files == null || files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Restores only when the directory differs from the last one shown. Example: open A,
            // then B. lastDirectory is A and current is B, so B's saved row (or the top) is
            // applied. A refresh of B leaves the scroll place as it is.
            if (directoryManager.getCurrent() != null &&
                    !directoryManager.getCurrent().equals(lastDirectory)) {
                restoreScrollPosition();
            }
        }
        lastDirectory = directoryManager.getCurrent();
        restoreScrollPosition = true;
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) stops onPostExecute from delivering. cancel() sets the signal the
            // listing calls received.
            loadTask.cancel(true);
            loadTask.cancel();
            loadTask = null;
        }
    }

    private void cancelReloadTask() {
        if (reloadTask != null) {
            reloadTask.cancel(true);
            reloadTask.cancel();
            reloadTask = null;
        }
    }

    private void refresh() {
        // Seeds lastDirectory when it is still null, so the first listing counts as the same
        // directory and does not move the scroll position.
        ensureLastDirectory();
        reloadDirectory();
    }

    /**
     * Run by refreshRunnable. It uses the loadTask slot, so it never cancels a reloadTask.
     */
    private void loadCurrentDirectory() {
        if (directoryManager != null && directoryManager.getCurrent() != null) {
            cancelLoadTask();
            loadTask = new LoadFileTask(context, this);
            loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, directoryManager.getCurrent());
        }
    }

    private void removeScrollPosition() {
        // Matches keys with equals and breaks right after removing, so the iterator is not
        // advanced after the map changes.
        for (Map.Entry<CropParams, Integer> entry : scrollPositions.entrySet()) {
            if (entry.getKey().equals(directoryManager.getCurrent())) {
                scrollPositions.remove(entry.getKey());
                break;
            }
        }
    }

    private void animateFadeIn() {
        // A brief 80 ms fade from 0.8 to full opacity. setFillAfter keeps the final alpha once it
        // ends.
        Animation fadeAnim = new AlphaAnimation(0.8f, 1.0f);
        fadeAnim.setDuration(80);
        fadeAnim.setFillAfter(true);
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        structureView.startAnimation(fadeAnim);
    }

    private void notifySelectCallback() {
        if (selectCallback != null) {
            selectCallback.onUpdate();
        }
    }

    public void initAdapter() {
        adapter = new DirectoryAdapter(context, pageListener);
        listView.setAdapter(adapter);
    }

    /**
     * Looks up the views every other method uses, so it must run before initAdapter,
     * registerListeners and any load result.
     */
    public void bindViews(View view) {
        listView = view.findViewById(R.id.directory_list_view);
        structureView = view.findViewById(R.id.directory_structure_view);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);

        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);

        SpringRelativeLayout container = view.findViewById(R.id.spring_directory_layout);
        container.addSpringView(R.id.directory_list_view);
        listView.setEdgeEffectFactory(container.createEdgeEffectFactory());
        listView.setOverScrollNested(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // white with zero alpha, i.e. an invisible edge glow
            listView.setEdgeEffectColor(0x00FFFFFF);
        }
    }

    public void ensureLastDirectory() {
        if (lastDirectory == null && directoryManager.getCurrent() != null) {
            lastDirectory = directoryManager.getCurrent();
        }
    }

    public void saveScrollPosition() {
        if (directoryManager.getCurrent() != null) {
            // Overwrites any earlier position for the same directory.
            scrollPositions.put(directoryManager.getCurrent(), listView.getFirstVisiblePosition());
        }
    }

    public void restoreScrollPosition() {
        if (directoryManager.getCurrent() == null) {
            return;
        }
        // Example: leave A at row 12, then return to A. The list jumps to row 12 and the entry is
        // removed. A later return without a fresh save goes to row 0.
        if (restoreScrollPosition && scrollPositions.containsKey(directoryManager.getCurrent())) {
            listView.setSelection(scrollPositions.get(directoryManager.getCurrent()));
            removeScrollPosition();
        } else {
            listView.setSelection(0);
            restoreScrollPosition = true;
        }
    }

    public void stopLoading() {
        cancelLoadTask();
        cancelReloadTask();
        handler.removeCallbacks(refreshRunnable);
        refreshLayout.setRefreshing(false);
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    public void resetAdapter() {
        adapter.filterVisible();
    }

    /**
     * Debounces: each call restarts the 400 ms wait, so a burst of calls leads to one
     * loadCurrentDirectory.
     */
    public void postRefreshDelayed() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 400);
    }

    /**
     * Uses the reloadTask slot. Repeated calls cancel the earlier reload, so only the newest
     * result can arrive from this slot.
     */
    public void reloadDirectory() {
        if (directoryManager != null && directoryManager.getCurrent() != null) {
            cancelReloadTask();
            reloadTask = new LoadFileTask(context, this);
            reloadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, directoryManager.getCurrent());
        }
    }

    public void registerListeners() {
        // Each call adds new listeners to the history and the selection, so call it once per
        // presenter.
        directoryManager.addListener(new DirectoryChangeCallback(this));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the directory without jumping back to a saved row.
                restoreScrollPosition = false;
                reloadDirectory();
            }
        });
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setRecyclerListener(recyclerListener);
        pageListener.addListener(new RefreshCallback(this));
    }

    /**
     * When a row is moved to the scrap heap, any CancelableBitmapTask tagged on one of its three
     * icon views has its load cancelled and the tag cleared. This keeps a recycled row from
     * keeping the old task.
     */
    private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView image = view.findViewById(R.id.directory_file_icon);
            if (image != null) {
                Object tag = image.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask task = (CancelableBitmapTask) tag;
                    task.cancelLoad();
                    image.setTag(null);
                }
            }

            image = view.findViewById(R.id.directory_icon);
            if (image != null) {
                Object tag = image.getTag();
                if (tag != null && tag instanceof CancelableBitmapTask) {
                    CancelableBitmapTask task = (CancelableBitmapTask) tag;
                    task.cancelLoad();
                    image.setTag(null);
                }
            }

            image = view.findViewById(R.id.app_icon);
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
