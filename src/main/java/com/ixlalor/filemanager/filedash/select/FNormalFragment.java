/*
 * Shows all files of one category, set through setInit, in a selectable list fed from the shared
 * FileCacheManager. When the cache has nothing for the category, onCreateView starts a LoadBase
 * load whose listener rebinds from the cache. onResume binds whatever the cache holds, showing a
 * progress bar while it is null. Media changes under the category's URI (debounced 300 ms) and
 * package changes clear the category's cache and reload. setInit must be called before the view is
 * created, because initViews, the observer URI and the loads all read mType and mSelectController.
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
import com.ixlalor.filemanager.common.InstallPakageController;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.util.FragmentTracker;

import java.util.ArrayList;

/**
 * Based on the file types such as apk,doc,e-Book,video,to display the
 * corresponding files
 */
public class FNormalFragment extends Fragment {
    private Context mContext;
    private SelectController mSelectController;
    /**
     * The controller that already got a MySelectListener, so recreating the view with the same
     * controller adds no second listener.
     */
    private SelectController mListenedController;
    private SelectFileActivity.UpdateListener mListener;
    private ListView mListView;
    private FileCategoryUtil.FileCategory mType;
    private FNormalAdapter mAdapter;
    private LoadBase mLoadBase;
    private ContentObserver mFileObserver;
    private InstallPakageController mPackageReceiver;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    /**
     * When a row is recycled, any icon-loading BaseAsyncTask tagged on its icon is cancelled and
     * the tag cleared.
     */
    private final AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView iConview = (ImageView) view.findViewById(R.id.file_icon);
            if (iConview != null) {
                Object tag = iConview.getTag();
                if (tag != null && tag instanceof BaseAsyncTask) {
                    ((BaseAsyncTask) tag).cancelExcutor();
                    iConview.setTag(null);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initViews must come first, since the load listener and bindView use the adapter it
        // creates.
        View parentView = inflater.inflate(R.layout.la_select_normal__fragment, null);
        initViews(parentView);
        initData();
        setupListener();
        registerObserver();
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume picks up data cached while the fragment was away, or shows the
        // progress bar if the cache still holds nothing.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        unregisterObserver();
        cancelTask();
        mHandler.removeCallbacks(mRefreshRunable);
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    private void registerObserver() {
        mFileObserver = new MediaObserver(mHandler, new MediaObserver.OnChangeListener() {

            @Override
            public void onChange() {
                // Each media change restarts a 300 ms delay, so a burst of changes ends in one
                // refresh.
                mHandler.removeCallbacks(mRefreshRunable);
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });
        mContext.getContentResolver().registerContentObserver(
                FileCategoryUtil.getUriByType(mType), true, mFileObserver);
        mPackageReceiver = new InstallPakageController(mContext, mHandler,
                new InstallPakageController.PackageChangedListener() {

                    @Override
                    public void onChanged() {
                        mHandler.removeCallbacks(mRefreshRunable);
                        // Zero delay still goes through the handler, replacing any pending refresh
                        // rather than adding a second one.
                        mHandler.postDelayed(mRefreshRunable, 0);
                    }
                });
        mPackageReceiver.register();
    }

    private void refresh() {
        // Clears this category's cached files, then replaces any running load with a new one.
        FileCacheManager.getInstance().clearByType(mType);
        cancelTask();
        mProgressBar.setVisibility(View.GONE);
        mLoadBase = new LoadBase(mContext, mType);
        mLoadBase.startLoad(new MyLoadListener(), null, false);

    }

    private void cancelTask() {
        if (mLoadBase != null) {
            mLoadBase.cancelLoad();
            mLoadBase = null;
        }
    }

    private void unregisterObserver() {
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mFileObserver);
        }
        if (mPackageReceiver != null) {
            mPackageReceiver.unregister();
        }
    }

    private void setupListener() {
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // A swipe also starts an app scan through OPAppScanConfigManager.
                OPAppScanConfigManager.getInstance().startScaning(mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecycleListener);
        // Compares by reference, so only a different controller instance gets a new listener.
        if (mListenedController != mSelectController) {
            mListenedController = mSelectController;
            mSelectController.addListener(new MySelectListener(this));
        }
    }

    private void initData() {
        // Loads only when the cache lacks this category; otherwise onResume's bindView shows the
        // cached list.
        if (!FileCacheManager.getInstance().isLoadedByType(mType)) {
            cancelTask();
            mLoadBase = new LoadBase(mContext, mType);
            mLoadBase.startLoad(new MyLoadListener(), null, false);
        }
    }

    public void onSelectChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void bindView() {
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(mType);
        // Null means not loaded yet and shows the progress bar; an empty list means loaded with no
        // files and shows the empty view.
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

    private class MyLoadListener implements LoadFileListener {

        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type, ArrayList<OPFile> fileList, String params,
                boolean isFromCache) {
            // The arguments are ignored; rebindView reads the files again from the cache.
            rebindView(params);
        }
    }

    /**
     * If the current data is successfully loaded,the need to rebind data and
     * update the UI
     */
    private void rebindView(String params) {
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(mType);
        // Null from the cache makes the adapter clear its list, and the empty view is shown below.
        mAdapter.updateData(files);
        mSwipeLayout.setRefreshing(false);
        if (files != null && files.size() != 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void initViews(View parentView) {
        mListView = (ListView) parentView.findViewById(R.id.file_list_view);
        mSwipeLayout = (SwipeRefreshLayout) parentView
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar = (ProgressBar) parentView.findViewById(R.id.load_progress_bar);
        mEmptyView = (TextView) parentView.findViewById(R.id.empty_view);
        // Needs mType and mSelectController from setInit; the adapter reads the category's sort
        // mode here.
        mAdapter = new FNormalAdapter(mContext, mSelectController, mType);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Must be called before onCreateView, which builds the adapter, observer and load from these
     * values.
     */
    public void setInit(SelectController control, FileCategoryUtil.FileCategory type,
            SelectFileActivity.UpdateListener listener) {
        mSelectController = control;
        mListener = listener;
        mType = type;
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            OPFile file = (OPFile) adapter.getItem(position);
            // Every item here is a file, so each tap goes to the SelectController; the list is
            // redrawn and the activity notified.
            mSelectController.selectFile(file.mPath);
            mAdapter.notifyDataSetChanged();
            if (mListener != null) {
                mListener.onUpdate();
            }
        }

    }

    private static class MySelectListener extends
            SelectController.SelectListenerBase<FNormalFragment> {
        public MySelectListener(FNormalFragment own) {
            super(own);
        }

        @Override
        public void onChanged() {
            if (isActive()) {
                getOwner().onSelectChanged();
            }
        }

    }
}
