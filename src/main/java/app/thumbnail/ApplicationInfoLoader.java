/*
 * Loads application icons and labels off the main thread through a memory cache and a disk cache.
 * loadThumbnail keys each item by path, modification time, dark-mode flag and size, and stores
 * that key as the ImageView tag. It then either answers at once from the in-memory LruCache or
 * queues a LoadRequest. One LoaderThread takes requests one at a time in processQueue, tries the
 * disk cache, falls back to ApplicationInfoFetcher, and posts the result to the main thread, where
 * it is cached and delivered. The view tag is checked again at each stage, so a view rebound to
 * another item drops stale results.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cache.DiskCacheHelper;
import app.filelist.FileItem2;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velvatra.common.MyApplication;
import com.velvatra.common.imageloader.application.ApplicationInfoDetail;
import com.velvatra.common.utils.AppState;
import com.velvatra.common.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ApplicationInfoLoader {
    protected static final String TAG = "ApplicationInfoLoader";
    public static ApplicationInfoLoader sInstance;

    /**
     * Set by markReady. After handling each request, processQueue waits on mLock until this is
     * true.
     */
    public volatile boolean mReady;
    public LoaderThread mLoaderThread;
    public Object mLock = new Object();

    public Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The queue is unbounded, so put in loadThumbnail never waits for capacity, and only the
     * worker thread takes from it.
     */
    public BlockingQueue mRequestQueue = new LinkedBlockingQueue();
    public volatile LruCache<String, ApplicationInfoDetail> mCache =
            new LruCache<String, ApplicationInfoDetail>(3072) {
                @Override
                public void entryRemoved(boolean evicted, String key,
                                         ApplicationInfoDetail oldValue, ApplicationInfoDetail newValue) {
                    // A bitmap is recycled only when its entry is replaced by a put carrying a
                    // different bitmap. On eviction or removal newValue is null, so the old bitmap
                    // is left as it is.
                    if (oldValue != null && newValue != null) {
                        if (oldValue.mBitmap == newValue.mBitmap) {
                            return;
                        }
                        if (oldValue.mBitmap != null && !oldValue.mBitmap.isRecycled()){
                            oldValue.mBitmap.recycle();
                            oldValue.mBitmap = null;
                        }
                    }
                }

                @Override
                public int sizeOf(String key, ApplicationInfoDetail value) {
                    // The weight is getSize() divided by 1024 in integer division. A detail of
                    // size 40960 weighs 40, so 76 of them fit in the 3072 budget and a 77th
                    // triggers eviction. Anything under 1024 weighs 0 and never counts toward
                    // eviction.
                    return value.getSize() / 1024;
                }
            };

    /**
     * Empties the memory cache, then opens the "application_info" disk cache and deletes it. If
     * the open fails, the disk step is skipped.
     */
    public void clearDiskCache() {
        if (mCache != null) {
            mCache.evictAll();
        }
        Context context = MyApplication.getContext();
        DiskLruCache diskImageCache = DiskCacheHelper.openCache(context, "application_info");
        if (null != diskImageCache) {
            try {
                diskImageCache.delete();
            } catch (IOException e) {
                LogUtils.errorWithTag(TAG, "clearAllCache has error:" + e.getMessage());
            }
        }
    }

    public static class LoaderThread extends Thread {
        public WeakReference<ApplicationInfoLoader> mRef;
        public boolean mStopped = false;

        public LoaderThread(ApplicationInfoLoader pLoader) {
            mRef = new WeakReference<ApplicationInfoLoader>(pLoader);
        }

        @Override
        public void run() {
            // Loops until mStopped, and each pass blocks inside processQueue on the queue. Once
            // the loader has been collected the weak reference is null and a pass does nothing.
            while (!mStopped) {
                if ((null != mRef.get())) {
                    ApplicationInfoLoader.runWorker(mRef.get());
                }
            }
            if ((null != mRef.get())) {
                mRef.get().destroy();
            }
        }
    }

    /**
     * Starts at most one worker per instance, and the constructor calls it.
     */
    public final void startLoaderThread() {
        if (null == mLoaderThread) {
            mLoaderThread = new LoaderThread(this);
            mLoaderThread.start();
        }
    }

    /**
     * Interrupting the worker wakes it from take or wait. The InterruptedException handler then
     * calls destroy again, and run calls it once more after the loop. Repeated calls only set the
     * same flag again and evict the already empty cache.
     */
    public void destroy() {
        if (mLoaderThread != null) {
            mLoaderThread.mStopped = true;
            mLoaderThread.interrupt();
        }
        if (sInstance == this) {
            releaseInstance();
        }
        if (mCache != null) {
            mCache.evictAll();
        }
    }

    /**
     * The flag is set before notifying under mLock, so a worker that wakes and re-checks the loop
     * condition sees true.
     */
    public void markReady() {
        mReady = true;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }


    /**
     * 构造函数
     */
    public ApplicationInfoLoader() {
        startLoaderThread();
    }

    /**
     * Keeps the key from enqueue time so the worker can later compare it with the view's tag and
     * detect that the view now shows another item.
     */
    public static class LoadRequest {
        public String key;
        public String path;
        public ImageView view;
        public ApplicationInfoFetcher callback;

        public LoadRequest(String pKey, String pPath, ImageView pView, ApplicationInfoFetcher pCallback) {
            key = pKey;
            path = pPath;
            view = pView;
            callback = pCallback;
        }

        public static ApplicationInfoFetcher getCallback(LoadRequest loadRequest) {
            return loadRequest.callback;
        }

        public static String getPath(LoadRequest loadRequest) {
            return loadRequest.path;
        }

        public static String getKey(LoadRequest loadRequest) {
            return loadRequest.key;
        }

        public static ImageView getView(LoadRequest loadRequest) {
            return loadRequest.view;
        }
    }

    /**
     * 运行图片加载任务
     */
    public static void runWorker(ApplicationInfoLoader ref) {
        ref.processQueue();
    }

    /**
     * 获取缓存
     */
    public static LruCache<String, ApplicationInfoDetail> getCache(ApplicationInfoLoader ref) {
        return ref.mCache;
    }

    /**
     * The new instance is marked ready at once, so its worker does not stay parked in
     * processQueue's wait.
     */
    public static synchronized ApplicationInfoLoader getInstance() {
        if (sInstance == null) {
            synchronized (ApplicationInfoLoader.class) {
                if (sInstance == null) {
                    sInstance = new ApplicationInfoLoader();
                    sInstance.markReady();
                }
            }
        }

        return sInstance;
    }

    /**
     * Only drops the static reference. The old loader's thread keeps running, and the next
     * getInstance builds a new loader with its own thread.
     */
    public static void releaseInstance() {
        sInstance = null;
    }

    public final boolean isTagMatch(String key, ImageView imageView) {
        return Objects.equals(key, imageView.getTag());
    }

    /**
     * Example: path /a.apk, dateModified 255, light mode and size 4096 give "/a.apkff" + "false" +
     * "1000", which is /a.apkfffalse1000. A size of zero or less appends "0" when the file exists.
     * When it does not exist, a String tag on the view that starts with the size-less key is
     * returned, so the earlier cache entry still matches; otherwise the key has no size part.
     */
    public final String buildTag(FileItem2 info, ImageView imageView) {
        String key;
        boolean isDarkMode = AppState.isDarkMode(MyApplication.getContext());
        key = info.getPath() + Long.toHexString(info.getDateModified()) + isDarkMode;
        if (info.getSize() > 0) {
            key += Long.toHexString(info.getSize());
        } else {
            File f = new File(info.getPath());
            if (f.exists()) {
                key += Long.toHexString(0L);
            } else {
                Object tag = imageView.getTag();
                if (tag instanceof String && ((String) tag).startsWith(key)) {
                    LogUtils.debugWithTag(TAG, " load old tag = " + tag);
                    return (String) tag;
                }
            }
        }
        return key;
    }

    /**
     * 图像加载
     *
     * @param info     图像文件信息
     * @param view     图像显示view
     * @param callback 图像加载回调callback
     */
    public void loadThumbnail(FileItem2 info,
                              ImageView view,
                              ApplicationInfoFetcher callback) {

        String key = buildTag(info,view);
        if (TextUtils.isEmpty(key)) {
            LogUtils.debugWithTag(TAG, " load tag has null and path:" + info.getPath());
            return;
        }
        // The tag is set before any lookup, so every request still queued for this view with an
        // older key now fails isTagMatch.
        view.setTag(key);

        ApplicationInfoDetail detail = mCache.get(key);
        // On a miss the worker releases the fetcher later. On a hit the result is delivered on the
        // calling thread and the fetcher is released right here.
        if (null == detail) {
            try {
                mRequestQueue.put(new LoadRequest(key, info.getPath(), view, callback));
            } catch (InterruptedException e) {
                LogUtils.warnWithTag(TAG, "load put image view be interrupted.");
            }
        } else {
            LogUtils.verboseWithTag(TAG, " load applicationInfoDetail = "
                    + detail.mApkName + " " + detail.mApkVersion);
            // 数据已经完全准备好了
            if (isTagMatch(key, view)) {
                callback.deliverBitmap(view, detail.mBitmap, key);
                callback.deliverDetail(detail.mApkName, detail.mApkVersion, info.getPath());
                callback.release();
            }
        }
    }


    /**
     * 处理图像加载队列
     */
    public final void processQueue() {
        ApplicationInfoDetail detail;
        try {
            // 取得图像加载信息
            final LoadRequest loadRequest = (LoadRequest) mRequestQueue.take();
            if (null != loadRequest) {
                final String key = LoadRequest.getKey(loadRequest);
                final String path = LoadRequest.getPath(loadRequest);
                final ImageView view = LoadRequest.getView(loadRequest);
                // A request for a hidden view is dropped, not requeued, and its fetcher is
                // released.
                if (view.getVisibility() != View.VISIBLE) {
                    LoadRequest.getCallback(loadRequest).release();
                    return;
                }
                // A null path, or a view now tagged for another item, drops the request and
                // releases its fetcher in the else branch.
                if (path != null && isTagMatch(key, view)) {
                    final ApplicationInfoFetcher fetcher = LoadRequest.getCallback(loadRequest);
                    final Context context = MyApplication.getContext();
                    // The disk cache is opened for each request and closed both on the early
                    // return and on the normal path.
                    final DiskLruCache diskCache = DiskCacheHelper.openCache(context, "application_info");
                    detail = DiskCacheHelper.getDetail(key, diskCache);
                    // A disk entry without a bitmap counts as a miss and is fetched again. Only
                    // results that have a bitmap are written back to disk.
                    if (detail == null || detail.mBitmap == null) {
                        detail = fetcher.fetchDetail(path, 64);
                        if (detail == null) {
                            fetcher.release();
                            if (diskCache != null) {
                                try {
                                    diskCache.close();
                                } catch (Exception e) {
                                    LogUtils.errorWithTag(TAG, e.getMessage());
                                }
                            }
                            return;
                        }
                        if (null != diskCache && null != detail.mBitmap) {
                            DiskCacheHelper.putDetail(key, detail, diskCache);
                        }
                    }
                    if (diskCache != null) {
                        try {
                            diskCache.close();
                        } catch (Exception e) {
                            LogUtils.errorWithTag(TAG, e.getMessage());
                        }
                    }
                    final ApplicationInfoDetail loadedDetail = detail;
                    final Bitmap bitmap = loadedDetail.mBitmap;
                    final String apkName = loadedDetail.mApkName;
                    final String apkVersion = loadedDetail.mApkVersion;
                    // The tag is checked again because the view may have been rebound while
                    // fetching. A stale result that has a bitmap is neither cached nor delivered;
                    // only its fetcher is released.
                    if ((isTagMatch(key, view) && null != bitmap)) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LruCache<String, ApplicationInfoDetail> cache =
                                        ApplicationInfoLoader.getCache(ApplicationInfoLoader.this);
                                // Putting only when the key is absent means entryRemoved never
                                // recycles a bitmap already stored under this key.
                                if (cache.get(key) == null) {
                                    cache.put(key, loadedDetail);
                                }
                                LogUtils.debugWithTag(TAG, "realLoad put cache = " + key +
                                        " " + loadedDetail.mApkName + " " + loadedDetail.mApkVersion);
                                fetcher.deliverBitmap(view, bitmap, key);
                                fetcher.deliverDetail(apkName, apkVersion, path);
                                fetcher.release();
                            }
                        });
                    } else if (null == bitmap) {
                        // With no bitmap, the error path of deliverBitmap and the label are
                        // delivered without a tag check, and nothing goes into the memory cache.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fetcher.deliverBitmap(view, null, key);
                                fetcher.deliverDetail(apkName, apkVersion, path);
                                fetcher.release();
                            }
                        });
                    } else {
                        fetcher.release();
                    }
                } else {
                    LoadRequest.getCallback(loadRequest).release();
                }
            }
            // The ready wait comes after a request is handled, so a request taken before markReady
            // is still processed.
            if (!mReady) {
                synchronized (mLock) {
                    while (!mReady) {
                        mLock.wait();
                    }
                }
            }
        } catch (final NullPointerException exception) {
            // Any NullPointerException, such as a request with a null view, tears down the whole
            // loader, and that request's fetcher is not released.
            destroy();
            LogUtils.warnWithTag(TAG, "load thumb image failed ");
        } catch (InterruptedException e) {
            // Interruption also ends in destroy, so mStopped is set and the run loop exits.
            destroy();
            LogUtils.warnWithTag(TAG, "asynchronous thumbnail loader thread interrupted");

        }
    }
}
