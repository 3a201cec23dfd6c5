/*
 * Provides the shared lifecycle setup for pages. onCreate runs a fixed sequence of hooks: the UI
 * config monitor, the statistics helper, the layout, data, insets, view model and views. It then
 * registers broadcast receivers on the application context, which onDestroy unregisters. The
 * receivers turn media mount changes, drag badge updates, encrypted-file changes and drag-file
 * changes into calls to overridable hooks such as refreshCurrentPage and onRefreshData. The
 * skin-change receiver works the same way but is registered only on request. Permission checks go
 * through a PermissionController that is created on first need and consulted after each resume.
 * Two activity-result launchers hand their results to the callback supplied most recently.
 */
package com.velvatra.common.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import com.coui.appcompat.sidenavigation.COUISideNavigationBar
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.back.PredictiveBackUtils.registerActivityBack
import com.velvatra.common.base.edge.EdgeToEdgeActivity
import com.velvatra.common.controller.PermissionController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.AppPlatformController
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.AndroidCompatUtils
import app.compat.IntentActions
import config.ConfigManager
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import app.screen.fold.ZoomWindowEvent
import app.thumbnail.ApplicationInfoLoader
import app.threads.NamedRunnable
import app.threads.PrioritizedFutureTask
import com.oplus.view.OplusView
import statistics.StatisticsSdk
import pagehelper.PageStatisticsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.util.function.Consumer
import kotlin.coroutines.CoroutineContext

/**
 * The activity serves as its own coroutine scope by handing out the context of scope. It also
 * listens to the permission controller, the page statistics helper and the shared UI config
 * monitor.
 */
abstract class BaseVMActivity : EdgeToEdgeActivity(), CoroutineScope,
    PermissionController.PermissionListener, PageStatisticsHelper.Listener,
    UIConfigMonitor.UIConfigListener {

    /**
     * CoroutineScope() adds a Job when none is given. Coroutines launched on the activity and on
     * scope therefore share one Job, and cancel() in onDestroy stops both.
     */
    protected val scope = CoroutineScope(Dispatchers.Main)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Built on first access, which in this class happens in onPermissionSuccess.
     */
    val appPlatformController: AppPlatformController by lazy {
        AppPlatformController(this)
    }

    /**
     * Stays null until checkPermission, recheckPermission or checkGetInstalledAppsPermission
     * creates it. onDestroy sets it back to null.
     */
    var permissionController: PermissionController? = null
    val state = MutableLiveData(1)
    var sideNavigationBar: COUISideNavigationBar? = null
    var helper: PageStatisticsHelper? = null

    abstract fun initViews()

    abstract fun initData()

    /**
     * Called by the mount receiver with the broadcast action and the intent's data string, and
     * only after the privacy policy is agreed.
     */
    abstract fun refreshCurrentPage(action: String? = null, data: String? = null)

    abstract fun getLayoutId(): Int

    open fun needCheckPermission(): Boolean = true

    /**
     * 是否注册挂载广播，不启用时退出也不注销
     */
    open fun isMountReceiverEnabled(): Boolean = true

    /**
     * The new configuration goes to the shared monitor, which this activity joined as a listener
     * in initUIConfigMonitor.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        UIConfigMonitor.getInstance().updateScreenConfig(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The monitor is attached before the layout is set, so the first orientation update runs
        // before any view exists.
        initUIConfigMonitor()
        helper = PageStatisticsHelper(this).apply {
            attach(this@BaseVMActivity)
        }
        StatusBarUtils.setStatusBarTextStyle(this)
        registerAppObserver()
        // The layout is set before initData, initViewModel and initViews, so those hooks can find
        // views. initViewModel runs before initViews, so views can bind to a ready view model.
        setContentView(getLayoutId())
        initData()
        setupWindowInsets()
        initViewModel()
        initViews()
        // onDestroy repeats this check before unregistering, so an override must return the same
        // value for the whole life of the activity.
        if (isMountReceiverEnabled()) {
            registerOTGReceiver()
        }
        this.registerCornerUpdateReceiver()
        registerDragPrivateSafeReceiver()
        registerDragFileChangeReceiver()
        // Drops anywhere in the window are handled by DefaultDropListener.
        window.decorView.setOnDragListener(DefaultDropListener(this))
        // Predictive back gestures are routed to onBackPressed, so pages handle them the same way
        // as a normal back press.
        registerActivityBack(this) {
            onBackPressed()
        }
    }

    protected abstract fun initViewModel()

    /**
     * The launcher is registered as a property initializer, which runs at construction. The
     * Activity Result API requires registration before the activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            LogUtils.debugWithTag(TAG, "request permission result:$it")
            // The result goes only to the most recent callback; nothing happens if none was set.
            permissionCallback?.accept(it)
        }

    private val intentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            LogUtils.debugWithTag(TAG, "activity result:$it")
            activityResultCallback?.accept(it)
        }

    /**
     * There is one slot per launcher. A second launch before the first result arrives replaces the
     * callback, and only the newer caller receives the result.
     */
    private var permissionCallback: Consumer<Boolean>? = null
    private var activityResultCallback: Consumer<ActivityResult>? = null

    fun launchPermission(permission: String, callback: Consumer<Boolean>) {
        LogUtils.debugWithTag(TAG, "launchPermission $permission")
        permissionCallback = callback
        permissionLauncher.launch(permission)
    }

    fun launchIntent(intent: Intent, callback: Consumer<ActivityResult>) {
        activityResultCallback = callback
        intentLauncher.launch(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The launchers are released so no later result reaches a callback on a destroyed
        // activity.
        permissionLauncher.unregister()
        intentLauncher.unregister()
        permissionController = null
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch logs it instead of letting onDestroy fail.
            if (isMountReceiverEnabled()) {
                MyApplication.getAppContext().unregisterReceiver(mountReceiver)
            }
            cancel()
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        }
        // Registration of the corner receiver may have failed. runCatching keeps the matching
        // unregister from crashing onDestroy.
        kotlin.runCatching {
            MyApplication.getAppContext().unregisterReceiver(cornerMarkReceiver)
        }.onFailure {
            LogUtils.errorWithTag(TAG, "registerCornerUpdateReceiver onFailure")
        }

        // These helpers catch and log their own failures, so both run even if the other one
        // throws.
        unregisterDragPrivateSafeReceiver()
        unregisterDragFileChangeReceiver()
    }

    override fun onMultiWindowModeChanged(
        isInMultiWindowMode: Boolean, newConfig: Configuration
    ) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // The shared monitor reports events only while the activity is in multi-window mode.
        UIConfigMonitor.getInstance().enabled = isInMultiWindowMode
    }

    override fun onPause() {
        // The statistics SDK is told before super.onPause. onResume calls it in the same order.
        StatisticsSdk.onPause(this)
        super.onPause()
        try {
            helper?.pause()
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionController?.onPermissionsResultReturn(
            this, requestCode, permissions, grantResults
        )
    }

    override fun onResume() {
        StatisticsSdk.onResume(this)
        super.onResume()
        // Any pending PC-connect selection is cleared on every resume.
        PCConnectAction.clearSelection()
        try {
            helper?.resume()
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        }
        // The check is posted to the decor view's message queue, so it runs after onResume has
        // returned rather than inside it.
        window.decorView.post {
            checkPermission()
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // A fold or orientation event updates the orientation and ends the loop. An inactive zoom
        // window event resets the tablet orientation, and the loop goes on. Example: [inactive
        // zoom, orientation] gives a reset and then an update. [orientation, inactive zoom] gives
        // only the update, because of the break.
        for (event in configList) {
            if (event is ScreenFoldConfig || event is OrientationEvent) {
                ViewUtils.updateUIOrientation(this, getNavigationOffset())
                break
            }
            if (event is ZoomWindowEvent && !event.isActive()) {
                ViewUtils.resetTabletUIOrientation(this)
            }
        }
    }

    /**
     * The receiver is built on first access in registerOTGReceiver. If isMountReceiverEnabled
     * returns false it is never registered, and onDestroy does not try to unregister it.
     */
    private val mountReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                LogUtils.debugWithTag(TAG, "onReceive action = $action ")
                if (Intent.ACTION_MEDIA_SCANNER_FINISHED == action || Intent.ACTION_MEDIA_BAD_REMOVAL == action || Intent.ACTION_MEDIA_REMOVED == action || Intent.ACTION_MEDIA_UNMOUNTED == action || Intent.ACTION_MEDIA_EJECT == action) {
                    // Before the privacy policy is agreed, the event is only logged and the page
                    // is not refreshed.
                    if (PrivacyPolicyController.isPolicyAgreed()) {
                        refreshCurrentPage(action, intent.dataString)
                    } else {
                        LogUtils.warnWithTag(
                            TAG, "onReceive $action , refresh Page，"
                                    + " but user not agree statement"
                        )
                    }
                }
            }
        }
    }

    private val cornerMarkReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("com.oplus.view.DRAGBADGE" == intent.action) {
                    // Below that OS level the badge broadcast is ignored.
                    if (!AndroidVersion.isAtLeastOs16()) {
                        return
                    }
                    // badge_status defaults to -2 when the extra is missing. A value of -1 skips
                    // the update, as does a missing drag shadow in DragUtils.
                    var intExtra = intent.getIntExtra("badge_status", -2)
                    val tintShadowInfo = DragUtils.dragShadowInfo
                    if (intExtra != -1 && tintShadowInfo != null) {
                        val positions = tintShadowInfo.getDropPositions()
                        if (positions != null) {
                            // At least two drop positions are needed, because indices 0 and 1 are
                            // read below.
                            if (positions.size <= 1) {
                                return
                            }
                            // A null count becomes 0. A count of 1 shows an empty badge text and
                            // turns status 0 into -1. For example, count 3 with status 0 gives
                            // text "3" and status 0; count 1 with status 0 gives text "" and
                            // status -1.
                            val intValue = tintShadowInfo.getBadgeCount() ?: 0
                            var cornerMark = intValue.toString()
                            if (intValue == 1) {
                                cornerMark = ""
                                if (intExtra == 0) {
                                    intExtra = -1
                                }
                            }

                            val bundle = Bundle()
                            bundle.putBoolean("badge_skip_anima", false)
                            // The latest badge status is kept in DragUtils.dragPosition for other
                            // drag code.
                            if (intExtra != DragUtils.dragPosition) {
                                DragUtils.dragPosition = intExtra
                            }

                            // The first two drop positions are cast to Number and converted to
                            // float. A non-numeric entry throws ClassCastException inside
                            // onReceive.
                            OplusView(window.decorView).updateDragShadowBadge(
                                tintShadowInfo, (positions[0] as Number).toFloat(),
                                (positions[1] as Number).toFloat(), cornerMark, intExtra, bundle
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回顶部
     */
    open fun backToTop() {
        LogUtils.debugWithTag(TAG, "backtoTop")
    }

    /**
     * The default of 0 means this base class sets no span count.
     */
    open fun getSpanCount(screenWidth: Int): Int = 0

    /**
     * null means no navigation offset is passed to ViewUtils.updateUIOrientation.
     */
    open fun getNavigationOffset(): Int? = null

    /** Clears the page's selection after a file action: a page with a selectable list leaves select mode. */
    open fun deselectAllData() {
        (this as? app.callback.ListActionCallback)?.exitSelectionMode()
    }

    /** Lays the page's bottom navigation tool out again (a page with one overrides it). */
    open fun refreshNavigation() {}

    /** The height of the system navigation bar under the page; 0 when there is none. */
    fun getBottomPadding(): Int =
        androidx.core.view.ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0

    /**
     * 检查是否有获取已安装包权限
     *
     * @param forceShow   是否强制显示权限弹窗 true:强制显示权限弹窗
     */
    open fun checkGetInstalledAppsPermission(
        forceShow: Boolean = false, isMainShow: Boolean = false, callback: PermissionCallback? = null
    ) {
        LogUtils.debugWithTag(
            TAG,
            "checkGetInstalledAppsPermission forceShow $forceShow isMainShow $isMainShow"
        )
        // Nothing happens before the privacy policy is agreed. No controller is created and the
        // callback is not invoked.
        if (!PrivacyPolicyController.isPolicyAgreed()) {
            return
        }
        // The controller is created here on first use and tied to this activity's lifecycle.
        if (permissionController == null) {
            permissionController = PermissionController.create(lifecycle, this)
        }
        LogUtils.debugWithTag(
            TAG,
            "checkGetInstalledAppsPermission " + "isDialogShow ${permissionController?.isPermissionFlag()}"
        )
        // The request runs when the permission flag is not true, including when it is unknown, or
        // when forceShow is set. The callback fires before the request, and only when the
        // permission is already granted.
        if (permissionController?.isPermissionFlag() != true || forceShow) {
            if (PermissionUtils.canGetInstalledApps()) callback?.onGranted()
            permissionController?.ensurePermissions(this, isMainShow)
        }
    }

    /**
     * The permission view is removed from the coordinator layout, which is null when the layout
     * has no view with that id. The app platform disable dialog is then shown.
     */
    override fun onPermissionSuccess(permissionType: Boolean?) {
        permissionController?.removeContentView(getCoordinatorLayout())
        appPlatformController.showDisableDialog(this)
    }

    /**
     * 申请权限回调
     *
     * @param isRejectState true 拒绝申请后界面后续处理， false 权限申请后界面后续处理
     */
    override fun onPermissionFailed(isRejectState: Boolean) {
        // A standing rejection is only logged. Any other failure finishes the activity.
        if (isRejectState) {
            LogUtils.debugWithTag(TAG, "onPermissionReject: permission always rejected")
        } else {
            LogUtils.debugWithTag(TAG, "onPermissionReject: activity finished after permission reject")
            finish()
        }
    }

    /**
     * 权限校验
     */
    open fun checkPermission() {
        // The same lazy creation appears in recheckPermission and checkGetInstalledAppsPermission,
        // so the first caller creates the controller.
        if (permissionController == null) {
            permissionController = PermissionController.create(lifecycle, this)
        }
        // When a grant result is still pending, this pass only clears the flag and skips the
        // check. The next resume checks again.
        if (permissionController!!.isWaitingForGrantResult()) {
            permissionController!!.setWaitingForGrantResult(false)
        } else {
            permissionController!!.checkPermission(this)
        }
    }

    fun recheckPermission() {
        if (permissionController == null) {
            permissionController = PermissionController.create(lifecycle, this)
        }
        // Unlike checkPermission, this always shows the guide to the system settings.
        permissionController?.showSettingGuildDialog(this)
    }

    fun registerAppObserver() {
        // The activity registers with ConfigManager only when statistics are enabled.
        if (isStatisticsEnabled()) {
            ConfigManager.getInstance().register(this)
        }
    }

    open fun isStatisticsEnabled(): Boolean = true

    open fun onVmChanged(action: String?, intent: Intent) {
        // empty
    }

    open fun onSkinChanged(action: String?, intent: Intent) {
        // The task id is the action string, the same as SkinChangedTask.taskId. Skin broadcasts
        // that arrive while a task is still known to ThreadManager therefore add no second task.
        if (!ThreadManager.getInstance().hasTask("android.intent.action.SKIN_CHANGED")) {
            ThreadManager.getInstance().submitCancelable(SkinChangedTask())
        }
    }

    open fun onRefreshData() {
        LogUtils.debugWithTag(TAG, "onRefreshData")
    }

    /**
     * Returns null when the layout has no coordinator_layout or that view is not a ViewGroup.
     */
    open fun getCoordinatorLayout(): ViewGroup? =
        findViewById<View>(R.id.coordinator_layout) as? ViewGroup

    private fun registerCornerUpdateReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.oplus.view.DRAGBADGE")
        kotlin.runCatching {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), cornerMarkReceiver, intentFilter, true)
        }.onFailure {
            LogUtils.errorWithTag(TAG, "registerCornerUpdateReceiver onFailure")
        }
    }

    private fun registerOTGReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT)
        // An IntentFilter that names data schemes matches only intents whose data uses one of
        // them. Media broadcasts carry a file URI, so without this scheme they would not match.
        intentFilter.addDataScheme("file")
        try {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), mountReceiver, intentFilter, true)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "registerOTGReceiver " + e.message)
        }
    }

    /**
     * The activity is attached and registered as a listener. The orientation is applied once right
     * away instead of waiting for a change event.
     */
    protected open fun initUIConfigMonitor() {
        val monitor = UIConfigMonitor.getInstance()
        monitor.attachActivity(this)
        monitor.addListener(this)
        ViewUtils.updateUIOrientation(this, getNavigationOffset())
    }

    protected open fun setupWindowInsets() {
        StatusBarUtils.adaptWindowInsets(this)
    }

    /**
     * By default a drag-file change causes the same refresh as other data changes.
     */
    protected open fun onDragFileChanged(intent: Intent) {
        onRefreshData()
    }

    /**
     * The back-to-top callback is forwarded to the overridable backToTop.
     */
    override fun onBackToTop() {
        backToTop()
    }

    interface RefreshListener {
        fun onDataRefresh()
    }

    interface PermissionCallback {
        fun onGranted()
    }

    /**
     * 资源管理器文件操作后刷新接口
     */
    open fun onRefreshDataAfterFileOperation(what: Int, operationFiles: List<Any>) {
        LogUtils.info(TAG, "onRefreshDataAfterFileOperation ")
    }

    /**
     * Each action reaches onVmChanged, and the two skin actions also reach onSkinChanged. onCreate
     * does not register this receiver and onDestroy does not unregister it, so pages that call
     * registerVmChangedReceiver must also call unregisterVmChangedReceiver.
     */
    private val vmChangedReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var action: String? = null
                if (intent.getAction() != null) {
                    action = intent.getAction()
                }
                LogUtils.debugWithTag(TAG, "mVMChangedReceiver onReceive action = $action")
                onVmChanged(action, intent)
                if ("android.intent.action.SKIN_CHANGED" == action || IntentActions.getSkinChangedAction() == action) {
                    onSkinChanged(action, intent)
                }
            }
        }
    }

    /**
     * The filter always holds both skin actions, plus any actions the caller passes in.
     */
    fun registerVmChangedReceiver(actionList: Array<String?>?) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(IntentActions.getSkinChangedAction())
        intentFilter.addAction("android.intent.action.SKIN_CHANGED")
        if (actionList != null) {
            for (action in actionList) {
                intentFilter.addAction(action)
            }
        }
        try {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), vmChangedReceiver, intentFilter, true)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "registerVmChangedReceiver " + e.message)
        }
    }

    /**
     * Unregistering without an earlier registration throws IllegalArgumentException, which is
     * caught and logged here.
     */
    fun unregisterVmChangedReceiver() {
        try {
            MyApplication.getAppContext().unregisterReceiver(vmChangedReceiver)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "unregisterVmChangedReceiver " + e.message)
        }
    }

    private val dragPrivateSafeReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var action: String? = null
                if (intent.getAction() != null) {
                    action = intent.getAction()
                }
                LogUtils.debugWithTag(TAG, "dragPrivateSafeReceiver onReceive action = $action")
                // An encrypted-file change triggers the general data refresh.
                if ("com.oplus.encryption.action.ENCRYPT_FILE_CHANGED" == action) {
                    onRefreshData()
                }
            }
        }
    }

    private val dragFileChangeReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                var action: String? = null
                if (intent != null) {
                    action = intent.getAction()
                }
                LogUtils.debugWithTag(TAG, "dragFileChangeReceiver onReceive action = $action")
                // The intent is non-null here, because action can only match when the intent was
                // present.
                if ("oplus.intent.action.ACTION_DRAG_FILE_CHANGED" == action) {
                    val stringExtra = intent!!.getStringExtra("DRAG_APP_PACKAGE")
                    LogUtils.debugWithTag(TAG, "dragFileChangeReceiver dragApp $stringExtra")
                    // Drags reported for this app's own package are ignored. A missing extra is
                    // null, which never equals the package name, so it does trigger a refresh.
                    if (stringExtra != MyApplication.getAppContext().getPackageName()) {
                        onDragFileChanged(intent)
                    }
                }
            }
        }
    }

    private fun registerDragPrivateSafeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.oplus.encryption.action.ENCRYPT_FILE_CHANGED")
        try {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), dragPrivateSafeReceiver, intentFilter, true)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "registerDragPrivateSafeReceiver " + e.message)
        }
    }

    private fun registerDragFileChangeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("oplus.intent.action.ACTION_DRAG_FILE_CHANGED")
        kotlin.runCatching {
            // From API 33 the receiver is registered as exported, with a broadcast permission, so
            // only senders holding that permission reach it. The null scheduler runs onReceive on
            // the main thread.
            if (AndroidVersion.isSdkAtLeast33()) {
                MyApplication.getAppContext().registerReceiver(
                    dragFileChangeReceiver, intentFilter,
                    "com.oplus.permission.safe.PROTECT", null, Context.RECEIVER_EXPORTED
                )
            } else {
                AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), dragFileChangeReceiver, intentFilter, true)
            }
        }.onFailure {
            LogUtils.errorWithTag(TAG, "registerDragFileChangeReceiver $it")
        }
    }

    private fun unregisterDragPrivateSafeReceiver() {
        try {
            MyApplication.getAppContext().unregisterReceiver(dragPrivateSafeReceiver)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "unregisterDragPrivateSafeReceiver " + e.message)
        }
    }

    private fun unregisterDragFileChangeReceiver() {
        kotlin.runCatching {
            // Registration may have failed, so runCatching keeps this unregister from throwing out
            // of onDestroy.
            MyApplication.getAppContext().unregisterReceiver(dragFileChangeReceiver)
        }.onFailure {
            LogUtils.errorWithTag(TAG, "registerDragFileChangeReceiver $it")
        }
    }

    /**
     * Clears the ApplicationInfoLoader disk cache as a cancelable task on a normal thread with
     * background priority. Its taskId is the string that onSkinChanged looks up.
     */
    private class SkinChangedTask : PrioritizedFutureTask(
        NamedRunnable({ refreshSkin() }, "android.intent.action.SKIN_CHANGED"),
        null, null
    ) {
        override val threadType: ThreadType
            get() = ThreadType.NORMAL_THREAD

        override val taskId: String
            get() = "android.intent.action.SKIN_CHANGED"

        override val priority: ThreadPriority
            get() = ThreadPriority.BACKGROUND

        companion object {
            /**
             * The function sits in the companion because the lambda is built in the supertype
             * constructor call, where members of the instance cannot be used yet.
             */
            private fun refreshSkin() {
                ApplicationInfoLoader.getInstance().clearDiskCache()
            }
        }
    }

    companion object {
        private const val TAG = "BaseVMActivity"
    }
}
