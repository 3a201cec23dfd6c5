/*
 * Drives a folder-browsing list for picking files. A path change from the PathController, or a
 * pull-to-refresh, starts a LoadFileTask on the thread pool. That task lists either a file-system
 * path or a DocumentsContract child-documents URI, and its result reaches updateData only if the
 * controller still points at the path it loaded. Tapping a folder saves the list's first visible
 * row in mHistory, then sets a new path whose parent is the current one; tapping a file passes its
 * path to the SelectController. initViews, initMoreData and setupListener must run in that order
 * first, because they create the views, adapter and listeners everything else reads.
 */
package com.ixlalor.filemanager.filedash.select;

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
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FDirectoryShow {
    private FDirectoryAdapter mAdapter;
    private ListView mListView;
    private ViewGroup mListContainer;
    private final Context mContext;
    private final PathController mPathController;
    private final SelectController mSelectController;
    private SelectFileActivity.UpdateListener mListener;
    /**
     * Maps a directory to the first visible row index saved by markPosition just before a child
     * folder was opened; moveToPosition restores that row and then removes the entry, so a saved
     * position is used at most once.
     */
    private Map<OPPath, Integer> mHistory = new HashMap<OPPath, Integer>();
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mEmptyView;
    /**
     * Two task slots: a delayed refresh and an immediate load each cancel only their own earlier
     * task, so one kind never cancels the other.
     */
    private LoadFileTask mLoadFileLaterTask;
    private LoadFileTask mLoadFileNowTask;
    /**
     * Path of the last load shown by updateData; a load for the same path leaves the scroll
     * position alone, while a different path calls moveToPosition.
     */
    private OPPath mPrePath;
    private ViewGroup mSelectAllContainer;
    /**
     * When false, moveToPosition ignores saved history and scrolls to the top; swipe-refresh
     * clears it and updateData sets it back after every load.
     */
    private boolean mCanMovePosition = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTaskLater();
        }
    };
    /**
     * When a row goes to the scrap heap, any BaseAsyncTask stored as a tag on one of its three
     * possible icon views is cancelled and the tag cleared, so the reused row no longer carries a
     * load meant for its previous item.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView iConview = (ImageView) view.findViewById(R.id.directory_file_icon);
            if (iConview != null) {
                Object tag = iConview.getTag();
                if (tag != null && tag instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) tag).cancelExcutor();
                    iConview.setTag(null);
                }
            }

            iConview = (ImageView) view.findViewById(R.id.directory_icon);
            if (iConview != null) {
                Object tag = iConview.getTag();
                if (tag != null && tag instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) tag).cancelExcutor();
                    iConview.setTag(null);
                }
            }

            iConview = (ImageView) view.findViewById(R.id.app_icon);
            if (iConview != null) {
                Object tag = iConview.getTag();
                if (tag != null && tag instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) tag).cancelExcutor();
                    iConview.setTag(null);
                }
            }
        }
    };

    /**
     * Only stores collaborators; views and the adapter are created later by initViews and
     * initMoreData.
     */
    public FDirectoryShow(Context context, PathController controller, SelectController select,
            SelectFileActivity.UpdateListener listener) {
        mContext = context;
        mListener = listener;
        mPathController = controller;
        mSelectController = select;
    }

    public void initViews(View parent) {
        mListView = (ListView) parent.findViewById(R.id.directory_list_view);
        mListContainer = (ViewGroup) parent.findViewById(R.id.directory_structure_view);
        mSwipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = (TextView) parent.findViewById(R.id.empty_view);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
    }

    public void initMoreData() {
        mAdapter = new FDirectoryAdapter(mContext, mSelectController);
        mListView.setAdapter(mAdapter);
    }

    public void setupListener() {
        // MyPathChangedListener forwards path changes to onChangedPath only while isActive()
        // holds.
        mPathController.addListener(new MyPathChangedListener(this));
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared so the next moveToPosition goes to the top instead of a saved position;
                // updateData sets it back to true once the load is shown.
                mCanMovePosition = false;
                refreshTaskNow();
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecycleListener);
        mSelectController.addListener(new MySelectListener(this));
    }

    public void onSelectChanged() {
        mAdapter.updateSelectByGlobal();
    }

    public void onPause() {
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Cancels both load slots and any queued delayed refresh, so no load or runnable started here
     * calls back after teardown.
     */
    public void onDestroy() {
        cancelLaterTask();
        cancelNowTask();
        mHandler.removeCallbacks(mRefreshRunnable);
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * An 80 ms fade from 80% to full opacity over the whole list container after each update;
     * setFillAfter keeps the final alpha.
     */
    private void startAnimation() {
        Animation animation = new AlphaAnimation(0.8F, 1.0F);
        animation.setDuration(80L);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        mListContainer.startAnimation(animation);
    }

    /**
     * Debounces refresh requests: each call drops the pending runnable and restarts a 400 ms
     * delay, so a burst of calls ends in a single refreshTaskLater.
     */
    public void refreshLater() {
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, 400);
    }

    /**
     * Starts an immediate load of the current path after cancelling the previous immediate load;
     * does nothing while no path is set.
     */
    public void refreshTaskNow() {
        if (mPathController.getPath() != null) {
            cancelNowTask();
            mLoadFileNowTask = new LoadFileTask(mContext, this);
            mLoadFileNowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new OPPath[]
                    {
                        mPathController.getPath()
                    });
        }
    }

    private void refreshTaskLater() {
        if (mPathController.getPath() != null) {
            cancelLaterTask();
            mLoadFileLaterTask = new LoadFileTask(mContext, this);
            mLoadFileLaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new OPPath[]
                    {
                        mPathController.getPath()
                    });
        }
    }

    private void cancelLaterTask() {
        if (mLoadFileLaterTask != null) {
            // cancel(true) cancels the AsyncTask, so onPostExecute will not run; cancelExcutor
            // also fires the CancellationSignal handed to the FileUtil listing calls.
            mLoadFileLaterTask.cancel(true);
            mLoadFileLaterTask.cancelExcutor();
            mLoadFileLaterTask = null;
        }
    }

    private void cancelNowTask() {
        if (mLoadFileNowTask != null) {
            mLoadFileNowTask.cancel(true);
            mLoadFileNowTask.cancelExcutor();
            mLoadFileNowTask = null;
        }
    }

    /**
     * On the very first path, initPrePath sets mPrePath to that path, so updateData sees no change
     * and does not move the list; later changes compare against the previous path.
     */
    private void onChangedPath() {
        initPrePath();
        refreshTaskNow();
    }

    /**
     * Reached only from LoadFileTask.onPostExecute for the still-current path. A null or empty
     * result shows the empty view; otherwise the saved row is restored only when the path differs
     * from the last one shown.
     */
    private void updateData(ArrayList<OPFile> files) {
        mSwipeLayout.setRefreshing(false);
        mAdapter.updateData(files);
        startAnimation();
        if (files == null || files.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            mEmptyView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();

            if (mPathController.getPath() != null
                    && !mPathController.getPath().equals(mPrePath)) {
                moveToPosition();
            }
        }
        // Reset after any moveToPosition call, so the swipe-refresh override lasts for exactly one
        // displayed load.
        mCanMovePosition = true;
        mPrePath = mPathController.getPath();
    }

    private void updateSelectView() {
        if (mListener != null) {
            mListener.onUpdate();
        }
    }

    /** Move to the specified position */
    public void moveToPosition() {
        if (mPathController.getPath() != null) {
            if (mCanMovePosition && mHistory.containsKey(mPathController.getPath())) {
                // Example: if the first visible row was 12 when a child of this folder was opened,
                // coming back selects row 12 and then drops that entry.
                mListView.setSelection(mHistory.get(mPathController.getPath()));
                removeHistoryData();
            } else {
                // No saved row, or a swipe-refresh override: go to the top and re-arm
                // saved-position restoring.
                mListView.setSelection(0);
                mCanMovePosition = true;
            }
        }
    }

    /** Will delete the old path history */
    private void removeHistoryData() {
        // Removes the single entry equal to the current path; stopping at the first match is
        // enough since map keys are unique.
        Iterator<Map.Entry<OPPath, Integer>> itTemp = mHistory.entrySet().iterator();
        while (itTemp.hasNext()) {
            Map.Entry<OPPath, Integer> location = itTemp.next();
            OPPath key = location.getKey();
            if (key.equals(mPathController.getPath())) {
                itTemp.remove();
                break;
            }
        }
    }

    /** Mark the Current position */
    public void markPosition() {
        if (mPathController.getPath() != null) {
            // Stores a row index only, so on restore the row lands at the top without its partial
            // pixel offset.
            mHistory.put(mPathController.getPath(), mListView.getFirstVisiblePosition());
        }
    }

    /** Initialization Prepath */
    public void initPrePath() {
        // Sets mPrePath only once, for the first known path; after that updateData keeps it
        // current.
        if (mPrePath == null) {
            if (mPathController.getPath() != null) {
                mPrePath = mPathController.getPath();
            }
        }
    }

    /**
     * Lists one directory off the main thread, holding its owner weakly and remembering which path
     * it was started for.
     */
    private static class LoadFileTask extends AsyncTask<OPPath, Void, ArrayList<OPFile>> {
        private final WeakReference<FDirectoryShow> mReference;
        private final Context mContext;
        /**
         * Each task owns a fresh signal, so cancelling one task never affects a newer one.
         */
        private CancellationSignal mCancellationSignal = new CancellationSignal();
        private OPPath mPath;

        public LoadFileTask(Context ctx, FDirectoryShow own) {
            mContext = ctx;
            mReference = new WeakReference<FDirectoryShow>(own);
        }

        public void cancelExcutor() {
            mCancellationSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(OPPath... params) {
            ArrayList<OPFile> files = new ArrayList<OPFile>();
            // Kept so onPostExecute can compare it with the controller's current path.
            mPath = params[0];
            // If cancelled before listing starts, the empty list created above is returned.
            if (!mCancellationSignal.isCanceled()) {
                final boolean showHidden = SharePreferenceUtil
                        .isShowHiddenFiles(mContext);
                // A non-empty file-system path is listed directly; otherwise the path is treated
                // as a document and its children are queried by authority and document id.
                if (params[0] != null && !TextUtils.isEmpty(params[0].mPath)) {
                    files = FileUtil.listFileByDir(mContext, params[0].mPath, showHidden,
                            mCancellationSignal);
                } else if (params[0] != null) {
                    Uri childUri = DocumentsContract.buildChildDocumentsUri(
                            params[0].mAuthority,
                            params[0].mDocumentId);
                    files = FileUtil.queryDocument(mContext, childUri, showHidden,
                            mCancellationSignal);
                }
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<OPFile> result) {
            // Drops the result if the owner is gone or the path has changed since the task
            // started; for example, a slow load of folder A finishing after folder B was opened is
            // ignored.
            FDirectoryShow mOwn = mReference.get();
            if (mOwn != null && mPath != null && mPath.equals(mOwn.mPathController.getPath())) {
                mOwn.updateData(result);
            }
        }
    }

    private static class MySelectListener extends SelectController.SelectListenerBase<FDirectoryShow> {
        public MySelectListener(FDirectoryShow own) {
            super(own);
        }

        @Override
        public void onChanged() {
            if (isActive()) {
                getOwner().onSelectChanged();
            }
        }

    }

    private static class MyPathChangedListener extends PathController.PathListenerBase<FDirectoryShow> {
        public MyPathChangedListener(FDirectoryShow own) {
            super(own);
        }

        @Override
        public void changedDirPath(OPPath newPath) {
            if (isActive()) {
                getOwner().onChangedPath();
            }
        }

    }

    /**
     * Non-static so it can reach the controllers, adapter and history of the enclosing instance.
     */
    private class FileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            OPFile file = (OPFile) adapter.getItem(position);
            if (file.isFolder()) {
                if (mPathController.getPath() != null) {
                    // Runs before setPath so the row is saved under the folder being left.
                    markPosition();
                    final OPPath parentPath = mPathController.getPath();
                    // The child path keeps the current authority and takes document id, path, name
                    // and flag from the tapped item, with the current path recorded as its parent.
                    OPPath nextPath = new OPPath(mPathController.getPath().mAuthority,
                            file.mDocumentId, file.mPath, file.mName);
                    nextPath.mFlag = file.mFlag;
                    nextPath.mParent = parentPath;
                    mPathController.setPath(nextPath);
                    // Empties the list at once so the old folder's rows are not shown while the
                    // new folder loads.
                    mAdapter.updateData(new ArrayList<OPFile>());
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // The adapter then re-reads the global selection, and the activity's listener is
                // told to refresh its selection views.
                mSelectController.selectFile(file.mPath);
                mAdapter.updateSelectByGlobal();
                updateSelectView();
            }
        }
    }
}
