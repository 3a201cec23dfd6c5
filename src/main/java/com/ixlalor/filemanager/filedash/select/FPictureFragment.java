/*
 * Hosts the picture selection grid inside a swipe-to-refresh layout, showing a progress bar while
 * pictures load and an empty view when none exist. Picture lists come from FileCacheManager.
 * onCreateView starts a LoadBase only when pictures are not yet cached, onResume binds whatever is
 * cached, and each finished load rebinds through MyLoadListener. Swipes and media-store changes
 * both lead to refresh, which clears the picture cache and reloads; media changes are debounced on
 * a main-thread handler. setInit must run before the view is created, because the adapter and the
 * selection listener both take the controller and UpdateListener from it.
 */
package com.ixlalor.filemanager.filedash.select;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.MediaObserver.OnChangeListener;
import com.ixlalor.filemanager.filedash.select.SelectFileActivity.UpdateListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

import java.util.ArrayList;

public class FPictureFragment extends Fragment {
    private Context mContext;
    private GridView mGridView;
    private TextView mEmptyView;
    private FPictureAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ContentObserver mFileObserver;
    /**
     * Main-thread handler used to schedule and cancel the debounced refresh.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressBar mProgressBar;
    private LoadBase mLoadBase;

    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * When the grid moves a cell to its scrap heap, any BaseAsyncTask left in the image view's tag
     * is cancelled and the tag cleared, so the recycled cell no longer holds a task for its
     * previous file.
     */
    private final RecyclerListener mRecycleListener = new RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image_content);
            if (imageView != null) {
                Object task = imageView.getTag();
                if (task != null && task instanceof BaseAsyncTask) {
                    BaseAsyncTask oTask = (BaseAsyncTask) task;
                    oTask.cancelExcutor();
                    imageView.setTag(null);
                }
            }
        }
    };
    private SelectController mSelectController;
    /**
     * Controller a listener was last added to. setupListener compares against it so that a
     * recreated view with the same controller does not register a second listener.
     */
    private SelectController mListenedController;
    private UpdateListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_select_picture_fragment, null);
        // Order matters: initViews creates the adapter and widgets that initData, setupListener
        // and the later callbacks all use.
        initViews(view);
        initData();
        setupListener();
        registerObserver();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on each resume picks up a list that was loaded, or a cache that was cleared,
        // while the fragment was paused.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any swipe spinner still running when the fragment pauses.
        mSwipeLayout.setRefreshing(false);
    }

    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the picture list, and also asks OPAppScanConfigManager to start a scan
                // using the application context.
                refresh();
                OPAppScanConfigManager.getInstance().startScaning(
                        mContext.getApplicationContext());
            }
        });
        mGridView.setRecyclerListener(mRecycleListener);
        if (mListenedController != mSelectController) {
            mListenedController = mSelectController;
            // MySelectListener is static and holds the fragment weakly, so the controller's
            // listener list does not keep a destroyed fragment reachable. Once the fragment is
            // collected, the controller drops the listener on its next notification.
            mSelectController.addListener(new MySelectListener(this));
        }
    }

    private static class MySelectListener extends SelectController.SelectListenerBase<FPictureFragment> {

        public MySelectListener(FPictureFragment owner) {
            super(owner);
        }

        @Override
        public void onChanged() {
            // Skips the callback when the fragment has already been collected.
            if (isActive()) {
                getOwner().onSelectChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown cuts every path that could touch the views after they go: the media observer, a
        // pending debounced refresh, and a running load whose listener would call rebindView.
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    public void onSelectChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void registerObserver() {
        // Register observer.
        mFileObserver = new MediaObserver(new Handler(Looper.getMainLooper()), new OnChangeListener() {
            @Override
            public void onChange() {
                mHandler.removeCallbacks(mRefreshRunable);
                // Each change cancels the pending refresh and schedules a new one 300 ms out. A
                // burst of changes 100 ms apart therefore causes a single reload, 300 ms after the
                // last change.
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });

        // Passing false for notifyForDescendants means only changes reported on the picture URI
        // itself trigger this observer.
        mContext.getContentResolver().registerContentObserver(
                FileCategoryUtil.getUriByType(FileCategory.Picture), false,
                mFileObserver);
    }

    public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    private void refresh() {
        // Clears the picture cache, cancels any running load and hides the progress bar. The grid
        // keeps its current cells under the swipe spinner until MyLoadListener rebinds.
        FileCacheManager.getInstance().clearByType(FileCategory.Picture);
        cancelTask();
        mProgressBar.setVisibility(View.GONE);
        mLoadBase = new LoadBase(mContext, FileCategory.Picture);
        mLoadBase.startLoad(new MyLoadListener(), null, false);
    }

    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    mFileObserver);
        }
    }

    private void initData() {
        // Loads only when pictures are not yet cached; otherwise bindView in onResume shows the
        // cached list without a new load.
        if (!FileCacheManager.getInstance().isLoadedByType(FileCategory.Picture)) {
            cancelTask();
            mLoadBase = new LoadBase(mContext, FileCategory.Picture);
            mLoadBase.startLoad(new MyLoadListener(), null, false);
        }
    }

    private void cancelTask() {
        // Nulling mLoadBase makes a repeated cancel a no-op.
        if (mLoadBase != null) {
            mLoadBase.cancelLoad();
            mLoadBase = null;
        }
    }

    private void bindView() {
        // A null list means pictures are still loading; an empty list means loading finished and
        // found none.
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(
                FileCategory.Picture);

        // Image has been loaded.
        if (files != null) {
            // Hide progress bar.
            mProgressBar.setVisibility(View.GONE);

            // Set empty view.
            if (files.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            // Set data.
            mAdapter.updateData(files);

            // Is loading.
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // An empty list clears any cells left from an earlier binding while the progress bar
            // shows.
            mAdapter.updateData(new ArrayList<OPFile>());
        }
    }

    /**
     * Runs when a load finishes. A null cache entry is shown as an empty grid rather than as still
     * loading, and both the swipe spinner and the progress bar are cleared.
     */
    private void rebindView(String query) {
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(
                FileCategory.Picture);

        // Set data
        mAdapter.updateData(files != null ? files : new ArrayList<OPFile>());
        mSwipeLayout.setRefreshing(false);

        // Set empty
        if (files == null || files.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void initViews(View view) {
        mGridView = (GridView) view.findViewById(R.id.image_grid_view);
        mSwipeLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar = (ProgressBar) view.findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        // mSelectController and mListener come from setInit; a null controller here would fail at
        // the first cell bind.
        mAdapter = new FPictureAdapter(mContext, mSelectController, mListener);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Must be called before onCreateView, because initViews hands both values to the adapter and
     * setupListener registers on the controller.
     */
    public void setInit(SelectController selectController, UpdateListener listener){
        mSelectController = selectController;
        mListener = listener;
    }

    private class MyLoadListener implements LoadFileListener {
        @Override
        public void onLoaded(FileCategory category, ArrayList<OPFile> files,
                String query, boolean ready) {
            // The list passed to the callback is not used; rebindView rereads the cache.
            rebindView(query);
        }
    }
}
