/*
 * Shows the pictures of one bucket in a grid, taken from the shared picture list in
 * FileCacheManager and filtered by bucket id. The owner must call setInitListener before the view
 * is created, because initViews hands the mode controller to the adapter and the click listeners
 * read the bucket id and request flag. initData starts a LoadBase load only when the cache holds
 * no pictures yet, while refresh clears the cache and always reloads; either way the load callback
 * rebinds the grid from the cache. A content observer on the picture URI turns media changes into
 * a refresh 300 ms after the last one, and taps open, return or select files with the action bar
 * kept in step.
 */
package com.ixlalor.filemanager.picturedetail;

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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.MediaObserver.OnChangeListener;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.ModeController.Mode;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;
import com.ixlalor.filemanager.utils.PickIntentUtil;

import java.util.ArrayList;

public class PictureGroupDetailFragment extends Fragment {
    private Context mContext;
    private GridView mGridView;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBar;
    private PictureGroupDetailAdapter mAdapter;
    private ModeController mModeController;
    private UpdateActionBarListener mUpdateActionBarListener;
    private LoadBase mLoadBase;
    private ContentObserver mFileObserver;
    private TextView mEmptyView;
    /**
     * When true the screen picks a file for a caller: a tap hands the file back through
     * PickIntentUtil, and long press is never wired, so editor mode cannot be entered from the
     * grid.
     */
    private boolean mRequest;
    /**
     * Only cached files whose mBucketId equals this value are shown; set by setInitListener.
     */
    private long mBucketId;
    /**
     * Bound to the main looper so the debounced refresh runs on the UI thread, where it may touch
     * views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MyLoadListener mLoadListener = new MyLoadListener();
    /**
     * Kept as one instance so removeCallbacks can drop a refresh that is still waiting to run.
     */
    private Runnable mRefreshRunable = new Runnable() {

        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Must be called before onCreateView, since the adapter, the listeners and the bucket filter
     * all read these fields.
     */
    public void setInitListener(ModeController mode, long bucketId, boolean isRequest, UpdateActionBarListener listener) {
        mModeController = mode;
        mUpdateActionBarListener = listener;
        mBucketId= bucketId;
        mRequest = isRequest;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.la_picturedetail_fragment, null);
        initViews(parent);
        // initViews has to run first, because the load callback started here and the listeners set
        // up next use the views and adapter it creates.
        initData();
        setupListener();
        registerObserver();
        return parent;
    }

    private void initData() {
        // When pictures are already cached no load is started; onResume's bindView draws them
        // straight from the cache.
        boolean isLoaded = FileCacheManager.getInstance().isLoadedByType(FileCategory.Picture);
        if (!isLoaded) {
            // Any earlier load is cancelled before mLoadBase is replaced, so only the newest load
            // keeps a reference here.
            cancelTask();
            mLoadBase = new LoadBase(mContext, FileCategory.Picture);
            mLoadBase.startLoad(mLoadListener, null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume makes the grid match the current cache, or shows the progress
        // bar if nothing is cached yet.
        bindView();
    }

    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
                // Besides reloading the cache, a pull-to-refresh asks the scan manager to start
                // scanning, using the application context.
                OPAppScanConfigManager.getInstance().startScaning(mContext.getApplicationContext());
            }
        });
        mGridView.setOnItemClickListener(new FileItemClickListener());
        if (!mRequest)
            mGridView.setOnItemLongClickListener(new FileItemLongClickListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the swipe spinner so it does not stay visible when the screen comes back.
        mSwipeLayout.setRefreshing(false);
    }

    public void entryEditorMode(OPFile file) {
        // The shared selection cache is cleared first, so the editor starts with only the
        // long-pressed file selected.
        SelectFilesCache.getInstance().clearFiles();
        mModeController.setMode(Mode.Editor);
        mAdapter.selectFile(file);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    public void updateActionbar() {
        // The title shows the selected count, and the select toggle reports whether every file is
        // selected.
        mUpdateActionBarListener.updateTitle(mAdapter.getSelectFiles().size());
        if (mAdapter.isSelectAll()) {
            mUpdateActionBarListener.updateSelect(true);
        } else {
            mUpdateActionBarListener.updateSelect(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown order: the observer goes first so no new refresh gets posted, then a waiting
        // refresh is removed and a running load cancelled, so no load callback reaches views that
        // are gone.
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    private void registerObserver() {
        mFileObserver = new MediaObserver(new Handler(Looper.getMainLooper()), new OnChangeListener() {

            @Override
            public void onChange() {
                // Debounce: each change drops the waiting refresh and posts a new one 300 ms
                // later. Changes at 0, 100 and 200 ms give one refresh at about 500 ms.
                mHandler.removeCallbacks(mRefreshRunable);
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });
        // notifyForDescendants is false, so only notifications on this exact picture URI or its
        // ancestors are delivered.
        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(FileCategory.Picture), false, mFileObserver);
    }

    public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    protected void updateAfterDelete() {
        mAdapter.updateAfterDelete();
    }

    protected void selectAll() {
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    private void refresh() {
        // Clearing the cache before reloading means a bindView during the load finds no list and
        // shows the progress bar.
        FileCacheManager.getInstance().clearByType(FileCategory.Picture);
        cancelTask();
        // The central progress bar is hidden here because the swipe indicator or the existing grid
        // covers the reload.
        mProgressBar.setVisibility(View.GONE);
        mLoadBase = new LoadBase(mContext, FileCategory.Picture);
        mLoadBase.startLoad(mLoadListener, null, false);
    }

    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mFileObserver);
        }
    }

    private void cancelTask() {
        if (mLoadBase != null) {
            // Cancelling and then nulling makes a second cancelTask call do nothing.
            mLoadBase.cancelLoad();
            mLoadBase = null;
        }
    }

    private void bindView() {
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(FileCategory.Picture);
        // A null list means the cache has not been loaded: the progress bar shows over an empty
        // grid. A list that is empty after filtering shows the empty view instead.
        if (files != null) {
            files = selectOPFiles(files);
            mProgressBar.setVisibility(View.GONE);
            if(files.size()==0){
                mEmptyView.setVisibility(View.VISIBLE);
            }else {
                mEmptyView.setVisibility(View.GONE);
            }
            mAdapter.updateData(files);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.updateData(new ArrayList<OPFile>());
        }
    }

    private void rebindView(String fileName) {
        // Reads the list back from the cache rather than from the callback's list, then keeps only
        // this bucket's files.
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(FileCategory.Picture);
        files = selectOPFiles(files);
        mAdapter.updateData(files);
        // Ends a pull-to-refresh spinner, since every load, swipe or not, finishes here.
        mSwipeLayout.setRefreshing(false);
        if(files==null||files.size()==0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private ArrayList<OPFile> selectOPFiles(ArrayList<OPFile> allFiles) {
        // A linear pass that keeps cache order. With bucket ids 5, 7, 5 and mBucketId 5, the first
        // and third files are kept.
        ArrayList<OPFile> selects = new ArrayList<OPFile>();
        for (OPFile file : allFiles) {
            if (file.mBucketId == mBucketId) {
                selects.add(file);
            }
        }
        return selects;
    }

    private void initViews(View parent) {
        mGridView = (GridView) parent.findViewById(R.id.image_grid_view);
        mSwipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        mProgressBar = (ProgressBar) parent.findViewById(R.id.load_progress_bar);
        mEmptyView= (TextView) parent.findViewById(R.id.empty_view);
        // The adapter takes mModeController, which is null unless setInitListener was called
        // before the view was created.
        mAdapter = new PictureGroupDetailAdapter(mContext, mModeController);
        mGridView.setAdapter(mAdapter);
    }

    public boolean isSelectAll() {
        return mAdapter.isSelectAll();
    }

    private class MyLoadListener implements LoadFileListener {

        @Override
        public void onLoaded(FileCategory type, ArrayList<OPFile> fileList, String extra, boolean isHide) {
            // Only the extra string is passed on; rebindView reloads the list from the cache
            // itself.
            rebindView(extra);
        }

    }

    private class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press enters editor mode only from normal mode. Returning true consumes the
            // event in every mode, so no click follows it.
            if (mModeController.getMode() == Mode.Normal) {
                Adapter adapter = parent.getAdapter();
                OPFile file = (OPFile) adapter.getItem(position);
                entryEditorMode(file);
            }
            return true;
        }

    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            OPFile file = (OPFile) adapter.getItem(position);
            if (mModeController.getMode() != Mode.Editor) {
                // Outside editor mode the tap either returns the file to the requesting caller or
                // opens it with a matching app.
                if (mRequest) {
                        PickIntentUtil.setResultIntent(mContext, file);
                } else {
                    IntentsActionPolicy.openFile(mContext, file);
                }
            } else {
                // In editor mode the tap goes to the adapter's selection, the adapter's mode is
                // updated, and the grid and action bar are redrawn to match.
                mAdapter.selectFile(file);
                mAdapter.updateMode();
                mAdapter.notifyDataSetChanged();
                updateActionbar();
            }
        }

    }

}
