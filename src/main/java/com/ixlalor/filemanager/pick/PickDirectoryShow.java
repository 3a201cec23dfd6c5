/*
 * Shows a picker's directory listing in a ListView and loads it off the main thread. Callers run
 * initViews, initMoreData and setupListener in that order, because each uses fields set by the one
 * before. The path listener, a swipe or refreshLater start a LoadFileTask for the current OPPath,
 * which lists a filesystem path or queries a documents provider for child documents. The result
 * comes back on the main thread through updateData, which fills the adapter and toggles the empty
 * view. When a new directory is entered, updateData also restores a scroll position saved in
 * mHistory. Tapping a folder moves the shared PathController; tapping a file hands it to
 * PickIntentUtil.setResultIntent or, for the Down category, IntentsActionPolicy.openFile.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.directory.DirectoryAdapter;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;
import com.ixlalor.filemanager.utils.MimeTypeUtil;
import com.ixlalor.filemanager.utils.PickIntentUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PickDirectoryShow {
    private ListView mListView;
    private ViewGroup mListContainer;
    private TextView mEmptyView;
    private SwipeRefreshLayout mSwipeLayout;
    private final PathController mPathController;
    private DirectoryAdapter mAdapter;
    private final Context mContext;
    /**
     * Load started by refreshTaskNow; it is kept apart from mLoadFileLaterTask so that each load
     * can be cancelled on its own.
     */
    private LoadFileTask mLoadFileNowTask;
    private LoadFileTask mLoadFileLaterTask;
    /**
     * Path whose listing updateData last applied; comparing it with the current path tells
     * updateData whether a different directory was entered.
     */
    private OPPath mPrePath;
    private final FileCategoryUtil.FileCategory mOriginalType;
    /**
     * Maps a directory to its first visible row, recorded when a subfolder was opened from it;
     * moveToPosition uses the entry once when that directory is shown again. Lookups go through
     * OPPath equality.
     */
    private Map<OPPath,Integer> mHistory=new HashMap<>();
    /**
     * Cleared by a swipe refresh, so the next moveToPosition scrolls to the top instead of
     * restoring history; moveToPosition then sets it back to true.
     */
    private boolean mCanMovePosition=true;

    /**
     * Main-looper handler, so the delayed refresh and its removal both happen on the UI thread.
     */
    private final Handler mHandler=new Handler(Looper.getMainLooper());
    private Runnable mRefreshRunnable=new Runnable() {
        @Override
        public void run() {
            refreshTaskLater();
        }
    };

    public PickDirectoryShow(Context context, PathController pathController,FileCategoryUtil.FileCategory type  ){
        super();
        mContext=context;
        mPathController=pathController;
        mOriginalType=type;
    }

    public void initViews(View rootView){
        mListView=(ListView)rootView.findViewById(R.id.directory_list_view);
        mListContainer=(ViewGroup)rootView.findViewById(R.id.directory_structure_view);
        mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        mEmptyView=(TextView)rootView.findViewById(R.id.empty_view);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);


    }
    public void initMoreData(){
        mAdapter=new DirectoryAdapter(mContext,new ModeController(), mOriginalType);
        mListView.setAdapter(mAdapter);
    }

    public void setupListener(){
        mPathController.addListener(new MyPathChangedListener(this));
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCanMovePosition=false;
                refreshTaskNow();
            }
        });
        mListView.setOnItemClickListener(new FileItemClickListener());
        mListView.setRecyclerListener(mRecycleListener);

    }

    public void onPause(){
        mSwipeLayout.setRefreshing(false);
    }

    public void onDestroy(){
        cancelLaterTask();
        cancelNowTask();
        mHandler.removeCallbacks(mRefreshRunnable);
        mSwipeLayout.setRefreshing(false);
    }

    public void performSortByMode(FileSortMode mode){
        mAdapter.performSortByMode(mode);
    }

    private void startAnimation(){
        Animation alp=new AlphaAnimation(0.8f,1.0f);
        alp.setDuration(80);
        alp.setFillAfter(true);
        alp.setInterpolator(new AccelerateInterpolator());
        mListContainer.startAnimation(alp);
    }

    /**
     * Debounces reloads: each call drops the pending run and reschedules it 400 ms out. Three
     * calls 100 ms apart give a single load 400 ms after the last call.
     */
    public void refreshLater(){
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, 400);
    }

    /**
     * Immediate and delayed loads are tracked separately, and each cancels only its own
     * predecessor; a path change (onChangedPath) also cancels the delayed one.
     */
    public void refreshTaskNow(){
        // Nothing starts while there is no path; the path is read here, so the task lists whatever
        // path is current at this moment.
        if (mPathController.getPath()!=null) {
            cancelNowTask();
            mLoadFileNowTask = new LoadFileTask(mContext,this);
            mLoadFileNowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mPathController.getPath());
        }
    }

    private void refreshTaskLater(){
        if (mPathController.getPath()!=null) {
            cancelLaterTask();
            mLoadFileLaterTask = new LoadFileTask(mContext,this);
            mLoadFileLaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mPathController.getPath());
        }
    }

    /**
     * cancel(true) stops AsyncTask from delivering this task's result, and the signal is the one
     * handed to the listing calls in doInBackground; nulling the field makes repeat calls no-ops.
     */
    private void cancelLaterTask(){
        if (mLoadFileLaterTask!=null){
            mLoadFileLaterTask.cancel(true);
            mLoadFileLaterTask.cancelExcutor();
            mLoadFileLaterTask = null;
        }
    }

    private void cancelNowTask(){
        if (mLoadFileNowTask!=null){
            mLoadFileNowTask.cancel(true);
            mLoadFileNowTask.cancelExcutor();
            mLoadFileNowTask = null;
        }
    }

    /**
     * A delayed load that is already running may be listing the old path, so it is cancelled.
     * initPrePath runs before the load, so on the very first path mPrePath already equals it and
     * updateData does not treat that first load as entering a new directory.
     */
    private void onChangedPath(){
        cancelLaterTask();
        initPrePath();
        refreshTaskNow();
    }


    /**
     * Runs on the main thread from LoadFileTask.onPostExecute; a null list is handled like an
     * empty one.
     */
    private void updateData(ArrayList<OPFile> files){

        mSwipeLayout.setRefreshing(false);

        mAdapter.updateData(files);

        startAnimation();

        if (files==null||files.size()==0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }else{
            mEmptyView.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            // Only a change of directory moves the scroll position; reloading the same path keeps
            // the user's place.
            if (mPathController.getPath()!=null){
                if (!mPathController.getPath().equals(mPrePath)) {
                    moveToPosition();
                }
            }
        }
        // Recorded after every load, empty or not, so the next comparison is against the directory
        // just shown.
        mPrePath=mPathController.getPath();
    }

    /**
     * If a position is saved for the current path and the flag allows it, that row is shown once
     * and the entry is dropped; otherwise the list goes to row 0. For example, open a subfolder
     * while row 12 is at the top, then return: row 12 is shown again and its entry is removed.
     */
    public void moveToPosition(){
        if (mPathController.getPath()!=null){
            if(mCanMovePosition&&mHistory.containsKey(mPathController.getPath())){
                mListView.setSelection(mHistory.get(mPathController.getPath()));
                removeHistoryData();
            }else{
                mListView.setSelection(0);
                mCanMovePosition=true;
            }
        }
    }

    /**
     * Drops the entry whose key equals the current path; a map holds at most one such key, so the
     * loop stops there.
     */
    private void removeHistoryData(){
        Iterator<Map.Entry<OPPath,Integer>> iterator=mHistory.entrySet().iterator();
        Map.Entry<OPPath,Integer> entry;
        while (iterator.hasNext()){
            entry=iterator.next();
            OPPath path=entry.getKey();
            if (path.equals(mPathController.getPath())){
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Called by the folder click before the path changes, so the key is the directory being left.
     */
    public void markPosition(){
        if (mPathController.getPath()!=null){
            mHistory.put(mPathController.getPath(),mListView.getFirstVisiblePosition());
        }
    }

    /**
     * Returns the index of the first adapter entry with this name, the list size when nothing
     * matches, and 0 for a null name. With names a, b, c, "b" gives 1 and "z" gives 3.
     */
    private int getPosition(String name){
        if (name!=null){
            ArrayList<OPFile> list=mAdapter.getAdapterData();
            int index=0;
            for (OPFile file:list){
                if (!name.equals(file.mName)){
                    index++;
                    continue;
                }
                return index;
            }
            return index;
        }
        return 0;
    }

    /**
     * Sets mPrePath only the first time a path exists, so later changes still differ from it in
     * updateData.
     */
    public void initPrePath(){
        if (mPrePath==null&&mPathController.getPath()!=null){
            mPrePath=mPathController.getPath();
        }
    }

    /**
     * Static and holding its owner through a WeakReference, so a pending load does not keep the
     * owner reachable; onPostExecute skips the update once the owner is gone.
     */
    private static class LoadFileTask extends AsyncTask<OPPath,Void,ArrayList<OPFile>>{
        private final Context mContext;
        private final WeakReference<PickDirectoryShow> mReference ;
        /**
         * One signal per task, passed to the listing calls so that cancelExcutor can reach work
         * already under way in doInBackground.
         */
        private CancellationSignal mCancellationSignal=new CancellationSignal();

        public LoadFileTask(Context context, PickDirectoryShow directoryShow){
            super();
            mContext=context;
            mReference=new WeakReference<PickDirectoryShow>(directoryShow);
        }

        public void cancelExcutor(){
            mCancellationSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(OPPath... params) {
            ArrayList<OPFile> list=new ArrayList<>();
            if (!mCancellationSignal.isCanceled()){
                boolean showHidden= SharePreferenceUtil.isShowHiddenFiles(mContext);
                if (params[0]!=null&& !TextUtils.isEmpty(params[0].mPath)){
                    list= FileUtil.listFileByDir(mContext,params[0].mPath,showHidden,mCancellationSignal);
                }else if (params[0]!=null){
                    Uri uri=DocumentsContract.buildChildDocumentsUri(params[0].mAuthority,params[0].mDocumentId);
                    list= FileUtil.queryDocument(mContext,uri,showHidden,mCancellationSignal);
                }
            }
            return list;
        }
        @Override
        protected void onPostExecute(ArrayList<OPFile> list) {
            PickDirectoryShow directoryShow=mReference.get();
            if (directoryShow!=null){
                directoryShow.updateData(list);
            }
        }
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter=parent.getAdapter();
            OPFile oppFile=(OPFile)adapter.getItem(position);
            // For a folder, the scroll position of the directory being left is saved first. A
            // child path, linked back through mParent and carrying the entry's flag, then becomes
            // current.
            if (oppFile.isFolder()){
                if (mPathController.getPath()!=null){
                    markPosition();
                    OPPath parentPath=mPathController.getPath();
                    OPPath path=new OPPath(mPathController.getPath().mAuthority,oppFile.mDocumentId,oppFile.mPath,oppFile.mName);
                    path.mFlag=oppFile.mFlag;
                    path.mParent=parentPath;
                    mPathController.setPath(path);
                    // The old rows are cleared at once, so they cannot be tapped while the new
                    // directory loads.
                    mAdapter.updateData(new ArrayList<OPFile>());
                    mAdapter.notifyDataSetChanged();
                }
            }else{
                // In the Down category a file is opened instead of returned. In any other category
                // it is returned only when MimeTypeUtil.getEnable accepts it, and otherwise the
                // tap does nothing.
                if (mOriginalType== FileCategoryUtil.FileCategory.Down){
                    IntentsActionPolicy.openFile(mContext,oppFile);
                    return;
                }
                if (MimeTypeUtil.getEnable(mOriginalType,oppFile)){
                    PickIntentUtil.setResultIntent(mContext,oppFile);
                }
            }
        }
    }

    private static class MyPathChangedListener extends PathController.PathListenerBase<PickDirectoryShow>{

        public MyPathChangedListener(PickDirectoryShow showDirectory){
            super(showDirectory);
        }

        @Override
        public void changedDirPath(OPPath newPath) {
            // Forwards the change only while isActive reports true.
            if (isActive()){
                (getOwner()).onChangedPath();
            }

        }
    }

    /**
     * When a row is recycled, any BaseAsyncTask kept as the tag of one of its three icon views is
     * cancelled and the tag is cleared, so work begun for the old item is stopped before the view
     * is reused. A missing view or a tag of another type is skipped.
     */
    private final AbsListView.RecyclerListener mRecycleListener=new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ImageView imageView=(ImageView)view.findViewById(R.id.directory_file_icon);
            if (imageView!=null){
                Object tag=imageView.getTag();
                if (tag!=null&&tag instanceof BaseAsyncTask){
                    BaseAsyncTask baseTask=(BaseAsyncTask)tag;
                    baseTask.cancelExcutor();
                    imageView.setTag(null);
                }
            }

            imageView=(ImageView)view.findViewById(R.id.directory_icon);
            if (imageView!=null){
                Object tag=imageView.getTag();
                if (tag!=null&&tag instanceof BaseAsyncTask){
                    BaseAsyncTask baseTask=(BaseAsyncTask)tag;
                    baseTask.cancelExcutor();
                    imageView.setTag(null);
                }
            }

            imageView=(ImageView)view.findViewById(R.id.app_icon);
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
