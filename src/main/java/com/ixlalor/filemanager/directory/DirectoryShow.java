/*
 * Shows the contents of the current path in a list and keeps it in step with a PathController. A
 * path change or pull-to-refresh starts a LoadFileTask on the thread pool, which lists either a
 * file-system directory or a DocumentsContract folder. Its result comes back through updateData,
 * which fills the adapter, toggles the empty view and restores the row saved in mHistory for that
 * path. Clicks open folders by setting a child OPPath on the controller, or open files; a long
 * click switches the ModeController to Editor mode, where clicks feed the selection and the action
 * bar count. initViews must run before initMoreData and setupMoreListener, since both use the
 * views it finds.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class DirectoryShow {

    private final Context mContext;
    private final Handler mHandler;
    private final PathController mPathController;
    private final ModeController mModeController;
    private final UpdateActionBarListener mUpdateActionBarListener;

    private ListView mListView;
    private ViewGroup mListContainer;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mEmptyView;
    private DirectoryAdapter mAdapter;

    /**
     * Path whose listing was last shown; updateData only scrolls when the current path differs
     * from it, so a refresh of the same folder keeps its scroll position.
     */
    private OPPath mPrePath;
    /**
     * First visible row saved per path by markPosition; moveToPosition removes the entry once it
     * has scrolled to it, so each saved row is restored at most once.
     */
    private Map<OPPath, Integer> mHistory = new HashMap<OPPath, Integer>();
    /**
     * Pull-to-refresh clears this. The next load result then goes to row 0 instead of the saved
     * row, if it scrolls at all, and sets it back to true.
     */
    private boolean mCanMovePosition = true;
    /**
     * Delayed and immediate loads have separate slots, so each only cancels its own predecessor;
     * a path change also cancels the delayed one, so an older folder's load can't replace the new one.
     */
    private LoadFileTask mLoadFileLaterTask;
    private LoadFileTask mLoadFileNowTask;
    /**
     * When false, refreshTaskLater does nothing, so refreshes scheduled through refreshLater are
     * dropped; refreshTaskNow ignores this flag.
     */
    private boolean mLoadEnable = true;

    public DirectoryShow(Context context, Handler handler, PathController pathController,
            ModeController modeController, UpdateActionBarListener updateActionBarListener) {
        mContext = context;
        mHandler = handler;
        mPathController = pathController;
        mModeController = modeController;
        mUpdateActionBarListener = updateActionBarListener;
    }

    /**
     * Finds the views used by the rest of the class; every later method that touches the list,
     * progress bar, swipe layout or empty view depends on this having run.
     */
    public void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.directory_list_view);
        mListContainer = (ViewGroup) view.findViewById(R.id.directory_structure_view);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.load_progress_bar);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
    }

    public void initMoreData() {
        // The adapter starts with null data; the first LoadFileTask result fills it through
        // updateData.
        mAdapter = new DirectoryAdapter(mContext, mModeController, null);
        mListView.setAdapter(mAdapter);
    }


    public void setupListener() {
        mPathController.addListener(new MyPathChangedListener(this));
    }

    public void setupMoreListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCanMovePosition = false;
                // Uses the immediate slot, so it replaces only an earlier immediate load and
                // leaves a delayed one running.
                refreshTaskNow();
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setOnItemLongClickListener(new FileItemLongClickListener());
        // Cancels icon loads on rows as they are recycled, so a row reused for another file
        // doesn't keep the old load task.
        mListView.setRecyclerListener(mRecycleListener);
    }

    /**
     * Cancelling both slots and the pending runnable stops any result from reaching updateData
     * after teardown; AsyncTask does not call onPostExecute for a cancelled task.
     */
    public void onDestroy() {
        cancelLaterTask();
        cancelNowTask();
        mHandler.removeCallbacks(mRefreshRunnable);
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
    }

    public void onPause() {
        mSwipeLayout.setRefreshing(false);
    }

    /******
     * sort methods
     ******/
    public void performSortByMode(FileSortMode action) {
        mAdapter.performSortByMode(action);
    }

    /**
     * Saves the scroll row, switches to Editor mode, empties the shared selection cache, selects
     * only the long-pressed file, then refreshes the list and the action bar count.
     */
    private void entryEditorMode(OPFile data) {
        markPosition();
        mModeController.setMode(ModeController.Mode.Editor);
        clearSelectCache();
        mAdapter.selectFile(data);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    /**
     * Sends the selected count to the title and whether every item is selected to the select
     * control.
     */
    private void updateActionbar() {
        mUpdateActionBarListener.updateTitle(mAdapter.getSelectFiles().size());
        if (mAdapter.isSelectAll()) {
            mUpdateActionBarListener.updateSelect(true);
        } else {
            mUpdateActionBarListener.updateSelect(false);
        }
    }

    private class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mModeController.getMode() == ModeController.Mode.Normal) {
                // In Normal mode, editing starts outside a folder with an empty mPath, or inside
                // one only when the path stack holds more than one entry; with a one-entry stack
                // the long press is ignored.
                if (!inGoogleYun() || (inGoogleYun() && hasMoreOneStack())) {
                    Adapter adapter = parent.getAdapter();
                    OPFile data = (OPFile) adapter.getItem(position);
                    entryEditorMode(data);
                }
            }
            // Returns true even when editing was not entered, so the long press is always consumed
            // and no click follows it.
            return true;
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Adapter adapter = parent.getAdapter();
            OPFile data = (OPFile) adapter.getItem(position);
            if (mModeController.getMode() != ModeController.Mode.Editor) {
                if (data.isFolder()) {
                    if (mPathController.getPath() != null) {
                        // The progress bar stays visible until updateData hides it; the current
                        // row is saved so coming back to this folder can restore it.
                        mProgressBar.setVisibility(View.VISIBLE);
                        markPosition();

                        OPPath parentPath = mPathController.getPath();
                        // The child keeps the parent's authority and links to it through mParent;
                        // setPath notifies listeners, and onChangedPath then starts the load.
                        final OPPath p = new OPPath(mPathController.getPath().mAuthority,
                                data.mDocumentId, data.mPath, data.mName);
                        p.mParent = parentPath;
                        p.mFlag = data.mFlag;
                        mPathController.setPath(p);
                        mUpdateActionBarListener.updateMenu();

                        // Empties the list at once so the old folder's rows are neither shown nor
                        // clickable while the new one loads.
                        mAdapter.updateData(new ArrayList<OPFile>());
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Files open only in Normal mode; in any other mode besides Editor a file
                    // click does nothing.
                    if (mModeController.getMode() == ModeController.Mode.Normal) {
                        IntentsActionPolicy.openFile(mContext, data);
                    }
                }
            } else {
                if (mModeController.getMode() == ModeController.Mode.Editor) {
                    // In Editor mode the clicked file goes to the adapter's selection, then the
                    // mode, list and selected count are refreshed.
                    mAdapter.selectFile(data);
                    mAdapter.updateMode();
                    mAdapter.notifyDataSetChanged();
                    updateActionbar();
                }
            }
        }
    }

    /**
     * Fades the list container from 0.8 to full opacity over 80 ms with an accelerating curve and
     * keeps the final state.
     */
    private void startAnimation() {
        Animation fadeIn = new AlphaAnimation(0.8f, 1.0f);
        fadeIn.setDuration(80);
        fadeIn.setFillAfter(true);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        mListContainer.startAnimation(fadeIn);
    }

    private void clearSelectCache() {
        SelectFilesCache.getInstance().clearFiles();
    }

    /**
     * Lists one path's children off the main thread. It holds its owner weakly so a pending load
     * doesn't keep it alive, and passes its CancellationSignal to the listing calls so
     * cancelExcutor can stop a listing already under way.
     */
    private static class LoadFileTask extends AsyncTask<OPPath, Void, ArrayList<OPFile>> {

        private CancellationSignal mCancellationSignal = new CancellationSignal();

        private final WeakReference<DirectoryShow> mReference;
        private final Context mContext;

        public LoadFileTask(Context context, DirectoryShow reference) {
            mContext = context;
            mReference = new WeakReference<DirectoryShow>(reference);
        }

        public void cancelExcutor() {
            mCancellationSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(OPPath... path) {
            ArrayList<OPFile> list = new ArrayList<OPFile>();
            // A task cancelled before it starts returns an empty list without listing anything.
            if (!mCancellationSignal.isCanceled()) {
                boolean isShowHidden = SharePreferenceUtil.isShowHiddenFiles(mContext);
                // A non-empty mPath is listed as a file-system directory; an empty one is listed
                // through DocumentsContract from the authority and document id; a null path yields
                // an empty list.
                if (path[0] != null && !TextUtils.isEmpty(path[0].mPath)) {
                    list = FileUtil.listFileByDir(mContext, path[0].mPath, isShowHidden,
                            mCancellationSignal);
                } else if (path[0] != null) {
                    Uri uri = DocumentsContract
                            .buildChildDocumentsUri(path[0].mAuthority, path[0].mDocumentId);
                    list = FileUtil
                            .queryDocument(mContext, uri, isShowHidden, mCancellationSignal);
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<OPFile> list) {
            // Delivers only if the owner still exists.
            DirectoryShow showRef = mReference.get();
            if (showRef != null) {
                showRef.updateData(list);
            }
        }
    }

    /**
     * Debounces refreshes: each call replaces the pending runnable, so a burst of calls starts a
     * single load 400 ms after the last one.
     */
    public void refreshLater() {
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, 400);
    }

    /**
     * Does nothing without a current path; otherwise replaces any running immediate load with one
     * for the current path.
     */
    public void refreshTaskNow() {
        if (mPathController.getPath() != null) {
            cancelNowTask();
            mLoadFileNowTask = new LoadFileTask(mContext, this);
            mLoadFileNowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mPathController.getPath());
        }

    }

    /**
     * Runs from mRefreshRunnable and is skipped entirely while loading is disabled.
     */
    private void refreshTaskLater() {
        if (mLoadEnable && mPathController.getPath() != null) {
            cancelLaterTask();
            mLoadFileLaterTask = new LoadFileTask(mContext, this);
            mLoadFileLaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mPathController.getPath());
        }
    }

    /**
     * cancel() keeps onPostExecute from running and cancelExcutor signals the listing to stop;
     * clearing the field makes a second call a no-op.
     */
    private void cancelLaterTask() {
        if (mLoadFileLaterTask != null) {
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

    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTaskLater();
        }
    };

    private static class MyPathChangedListener
            extends PathController.PathListenerBase<DirectoryShow> {

        public MyPathChangedListener(DirectoryShow owner) {
            super(owner);
        }

        @Override
        public void changedDirPath(OPPath newPath) {
            if (isActive()) {
                getOwner().onChangedPath();
            }
        }
    }

    /**
     * initPrePath sets mPrePath only for the first path, so the first listing isn't scrolled; then
     * any delayed load is dropped and an immediate load for the new path starts.
     */
    private void onChangedPath() {
        initPrePath();
        cancelLaterTask();
        refreshTaskNow();
    }

    /**
     * Runs on the main thread with a finished listing. It hides both loading indicators, shows the
     * empty view for a null or empty list, and for a non-empty list scrolls only when the path
     * differs from mPrePath. Example: going from a folder to a different path runs moveToPosition,
     * while a pull-to-refresh of the same folder leaves the scroll alone.
     */
    private void updateData(ArrayList<OPFile> list) {
        mProgressBar.setVisibility(View.GONE);
        mSwipeLayout.setRefreshing(false);
        mAdapter.updateData(list);
        if (list == null || list.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();

        } else {
            mEmptyView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            if (mPathController.getPath() != null && !mPathController.getPath()
                    .equals(mPrePath)) {
                moveToPosition();
            }
        }
        // Recorded after the comparison so the next result can tell a refresh from a path change;
        // mCanMovePosition is reset even when no scroll happened.
        mPrePath = mPathController.getPath();
        mCanMovePosition = true;
    }

    /**
     * True when the path stack holds more than one path.
     */
    public boolean hasMoreOneStack() {
        LinkedList<OPPath> stack = mPathController.getPathStack();
        if (stack.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when a current path exists and its mPath is empty, the case LoadFileTask lists through
     * DocumentsContract.
     */
    public boolean inGoogleYun() {
        OPPath path = mPathController.getPath();
        if (path != null && TextUtils.isEmpty(path.mPath)) {
            return true;
        }
        return false;
    }

    public void updateDirectoryView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the saved row for the current path and drops that entry, unless mCanMovePosition is
     * false or nothing was saved, in which case it goes to row 0.
     */
    public void moveToPosition() {
        if (mPathController.getPath() != null) {
            if (mCanMovePosition && mHistory.containsKey(mPathController.getPath())) {
                mListView.setSelection(mHistory.get(mPathController.getPath()));
                removeHistoryData();
            } else {
                mListView.setSelection(0);
                mCanMovePosition = true;
            }
        }
    }

    /**
     * Removes the first history entry whose key equals the current path.
     */
    private void removeHistoryData() {
        Iterator iterator = mHistory.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<OPPath, Integer> entry = (Map.Entry) iterator.next();
            OPPath p = entry.getKey();
            if (p.equals(mPathController.getPath())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Stores the first visible row for the current path, overwriting any earlier value; does
     * nothing without a path.
     */
    public void markPosition() {
        if (mPathController.getPath() != null) {
            mHistory.put(mPathController.getPath(), mListView.getFirstVisiblePosition());
        }
    }

    /**
     * After the adapter updates its data for the named entry, hides the empty view if rows now
     * exist and scrolls to the item with that name.
     */
    public void refreshCache(String name) {
        mAdapter.refreshCache(name);
        if (mAdapter.getAdapterData() != null && mAdapter.getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        }
        mListView.setSelection(getPosition(name));
    }

    /**
     * Linear search by display name, not full path: returns the index of the first match, the list
     * size when nothing matches (5 for a five-item list), and 0 for a null name.
     */
    private int getPosition(String path) {
        if (path != null) {
            int position = 0;
            ArrayList<OPFile> list = mAdapter.getAdapterData();
            for (OPFile data : list) {
                if (path.equals(data.mName)) {
                    return position;
                }
                position++;
            }
            return position;
        }
        return 0;
    }

    /**
     * Shows the empty view once the adapter has no rows after a deletion; it never hides it.
     */
    public void refreshDeletedCache() {
        mAdapter.refreshDeletedCache();
        if (mAdapter.getAdapterData() == null || mAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the renamed item, then saves that row as this path's history.
     */
    public void refreshReNamedCache(String newName) {
        mAdapter.refreshReNamedCache(newName);
        mListView.setSelection(getPosition(newName));
        markPosition();
    }

    /**
     * Only fills mPrePath the first time; later values come from updateData.
     */
    public void initPrePath() {
        if (mPrePath == null && mPathController.getPath() != null) {
            mPrePath = mPathController.getPath();
        }
    }

    /**
     * Selects every file through the adapter, then updates the title count and select control.
     */
    public void selectAll() {
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    public boolean isSelectAll() {
        return mAdapter.isSelectAll();
    }

    public void setLoadEnable(boolean isEnable) {
        mLoadEnable = isEnable;
    }


    /**
     * A row may carry an icon load task as the tag of any of three icon views; when the row is
     * scrapped, each such task gets cancelExcutor and its tag is cleared.
     */
    private final AbsListView.RecyclerListener mRecycleListener =
            new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(final View view) {

                    final ImageView iconView = (ImageView) view
                            .findViewById(R.id.directory_file_icon);
                    if (iconView != null) {
                        Object tag = iconView.getTag();
                        if (tag != null && tag instanceof BaseAsyncTask) {
                            ((BaseAsyncTask) tag).cancelExcutor();
                            iconView.setTag(null);
                        }
                    }

                    final ImageView folderIcon = (ImageView) view
                            .findViewById(R.id.directory_icon);
                    if (folderIcon != null) {
                        Object tag = folderIcon.getTag();
                        if (tag != null && tag instanceof BaseAsyncTask) {
                            ((BaseAsyncTask) tag).cancelExcutor();
                            folderIcon.setTag(null);
                        }
                    }


                    final ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
                    if (appIcon != null) {
                        Object tag = appIcon.getTag();
                        if (tag != null && tag instanceof BaseAsyncTask) {
                            ((BaseAsyncTask) tag).cancelExcutor();
                            appIcon.setTag(null);
                        }
                    }

                }
            };

}
