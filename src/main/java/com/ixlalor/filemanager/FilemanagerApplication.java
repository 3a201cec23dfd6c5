/*
 * Application subclass that owns the app-wide executors and the startup work. A static initializer
 * builds two bounded, shared thread pools that tasks use through defaultExecutor and
 * backgroundExecutor. onCreate starts root loading for every storage authority not yet cached and
 * creates two fixed pools exposed through getters. It then schedules a safe box migration when
 * needed, initialises the TMS SDK unless the feature is disabled, wraps the default crash handler
 * and seeds a fingerprint preference. The instance is stored in attachBaseContext, so getInstance
 * works from that point until termination.
 */
package com.ixlalor.filemanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixlalor.filemanager.reflect.FieldAccessor;
import com.ixlalor.filemanager.reflect.ReflectException;
import com.ixlalor.filemanager.safebox.database.SafeBoxMigrator;
import com.ixlalor.filemanager.safebox.service.MigrateSafeboxService;
import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.util.AppInitializer;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.ui.util.CallTMSUtils;
import com.ixlalor.smart.ui.util.SmartPreferences;
import com.ixlalor.smart.ui.util.SystemInfoUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import tmsdk.common.ITMSApplicaionConfig;
import tmsdk.common.TMSDKContext;

public class FilemanagerApplication extends GestureBarApplication {
    private static FilemanagerApplication instance;
    public static volatile boolean initialized;
    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    /**
     * Keeps the core size between 2 and 4. With 8 processors, min(7, 4) is 4, so the core size is
     * 4 and the maximum is 17. With 2 processors, min(1, 4) is 1, which is raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(processorCount - 1, 4));
    private static final int maximumPoolSize = (processorCount * 2) + 1;
    /**
     * Shared by both static pools, so thread numbers keep counting across them.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
        }
    };
    /**
     * Capacity 1024 for the default pool and 128 for the background pool. Threads beyond the core
     * size are only created once a queue is full.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(1024);
    private static final BlockingQueue<Runnable> secondaryWorkQueue = new LinkedBlockingQueue<>(128);
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public static final Executor defaultExecutor;
    public static final Executor backgroundExecutor;
    private Executor ioExecutor;
    private Executor taskExecutor;
    private boolean ready = false;

    static {
        Math.max(2, Math.min(CPU_COUNT - 1, 4));
        // When the queue is full and the maximum thread count is reached, DiscardOldestPolicy
        // silently drops the oldest queued task to admit the new one.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, maximumPoolSize, 30L, TimeUnit.SECONDS, poolWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        // With core time-out enabled, every idle thread exits after 30 seconds, so an idle pool
        // holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        defaultExecutor = threadPoolExecutor;
        // A smaller pool, 2 to 6 threads with a 128-slot queue and the same discard-oldest rule,
        // used for root loading.
        ThreadPoolExecutor backgroundPool = new ThreadPoolExecutor(2, 6, 30L, TimeUnit.SECONDS, secondaryWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        backgroundPool.allowCoreThreadTimeOut(true);
        backgroundExecutor = backgroundPool;
    }

    /**
     * Throws instead of returning null when called before attachBaseContext has run.
     */
    public static FilemanagerApplication getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("Not support calling this, before create app or after terminate app.");
    }

    /**
     * A failed reflective call is only printed and initialisation continues. Two stored
     * permissions then set data reporting and auto-connection before the SDK starts, and the SDK's
     * init result is kept in the volatile initialized flag.
     */
    private void initTmsdk() {
        try {
            FieldAccessor.forName("com.ixlalor.smart.ui.util.CallTMSUtilsFlavors").invoke("replaceIMEI", new Object[]{this});
        } catch (ReflectException e) {
            e.printStackTrace();
        }
        boolean allowPhoneInfo = SmartPreferences.isPermissionAllowed(this, "allow_phone_info_permission");
        CallTMSUtils.setUserDataReport(allowPhoneInfo);
        boolean allowAccessNetwork = SmartPreferences.isPermissionAllowed(this, "allow_access_network");
        Logger.logInfo("init allow access network = " + allowAccessNetwork);
        CallTMSUtils.setAutoConnectionSwitch(allowAccessNetwork);
        TMSDKContext.setTMSDKLogEnable(false);
        System.currentTimeMillis();
        initialized = TMSDKContext.init(this, CardMaker.class, new ITMSApplicaionConfig() {
            @Override
            public HashMap<String, String> config(Map<String, String> map) {
                // Returns a copy of the given settings, unchanged.
                return new HashMap<>(map);
            }
        });
        System.currentTimeMillis();
        CardMaker.sendUpdate(getApplicationContext());
    }

    /**
     * One-time default: on the first run the hidden-finger setting is turned on, then the flag is
     * cleared with a synchronous commit so later launches skip it.
     */
    private void initFingerprintSetting() {
        String FINGER_FILENAME = "FINGER";
        SharedPreferences sharedPreferences = getSharedPreferences(FINGER_FILENAME, 0);
        String OPEN_FINGER_FIRST = "openfingerfirst";
        boolean openfingerfirst = sharedPreferences.getBoolean(OPEN_FINGER_FIRST, true);
        if (openfingerfirst) {
            SharePreferenceUtil.setShowHiddenFinger(this, true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(OPEN_FINGER_FIRST, false);
            editor.commit();
        }
    }

    /**
     * Only wraps an existing default handler. If none is set, nothing is installed and uncaught
     * exceptions keep the platform behaviour.
     */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (previousHandler != null) {
            try {
                // Swallow finalizer watchdog timeouts; everything else goes to the previous handler.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    if (t.getName().equals("FinalizerWatchdogDaemon") && (e instanceof TimeoutException)) {
                        Logger.logErrorTagged("FilemanagerApplication", "ignore FinalizerWatchdogDaemon TimeoutException");
                    } else {
                        previousHandler.uncaughtException(t, e);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stored here rather than in onCreate so getInstance works even for code that runs before
        // onCreate.
        instance = this;
    }

    public Executor getTaskExecutor() {
        return this.taskExecutor;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Executor getIoExecutor() {
        return this.ioExecutor;
    }

    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preloads roots for each storage authority still marked unloaded. A null callback means
        // the results only fill the shared load state.
        for (String authority : StorageUtils.STORAGE_AUTHORITIES) {
            if (!LoadStateCache.getInstance().isLoaded(authority)) {
                new LoadRootsTask(this, null, authority).executeOnExecutor(backgroundExecutor, new Void[0]);
            }
        }
        // These pools are only reachable through getIoExecutor and getTaskExecutor and are null
        // until this point in onCreate.
        this.ioExecutor = Executors.newFixedThreadPool(9);
        this.taskExecutor = Executors.newFixedThreadPool(5);
        if (SafeBoxMigrator.needsMigration(this)) {
            MigrateSafeboxService.schedule(this);
        }
        // TMS is initialised unless the feature is disabled. A failure is printed and does not
        // stop the rest of onCreate.
        if (!SystemInfoUtils.isFeatureDisabled(this)) {
            try {
                initTmsdk();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after initialisation, so it wraps whatever default handler is set at that time.
        installCrashHandler();
        initFingerprintSetting();
        AppInitializer.initialize(this);
        Logger.logVersion(this);
    }

    @Override
    public void onTerminate() {
        // Marks the shared category cache as changed when the process terminates.
        CategoryCache.getInstance().onChanged();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ActivityManager.MemoryInfo info = SystemUtils.getMemoryInfo(this);
        // The bitmap cache is cleared only when the trim level is at least 60 and the system also
        // reports low memory.
        if (level >= 60 && info.lowMemory) {
            BitmapCache.getInstance().clear();
        }
    }
}
