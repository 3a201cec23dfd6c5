/*
 * Fills a storage detail screen with the total and available bytes of external storage roots and
 * with per-category sizes, shown as text and as a donut chart. init must run first: it stores the
 * context, registers a refresh controller, finds the views, then binds from caches or starts
 * loads. Root totals come from RootCacheManager or a LoadRootsTask. Category sizes come from
 * FileCacheManager, which is filled by one LoadBase per category kept in mTaskMap. Loader
 * callbacks recompute and rebind. Category binding waits until every category is cached and root
 * totals are nonzero. onDestroy unregisters the refresh controller and cancels the loads.
 */
package com.ixlalor.filemanager.storagedetail;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.common.RefreshController;
import com.ixlalor.filemanager.loader.LoadBase;
import com.ixlalor.filemanager.loader.LoadFileListener;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.ixlalor.filemanager.util.StorageUtil;

public class StorageDetailPresenter {
    private Context mContext;
    /**
     * Main-looper handler used to delay and collapse refresh requests.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private RefreshController mRefreshController;
    private LoadRootsTask mLoadRootsTask;
    /**
     * At most one running loader per category; an existing entry is cancelled before being
     * replaced.
     */
    private Map<FileCategoryUtil.FileCategory, LoadBase> mTaskMap = new HashMap<FileCategoryUtil.FileCategory, LoadBase>();
    private Resources mResources;

    /**
     * Byte sums over all external storage roots, reset to zero before each recount.
     */
    private long mAvailableCount;
    private long mTotalCount;
    private final MyRootLoadListener mRootLoadListener = new MyRootLoadListener();
    private Runnable mRefreshRunnable = new Runnable(){
        public void run(){
            refreshFiles();
        }
    };
    private RefreshController.RefreshListener mRefreshListener = new RefreshController.RefreshListener(){
        public void onRefreshFiles() {
            // Debounce: repeated refresh notices within 400 ms collapse into a single refreshFiles
            // run.
            mHandler.removeCallbacks(mRefreshRunnable);
            mHandler.postDelayed(mRefreshRunnable, 400);
        }

        public void onRefreshRoots(String authority) {
            // Only changes to the external storage authority trigger a root reload.
            if(DocumentProviderUtil.isExternalStorage(authority)){
                refreshStorage();
            }
        }
    };

    private TextView mAvailableSize;
    private TextView mAvailableUnit;
    private TextView mTotalView;
    private TextView mPictureView;
    private TextView mAudioView;
    private TextView mVideoView;
    private TextView mOtherView;
    private TextView mCompressView;
    private TextView mApkView;
    private TextView mDocView;
    private TextView mAvailableView;
    private DountChartView mDountChartView;

    /**
     * Must run before any other call, and onDestroy must follow it to release the controller and
     * tasks.
     */
    public void init(Context context, View mainView) {
        //1.initData first
        initData(context);
        //2.init view second
        initViews(mainView);
        //3.tryBindView third
        tryBindView();
    }

    private void tryBindView() {
        // With cached roots the totals bind at once; otherwise a fresh load starts while any
        // previously cached roots are shown.
        if(RootCacheManager.getInstance().isLoadedByAuthority("com.android.externalstorage.documents")) {
            prepareData();
            bindStorageMap();
        } else {
            startLoadStorageTask();
            bindViewByHistoryData();
        }
        if(FileCacheManager.getInstance().isLoadedAll()) {
            bindStorageCategory();
        } else {
            // Starts a loader only for categories missing from the cache. The All category gets no
            // task of its own.
            for(FileCategoryUtil.FileCategory type : FileCategoryUtil.sTypesArray) {
                if(FileCategoryUtil.FileCategory.All != type) {
                    if (!FileCacheManager.getInstance().isLoadedByType(type)) {
                        // Cancels any earlier loader for this type so two loaders never report for
                        // the same category.
                        cancelTaskByType(type);
                        mTaskMap.put(type, new LoadBase(mContext, type));
                        mTaskMap.get(type).startLoad(new MyLoadListener(), null, false);
                    }
                }
            }
        }
    }

    private void prepareData() {
        mAvailableCount = 0;
        mTotalCount = 0;
        // Sums every cached root, so with two volumes of 32 GB and 16 GB the total becomes 48 GB.
        for(OPRootInfo root : RootCacheManager.getInstance().getRootsByAuthority("com.android.externalstorage.documents")){
            this.mAvailableCount = this.mAvailableCount + root.availableBytes;
            this.mTotalCount = this.mTotalCount + root.totalBytes;
        }
    }

    private void bindViewByHistoryData() {
        List<OPRootInfo> roots = RootCacheManager.getInstance().getRootsByAuthority("com.android.externalstorage.documents");
        if (roots != null) {
            prepareData();
            bindStorageMap();
        }
    }

    private void initData(Context context) {
        mContext = context;
        mResources = mContext.getResources();

        mRefreshController = new RefreshController(mContext, mHandler, mRefreshListener);
        mRefreshController.register();
    }

    private void cancelAllTask() {
        for(FileCategoryUtil.FileCategory type : FileCategoryUtil.sTypesArray) {
            cancelTaskByType(type);
        }
    }

    private void cancelTaskByType(FileCategoryUtil.FileCategory type) {
        LoadBase task = mTaskMap.get(type);
        if(task != null) {
            task.cancelLoad();
            mTaskMap.remove(type);
        }
    }

    private void refreshStorage() {
        startLoadStorageTask();
    }

    private void refreshFiles() {
        // Clearing the cache makes isLoadedAll false until the restarted loaders refill it, so no
        // stale category sizes get bound.
        FileCacheManager.getInstance().clear();
        cancelAllTask();
        for(FileCategoryUtil.FileCategory type : FileCategoryUtil.sTypesArray) {
            if(FileCategoryUtil.FileCategory.All != type) {
                mTaskMap.put(type, new LoadBase(mContext, type));
                mTaskMap.get(type).startLoad(new MyLoadListener(), null, false);
            }
        }
        startLoadStorageTask();
    }

    private void initViews(View mainView) {
        mAvailableSize = (TextView) mainView.findViewById(R.id.available_size);
        mAvailableUnit = (TextView) mainView.findViewById(R.id.available_unit);
        mTotalView = (TextView) mainView.findViewById(R.id.total_view);
        mPictureView = (TextView) mainView.findViewById(R.id.storage_picture);
        mAudioView = (TextView) mainView.findViewById(R.id.storage_audio);
        mVideoView = (TextView) mainView.findViewById(R.id.storage_video);
        mOtherView = (TextView) mainView.findViewById(R.id.storage_other);
        mCompressView = (TextView) mainView.findViewById(R.id.storage_compress);
        mApkView = (TextView) mainView.findViewById(R.id.storage_apk);
        mDocView = (TextView) mainView.findViewById(R.id.storage_doc);
        mAvailableView = (TextView) mainView.findViewById(R.id.storage_available);
        mDountChartView = (DountChartView) mainView.findViewById(R.id.dount_chartview);
    }

    private void startLoadStorageTask() {
        // Cancels any earlier task first, so only one roots task is held and running from here.
        cancelLoadStorageTask();
        mLoadRootsTask = new LoadRootsTask(mContext, mRootLoadListener, "com.android.externalstorage.documents");
        // Uses the thread-pool executor so the load runs alongside other AsyncTasks instead of
        // queuing on the default serial executor.
        mLoadRootsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoadStorageTask() {
        if(mLoadRootsTask != null) {
            mLoadRootsTask.cancel(true);
            mLoadRootsTask = null;
        }
    }

    private void bindStorageMap() {
        mTotalView.setText(StorageUtil.formatFileSize(mContext, mTotalCount));
        // Available space is split into a number view and a unit view, while the total is shown as
        // one formatted string.
        mAvailableSize.setText(MediaStorageUtil.getOnlyFormatSize(mAvailableCount));
        mAvailableUnit.setText(MediaStorageUtil.getOnlyFormatUnit(mContext, mAvailableCount));
        bindAvailableView();
    }

    private void bindAvailableView() {
        String availableString = String.format(mResources.getString(R.string.storage_available),
                StorageUtil.formatFileSize(mContext, mAvailableCount));
        mAvailableView.setText(availableString);
    }

    private long calculateSize(FileCategoryUtil.FileCategory type) {
        ArrayList<OPFile> list = FileCacheManager.getInstance().getFilesByType(type);
        long totalSize = 0;
        // Adds up the cached sizes of that type; an empty list gives 0.
        for(int i = 0; i < list.size(); ++i) {
            totalSize += list.get(i).mSize;
        }
        return totalSize;
    }

    private void bindStorageCategory() {
        if(FileCacheManager.getInstance().isLoadedAll()) {
            // Waits until root totals exist, since every chart percentage divides by mTotalCount.
            if (mTotalCount != 0 || mAvailableCount != 0) {
                long pictureSize = calculateSize(FileCategoryUtil.FileCategory.Picture);
                long audioSize = calculateSize(FileCategoryUtil.FileCategory.Music);
                long videoSize = calculateSize(FileCategoryUtil.FileCategory.Video);
                long compressionSize = calculateSize(FileCategoryUtil.FileCategory.Zip);
                long apkSize = calculateSize(FileCategoryUtil.FileCategory.Apk);
                long docSize = calculateSize(FileCategoryUtil.FileCategory.Doc);
                long allCategorySize = calculateSize(FileCategoryUtil.FileCategory.All);
                // Used space not covered by the listed categories, e.g. total 64 GB, available 20
                // GB and categorised 30 GB leave 14 GB of other.
                long otherSize = this.mTotalCount - this.mAvailableCount - allCategorySize;

                bindDountView(pictureSize, audioSize, videoSize, compressionSize, apkSize, docSize, otherSize);
                bindPictureView(pictureSize);
                bindAudioView(audioSize);
                bindVideoView(videoSize);
                bindCompressionView(compressionSize);
                bindApkView(apkSize);
                bindDocView(docSize);
                bindOtherView(otherSize);
            }
        }
    }

    private void bindOtherView(long otherSize) {
        String otherString = String.format(mResources.getString(R.string.storage_other),
                StorageUtil.formatFileSize(mContext, otherSize));
        mOtherView.setText(otherString);
    }

    private void bindDocView(long docSize) {
        String docString = String.format(mResources.getString(R.string.storage_document),
                StorageUtil.formatFileSize(mContext, docSize));
        mDocView.setText(docString);
    }

    private void bindApkView(long apkSize) {
        String apkString = String.format(mResources.getString(R.string.storage_apk),
                StorageUtil.formatFileSize(mContext, apkSize));
        mApkView.setText(apkString);
    }

    private void bindCompressionView(long compressionSize) {
        String compressionString = String.format(mResources.getString(R.string.storage_compression),
                StorageUtil.formatFileSize(mContext, compressionSize));
        mCompressView.setText(compressionString);
    }

    private void bindVideoView(long videoSize) {
        String videoString = String.format(mResources.getString(R.string.storage_video),
                StorageUtil.formatFileSize(mContext, videoSize));
        mVideoView.setText(videoString);
    }

    private void bindAudioView(long audioSize) {
        String audioString = String.format(mResources.getString(R.string.storage_audio),
                StorageUtil.formatFileSize(mContext, audioSize));
        mAudioView.setText(audioString);
    }

    private void bindPictureView(long pictureSize) {
        String pictureString = String.format(mResources.getString(R.string.storage_picture),
                StorageUtil.formatFileSize(mContext, pictureSize));
        mPictureView.setText(pictureString);
    }

    private void bindDountView(long pictureSize, long audioSize, long videoSize, long compressionSize, long apkSize, long docSize, long otherSize) {
        ArrayList<Float> percentList = new ArrayList<Float>();
        ArrayList<Long> categorySize = new ArrayList<Long>();
        // Order picture, compression, audio, apk, video, doc, other, available matches the colour
        // order in DountChartView.
        categorySize.add(pictureSize);
        categorySize.add(compressionSize);
        categorySize.add(audioSize);
        categorySize.add(apkSize);
        categorySize.add(videoSize);
        categorySize.add(docSize);
        categorySize.add(otherSize);
        categorySize.add(mAvailableCount);

        Locale pre = Locale.getDefault();
        // Forces the US locale so DecimalFormat writes a dot decimal separator that Float.valueOf
        // can parse; a comma, as some locales use, would throw. The previous default is restored
        // right after.
        Locale.setDefault(Locale.US);
        DecimalFormat formate = new DecimalFormat("0.00");
        for(Long size : categorySize) {
            // Percent of total rounded to two decimals, e.g. 8 GB of 64 GB gives 0.125 times 100,
            // formatted as "12.50" and parsed to 12.5.
            percentList.add(Float.valueOf(formate.format((size*1.0f / mTotalCount*1.0f)*100)));
        }
        Locale.setDefault(pre);
        // Hands the new list to the chart, which keeps it and redraws.
        mDountChartView.setPercentage(percentList);
    }

    private class MyRootLoadListener implements ResultCallback {

        /**
         * Recounts the totals from the freshly loaded volumes and rebinds them. Category views
         * rebind only if every category is already cached.
         */
        public void onResult(String authority, List<StorageVolume2> roots) {
        if(DocumentProviderUtil.isExternalStorage(authority)) {
            StorageDetailPresenter.this.mAvailableCount = 0;
                StorageDetailPresenter.this.mTotalCount = 0;
                for(StorageVolume2 root : roots){
                    StorageDetailPresenter.this.mAvailableCount = StorageDetailPresenter.this.mAvailableCount + root.availableBytes;
                    StorageDetailPresenter.this.mTotalCount = StorageDetailPresenter.this.mTotalCount + root.totalBytes;
                }

            StorageDetailPresenter.this.bindStorageMap();
                StorageDetailPresenter.this.bindStorageCategory();
            }
        }
    }

    private class MyLoadListener implements LoadFileListener {

        /**
         * Each finished category checks whether all categories are now cached, so completions
         * before that point bind nothing.
         */
        public void onLoaded(FileCategoryUtil.FileCategory type, ArrayList<OPFile> fileList, String query, boolean ready) {
            if(FileCacheManager.getInstance().isLoadedAll()) {
                StorageDetailPresenter.this.bindStorageCategory();
            }
        }
    }

    /**
     * Unregisters refresh notices, drops any pending delayed refresh, then cancels the roots task
     * and every category loader.
     */
    public void onDestroy() {
        mRefreshController.unregister();
        mHandler.removeCallbacks(mRefreshRunnable);
        cancelLoadStorageTask();
        cancelAllTask();
    }
}
