/*
 * Sets up process-wide state when the app starts and tracks the app's activities and foreground
 * state for the rest of the process. attachBaseContext stores the instance behind appContext and
 * runs early setup. onCreate hands the slower startup work to a high-priority pool thread and
 * registers two observers. The activity callbacks fill MyApplication's cached list, and
 * ApplicationLifecycleObserver reads that list when the process enters or leaves the foreground.
 * The settings stored in PreferenceUtils (upload time, first refresh time) keep their once-a-day
 * and first-run logic working across launches.
 */
package com.oplus.filemanager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.compat.ApiSelector
import app.compat.FeatureCompat
import app.helper.VolumeEnvironment
import app.threads.NamedRunnable
import zenvivan.RensaLiaClassifier
import applifecycle.AppLifecycleAction
import appswitch.AppSwitchApi
import category.CategoryProvider
import cloud.CloudDocumentApi
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.CategoryAppConfig
import com.velvatra.common.utils.FileTraceUtil
import com.velvatra.common.utils.LazyInjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.WhiteListUtils
import com.oplus.filemanager.category.remotedevice.disconect.SafeWorkManagerInitializer
import com.oplus.filemanager.main.ui.ExportMainActivity
import com.oplus.filemanager.main.ui.MainActivity
import db.DatabaseInitializer
import dmp.DmpApi
import download.DownloadManager
import kotlin.properties.Delegates
import nativelib.SoLibraryLoader
import questionnaire.QuestionnaireAction
import startup.QeInitializer
import statistics.StatisticsSdk
import sync.SyncController
import thumbnail.ThumbnailFetcherFactory

/**
 * The application for this program
 */
open class MainApplication : Application(), PrivacyPolicyController.PrivacyPolicyListener {

    /**
     * Runs in the constructor, before attachBaseContext and onCreate, so the build info is set
     * before any other callback of this class runs.
     */
    init {
        LogUtils.info(TAG, "MainApplication constructor")
        MyApplication.setBuildInfo("oneplus", "export")
    }

    override fun attachBaseContext(base: Context?) {
        LogUtils.info(TAG, "MainApplication attachBaseContext base $base")
        super.attachBaseContext(base)
        // Must come before anything reads appContext: the notNull delegate in the companion throws
        // IllegalStateException if it is read while unset.
        instance = this
        MyApplication.init(this, "export")
        try {
            // ApiSelector picks between the two setup lambdas. Any Throwable is caught and only
            // logged, so a failure here does not stop the process from attaching.
            ApiSelector.selectByAndroid13(
                { SoLibraryLoader.load(base) },
                { DatabaseInitializer.init(base) }
            )
        } catch (e: Throwable) {
            LogUtils.errorWithTag(TAG, "Failed to init AdapterHelper, " + e.message)
        }
    }

    override fun onCreate() {
        super.onCreate()
        MyApplication.onCreate(this)
        // initApp runs on a pool thread, so onCreate returns without waiting for it, and
        // activities may be created while it is still running.
        initAppAsync()
        registerActivityCallbacks()
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationLifecycleObserver())
    }

    private fun initAppAsync() {
        ThreadManager.getInstance().submitWithPriority(
            NamedRunnable(
                {
                    initApp(this@MainApplication)
                }, TAG + "_" + "initApp"
            ),
            ThreadType.NORMAL_THREAD,
            ThreadPriority.HIGH
        )
    }

    private fun registerActivityCallbacks() {
        // Together these callbacks keep MyApplication's cached list in creation order, and they
        // raise or lower the SDK level counter on each resume and pause.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // An instance is skipped if one of the same class is already listed. A later
                // instance of that class is never added, so its destroy callback removes nothing.
                addActivityIfAbsent(activity, MyApplication.getCachedList())
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                MyApplication.getCachedList().remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                // Rises by one on each resume and falls by one on each pause, so it counts
                // activities that are resumed now, relative to the value it started from.
                MyApplication.setSdkLevel(MyApplication.getSdkLevel() + 1)
            }

            override fun onActivityPaused(activity: Activity) {
                MyApplication.setSdkLevel(MyApplication.getSdkLevel() - 1)
            }

            override fun onActivityStopped(activity: Activity) {
            }
        })
    }

    private fun initSafeWorkManager() {
        val tag = "MainApplication"
        LogUtils.info(tag, "initSafeWorkManager start")
        // runCatching keeps a failure in ensureInitialized from ending initApp early. Work after
        // this call in initApp still runs.
        val result = kotlin.runCatching {
            val success = SafeWorkManagerInitializer.ensureInitialized(this)
            LogUtils.info(tag, "initSafeWorkManager result: $success")
        }
        result.onFailure { throwable: Throwable ->
            LogUtils.errorWithTagAndThrowable(tag, "initSafeWorkManager failed: ${throwable.message}", throwable)
        }
    }

    private fun initQuestionnaire() {
        // If privacy is not yet agreed, the factory is injected later, from onAgreeResult, and not
        // here.
        val hasAgreePrivacy = PrivacyPolicyController.isAdFunctionAllowed()

        if (hasAgreePrivacy) {
            LogUtils.debugWithTag(TAG, "hasAgreePrivacy true, init QuestionnaireAction")
            LazyInjectorUtils.injectFactory<QuestionnaireAction>()
        } else {
            LogUtils.debugWithTag(TAG, "hasAgreePrivacy false, init QuestionnaireAction after agree")
            PrivacyPolicyController.bindPrivacyPolicyListener(this)
        }
    }

    override fun onAgreeResult(isAgree: Boolean, isNewDevice: Boolean) {
        LogUtils.debugWithTag(TAG, "onAgreeResult agree $isAgree")
        // Injects only if the user agreed in this result and hasAgreedAdditionalFunctions also
        // holds. Otherwise nothing is injected, and this listener waits for a later result.
        if (isAgree && PrivacyPolicyController.hasAgreedAdditionalFunctions()) {
            LazyInjectorUtils.injectFactory<QuestionnaireAction>()
        }
    }

    /**
     * actions after launching
     */
    class ApplicationLifecycleObserver : LifecycleObserver {

        /**
         * ProcessLifecycleOwner sends ON_START and ON_STOP for the whole process, not for each
         * activity. Ads are disabled while the app is in the foreground and enabled again when it
         * leaves.
         */
        @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
        fun onAppStart() {
            val topActivity = getTopActivity()
            LogUtils.debugWithTag(TAG, "onAppStart $topActivity")
            MyApplication.setAdEnabled(false)
            LazyInjectorUtils.injectFactory<DownloadManager>()?.disconnectAll()
            LazyInjectorUtils.injectFactory<AppLifecycleAction>()
        }

        private fun getTopActivity(): Activity? {
            val cachedList = MyApplication.getCachedList()
            // Treats the last entry as the top activity, which relies on the append order kept by
            // addActivityIfAbsent. Returns null when no activity is cached.
            return if (cachedList.isNotEmpty()) cachedList[cachedList.size - 1] as Activity else null
        }

        @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
        fun onAppStop() {
            val activityList = MyApplication.getCachedList()
            // Example: if the list holds only a MainActivity, this is true. If it holds
            // MainActivity and one more activity, it is false, and downloads stay connected.
            val isHomeFromMainActivity: Boolean = activityList.size == 1 &&
                    (activityList[0].javaClass == MainActivity::class.java || activityList[0]
                        .javaClass == ExportMainActivity::class.java)
            val isOpenFileCauseBg = MyApplication.isOpenFileCauseBg()
            LogUtils.debugWithTag(
                TAG,
                "onAppStop, activityList $activityList, homeFromMainActivity $isHomeFromMainActivity, " +
                        "openFileCauseBg $isOpenFileCauseBg"
            )
            MyApplication.setAdEnabled(true)
            // Downloads are paused only when leaving from that single main screen while the
            // open-file flag is off.
            if (isHomeFromMainActivity && !MyApplication.isOpenFileCauseBg()) {
                LazyInjectorUtils.injectFactory<DownloadManager>()?.disconnectDevice()
                MyApplication.setGridEnabled(false)
            }
            // The flag is cleared on every stop, whichever branch ran, so each background trip is
            // judged on its own.
            MyApplication.setOpenFileCauseBg(false)
            LazyInjectorUtils.injectFactory<AppLifecycleAction>()
        }

        companion object {
            private const val TAG = "ApplicationLifecycleObserver"
        }
    }

    private fun preloadSharePreferences() {
        LazyInjectorUtils.injectFactory<CategoryProvider>()?.initialize(this)
        PrivacyPolicyController.initPolicyState(this)
    }

    /**
     * 初始化默写主线程中耗时逻辑
     *
     * @param context context
     */
    private fun initApp(context: MainApplication) {
        // Runs on the pool thread from initAppAsync. Steps run in order, and a throw from a step
        // not wrapped in a catch ends the rest.
        LogUtils.info(TAG, "initApp start")
        // 发送广告开关状态统计
        uploadAdSwitchStatusDaily()
        if (FeatureCompat.isLargeScreenOs()) {
            LazyInjectorUtils.injectFactory<AppLifecycleAction>()
        }
        initQe()
        // Loads the policy state before initQuestionnaire reads PrivacyPolicyController further
        // down.
        preloadSharePreferences()
        initSafeWorkManager()
        initAppSwitchAndDmp()

        FileTraceUtil.getInstance().deleteTraceFileIfExpRom()
        // appContext is already set at this point, because attachBaseContext runs before onCreate
        // submits this task.
        VolumeEnvironment.isOTGVersion(appContext)
        BlacklistParser.updateBlacklistIfNeeded(appContext)
        WhiteListUtils.updateWhiteList(appContext)
        CategoryAppConfig.initialize(appContext)
        StatisticsSdk.init(appContext)
        RensaLiaClassifier.peekInstance().init(appContext)
        LogUtils.info(TAG, "initAccountClient")
        LazyInjectorUtils.injectFactory<SyncController>()?.stop(appContext)
        initQuestionnaire()
        val fileCloudBrowserAction = LazyInjectorUtils.injectFactory<CloudDocumentApi>()
        LogUtils.info(TAG, "initApp fileCloudBrowserAction $fileCloudBrowserAction")
        initNewFilesRefreshTime()
        ThumbnailFetcherFactory.clearThumbnails()
    }

    private fun initNewFilesRefreshTime() {
        val time = PreferenceUtils.getLong(key = NEW_FILES_REFRESH_LAST_TIME, defaultValue = 0L)
        // A stored 0 means the time was never set. Only the first launch writes the current time.
        // Later launches keep that first value.
        if (time == 0L) {
            PreferenceUtils.putValue(key = NEW_FILES_REFRESH_LAST_TIME, value = System.currentTimeMillis())
        }
    }

    private fun initQe() {
        QeInitializer.init(applicationContext)
    }

    private fun initAppSwitchAndDmp() {
        val appSwitchApi = LazyInjectorUtils.injectFactory<AppSwitchApi>()
        // Returns early when the switch factory is missing, so setEnabled is called only when an
        // instance exists.
        if (appSwitchApi == null) {
            LogUtils.info(TAG, "initAppSwitchAndDmp appSwitchApi NULL, return")
            return
        }
        appSwitchApi.setEnabled(true)
        val dmpApi = LazyInjectorUtils.injectFactory<DmpApi>()
        if (dmpApi == null) {
            LogUtils.info(TAG, "initAppSwitchAndDmp dmpApi NULL, return")
            return
        }
    }

    /**
     * 每天发送广告开关的状态
     */
    private fun uploadAdSwitchStatusDaily() {
        val currentTime = System.currentTimeMillis()
        val savedCurrentTime = PreferenceUtils.getLong(key = AD_SWITCH_STATUS_UPLOAD_TIME, defaultValue = 0L)
        // Example: with nothing saved, the saved time is 0, delta equals the current time, and the
        // upload happens. If the saved time is 3,600,000 ms ago, delta is below 86,400,000 and the
        // upload is skipped.
        val delta = currentTime - savedCurrentTime
        LogUtils.info(TAG, "currentTime, $currentTime,savedCurrentTime, $savedCurrentTime")
        if (delta > AD_UPLOAD_INTERVAL) {
            // On large-screen builds only, the stored ad switch state is also reported. The
            // data-access event below is sent on every qualifying run.
            if (FeatureCompat.isLargeScreenOs()) {
                LogUtils.info(TAG, "do switch status upload, $delta")
                OptimizeStatisticsUtil.reportAdSwitch(PreferenceUtils.getBoolean(key = "ad_switch_status", defaultValue = false))
            }
            val state = PreferenceUtils.getBoolean(key = "pref_android_data_access", defaultValue = true)
            StatisticsUtils.statisticsMapEvent(MyApplication.getAppContext(), "android_data_switch_event", mapOf("switch_status" to if (state) "on" else "off"))
            // The stored time is the time of this upload, so the next upload waits a full interval
            // from now.
            PreferenceUtils.putValue(key = AD_SWITCH_STATUS_UPLOAD_TIME, value = System.currentTimeMillis())
        }
    }

    /**
     * add activity if it not exists
     *
     * @param activity activity
     * @param list     activity list
     */
    private fun addActivityIfAbsent(activity: Activity, list: MutableList<Any>) {
        // Matches on component class name, not on object identity. Each element is cast to
        // Activity, so the list must hold only activities, or the cast throws ClassCastException.
        for (it in list) {
            if ((it as Activity).componentName.className == activity.componentName.className) {
                return
            }
        }
        list.add(activity)
    }

    companion object {
        private const val TAG = "MainApplication"
        private const val NEW_FILES_REFRESH_LAST_TIME = "key_new_files_refresh_last_time"
        private const val AD_SWITCH_STATUS_UPLOAD_TIME = "ad_switch_upload_time"
        /**
         * One day in milliseconds (24 × 60 × 60 × 1000), used as the minimum gap between uploads.
         */
        private const val AD_UPLOAD_INTERVAL = 86400000L

        private var instance: Context by Delegates.notNull()

        /**
         * Gives static access to the context stored in attachBaseContext. Reading it before that
         * call throws.
         */
        val appContext: Context
            get() = instance
    }

}
