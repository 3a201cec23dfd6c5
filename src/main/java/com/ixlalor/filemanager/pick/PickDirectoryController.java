/*
 * Lists the directory that the DirectoryHistory currently points to in a swipe-to-refresh list,
 * and lets the user open folders or pick a file. A directory change reported through the history
 * listener, or a swipe refresh, starts a LoadFileTask on the shared executor. The task's result
 * comes back on the main thread through a weak reference and fills the adapter and empty view, and
 * may move the scroll position. The first visible row is saved for each directory when a subfolder
 * is opened, and restored once when that directory is shown again. bindViews must run before
 * createAdapter and bindListeners, because both use the bound views.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.directory.DirectoryAdapter;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.PickResultHelper;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.smart.ui.util.AppConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PickDirectoryController {

    private final Context context;
    private final DirectoryHistory navigator;
    private final Category mode;
    private final AbsListView.RecyclerListener recyclerListener;
    /**
     * First visible row, keyed by directory, saved when a subfolder is opened;
     * restoreScrollPosition removes an entry once it has been applied.
     */
    private Map<CropParams, Integer> scrollPositions = new HashMap<>();
    /**
     * A swipe refresh clears this flag. showFiles restores scroll only when the directory differs
     * from lastDirectory, so the flag takes effect on the next directory shown, which then starts
     * at row 0 even if a row was saved; the flag is then set back to true.
     */
    private boolean shouldRestoreScroll = true;
    private DirectoryAdapter adapter;
    private ViewGroup animatedView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Directory of the listing shown last. showFiles compares against it, so refreshing the same
     * folder keeps the current scroll instead of jumping.
     */
    private CropParams lastDirectory;
    /**
     * loadTask serves the delayed refresh and preloadTask serves directory changes and swipe
     * refreshes; each is cancelled before it is replaced.
     */
    private LoadFileTask loadTask;
    private LoadFileTask preloadTask;
    private View emptyView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleRefreshDelayed and removed again by startPreloadTask and cancelAll, so at
     * most one delayed reload is pending.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadCurrentDirectory();
        }
    };

    public PickDirectoryController(Context context, DirectoryHistory history, Category mode) {
        // When a row goes to the scrap heap, any pending bitmap load on its file, directory or app
        // icon is cancelled and the tag is cleared, so a load started for the old item stops
        // before the row is reused.
        this.recyclerListener = new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ImageView thumbView = (ImageView) view
                        .findViewById(R.id.directory_file_icon);
                if (thumbView != null) {
                    Object tag = thumbView.getTag();
                    if (tag != null && tag instanceof CancelableBitmapTask) {
                        ((CancelableBitmapTask) tag).cancelLoad();
                        thumbView.setTag(null);
                    }
                }

                ImageView dirIcon = (ImageView) view.findViewById(R.id.directory_icon);
                if (dirIcon != null) {
                    Object tag = dirIcon.getTag();
                    if (tag != null && tag instanceof CancelableBitmapTask) {
                        ((CancelableBitmapTask) tag).cancelLoad();
                        dirIcon.setTag(null);
                    }
                }

                ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
                if (appIcon != null) {
                    Object tag = appIcon.getTag();
                    if (tag != null && tag instanceof CancelableBitmapTask) {
                        ((CancelableBitmapTask) tag).cancelLoad();
                        appIcon.setTag(null);
                    }
                }
            }
        };

        this.context = context;
        this.navigator = history;
        this.mode = mode;
    }

    /**
     * Stops the refresh spinner and swaps in the new list before choosing the empty view. A null
     * or zero-size list shows the empty view and never restores scroll.
     */
    private void showFiles(ArrayList<FileItem> files) {
        refreshLayout.setRefreshing(false);
        adapter.setFiles(files);
        playFadeAnimation();
        if (files == null || files.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Restores scroll only after a real directory change; for example, returning from a
            // subfolder to a parent with a saved row 12 selects row 12.
            if (navigator.getCurrent() != null && !navigator.getCurrent().equals(lastDirectory)) {
                restoreScrollPosition();
            }
        }
        // Updated even for an empty listing, so the next non-empty result for the same folder does
        // not count as a directory change.
        lastDirectory = navigator.getCurrent();
    }

    /**
     * cancel(true) keeps onPostExecute from running. cancelLoading fires the task's
     * CancellationSignal, which doInBackground checks and passes on to the listing call.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancelLoading();
            loadTask = null;
        }
    }

    private void cancelPreloadTask() {
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask.cancelLoading();
            preloadTask = null;
        }
    }

    /**
     * On the very first directory, rememberDirectory sets lastDirectory to it, so that first
     * listing skips the scroll restore.
     */
    private void onDirectoryChanged() {
        rememberDirectory();
        startPreloadTask();
    }

    /**
     * Runs only through the delayed refresh. It replaces loadTask but leaves any running
     * preloadTask alone.
     */
    private void loadCurrentDirectory() {
        if (navigator.getCurrent() == null) {
            return;
        }

        cancelLoadTask();
        loadTask = new LoadFileTask(context, this);
        loadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, navigator.getCurrent());
    }

    /**
     * Deletes the entry whose key equals the current directory, comparing each key with equals and
     * stopping after the first match.
     */
    private void removeScrollPosition() {
        Iterator<Map.Entry<CropParams, Integer>> iterator = scrollPositions.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<CropParams, Integer> entry = iterator.next();
            CropParams directory = entry.getKey();
            if (directory.equals(navigator.getCurrent())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * A brief fade from 0.8 to full alpha over 80 ms. fillAfter keeps the view at full alpha once
     * the animation ends.
     */
    private void playFadeAnimation() {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 1f);
        alphaAnimation.setDuration(80);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        animatedView.startAnimation(alphaAnimation);
    }

    /**
     * Needs listView, so bindViews must have run first.
     */
    public void createAdapter() {
        adapter = new DirectoryAdapter(context, new ModeController(), mode);

        listView.setAdapter(adapter);
    }

    public void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.directory_list_view);
        animatedView = (ViewGroup) view.findViewById(R.id.directory_structure_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
    }

    public void onFileChanged(SortOrder sortOrder) {
        adapter.setSortOrder(sortOrder);
    }

    /**
     * Sets lastDirectory only while it is still null; later updates happen in showFiles.
     */
    public void rememberDirectory() {
        if (lastDirectory == null && navigator.getCurrent() != null) {
            lastDirectory = navigator.getCurrent();
        }
    }

    /**
     * Called before opening a subfolder, so the parent's row is ready for restoreScrollPosition
     * when the parent is shown again.
     */
    public void saveScrollPosition() {
        if (navigator.getCurrent() != null) {
            scrollPositions.put(navigator.getCurrent(), listView.getFirstVisiblePosition());
        }
    }

    /**
     * A saved row is used once and then removed, so a second later visit without a new save starts
     * at row 0.
     */
    public void restoreScrollPosition() {
        if (navigator.getCurrent() == null) {
            return;
        }
        if (shouldRestoreScroll && scrollPositions.containsKey(navigator.getCurrent())) {
            listView.setSelection(scrollPositions.get(navigator.getCurrent()));
            removeScrollPosition();
        } else {
            listView.setSelection(0);
            shouldRestoreScroll = true;
        }
    }

    /**
     * Cancels both tasks and any pending delayed refresh, then stops the spinner; used when the
     * view is torn down.
     */
    public void cancelAll() {
        cancelLoadTask();
        cancelPreloadTask();
        mainHandler.removeCallbacks(refreshRunnable);
        refreshLayout.setRefreshing(false);
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Debounces refreshes: each call restarts the 400 ms wait, so three calls 100 ms apart produce
     * one load about 400 ms after the last call.
     */
    public void scheduleRefreshDelayed() {
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, 400);
    }

    /**
     * A new listing supersedes any pending or running delayed refresh, so that refresh is dropped.
     */
    public void startPreloadTask() {
        if (navigator.getCurrent() == null) {
            return;
        }

        cancelPreloadTask();
        // loadTask is cancelled as well, so an older refresh result cannot replace the new
        // listing.
        cancelLoadTask();
        mainHandler.removeCallbacks(refreshRunnable);
        preloadTask = new LoadFileTask(context, this);
        preloadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, navigator.getCurrent());
    }

    public void bindListeners() {
        // DirectoryChangeListener forwards changes only while this controller is still reachable.
        navigator.addListener(new DirectoryChangeListener(this));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before the reload so that scroll is not restored from a saved row
                // afterwards.
                shouldRestoreScroll = false;
                startPreloadTask();
            }
        });

        listView.setOnItemClickListener(new DirectoryItemClickListener());
        listView.setRecyclerListener(recyclerListener);
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists one directory off the main thread and hands the result to the controller if the
     * controller still exists.
     */
    private static class LoadFileTask extends AsyncTask<CropParams, Void, ArrayList<FileItem>> {

        /**
         * A weak reference, so a task that outlives the controller does not keep it alive; its
         * result is then dropped.
         */
        private final WeakReference<PickDirectoryController> controllerRef;
        private final Context context;
        private CancellationSignal cancellationSignal = new CancellationSignal();

        public LoadFileTask(Context context, PickDirectoryController controller) {
            this.context = context;
            this.controllerRef = new WeakReference<PickDirectoryController>(controller);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(CropParams... params) {
            // Starts empty, so a task cancelled before it runs, or a null directory, yields an
            // empty list rather than null.
            ArrayList<FileItem> sortedFiles = new ArrayList<>();
            Logger.logInfo("PickDirectoryShow-LoadFileTask doInBackground start mContext = " + context);
            if (!cancellationSignal.isCanceled()) {
                boolean showHidden = SharePreferenceUtil.isShowHiddenFiles(context);
                // A directory with a file-system path is listed directly; without one, its
                // children are queried from the documents provider using the authority and
                // document id.
                if (params[0] != null && !TextUtils.isEmpty(params[0].path)) {
                    sortedFiles = FileOperations.listFiles(context, params[0].path,
                            showHidden, cancellationSignal);
                } else if (params[0] != null) {
                    // no file system path: list the children through the documents provider
                    Uri decodedUri =
                            DocumentsContract.buildChildDocumentsUri(params[0].authority, params[0].documentId);
                    sortedFiles = FileOperations.listFilesFromProvider(context,
                            decodedUri, showHidden, cancellationSignal);
                }
            }
            return sortedFiles;
        }

        public void cancelLoading() {
            cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> files) {
            // Runs on the main thread; the list is shown only if the controller has not been
            // collected.
            PickDirectoryController show = controllerRef.get();
            Logger.logInfo("PickDirectoryShow-LoadFileTask onPostExecute show = " + show + " files size = " + files.size());
            if (show != null) {
                show.showFiles(files);
            }
        }

    }

    /**
     * Forwards history changes to the controller through the weak referent, ignoring them once the
     * controller is gone.
     */
    private static class DirectoryChangeListener
            extends DirectoryHistory.WeakDirectoryListener<PickDirectoryController> {

        public DirectoryChangeListener(PickDirectoryController referent) {
            super(referent);
        }

        @Override
        public void onDirectoryChanged(CropParams directory) {
            if (isReferentAlive()) {
                getReferent().onDirectoryChanged();
            }
        }
    }

    /**
     * A folder tap navigates into that folder; a file tap either opens the file or returns it as
     * the pick result.
     */
    private class DirectoryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem selectedItem = (FileItem) parent.getAdapter().getItem(position);
            if (selectedItem.isDirectory()) {
                if (navigator.getCurrent() != null) {
                    // The parent's row is saved before switching, so returning to the parent
                    // restores it.
                    saveScrollPosition();
                    CropParams currentDir = navigator.getCurrent();
                    // The child keeps the current directory's authority and takes the item's
                    // document id, path and name; its parent link points back to the current
                    // directory.
                    CropParams newDir = new CropParams(navigator.getCurrent().authority,
                            selectedItem.documentId, selectedItem.path, selectedItem.name);
                    newDir.displayPath = selectedItem.displayPath;
                    newDir.parent = currentDir;
                    navigator.setCurrent(newDir);
                    // The list is emptied at once so the old folder's rows are not shown while the
                    // new listing loads.
                    adapter.setFiles(new ArrayList<FileItem>());
                    adapter.notifyDataSetChanged();
                }
            } else {
                // In Down mode the file is opened. In any other mode, only files matching the
                // category finish the pick; other taps do nothing.
                if (mode == Category.Down) {
                    FileOpener.openFile(context, selectedItem);
                } else if (MimeUtil.matchesCategory(mode, selectedItem)) {
                    PickResultHelper.setResultAndFinish(context, selectedItem);
                }
            }
        }
    }
}
