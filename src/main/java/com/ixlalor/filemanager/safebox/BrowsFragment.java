/*
 * Lists the files recorded in the safe-box content provider and lets the user open them, or select
 * them in editor mode. LoadSafeFileTask queries the provider on a pool thread, keeps only rows
 * whose stored file still exists on disk, and hands lists back through rebindView. A first load
 * publishes growing partial lists every 400 files found; a refresh, from pull-to-refresh or from
 * provider changes debounced to 300 ms, publishes only the final list. setInit must be called
 * before the view is created, because the adapter and listeners use the mode controller,
 * action-bar listener and callback it stores.
 */
package com.ixlalor.filemanager.safebox;

import static com.ixlalor.filemanager.safebox.database.SafeContanse.CONTENT_URI;
import static com.ixlalor.filemanager.safebox.database.SafeContanse.sQueryProject;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.MediaObserver.OnChangeListener;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.ModeController.Mode;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.safebox.SafeBoxActivity.Callback;
import com.ixlalor.filemanager.safebox.database.SafeFile;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;
import com.ixlalor.filemanager.utils.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BrowsFragment extends Fragment {

    private ListView mListView;
    private SafeFileAdapter mAdapter;
    private ModeController mModeController;
    private LoadSafeFileTask mLoadTask = null;
    private ContentObserver mFileObserver;
    private UpdateActionBarListener mUpdateActionBarListener;
    private ViewGroup mEmptyViwe;
    private SwipeRefreshLayout mSwipeLayout;
    private SafeBoxActivity.Callback mCallback;
    /**
     * Bound to the looper of the thread that builds the fragment; the debounced refresh runs on
     * it.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private final Runnable mRefreshRunable = new Runnable() {

        @Override
        public void run() {
            // A refresh load publishes no partial lists, only the finished one.
            initData(true);
        }
    };
    /**
     * When a row scrolls off screen, any icon task stored in its image tag is cancelled and the
     * tag cleared, so a reused row does not get an icon meant for an earlier file.
     */
    private final RecyclerListener mRecycleListener = new RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
            if (imageView != null) {
                Object object = imageView.getTag();
                if (object != null && object instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) object).cancelExcutor();
                    imageView.setTag(null);
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.la_safebox_browse_fragment, null);
        initViews(parent);
        initData(false);
        registerObserver();
        return parent;
    }

    private void registerObserver() {
        mFileObserver = new MediaObserver(new Handler(Looper.getMainLooper()), new OnChangeListener() {

            @Override
            public void onChange() {
                mHandler.removeCallbacks(mRefreshRunable);
                // Debounce: each change drops the waiting refresh and reposts it 300 ms later, so
                // a burst of provider changes causes one reload.
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });
        if (getActivity() != null) {
            // notifyForDescendants is true, so a change on any URI under CONTENT_URI triggers the
            // refresh. Registration is skipped when the fragment has no activity.
            getActivity().getContentResolver().registerContentObserver(CONTENT_URI, true, mFileObserver);
        }
    }

    @Override
    public void onDestroyView() {
        unregisterObserver();
        super.onDestroyView();
    }

    private void unregisterObserver() {
        if (mFileObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFileObserver);
        }
    }

    private void initData(boolean isRefresh) {
        // Only one load runs at a time: the previous task is cancelled both as a task and through
        // its query's cancellation signal.
        cancelLoad();
        mLoadTask = new LoadSafeFileTask(this, isRefresh);
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        if (mLoadTask != null) {
            mLoadTask.cancelExcuter();
        }
        // The reference is dropped whether or not there was a task to cancel.
        mLoadTask = null;
    }

    public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    private void rebindView(ArrayList<OPFile> opFiles) {
        // Used for both partial and final lists. Each call replaces the adapter's whole data set
        // and stops the swipe spinner.
        mSwipeLayout.setRefreshing(false);
        if (opFiles.isEmpty()) {
            // An empty result gives the adapter a fresh empty list and shows the empty view in
            // place of the list.
            mAdapter.updateData(new ArrayList<OPFile>());
            mEmptyViwe.setVisibility(View.VISIBLE);
        } else {
            mEmptyViwe.setVisibility(View.GONE);
            mAdapter.updateData(opFiles);
        }
    }

    private void initViews(View parent) {
        mListView = (ListView) parent.findViewById(R.id.safe_list);
        mEmptyViwe = (ViewGroup) parent.findViewById(R.id.empty_view);

        mSwipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initData(true);

            }
        });
        // The adapter takes mModeController, which is null unless setInit ran before the view was
        // created.
        mAdapter = new SafeFileAdapter(getActivity(), mModeController);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setOnItemLongClickListener(new FileItemLongClickListener());
        mListView.setRecyclerListener(mRecycleListener);
    }

    private void entryEditorMode(OPFile file) {
        mModeController.setMode(Mode.Editor);
        // The shared selection cache is cleared so that the long-pressed file starts as the only
        // selection.
        SelectFilesCache.getInstance().clearFiles();
        mAdapter.selectFile(file);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    private void updateActionbar() {
        // The menu is updated first, then the title shows the selected count and the toggle shows
        // whether all files are selected.
        mUpdateActionBarListener.updateMenu();
        mUpdateActionBarListener.updateTitle(mAdapter.getSelectFiles().size());
        if (mAdapter.isSelectAll()) {
            mUpdateActionBarListener.updateSelect(true);
        } else {
            mUpdateActionBarListener.updateSelect(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the swipe spinner so it is not left running when the screen returns.
        mSwipeLayout.setRefreshing(false);
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            OPFile file = (OPFile) adapter.getItem(position);
            if (mModeController.getMode() != Mode.Editor) {
                // The activity is told through the callback that a view intent is being started,
                // before the file is opened.
                if (mCallback != null) {
                    mCallback.setViewIntent(true);
                }
                IntentsActionPolicy.openFile(getActivity(), file);
            } else {
                // In editor mode the tap goes to the adapter's selection, the mode is updated, and
                // the list and action bar are redrawn.
                mAdapter.selectFile(file);
                mAdapter.updateMode();
                mAdapter.notifyDataSetChanged();
                updateActionbar();
            }
        }

    }

    private class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press enters editor mode only from normal mode; returning true consumes the
            // event in every mode.
            if (mModeController.getMode() == Mode.Normal) {
                Adapter adapter = parent.getAdapter();
                OPFile file = (OPFile) adapter.getItem(position);
                entryEditorMode(file);
            }
            return true;
        }

    }

    /**
     * Must be called before onCreateView, since initViews and the listeners read these fields.
     */
    public void setInit(ModeController mode, UpdateActionBarListener listener, Callback callback) {
        mModeController = mode;
        mUpdateActionBarListener = listener;
        mCallback = callback;
    }

    public boolean isSelectAll() {
        return mAdapter.isSelectAll();
    }

    public void selectAll() {
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    private static class LoadSafeFileTask extends AsyncTask<Void, ArrayList<OPFile>, ArrayList<OPFile>> {

        /**
         * Held weakly so a task that outlives the fragment does not keep it in memory; if the
         * fragment is gone, nothing is loaded or delivered.
         */
        private final WeakReference<BrowsFragment> mReference;
        private final boolean mRefresh;
        /**
         * Passed to the provider query, so cancelExcuter can abort the query itself and not only
         * the task.
         */
        private final CancellationSignal mSignal = new CancellationSignal();
        /**
         * Batch size for partial results on the first load.
         */
        private static final int MAX_SIZE = 400;

        public LoadSafeFileTask(BrowsFragment fragment, boolean refresh) {
            mReference = new WeakReference<BrowsFragment>(fragment);
            mRefresh = refresh;
        }

        public void cancelExcuter() {
            // cancel(true) interrupts the worker thread, and once a task is cancelled AsyncTask
            // skips onPostExecute.
            cancel(true);
            mSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(Void... params) {
            BrowsFragment fragment = mReference.get();
            ArrayList<OPFile> opFiles = new ArrayList<OPFile>();
            if (fragment != null) {
                Context context = fragment.getActivity();
                Cursor cursor = null;
                // Any failure of the query is logged, and the result is whatever was collected
                // so far, possibly empty. The cursor is always closed.
                try {
                    // Rows come back newest first, ordered by _id descending.
                    cursor = context.getContentResolver().query(CONTENT_URI, sQueryProject, null, null, " _id DESC ", mSignal);
                    if (cursor != null && cursor.getCount() > 0) {
                        // Starting before the first row lets the while loop's moveToNext visit
                        // every row, including the first.
                        cursor.moveToPosition(-1);
                        // Counts down once per file found, on the first load only. After the 400th
                        // file a copy of all 400 is published and the count resets; after the
                        // 800th, all 800 are published. On a refresh the count never moves and
                        // nothing partial is published.
                        int initSize = MAX_SIZE;
                        while (cursor.moveToNext()) {
                            try {
                                SafeFile safeFile = SafeFile.formCursor(cursor);
                                // Rows whose file is no longer on disk are skipped and do not
                                // count toward a batch.
                                if (new File(safeFile.safePath).exists()) {
                                    if (!mRefresh) {
                                        --initSize;
                                    }
                                    opFiles.add(SafeFile.transeToOPFile(context, safeFile));
                                }
                                if (initSize <= 0 && !mRefresh) {
                                    initSize = MAX_SIZE;
                                    // A copy is published because the background thread keeps
                                    // adding to opFiles while the UI thread shows the published
                                    // list.
                                    ArrayList<OPFile> clone = (ArrayList<OPFile>) opFiles.clone();
                                    publishProgress(clone);
                                }
                            } catch (Exception e) {
                                // A failure on one row skips only that row; the loop goes on to
                                // the next.
                                e.printStackTrace();
                                LogUtil.printLog("e = " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.printLog("e = " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return opFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<OPFile> result) {
            BrowsFragment fragment = mReference.get();
            if (fragment != null) {
                // The final list replaces whatever partial list was shown last.
                fragment.rebindView(result);
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<OPFile>... values) {
            BrowsFragment fragment = mReference.get();
            if (fragment != null) {
                // Each partial list is shown as soon as it arrives on the UI thread, so a large
                // safe box fills in progressively.
                fragment.rebindView(values[0]);
            }
        }

    }

}
