/*
 * Tracks window and display changes for the app and passes them to registered listeners as batched
 * config events. One shared instance is reached through the companion object. Each attached
 * activity subscribes its lifecycle to the ResponsiveUIConfig fold-status, orientation and
 * screen-size streams, and layout direction and dark theme are re-checked on resume. Each change
 * goes into a cache keyed by event class, and a single runnable posted to the main looper delivers
 * the cache to every listener. A coarse screen state, such as launched small or switched to large,
 * is kept alongside. Zoom window monitoring runs from the first attach until the last activity is
 * destroyed, when all state is reset.
 */
package com.velvatra.common.helper.uiconfig

import com.velvatra.common.utils.AndroidVersion
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.ArraySet
import android.util.Size

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

import app.compat.FeatureCompat
import app.screen.fold.ConfigEvent
import app.screen.fold.DarkThemeEvent
import app.screen.fold.LayoutDirectionEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import app.screen.fold.ScreenSizeEvent
import app.screen.fold.ZoomWindowEvent

import com.coui.responsiveui.config.ResponsiveUIConfig
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.CardColorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.PackageUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.WindowUtils
import com.heytap.addon.zoomwindow.IOplusZoomWindowObserver
import com.heytap.addon.zoomwindow.OplusZoomWindowInfo
import com.heytap.addon.zoomwindow.OplusZoomWindowManager
import com.oplus.flexiblewindow.FlexibleWindowManager

import java.util.Locale

import com.coui.responsiveui.config.UIScreenSize

class UIConfigMonitor {

    /**
     * Receives every event batched within one delay window, at most one event of each class.
     */
    interface UIConfigListener {
        fun onUIConfigChanged(configs: Collection<ConfigEvent>)
    }

    /**
     * Each instance keeps its own flag, so every observe call drops only its own first delivery,
     * and null values never reach onValueChanged.
     */
    abstract class ConfigObserver : Observer<Any?> {
        // 第一次回调
        private var firstEvent = true

        final override fun onChanged(value: Any?) {
            // 忽略第一次回调
            if (firstEvent) {
                firstEvent = false
                return
            }
            if (value != null) {
                onValueChanged(value)
            }
        }

        abstract fun onValueChanged(value: Any)
    }

    // 触发UI配置通知的回调
    private var notifyRunnable: Runnable? = null
    var enabled: Boolean = false
    /**
     * Created by the first addListener and set to null again by reset, so it is null before any
     * listener is added.
     */
    private var listeners: ArraySet<UIConfigListener>? = null
    // 用来防止短时间内的发送相同的Config
    private val configCache = HashMap<Class<*>, ConfigEvent>()
    /**
     * Set by the first attachActivity after a reset and cleared by reset, so the readers below
     * fall back to defaults while it is null.
     */
    var uiConfig: ResponsiveUIConfig? = null
        private set
    private var zoomWindowObserver: IOplusZoomWindowObserver? = null
    /**
     * Starts from the default locale and the current dark mode style, so a later parseConfigChange
     * only sends an event when a value differs from these.
     */
    private var layoutDirection =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
    private var darkThemeLevel: Int =
        CardColorUtils.getDarkModeStyle()

    // 当前屏幕的状态
    var screenState: Int = 0

    // 当前的屏幕模式
    var lastScreenMode: Int = 0

    // 应用内拉起一个窗口的总个数
    var attachCount = 0

    // 获取ZoomWindow窗口的状态
    val zoomWindowState: OplusZoomWindowInfo?
        get() {
            // Null when the feature is unsupported or no observer is registered, which is the case
            // before the first attachActivity and after reset.
            val observer = if (FeatureCompat.isSupportZoomWindow()) {
                zoomWindowObserver as? ZoomWindowObserver
            } else {
                null
            }
            return observer?.getZoomWindowState()
        }

    /**
     * Called from notifyConfigChanged when a screen-size event is pending and the screen state no
     * longer matches lastScreenMode. The default does nothing.
     */
    var notifyAction: () -> Unit = {}

    /**
     * All batched delivery and the zoom window callbacks run on this main-thread handler.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Coalesces events: each one replaces the cached event of the same class, and at most one
     * delivery runnable is pending at a time.
     */
    private fun notifyConfigChanged(config: ConfigEvent) {
        LogUtils.debugWithTag("UIConfigMonitor", "notifyConfigChanged, $config")
        synchronized(configCache) {
            LogUtils.debugWithTag("UIConfigMonitor", "notifyConfigChanged, put in: $config")
            configCache.put(config.javaClass, config)
        }
        // Runs right away and not in the delayed runnable, so notifyAction sees the new screen
        // state before listeners do, and lastScreenMode keeps the screen state seen here.
        if (configCache.values.firstOrNull { it is ScreenSizeEvent } != null) {
            if (getScreenStateValue() != lastScreenMode) {
                notifyAction()
                lastScreenMode = getScreenStateValue()
            }
        }

        val runnable = notifyRunnable
        if (runnable == null) {
            // Built once and reused, so hasCallbacks can tell whether a delivery is still pending.
            notifyRunnable = Runnable {
                synchronized(configCache) {
                    LogUtils.debugWithTag("UIConfigMonitor", "notifyConfigChanged, start notify, configSize=${configCache.size}")
                    if (configCache.isNotEmpty()) {
                        // This is a live view of the cache that is cleared after the loop, so
                        // listeners have to read it during the call.
                        val configs = configCache.values
                        listeners?.forEach {
                            it.onUIConfigChanged(configs)
                        }
                        configCache.clear()
                    }
                }
            }
        } else if (mainHandler.hasCallbacks(runnable)) {
            LogUtils.debugWithTag("UIConfigMonitor", "notifyConfigChanged, ignore by callback exist")
            // The event is already in the cache, so the runnable that is already pending will
            // deliver it.
            return
        }
        LogUtils.debugWithTag("UIConfigMonitor", "notifyConfigChanged, post runnable: $config")
        // The 100 ms delay groups bursts. For example, a layout-direction event and a dark-theme
        // event sent 30 ms apart reach listeners as one collection of two, and two screen-size
        // events sent in that window arrive as only the later one.
        mainHandler.postDelayed(notifyRunnable!!, 100)
    }

    /**
     * Copies the new width into the application resources' configuration, forwards the change to
     * the responsive config, and then checks direction and theme.
     */
    fun updateScreenConfig(config: Configuration){
        val tmp = MyApplication.getContext().resources.configuration
        tmp.screenWidthDp = config.screenWidthDp
        uiConfig?.onActivityConfigChanged(config)
        parseConfigChange(config)
    }

    /**
     * Sends an event only on an actual change and stores the new value first, so repeated calls
     * with the same configuration send nothing.
     */
    private fun parseConfigChange(configuration: Configuration) {
        val curLayoutDirection = configuration.layoutDirection
        if (layoutDirection != curLayoutDirection) {
            layoutDirection = curLayoutDirection
            LogUtils.debugWithTag("UIConfigMonitor", "parseConfigChange: layout direction changed=$curLayoutDirection")
            notifyConfigChanged(LayoutDirectionEvent(curLayoutDirection))
        }
        val level = CardColorUtils.getDarkModeStyle()
        if (darkThemeLevel != level){
            darkThemeLevel = level
            LogUtils.debugWithTag("UIConfigMonitor", "parseConfigChange: dark theme level changed=$level")
            notifyConfigChanged(DarkThemeEvent(level))
        }
    }

    /**
     * Removes all pending handler messages, so a queued delivery is dropped along with the cached
     * events. lastScreenMode and attachCount are not changed here.
     */
    fun reset() {
        screenState = ScreenType.SCREEN_DEFAULT
        uiConfig = null
        listeners?.clear()
        listeners = null
        zoomWindowObserver = null
        mainHandler.removeCallbacksAndMessages(null)
        configCache.clear()
    }

    // 移除监听者
    fun removeListener(listener: UIConfigListener) {
        listeners?.remove(listener)
    }

    // 添加监听者
    fun addListener(listener: UIConfigListener) {
        if (listeners == null) {
            listeners = ArraySet()
        }
        listeners!!.add(listener)
    }

    // 添加activity监听
    fun attachActivity(activity: ComponentActivity) {
        // attachCount counts attached activities that are not yet destroyed. Only the first one
        // starts zoom monitoring and seeds the screen state.
        LogUtils.debugWithTag("UIConfigMonitor", "attachActivity, $activity")
        if (uiConfig == null) {
            uiConfig = ResponsiveUIConfig.getDefault(activity)
        }
        if (attachCount == 0) {
            monitorZoomWindow()
            val width =  uiConfig?.getUiScreenSize()?.value?.widthDp ?: 0
            val height =  uiConfig?.getUiScreenSize()?.value?.heightDp ?: 0
            // From the default state, a pad screen gives mode 3, which updateScreenMode maps to
            // SCREEN_LAUNCH_FROM_LARGE. Otherwise mode 1 gives SCREEN_LAUNCH_FROM_SMALL.
            var mode = ScreenType.SCREEN_LAUNCH_FROM_SMALL
            if (WindowUtils.isPadScreen(activity)){
                mode = ScreenType.SCREEN_CHANGE_SMALL_TO_LARGE
            }
            LogUtils.debugWithTag("UIConfigMonitor", "attachActivity width:$width mode:$mode")
            updateScreenMode(mode)
        }
        attachCount++
        activity.lifecycle.addObserver(object : BaseLifeController {
            // Reverses the steps taken for this activity. When the count falls to zero, zoom
            // monitoring stops and the monitor goes back to its initial state.
            override fun onDestroy() {
                observeUiConfig(activity, false)
                if (activity is UIConfigListener) {
                    removeListener(activity)
                }
                attachCount--
                LogUtils.debugWithTag("UIConfigMonitor", "attachActivity, attachCount=$attachCount")
                if (attachCount == 0) {
                    monitorZoomWindow(false)
                    reset()
                }
            }

            // The three LiveData observers are bound to this activity's lifecycle here and removed
            // again in onDestroy.
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            public fun onCreate() {
                observeUiConfig(activity)
            }

            // Catches theme or direction changes that happened while the activity was not in the
            // foreground.
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public fun onResume() {
                val configuration = activity.resources.configuration
                parseConfigChange(configuration)
            }
        })
    }

    // 获取屏幕的旋转角度，低版本返回0
    fun getDisplayRotation(context: Context): Int {
        var rotation = 0
        if (VersionUtils.isSdkAtLeast30()) {
            rotation = context.display?.rotation ?: 0
        }
        return rotation
    }

    fun getFoldState(context: Context): Int {
        // -1 means the setting is absent, which isFoldable treats as not foldable.
        return Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", -1)
    }

    fun isPortrait(context: Context): Boolean {
        val rotation = if (VersionUtils.isSdkAtLeast30()) {
            context.display?.rotation ?: 0
        } else {
            0
        }
        // ROTATION_0 and ROTATION_180 are even, so they count as portrait. Below API 30 the
        // rotation stays 0, so the result is always true there.
        return rotation % 2 == 0
    }

    /**
     * Activities suited to the flexible window skip screen-size updates. Without the flexible
     * window SDK this is always false.
     */
    private fun isFlexibleActivity(activity: ComponentActivity): Boolean {
        if (FeatureCompat.isFlexibleWindowSdk()) {
            return FlexibleWindowManager.isFlexibleActivitySuitable(activity.resources.configuration)
        }
        return false
    }

    /**
     * Reads the same setting as getFoldState, with the same -1 default.
     */
    fun isFoldable(context: Context): Boolean {
        return -1 != Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", -1)
    }

    // 没有状态时也视为折叠
    fun isFolded(): Boolean {
        val status = uiConfig?.getUiStatus()?.value
        return status == null || status == UIConfig.Status.FOLD
    }

    // 监听窗口UI的变化
    private fun observeUiConfig(activity: ComponentActivity, ob: Boolean = true) {
        // Does nothing when uiConfig is null, for example after reset.
        uiConfig?.apply {
            if (ob){
                getUiStatus().observe(activity, object : ConfigObserver() {
                    override fun onValueChanged(value: Any) {
                        handleStatus(value as UIConfig.Status)
                    }

                    private fun handleStatus(it: UIConfig.Status) {
                        LogUtils.debugWithTag("UIConfigMonitor", "uiConfig observe: $it")
                        notifyConfigChanged(ScreenFoldConfig(it))
                    }
                })

                getUiOrientation().observe(activity, object : ConfigObserver() {
                    override fun onValueChanged(value: Any) {
                        handleOrientation((value as Number).toInt())
                    }

                    private fun handleOrientation(it: Int) {
                        LogUtils.debugWithTag("UIConfigMonitor", "orientation observe: $it")
                        notifyConfigChanged(OrientationEvent(it))
                    }
                })

                getUiScreenSize().apply {
                    observe(activity, object : ConfigObserver() {
                        override fun onValueChanged(value: Any) {
                            handleScreenSize(value as UIScreenSize)
                        }

                        private fun handleScreenSize(it: UIScreenSize) {
                            // The check runs on each event, because the activity's suitability
                            // depends on its current configuration.
                            val isFlexibleActivity = isFlexibleActivity(activity)
                            LogUtils.debugWithTag("UIConfigMonitor", "activity = $activity, isFlexibleActivity = $isFlexibleActivity")
                            if (isFlexibleActivity) {
                                LogUtils.info("UIConfigMonitor", "isFlexibleActivity, no need update ScreenSizeConfig")
                                return
                            }
                            // Keeps the reported size from before the adjustments below, for the
                            // log only.
                            val size = Size(it.widthDp, it.heightDp)
                            val screenWidthDp = activity.resources.configuration.screenWidthDp
                            val screenHeightDp = activity.resources.configuration.screenHeightDp

                            // Raises each dimension to the activity's configured size when that is
                            // larger. The UIScreenSize object is changed in place before it is
                            // wrapped in the event.
                            if (screenWidthDp > it.widthDp) {
                                it.widthDp = screenWidthDp
                            }
                            if (screenHeightDp > it.heightDp) {
                                it.heightDp = screenHeightDp
                            }
                            //在手机上的长边不能大于屏幕的长边 特殊处理下
                            if (it.widthDp > screenWidthDp && !ModelUtils.isTablet()) {
                                // After the raise above, the width is never below screenWidthDp,
                                // so on phones this sets it to exactly screenWidthDp. For example,
                                // a report of 600x800 with an activity size of 411x891 becomes
                                // 411x891 on a phone and 600x891 on a tablet.
                                it.widthDp = screenWidthDp
                            }
                            //更改屏幕模式
                            val mode = WindowUtils.getWindowSizeType(it.widthDp, it.heightDp)
                            // Updates the screen state before the event is queued, so the check in
                            // notifyConfigChanged compares against the new state.
                            updateScreenMode(mode)
                            LogUtils.debugWithTag("UIConfigMonitor", "uiScreenSize observe: $it mode:$mode UIScreenSize:$size} $activity")
                            notifyConfigChanged(ScreenSizeEvent(it))
                        }
                    })
                }
            }else{
                getUiStatus().removeObservers(activity)
                getUiOrientation().removeObservers(activity)
                getUiScreenSize().removeObservers(activity)
            }
        }
    }

    // 注册或注销小窗监听
    private fun monitorZoomWindow(monitor: Boolean = true) {
        // Any Throwable is only logged, so a missing or failing zoom window service leaves
        // zoomWindowObserver unchanged and does not crash.
        if (FeatureCompat.isSupportZoomWindow()) {
            try {
                val manager = OplusZoomWindowManager.getInstance()
                if (manager != null) {
                    if (monitor) {
                        // The null check keeps repeated calls from registering a second observer.
                        if (zoomWindowObserver == null) {
                            // Binder callbacks are posted to the main handler, so
                            // notifyConfigChanged always runs on the main thread.
                            zoomWindowObserver = ZoomWindowObserver { event ->
                                mainHandler.post { notifyConfigChanged(event) }
                            }
                            manager.registerZoomWindowObserver(zoomWindowObserver!!)
                            (zoomWindowObserver as ZoomWindowObserver).initZoomWindowInfo()
                        }
                    } else {
                        // The reference is kept here. The reset that follows in onDestroy clears
                        // it.
                        zoomWindowObserver?.let {
                            manager.unregisterZoomWindowObserver(it)
                        }
                    }
                }
            } catch (e: Throwable) {
                LogUtils.debugWithTag("UIConfigMonitor", "monitorZoomWindow error: $e")
            }
        }
    }


    /* 屏幕的状态类型 */
    object ScreenType {
        /* 默认 */
        const val SCREEN_DEFAULT = 0

        /* 从大屏启动 */
        const val SCREEN_LAUNCH_FROM_LARGE = 2

        /* 从小屏启动 */
        const val SCREEN_LAUNCH_FROM_SMALL = 1

        /* 从小屏切换到大屏 */
        const val SCREEN_CHANGE_SMALL_TO_LARGE = 3

        /* 从大屏切换到小屏 */
        const val SCREEN_CHANGE_LARGE_TO_SMALL = 4
    }


    companion object {
        /**
         * Created once under a lock, so concurrent first calls share one instance.
         */
        private val instance: Lazy<UIConfigMonitor> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UIConfigMonitor()
        }
        private val pkgName: Lazy<String> = lazy { PackageUtils.getAppPackageName() }

        fun getInstance(): UIConfigMonitor {
            return instance.value
        }

        fun getPkgName(): String {
            return pkgName.value
        }

        /** Whether the changed configs hold a change of the screen size. */
        @JvmStatic
        fun isScreenSizeChanged(configList: Collection<*>): Boolean = configList.any { it is ScreenSizeEvent }

        /** Whether the system drag shadow with its badge replaces the selection overlay (only the vendor OS draws the badge). */
        fun isDragShadowMode(): Boolean = AndroidVersion.isAtLeastOs16()

        //获取当前屏幕的宽度
        fun getUiWidth(): Int {
            // Returns 0 while no activity is attached.
            return getInstance().uiConfig?.getUiScreenSize()?.value?.widthDp ?: 0
        }

        fun getScreenWidth(): Int = getUiWidth()

        //获取窗口的模式
        fun getWindowType(): UIConfig.WindowType {
            // Falls back to SMALL when there is no config or value.
            return getInstance().uiConfig?.getUiConfig()?.value?.windowType ?: UIConfig.WindowType.SMALL
        }

        //更新屏幕窗口模式
        fun updateScreenMode(mode: Int): Int {
            // Only the mode's equality with SCREEN_LAUNCH_FROM_SMALL matters here. For example,
            // from state 1, mode 3 moves to 3, and a later mode 1 moves to 4. Any other pair
            // leaves the state unchanged.
            val preState = getInstance().screenState
            when (preState) {
                // Only the default state also sets lastScreenMode, so the first seeded state does
                // not trigger notifyAction.
                ScreenType.SCREEN_DEFAULT -> {
                    val state = if (mode == ScreenType.SCREEN_LAUNCH_FROM_SMALL) {
                        ScreenType.SCREEN_LAUNCH_FROM_SMALL
                    } else {
                        ScreenType.SCREEN_LAUNCH_FROM_LARGE
                    }
                    getInstance().screenState = state
                    getInstance().lastScreenMode = state
                }
                ScreenType.SCREEN_LAUNCH_FROM_SMALL, ScreenType.SCREEN_CHANGE_LARGE_TO_SMALL -> {
                    if (mode != ScreenType.SCREEN_LAUNCH_FROM_SMALL) {
                        getInstance().screenState = ScreenType.SCREEN_CHANGE_SMALL_TO_LARGE
                    }
                }
                ScreenType.SCREEN_LAUNCH_FROM_LARGE, ScreenType.SCREEN_CHANGE_SMALL_TO_LARGE -> {
                    if (mode == ScreenType.SCREEN_LAUNCH_FROM_SMALL) {
                        getInstance().screenState = ScreenType.SCREEN_CHANGE_LARGE_TO_SMALL
                    }
                }
            }
            val curState = getInstance().screenState
            LogUtils.errorWithTag("UIConfigMonitor", "changeScreenState ${describeScreenState(preState)} -> ${describeScreenState(curState)}")
            return curState
        }

        //获取当前屏幕的状态
        fun getScreenStateValue(): Int {
            return getInstance().screenState
        }

        //是否处于小窗
        @JvmStatic
        fun isZoomWindowActive(): Boolean {
            // True only when the zoom window belongs to this package and the window is shown.
            return getInstance().zoomWindowState?.zoomPkg == getPkgName() && getInstance().zoomWindowState?.windowShown == true
        }

        /** The callers' name for [isZoomWindowActive]; the context is not needed. */
        @JvmStatic
        fun isZoomWindowShow(context: Context? = null): Boolean = isZoomWindowActive()

        //获取当前的悬浮窗口的状态
        fun getZoomWindowInfo(): OplusZoomWindowInfo? {
            var info: OplusZoomWindowInfo? = null
            try {
                // Queries the manager on each call, not the observer's cached value, and keeps
                // only a state whose package is non-empty and equals this app's package. Any
                // exception gives null.
                info = OplusZoomWindowManager.getInstance()?.getCurrentZoomWindowState()?.takeIf { it.zoomPkg.isNotEmpty() && it.zoomPkg == PackageUtils.getAppPackageName() }
            } catch (e: Exception) {
                LogUtils.debugWithTag("UIConfigMonitor", "getZoomWindowState error: $e")
            }
            return info
        }

        /**
         * True for states 1 and 4.
         */
        fun isSmallScreen() = getScreenStateValue() == ScreenType.SCREEN_CHANGE_LARGE_TO_SMALL || getScreenStateValue() == ScreenType.SCREEN_LAUNCH_FROM_SMALL
        /**
         * False when no zoom window belongs to this app.
         */
        fun isZoomWindowFloat() = getZoomWindowInfo()?.windowShown ?: false
        fun isTabletContext(context: Context): Boolean{
            return !WindowUtils.isSmallScreen(context)
        }

        fun describeScreenState(screenState: Int): String{
            return when (screenState){
                ScreenType.SCREEN_DEFAULT -> "default"
                ScreenType.SCREEN_LAUNCH_FROM_LARGE -> "launch from large"
                ScreenType.SCREEN_LAUNCH_FROM_SMALL -> "launch from small"
                ScreenType.SCREEN_CHANGE_LARGE_TO_SMALL -> "large screen to small"
                ScreenType.SCREEN_CHANGE_SMALL_TO_LARGE -> "small screen to large"
                else -> {screenState.toString()}
            }
        }

        /**
         * Only the five listed event types count. A collection holding only LayoutDirectionEvent
         * returns false.
         */
        fun hasConfigChange(config: Collection<ConfigEvent>): Boolean {
            for (event in config) {
                when(event){
                    is ScreenFoldConfig, is ZoomWindowEvent, is OrientationEvent, is ScreenSizeEvent, is DarkThemeEvent -> {
                        return true
                    }
                    else -> continue
                }
            }
            return false
        }
    }

    /**
     * Sends a ZoomWindowEvent only when visibility flips. The null initial state means the first
     * show or hide always sends one.
     */
    class ZoomWindowObserver(private val mNotifyMethod: (ConfigEvent) -> Unit) : IOplusZoomWindowObserver.Stub() {
        private var mPreZoomWindowState: Boolean? = null
        private var mZoomWindowInfo: OplusZoomWindowInfo? = null

        fun getZoomWindowState(): OplusZoomWindowInfo? {
            return mZoomWindowInfo
        }

        fun initZoomWindowInfo() {
            var info: OplusZoomWindowInfo? = null
            try {
                // Unlike getZoomWindowInfo, this has no package filter, so the cached info may
                // belong to another app.
                info = OplusZoomWindowManager.getInstance()?.getCurrentZoomWindowState()?.takeIf { it.zoomPkg.isNotEmpty() }
            } catch (e: Exception) {
                LogUtils.debugWithTag("UIConfigMonitor", "ZoomWindowObserver init error: $e")
            }
            mZoomWindowInfo = info
            LogUtils.debugWithTag("UIConfigMonitor", "ZoomWindowObserver initZoomWindowInfo is $info")
        }

        override fun onInputMethodChanged(z: Boolean) {
            LogUtils.debugWithTag("UIConfigMonitor", "onInputMethodChanged $z")
        }

        /**
         * Clears the cached info and marks the window hidden without sending an event, so the next
         * hide sends none either.
         */
        override fun onZoomWindowDied(s: String?) {
            LogUtils.debugWithTag("UIConfigMonitor", "onZoomWindowDied, $s")
            mZoomWindowInfo = null
            mPreZoomWindowState = false
        }

        override fun onZoomWindowHide(info: OplusZoomWindowInfo?) {
            LogUtils.debugWithTag("UIConfigMonitor", "onZoomWindowHide, $info")
            // Re-queries the manager, not the callback's info, and may store null.
            mZoomWindowInfo = OplusZoomWindowManager.getInstance()?.getCurrentZoomWindowState()
            if (mPreZoomWindowState != false) {
                // The second flag is true when the info is null or its windowType is 0.
                mNotifyMethod(ZoomWindowEvent(false, info == null || info.windowType == 0))
            }
            mPreZoomWindowState = false
        }

        override fun onZoomWindowShow(info: OplusZoomWindowInfo?) {
            LogUtils.debugWithTag("UIConfigMonitor", "onZoomWindowShow, $info")
            mZoomWindowInfo = info
            // The info is stored on every show, but an event goes out only on a hidden-to-shown or
            // unknown-to-shown change.
            if (mPreZoomWindowState != true) {
                mNotifyMethod(ZoomWindowEvent(true, info == null || info.windowType == 0))
            }
            mPreZoomWindowState = true
        }
    }

}
