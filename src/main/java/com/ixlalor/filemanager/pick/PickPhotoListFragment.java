/*
 * Shows the cached pictures in a list grouped for PictureListAdapter. Each OPFile is turned into a
 * FileItem before binding, and each adapter row is a list of FileItems from one bucket.
 * onCreateView finds the views, loads through LoadBase only when the cache does not report
 * pictures as loaded, wires listeners and registers a media observer, and onResume binds from the
 * cache. A swipe or a media change (debounced by 300 ms) clears the cache and reloads, and the
 * callback rebinds from the cache. Tapping a row opens PictureGoupDeitalActivity for that bucket
 * through the host activity, with request code 43.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.classification.picture.PictureListAdapter;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;

import java.util.ArrayList;

public class PickPhotoListFragment extends Fragment {
    private Context mContext;
    private PictureListAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeLayout;
    private ContentObserver mFileObserver;
    private LoadBase mLoadBase;
    /**
     * These are plain string prefixes. A path like "/storage/emulated/0/DCIM/Camera/a.jpg"
     * matches, but the same folder under another storage root does not.
     */
    public static final String CAMERA_PATH_PRE = "/storage/emulated/0/DCIM/Camera";
    public static final String SHOTS_PATH_PRE = "/storage/emulated/0/Pictures/Screenshots";
    /**
     * Main-looper handler, so the debounced refresh runs on the UI thread; onDestroyView removes
     * pending refreshes from it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance lets removeCallbacks cancel the pending refresh before it is posted again.
     */
    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.la_classification_listpicture_fragment, null);
        // Views come first: setupListener needs mSwipeLayout and mListView, and a load callback
        // rebinds through mAdapter.
        initViews(view);
        initData();
        setupListener();
        registerObserver();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for loads, the adapter and the content resolver, and later cast to
        // Activity to start the detail screen.
        mContext = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on each resume picks up data loaded while the fragment was not visible.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the swipe spinner only; the load keeps running until onDestroyView.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // The observer and the pending refreshes are removed before the load is cancelled, so
        // nothing can start a load after cancelTask.
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    private void initViews(View view) {
        mListView = (ListView) view.findViewById(R.id.image_list_view);
        mSwipeLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar = (ProgressBar) view.findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mAdapter = new PictureListAdapter(mContext, new ModeController());
        mListView.setAdapter(mAdapter);
    }

    /**
     * With pictures already cached no load starts; onResume shows the cached list.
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
     * Rereads the cache rather than using the passed list, so the rows always match
     * FileCacheManager.
     */
    private class MyLoadListener implements LoadFileListener {
        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type,
                ArrayList<OPFile> fileList, String query, boolean ready) {
            rebindView(query);
        }
    }

    /**
     * For a recycled row, cancels the BaseAsyncTask kept in its icon's tag and clears the tag, so
     * the reused row carries no earlier task.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {

        @Override
        public void onMovedToScrapHeap(View view) {
           ImageView icon = (ImageView) view.findViewById(R.id.list_item_content);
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
                // Besides reloading the list, a swipe starts a scan through OPAppScanConfigManager
                // using the application context.
                OPAppScanConfigManager.getInstance().startScaning(mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecycleListener);
    }

    /**
     * Each row's item is the list of FileItems of one group, and its first entry supplies the
     * bucket id and title.
     */
    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Adapter adapter = parent.getAdapter();
            ArrayList<FileItem> fileMultiList = (ArrayList<FileItem>) adapter
                    .getItem(position);
            // get(0) requires every group list to hold at least one item.
            FileItem opFile = fileMultiList.get(0);
            String bucket_name = opFile.bucketName;
            // A path under the camera prefix gets the camera_group string as title, one under the
            // screenshots prefix gets hotscreen_group, and any other keeps the item's bucketName.
            // For example "/storage/emulated/0/Pictures/Screenshots/s.png" becomes
            // hotscreen_group.
            if (opFile.path.startsWith(CAMERA_PATH_PRE)) {
                bucket_name = getString(R.string.camera_group);
            } else if(opFile.path.startsWith(SHOTS_PATH_PRE)){
                bucket_name = getString(R.string.hotscreen_group);
            }
            // Started through the host activity with request code 43, so the result arrives in the
            // activity's onActivityResult, not this fragment's. The cast relies on mContext being
            // the Activity from onAttach.
            Intent intent = new Intent(mContext,
                    PictureGoupDeitalActivity.class);
            // Passes the display title, the bucket id and request_file=true as extras.
            intent.putExtra("bucket_name", bucket_name);
            intent.putExtra("bucket_id", opFile.bucketId);
            intent.putExtra("request_file", true);
            ((Activity) mContext).startActivityForResult(intent, 43);
        }

    }

    /**
     * Null from the cache means not loaded yet: the spinner shows and the adapter gets an empty
     * list. A non-null empty list shows the empty label instead.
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
            // The cached OPFiles are converted to new FileItems on every bind.
            mAdapter.setItems(toItems(allPictureFiles));
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            mAdapter.setItems(new ArrayList<FileItem>());

        }
    }

    /** The cached files as the items the adapter groups; null stays null. */
    private static ArrayList<FileItem> toItems(ArrayList<OPFile> files) {
        if (files == null) {
            return null;
        }
        // One FileItem per OPFile, in the same order, through OPFile.toFileItem; an empty input
        // gives an empty list.
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (OPFile file : files) {
            items.add(file.toFileItem());
        }
        return items;
    }

    private void registerObserver() {
        // Each change cancels the pending refresh and reposts it 300 ms later, so a burst of
        // changes within 300 ms of each other causes one refresh after the last.
        mFileObserver = new MediaObserver(
                new Handler(Looper.getMainLooper()),
                new MediaObserver.OnChangeListener() {
                    @Override
                    public void onChange() {
                        mHandler.removeCallbacks(mRefreshRunable);
                        mHandler.postDelayed(mRefreshRunable, 300);
                    }
                });
        // notifyForDescendants is false, so only changes to this exact picture URI are delivered.
        mContext.getContentResolver().registerContentObserver(
                FileCategoryUtil
                        .getUriByType(FileCategoryUtil.FileCategory.Picture),
                false, mFileObserver);
    }

    private void refresh() {
        // Emptying the cached pictures first makes the load below repopulate them from scratch.
        FileCacheManager.getInstance().clearByType(
                FileCategoryUtil.FileCategory.Picture);
        cancelTask();
        // Refresh hides the progress bar; only bindView shows it, when the cache returns null.
        mProgressBar.setVisibility(View.GONE);
        mLoadBase = new LoadBase(mContext, FileCategoryUtil.FileCategory.Picture);
        MyLoadListener myListener = new MyLoadListener();
        mLoadBase.startLoad(myListener, null, false);
    }

    /**
     * Called when a load completes; null and empty both show the empty label, and both spinners
     * stop.
     */
    private void rebindView(String query) {
        ArrayList<OPFile> allPictureFiles = FileCacheManager.getInstance()
                .getFilesByType(FileCategoryUtil.FileCategory.Picture);
        mAdapter.setItems(toItems(allPictureFiles));
        mSwipeLayout.setRefreshing(false);
        if (allPictureFiles == null || allPictureFiles.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);

        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a tracked load, so it is called before each new load and at teardown.
     */
    private void cancelTask() {
        if (mLoadBase != null) {
            mLoadBase.cancelLoad();
            mLoadBase = null;
        } 
    }

    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    mFileObserver);            
        }
    }

}
