/*
 * Shows the favorites category as a swipe-to-refresh list whose data lives in the Favorite entry
 * of FileCacheManager. A LoadFavoriteTask fills that cache, and its listener rebinds the list;
 * onResume binds whatever the cache already holds and shows a progress bar while nothing is there.
 * Reloads come from a swipe, from a content observer on the favorites URI (debounced by 300 ms on
 * a main-thread handler), from package changes, and from a "filemanager.refreshaction.broadcast"
 * broadcast. In normal mode a click opens a file or directory and a long click enters editor mode,
 * where clicks select files and the action bar is updated through the listener passed to
 * setInitListener.
 */
package com.ixlalor.filemanager.classification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.InstallPakageController;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadFavoriteTask;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPDirectory;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * setInitListener must run before onCreateView, because initViews hands mModeController to the
 * adapter and the click listeners dereference both injected objects.
 */
public class FavoriteFileFragment extends Fragment {
    private CommonAdapter mAdapter;
    private ListView mListView;
    private LoadFavoriteTask mFavoriteTask;
    private ModeController mModeController;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private UpdateActionBarListener mUpdateActionBarListener;
    private Context mContext;
    private ContentObserver mFileObserver;
    private InstallPakageController mPackageReceiverController;
    /**
     * Bound to the main looper, so observer callbacks and the posted refresh touch views on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a final field so the instance unregistered in onDestroyView is the same one
     * registered in registerObserver.
     */
    private final SettingReceiver mSettingReceiver = new SettingReceiver(this);
    /**
     * Always posted through mHandler after removeCallbacks, so several triggers that arrive close
     * together collapse into one refresh.
     */
    private Runnable mRefreshRunable = new Runnable() {

        @Override
        public void run() {
            refresh();
        }
    };
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Static, holding only a weak reference, so a registered receiver does not keep the fragment
     * alive; if the fragment has been collected, the broadcast is ignored.
     */
    private static class SettingReceiver extends BroadcastReceiver {
        private final WeakReference<FavoriteFileFragment> mReference;

        public SettingReceiver(FavoriteFileFragment controller) {
            mReference = new WeakReference<FavoriteFileFragment>(controller);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FavoriteFileFragment controller = mReference.get();
            if(controller != null){
                // Starts a reload without clearing the cache first, unlike refresh.
                controller.startRefreshFiles();
            }
        }
    }

    public void setInitListener(ModeController controller,
        UpdateActionBarListener listener) {
        this.mModeController = controller;
        this.mUpdateActionBarListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, but onCreateView still runs again
        // each time, which is why observers are registered there and removed in onDestroyView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View parent = inflater.inflate(
            R.layout.la_classification_normal_file__fragment, null);
        // initViews must come first: it creates mAdapter and mSwipeLayout, which initData's load
        // callback and setupListener both use.
        initViews(parent);
        initData();
        setupListener();
        registerObserver();
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume shows cache data that was loaded while the fragment was
        // paused.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the swipe spinner so it is not left running if the fragment pauses mid-refresh.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // Undoes everything registerObserver set up, drops any pending refresh, and cancels the
        // load so its callback does not rebind views that are being destroyed.
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelFavoriteTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    public void performSortByMode(FileSortMode mode) {
        mAdapter.performSortByMode(mode);
    }

    private void registerObserver() {
        // Given mHandler, so onChange is delivered on the main thread.
        mFileObserver = new MediaObserver(mHandler,
            new MediaObserver.OnChangeListener() {
                @Override
                public void onChange() {
                    // Debounce: each change cancels the pending refresh and schedules a new one,
                    // so a burst of changes ends in a single reload 300 ms after the last of them.
                    mHandler.removeCallbacks(mRefreshRunable);
                    mHandler.postDelayed(mRefreshRunable, 300);
                }
            });

        // notifyForDescendants is false, so only changes reported on this exact URI trigger the
        // observer.
        mContext.getContentResolver().registerContentObserver(
            FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.Favorite), false,
            mFileObserver);

        mPackageReceiverController = new InstallPakageController(mContext,
            mHandler,
        new InstallPakageController.PackageChangedListener() {
            @Override
            public void onChanged() {
                // Delay 0, but the pending debounced refresh is still removed first, so it is
                // replaced rather than run twice.
                mHandler.removeCallbacks(mRefreshRunable);
                mHandler.postDelayed(mRefreshRunable, 0);
            }
        });
        mPackageReceiverController.register();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("filemanager.refreshaction.broadcast");
        // registerObserver and unregisterObserver must stay paired: unregisterObserver unregisters
        // this receiver without a check, and Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mContext.registerReceiver(mSettingReceiver, filter);

    }

    protected void updateAfterDelete() {
        mAdapter.updateAfterDelete();
    }
    private void startFavoriteTask() {
        // Cancelling first means mFavoriteTask refers to at most one load at a time.
        cancelFavoriteTask();
        mFavoriteTask = new LoadFavoriteTask(mContext, new MyLoadListener());
        mFavoriteTask.executeOnExecutor(FilemanagerApplication.getInstance()
            .getTaskExecutor());
    }

    private void cancelFavoriteTask() {
        if (mFavoriteTask != null) {
            mFavoriteTask.cancel(true);
            mFavoriteTask.cancelExcute();
            mFavoriteTask = null;
        }
    }

    private void refresh() {
        // Drops the cached favorites so the task reloads them. The progress bar is hidden because
        // the swipe spinner or the existing list already shows state.
        FileCacheManager.getInstance().clearByType(FileCategoryUtil.FileCategory.Favorite);
        mProgressBar.setVisibility(View.GONE);
        startFavoriteTask();
    }

    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                mFileObserver);
        }
        if (mPackageReceiverController != null) {
            mPackageReceiverController.unregister();
        }
        mContext.unregisterReceiver(mSettingReceiver);
    }

    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // A manual swipe also starts an app scan, which observer-driven refreshes do not.
                OPAppScanConfigManager.getInstance().startScaning(
                    mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setOnItemLongClickListener(new FileItemLongClickListener());
        mListView.setRecyclerListener(mRecycleListener);
    }

    private class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
            // Editor mode is entered only from Normal. Returning true in every case consumes the
            // gesture, so no click follows the long press.
            if (mModeController.getMode() == ModeController.Mode.Normal) {
                Adapter adapter = parent.getAdapter();
                OPFile file = (OPFile) adapter.getItem(position);
                entryEditorMode(file);
            }
            return true;
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
            Adapter adapter = parent.getAdapter();
            OPFile file = (OPFile) adapter.getItem(position);

            // Every mode other than Editor browses. In Editor mode, a click changes the selection
            // instead of opening anything.
            if (mModeController.getMode() != ModeController.Mode.Editor) {
                if (file instanceof OPDirectory) {
                    Intent intent = new Intent(mContext, HomePageActivity.class);
                    // HomePageActivity receives type 2 and the directory path. CLEAR_TOP brings an
                    // existing HomePageActivity to the front instead of stacking another one.
                    intent.putExtra("type", 2);
                    intent.putExtra("file_path", file.mPath);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                } else {
                    IntentsActionPolicy.openFile(mContext, file);
                }
            } else {
                // The mode is updated, the rows are redrawn and the action bar title and
                // select-all state are refreshed, so all three reflect the new selection.
                mAdapter.selectFile(file);
                mAdapter.updateMode();
                mAdapter.notifyDataSetChanged();
                updateActionbar();
            }
        }

    }

    private void entryEditorMode(OPFile file) {
        mModeController.setMode(ModeController.Mode.Editor);
        // The shared selection cache is cleared so editor mode starts with only the long-pressed
        // file selected.
        SelectFilesCache.getInstance().clearFiles();
        mAdapter.selectFile(file);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    private void initData() {
        // Loads only when the cache has not yet been filled. When the view is re-created, cached
        // data is reused and bindView in onResume fills the list.
        if (!FileCacheManager.getInstance().isLoadedByType(FileCategoryUtil.FileCategory.Favorite)) {
            startFavoriteTask();
        }
    }

    private void startRefreshFiles() {
        startFavoriteTask();
    }

    private void bindView() {
        ArrayList<OPFile> files = FileCacheManager.getInstance()
            .getFilesByType(FileCategoryUtil.FileCategory.Favorite);
        // A null list means no load has finished yet, so the progress bar shows over an empty
        // adapter. An empty list means the load finished with no favorites, so the empty view
        // shows.
        if (files != null) {

            mProgressBar.setVisibility(View.GONE);
            if (files.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            mAdapter.updateData(files);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.updateData(new ArrayList<OPFile>());
        }

    }

    /**
     * Called from the load callback. Because loading is finished here, a null list and an empty
     * list both show the empty view; the refresh spinner and progress bar are cleared either way.
     */
    private void rebindView(String path) {
        ArrayList<OPFile> files = FileCacheManager.getInstance()
            .getFilesByType(FileCategoryUtil.FileCategory.Favorite);
        mAdapter.updateData(files);
        mSwipeLayout.setRefreshing(false);
        if (files == null || files.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void initViews(View parent) {
        mListView = (ListView) parent.findViewById(R.id.file_list_view);
        mSwipeLayout = (SwipeRefreshLayout) parent
            .findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
            android.R.color.holo_red_light, android.R.color.holo_orange_light,
            android.R.color.holo_green_light);

        mProgressBar = (ProgressBar) parent.findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView) parent.findViewById(R.id.empty_view);
        mAdapter = new CommonAdapter(mContext, mModeController,
            FileCategoryUtil.FileCategory.Favorite, null);
        mListView.setAdapter(mAdapter);
    }

    protected void selectAll() {
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    /**
     * The title shows the number of selected files, and updateSelect reports whether every file is
     * selected so the action bar's select-all state can match.
     */
    private void updateActionbar() {
        mUpdateActionBarListener
            .updateTitle(mAdapter.getSelectFiles().size());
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

    /**
     * When a row scrolls off screen, any icon-loading task stored in an icon's tag is cancelled
     * and the tag cleared, so a late result cannot draw onto the recycled row. Both file_icon and
     * app_icon are checked.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView image = (ImageView) view.findViewById(R.id.file_icon);
            if (image != null) {
                Object object = image.getTag();
                // The instanceof check already excludes null, so the cast is safe whenever the tag
                // holds a BaseAsyncTask.
                if (object != null && object instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) object).cancelExcutor();
                    image.setTag(null);
                }
            }
            image = (ImageView) view.findViewById(R.id.app_icon);
            if (image != null) {
                Object object = image.getTag();
                if (object != null && object instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) object).cancelExcutor();
                    image.setTag(null);
                }
            }
        }
    };

    private class MyLoadListener implements LoadFileListener {

        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type,
            ArrayList<OPFile> list, String format, boolean needUpdate3) {
            // The format string is passed as the path argument, and the list is read back from
            // FileCacheManager rather than taken from the list parameter.
            rebindView(format);

        }
    }
}
