/*
 * Fragment that lists downloaded files for a pick request and returns a tapped file as the result.
 * setType must be called before the view is created, because initViews hands mModeController and
 * mOriginalType to the adapter. Data is read from FileCacheManager's Down entry. After a
 * LoadDownLoadTask finishes, its listener calls rebindView, and onResume's bindView reads the same
 * entry; if the cache is already loaded, no initial task runs. Content observers on two download
 * URIs and a package-change receiver all schedule refresh on the main-looper handler, which clears
 * the entry and restarts the task. onDestroyView removes these registrations and cancels pending
 * work.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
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
import com.ixlalor.filemanager.cache.SelectFilesCache;
import com.ixlalor.filemanager.classification.CommonAdapter;
import com.ixlalor.filemanager.common.InstallPakageController;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.UpdateActionBarListener;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.LoadDownLoadTask;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.scan.OPAppScanConfigManager;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.util.FragmentTracker;
import com.ixlalor.filemanager.utils.MimeTypeUtil;
import com.ixlalor.filemanager.utils.PickIntentUtil;

import java.util.ArrayList;

public class PickDownloadFileFragment extends Fragment {
    private Context mContext;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private ContentObserver mFileObserver;
    private CommonAdapter mAdapter;
    private LoadDownLoadTask mDownloadTask;
    private ModeController mModeController;
    private UpdateActionBarListener mActionbarListener;
    private FileCategoryUtil.FileCategory mOriginalType;
    private InstallPakageController mPackageReceiverController;


    /**
     * Shared by the observers and the delayed refresh, so refresh always runs on the UI thread.
     */
    private final Handler mHandler=new Handler(Looper.getMainLooper());
    private Runnable mRefreshRunable=new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
    }

    /**
     * Order matters: views and adapter come first, then the initial load, listeners and observers,
     * all of which use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.la_classification_normal_file__fragment,null);
        initViews(view);
        initData();
        setupListener();
        registerObserver();
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds from the cache on every resume, so a list loaded while the fragment was paused
        // is shown.
        bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Observers are removed first, so no change can post a new refresh after the pending one is
     * dropped; the running load is then cancelled.
     */
    public void onDestroyView() {
        unregisterObserver();
        mHandler.removeCallbacks(mRefreshRunable);
        cancelDownloadTask();
        mSwipeLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        super.onDestroyView();
        FragmentTracker.untrack(this);
    }

    public void performSortByMode(FileSortMode mode){
        mAdapter.performSortByMode(mode);
    }

    /**
     * Changes to the Down media URI and to the download document URI share one observer and are
     * debounced into a single refresh 300 ms after the last change. A package change replaces any
     * pending refresh with an immediate one.
     */
    private void registerObserver(){
        mFileObserver=new MediaObserver(mHandler,new MediaObserver.OnChangeListener() {
            @Override
            public void onChange() {
                mHandler.removeCallbacks(mRefreshRunable);
                mHandler.postDelayed(mRefreshRunable, 300);
            }
        });

        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(
                FileCategoryUtil.FileCategory.Down),true,mFileObserver);
        mContext.getContentResolver().registerContentObserver(DocumentProviderUtil.ALL_DOWNLOAD_URI,true,mFileObserver);

        mPackageReceiverController=new InstallPakageController(mContext, mHandler, new InstallPakageController.PackageChangedListener() {
            @Override
            public void onChanged() {
                mHandler.removeCallbacks(mRefreshRunable);
                mHandler.postDelayed(mRefreshRunable, 0);
            }
        });
        mPackageReceiverController.register();
    }

    /**
     * Only one load runs at a time: the previous task is cancelled before a new one starts.
     */
    private void startDownloadTask(){
        cancelDownloadTask();
        mDownloadTask=new LoadDownLoadTask(mContext,new MyLoadListener(),false);
        mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelDownloadTask(){
        if (mDownloadTask!=null){
            mDownloadTask.cancel(true);
            mDownloadTask.cancelExcute();
            mDownloadTask =null;
        }
    }

    /**
     * Clears the cached Down list and restarts the load; the current rows stay on screen until
     * rebindView replaces them.
     */
    private void refresh(){
        FileCacheManager.getInstance().clearByType(FileCategoryUtil.FileCategory.Down);
        mProgressBar.setVisibility(View.GONE);
        startDownloadTask();
    }

    /**
     * unregisterContentObserver removes the observer from both URIs it was registered on.
     */
    private void unregisterObserver(){
        if (mFileObserver!=null){
            mContext.getContentResolver().unregisterContentObserver(mFileObserver);
        }
        if (mPackageReceiverController!=null){
            mPackageReceiverController.unregister();
        }
    }

    private void setupListener(){
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe also starts app scanning, passing the application context rather than
                // the fragment's activity.
                refresh();
                OPAppScanConfigManager.getInstance().startScaning(mContext.getApplicationContext());
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecycleListener);
    }

    private class MyLoadListener implements LoadFileListener{
        @Override
        public void onLoaded(FileCategoryUtil.FileCategory type,ArrayList<OPFile> list,String query,boolean ready) {
            rebindView(query);
        }
    }

    /**
     * Starts a fresh selection: the shared SelectFilesCache is emptied before the pressed file is
     * selected.
     */
    private void entryEditorMode(OPFile oppFile){
        mModeController.setMode(ModeController.Mode.Editor);
        SelectFilesCache.getInstance().clearFiles();
        mAdapter.selectFile(oppFile);
        mAdapter.notifyDataSetChanged();
        updateActionbar();
    }

    /**
     * The title shows the number of selected files, and the select toggle shows whether every file
     * is selected.
     */
    private void updateActionbar(){
        mActionbarListener.updateTitle(mAdapter.getSelectFiles().size());
        if (mAdapter.isSelectAll()){
            mActionbarListener.updateSelect(true);
        }else{
            mActionbarListener.updateSelect(false);
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter=parent.getAdapter();
            OPFile oppFile=(OPFile)adapter.getItem(position);
            // Only files that MimeTypeUtil.getEnable accepts for the requested category are
            // returned; other taps do nothing.
            if (MimeTypeUtil.getEnable(mOriginalType,oppFile)){
                PickIntentUtil.setResultIntent(mContext, oppFile);
            }
        }
    }

    private class FileItemLongClickListener implements AdapterView.OnItemLongClickListener{
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Editor mode is entered only from Normal, but the long press is consumed in every
            // mode, so no click follows it.
            if (mModeController.getMode()== ModeController.Mode.Normal){
                Adapter adapter=parent.getAdapter();
                OPFile oppFile=(OPFile)adapter.getItem(position);
                entryEditorMode(oppFile);
            }
            return true;
        }
    }

    /**
     * Skips the load when the Down cache is already loaded; onResume's bindView then shows the
     * cached list.
     */
    private void initData(){
        if (!FileCacheManager.getInstance().isLoadedByType(FileCategoryUtil.FileCategory.Down)){
            startDownloadTask();
        }

    }

    /**
     * A null cache list means no load has finished, so the progress bar shows over an empty
     * adapter. A non-null list, even an empty one, hides the bar and toggles the empty view.
     */
    private void bindView(){
        ArrayList<OPFile> list=FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Down);
        if (list!=null){
            mProgressBar.setVisibility(View.GONE);
            if (list.size()==0){
                mEmptyView.setVisibility(View.VISIBLE);
            }else{
                mEmptyView.setVisibility(View.GONE);
            }
            mAdapter.updateData(list);
        }else{
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.updateData(new ArrayList<OPFile>());
        }

    }

    /**
     * Unlike bindView, a null list here is treated as empty and shows the empty view; the refresh
     * spinner and progress bar are always hidden.
     */
    private void rebindView(String query){
        ArrayList<OPFile> list= FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Down);
        mAdapter.updateData(list);
        mSwipeLayout.setRefreshing(false);
        if (list==null||list.size()==0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            mEmptyView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    private void initViews(View rootView){
        mListView=(ListView)rootView.findViewById(R.id.file_list_view);
        mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        mProgressBar=(ProgressBar)rootView.findViewById(R.id.load_progress_bar);
        mEmptyView=(TextView)rootView.findViewById(R.id.empty_view);
        mAdapter=new CommonAdapter(mContext,mModeController,FileCategoryUtil.FileCategory.Down, mOriginalType);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Must run before onCreateView, because initViews builds the adapter with these values.
     */
    public void setType(FileCategoryUtil.FileCategory type,ModeController modeController, UpdateActionBarListener listener){
        mOriginalType =type;
        mModeController=modeController;
        mActionbarListener=listener;
    }

    public void updateView(){
        mAdapter.notifyDataSetChanged();
    }

    public void updateAfterDelete(){
        mAdapter.updateAfterDelete();
    }

    public boolean isSelectAll(){
        return mAdapter.isSelectAll();
    }

    public void selectAll(){
        mAdapter.selectAllFiles();
        updateActionbar();
    }

    /**
     * When a row is recycled, cancels any BaseAsyncTask kept in its file_icon tag and clears the
     * tag, so the reused row starts without it.
     */
    private final AbsListView.RecyclerListener mRecycleListener=new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView=(ImageView)view.findViewById(R.id.file_icon);
            if (imageView!=null){
                Object tag=imageView.getTag();
                if (tag!=null&&tag instanceof BaseAsyncTask){
                    BaseAsyncTask baseTask=(BaseAsyncTask)tag;
                    baseTask.cancelExcutor();
                    imageView.setTag(null);
                }
            }
        }
    };
}
