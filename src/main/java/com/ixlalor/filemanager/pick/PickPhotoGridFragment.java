/*
 * Shows the picture category from FileCacheManager in a grid, with pull-to-refresh, an empty label
 * and a progress bar. onCreateView finds the views, starts a LoadBase load only when the cache
 * does not report pictures as loaded, wires the swipe and recycler listeners, and registers a
 * media observer; onResume then binds whatever the cache holds. A swipe or a media change
 * (debounced by 300 ms) clears the picture cache and starts a fresh load, and the load callback
 * rebinds from the cache rather than from the list it is handed. At most one load is tracked in
 * mLoadBase; cancelTask stops and drops it before each new load and when the view is destroyed.
 */
package com.ixlalor.filemanager.pick;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;

import java.util.ArrayList;

public class PickPhotoGridFragment extends Fragment{
    
    private Context mContext;   
    private PickPhotoGridAdapter mAdapter;
    private GridView mGridView;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeLayout;
    private ContentObserver mFileObserver;
    private LoadBase mLoadBase;
    /**
     * Bound to the main looper so the delayed refresh runs on the UI thread; onDestroyView clears
     * pending refreshes from this same queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can drop a refresh that is still pending before a
     * new one is posted.
     */
    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity serves as the context for loads, the content resolver and the adapter; it
        // must be set before onCreateView runs.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.la_classification_gridpicture_fragment, null);
        // initViews must run first, because setupListener uses mSwipeLayout and mGridView, and a
        // load callback rebinds through mAdapter.
        initViews(view);
        initData();
        setupListener();
        registerObserver();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on every resume shows data loaded while the fragment was paused; if the cache
        // still returns null, the progress bar stays until the load callback.
        bindView();
    }
    /**
     * When a cell is recycled, cancels the BaseAsyncTask stored as its icon tag and clears the
     * tag, so the reused cell starts with no bound task.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {

        @Override
        public void onMovedToScrapHeap(View view) {
           ImageView icon = (ImageView) view.findViewById(R.id.image_content);
           if (icon != null) {
               Object bindTask = icon.getTag();
               if (bindTask != null && bindTask instanceof BaseAsyncTask) {
                   BaseAsyncTask baseTask = (BaseAsyncTask) bindTask;
                   baseTask.cancelExcutor();
                   icon.setTag(null);
               } 
           }
        }
        
    };
    
    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // A swipe does more than reload the cached list: it also starts a scan through
                // OPAppScanConfigManager with the application context.
                OPAppScanConfigManager.getInstance().startScaning(mContext.getApplicationContext());
            }
        });
        mGridView.setRecyclerListener(mRecycleListener);
    }

    

    @Override
    public void onPause() {
        super.onPause();
        // Only the swipe spinner is stopped here; a running load is cancelled later, in
        // onDestroyView.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // The observer is removed and pending refreshes are dropped before the load is cancelled,
        // so no new load can start after cancelTask.
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();        
    }
    
    private void registerObserver() {
        // Each change removes any pending refresh and posts it again 300 ms later. Five changes
        // 100 ms apart therefore give one refresh, 300 ms after the last change.
        mFileObserver = new MediaObserver(
                new Handler(Looper.getMainLooper()),
                new MediaObserver.OnChangeListener() {
                    @Override
                    public void onChange() {
                        mHandler.removeCallbacks(mRefreshRunable);
                        mHandler.postDelayed(mRefreshRunable, 300);
                    }
                });
        // With notifyForDescendants set to false, only changes reported for this exact URI reach
        // the observer.
        mContext.getContentResolver().registerContentObserver(
                FileCategoryUtil
                        .getUriByType(FileCategoryUtil.FileCategory.Picture),
                false, mFileObserver);
    }
    
    private void refresh() {
        // The cached pictures are dropped first, so the cache is refilled by the load below rather
        // than served stale.
        FileCacheManager.getInstance().clearByType(
                FileCategoryUtil.FileCategory.Picture);
        cancelTask();
        // Refresh only hides the progress bar; bindView is the only place that shows it, when the
        // cache returns null.
        mProgressBar.setVisibility(View.GONE);
        mLoadBase = new LoadBase(mContext, FileCategoryUtil.FileCategory.Picture);
        MyLoadListener myListener = new MyLoadListener();
        mLoadBase.startLoad(myListener, null, false);
    }
    
    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    mFileObserver);            
        }        
    }
    
    /**
     * When pictures are already cached no load is started, and onResume's bindView shows the
     * cached list.
     */
    private void initData() {
        if (!FileCacheManager.getInstance().isLoadedByType(
                FileCategoryUtil.FileCategory.Picture)) {
            cancelTask();
            mLoadBase = new LoadBase(mContext, FileCategoryUtil.FileCategory.Picture);
            MyLoadListener myListener = new MyLoadListener();
            mLoadBase.startLoad(myListener, null, false);
        }
        
        
    }
    
    /**
     * Ignores the list and flags it is passed and rereads the cache, so the grid always shows what
     * FileCacheManager holds after the load.
     */
    private class MyLoadListener implements LoadFileListener {
        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type,
                ArrayList<OPFile> fileList,String query, boolean ready) {
           rebindView(query);
        }  
        
    }
    
    

    /**
     * Does nothing when no load is tracked, so it can run before every new load and again at
     * teardown.
     */
    private void cancelTask() {
        if (mLoadBase != null) {
            mLoadBase.cancelLoad();
            mLoadBase = null;
        }
    }
    
  
   
    /**
     * A null list from the cache means not loaded yet: the spinner shows, the empty label hides
     * and the adapter gets an empty list. A non-null empty list means loaded with no pictures, so
     * the empty label shows.
     */
    private void bindView() {
        ArrayList<OPFile> allPictureFiles = FileCacheManager.getInstance()
                .getFilesByType(FileCategoryUtil.FileCategory.Picture);
        if (allPictureFiles != null) {
            mProgressBar.setVisibility(View.GONE);
            if (allPictureFiles.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
            //update data
            mAdapter.updateData(allPictureFiles);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.updateData(new ArrayList<OPFile>());
        }
    }
    
    /**
     * Runs after a load finishes, so null and empty are treated alike as nothing to show. The
     * swipe spinner and the progress bar both stop.
     */
    private void rebindView(String query) {
        ArrayList<OPFile> allPictureFiles = FileCacheManager.getInstance()
                .getFilesByType(FileCategoryUtil.FileCategory.Picture);
        mAdapter.updateData(allPictureFiles);
        mSwipeLayout.setRefreshing(false);
        if (allPictureFiles == null || allPictureFiles.size() == 0) {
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
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar = (ProgressBar) view
                .findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        // Needs mContext, so onAttach must have run before onCreateView.
        mAdapter = new PickPhotoGridAdapter(mContext);
        mGridView.setAdapter(mAdapter);
    }
    
}
