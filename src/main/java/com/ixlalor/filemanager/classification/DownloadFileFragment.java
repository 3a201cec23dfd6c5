/*
 * Shows downloaded files in a pull-to-refresh list; a LoadDownLoadTask loads them in the
 * background into FileCacheManager, and a CommonAdapter displays them. onCreateView builds the
 * views, starts a load only if the download category is not cached, wires the listeners and
 * registers media and package observers; onResume then binds whatever the cache holds, showing the
 * progress bar while it is still null. Observer events and pull gestures clear the cached category
 * and start a new load, whose listener rebinds the list from the cache. Taps open files in normal
 * mode or change the selection in editor mode, and the action bar is kept in step through
 * UpdateActionBarListener.
 */
package com.ixlalor.filemanager.classification;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.InstallPakageController;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadDownLoadTask;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;

import java.util.ArrayList;

/**
 * Fragment to show download files, implements pull-to-refresh function
 */
public class DownloadFileFragment extends Fragment {

    private ContentObserver mFileObserver;
    private InstallPakageController mPackageReceiverController;
    /**
     * Set in onAttach and used for the content resolver, the load task and the adapter.
     */
    private Context mContext;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private CommonAdapter mAdapter;
    private LoadDownLoadTask mDownloadTask;
    private ModeController mModeController;
    /**
     * Bound to the main looper, so observer callbacks and refreshes run on the UI thread; it also
     * delays and collapses refresh requests.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each post first removes any pending copy of this runnable, so a burst of change events leads
     * to a single refresh.
     */
    private Runnable mRefreshRunable = new Runnable() {

        @Override
        public void run() {
            refresh();
        }
    };
    private UpdateActionBarListener mUpdateActionBarListener;

    /**
     * Must be called before onCreateView: initViews hands mModeController to the adapter, and the
     * click handlers and updateActionbar use both fields without null checks.
     */
    public void setInitListener(ModeController modeController,
            UpdateActionBarListener updateActionBarListener) {
        this.mModeController = modeController;
        this.mUpdateActionBarListener = updateActionBarListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so these fields survive while
        // onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.la_classification_normal_file__fragment, null);
        initViews(v);
        // initViews must run first, because initData may start a task whose listener feeds
        // mAdapter through rebindView.
        initData();
        setupListener();
        registerObserver();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume shows files the cache may have received while the fragment was
        // paused.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pull-to-refresh indicator when the fragment leaves the screen.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        unregisterObserver();
        // Drops a refresh still waiting in the handler, so it cannot run once the views are torn
        // down.
        mHandler.removeCallbacks(mRefreshRunable);
        cancelDownloadTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    public void performSortByMode(FileSortMode mode) {
        mAdapter.performSortByMode(mode);
    }

    /**
     * Register file observer and file receiver to listen the change of file
     */
    private void registerObserver() {
        mFileObserver = new MediaObserver(mHandler, new MediaObserver.OnChangeListener() {
            @Override
            public void onChange() {
                mHandler.removeCallbacks(mRefreshRunable);
                // A 300 ms debounce, restarted by each media change: changes at 0, 100 and 200 ms
                // give one refresh at 500 ms.
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });
        // Register to listen media database change
        mContext.getContentResolver().registerContentObserver(
                FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.Down), true, mFileObserver);
        mPackageReceiverController = new InstallPakageController(mContext, mHandler,
                new InstallPakageController.PackageChangedListener() {
                    @Override
                    public void onChanged() {
                        mHandler.removeCallbacks(mRefreshRunable);
                        // Package changes refresh on the next pass of the message loop and still
                        // replace any pending media refresh.
                        mHandler.postDelayed(mRefreshRunable, 0);
                    }
                });
        mPackageReceiverController.register();
    }

    protected void updateAfterDelete() {
        mAdapter.updateAfterDelete();

    }

    /**
     * Start the task to get downloaded files
     */
    private void startDownloadTask() {
        // At most one load task runs; the previous one is cancelled before a new one is created.
        cancelDownloadTask();
        mDownloadTask = new LoadDownLoadTask(mContext, new MyLoadListener(), false);
        // Runs on the application's shared executor instead of the AsyncTask default.
        mDownloadTask.executeOnExecutor(
                FilemanagerApplication.getInstance().getTaskExecutor());
    }

    /**
     * Cancel downloaded file task
     */
    private void cancelDownloadTask() {
        if (mDownloadTask != null) {
            // cancel(true) may interrupt the running task; cancelExcute is called as well, and the
            // field is cleared so a later cancel does nothing.
            mDownloadTask.cancel(true);
            mDownloadTask.cancelExcute();
            mDownloadTask = null;
        }
    }

    /**
     * Refresh the downloaded file data
     */
    private void refresh() {
        // The cached category is cleared first so the new load replaces it; the progress bar stays
        // hidden because the current rows remain on screen during a refresh.
        FileCacheManager.getInstance().clearByType(FileCategoryUtil.FileCategory.Down);
        mProgressBar.setVisibility(View.GONE);
        startDownloadTask();
    }

    /**
     * Unregister file receiver and file observer
     */
    private void unregisterObserver() {
        // Each one is unregistered only if it was created.
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mFileObserver);
        }
        if (mPackageReceiverController != null) {
            mPackageReceiverController.unregister();
        }
    }

    /**
     * Setup file click listener, long click listener and pull-to-refresh listener
     */
    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull both reloads the downloads and starts an app scan with the application
                // context.
                refresh();
                // Scan apk
                OPAppScanConfigManager.getInstance()
                        .startScaning(mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setOnItemLongClickListener(new FileItemLongClickListener());
        // Cancels icon loading tasks when rows move to the scrap heap.
        mListView.setRecyclerListener(mRecycleListener);
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Adapter adapter = adapterView.getAdapter();
            OPFile file = (OPFile)adapter.getItem(position);

            // Any mode other than Editor opens the file.
            if (mModeController.getMode() != ModeController.Mode.Editor) {
                IntentsActionPolicy.openFile(mContext, file);
            } else {
                // Records the file in the shared selection; updateMode then returns to Normal if
                // the cache ends up empty, and the rows and action bar are redrawn.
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
            // A long press enters editor mode only from Normal, and it returns true in every mode,
            // so the press is consumed and no item click follows.
            if (mModeController.getMode() == ModeController.Mode.Normal) {
                Adapter adapter = parent.getAdapter();
                OPFile file = (OPFile)adapter.getItem(position);

                entryEditorMode(file);
            }
            return true;
        }
    }

    /**
     * The old selection is cleared first, so editor mode starts with only the pressed file
     * selected.
     */
    private void entryEditorMode(OPFile file) {
        mModeController.setMode(ModeController.Mode.Editor);
        SelectFilesCache.getInstance().clearFiles();
        mAdapter.selectFile(file);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    /**
     * Init downloaded files data, start download task if the files are not loaded yet
     */
    private void initData() {
        // When the category is already cached no task starts, and bindView in onResume shows the
        // cached list.
        if (!FileCacheManager.getInstance().isLoadedByType(FileCategoryUtil.FileCategory.Down)) {
            startDownloadTask();
        }
    }

    /**
     * Show files in cache
     */
    private void bindView() {
        ArrayList<OPFile> list = FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Down);
        // A null list means the files are not loaded yet: the spinner shows over an empty adapter.
        // An empty non-null list shows the empty view.
        if (list != null) {
            mProgressBar.setVisibility(View.GONE);
            if (list.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            mAdapter.updateData(list);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.updateData(new ArrayList<OPFile>());
        }
    }

    /**
     * Stop refreshing status and show the loaded files
     */
    private void rebindView(String root) {
        // The list is read from the cache, not from the listener's arguments, and may be null or
        // empty; both cases show the empty view.
        ArrayList<OPFile> list = FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Down);
        mAdapter.updateData(list);
        mSwipeLayout.setRefreshing(false);

        if (list == null || list.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Init the views
     *
     * @param view root view of the fragment
     */
    private void initViews(View view) {
        mListView = (ListView)view.findViewById(R.id.file_list_view);
        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner cycles through these four colours.
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar = (ProgressBar)view.findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView)view.findViewById(R.id.empty_view);
        // A null original type makes every file row enabled.
        mAdapter = new CommonAdapter(mContext, mModeController, FileCategoryUtil.FileCategory.Down, null);
        mListView.setAdapter(mAdapter);
    }

    protected void selectAll() {
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    /**
     * Update actionBar title and select status
     */
    private void updateActionbar() {
        // The title shows how many files are selected.
        mUpdateActionBarListener.updateTitle(mAdapter.getSelectFiles().size());
        if (mAdapter.isSelectAll()) {
            mUpdateActionBarListener.updateSelect(true);
        } else {
            mUpdateActionBarListener.updateSelect(false);
        }
    }

    public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        return mAdapter.isSelectAll();
    }

    private class MyLoadListener implements LoadFileListener {
        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type, ArrayList<OPFile> fileList, String rootPath,
                boolean hasInterrupt) {
            // The file list argument is ignored here; rebindView reads the cache that the task has
            // filled.
            rebindView(rootPath);
        }
    }

    // Cancel excutor when item recylerd.
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            // The icon's tag holds its loading task; a BaseAsyncTask found there is cancelled and
            // the tag is cleared, so the recycled row does not carry it to its next file.
            ImageView imageView = (ImageView)view.findViewById(R.id.file_icon);
            if (imageView != null) {
                Object task = imageView.getTag();
                if (task != null && (task instanceof BaseAsyncTask)) {
                    ((BaseAsyncTask)task).cancelExcutor();
                    imageView.setTag(null);
                }

            }

        }
    };
}
