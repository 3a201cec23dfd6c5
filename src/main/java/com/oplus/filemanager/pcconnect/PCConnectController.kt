/*
 * Keeps one controller that links the file list to a synergy client for cross-device file
 * transfer, and watches secure settings for a pad screen-cast connection. checkPCConnect binds the
 * client, which moves synergyState from idle to connecting. The delegate's onReady then marks it
 * connected and registers the file listener, and onClose resets it and revokes pending drag
 * grants. Drag and open requests turn selected items into RemoteFile lists and record every
 * granted file or URI in lock-guarded sets. Later flushes revoke those grants using the package
 * name read at onReady. The pad observers update padConnectState, which decides whether URIs are
 * queued for the pad or revoked.
 */
package com.oplus.filemanager.pcconnect

import android.app.Activity
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.PermissionUtils
import com.oplus.synergy.sdk.bean.DisplayState
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import app.filelist.FileItem2
import app.compat.VibrationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.helper.VolumeEnvironment
import synergy.api.CarSynergyClient
import synergy.api.SynergyClient
import synergy.client.SynergyDelegate
import synergy.client.SynergyListener
import device.FileQuery
import device.RemoteFile
import app.threads.ThreadUtils
import app.guide.ToastHelper
import kotlin.LazyThreadSafetyMode

/**
 * The constructor is public, but getInstance returns a single lazily built shared instance.
 * Connection fields live on each instance, while the two support flags are cached in the companion
 * and shared.
 */
class PCConnectController() {
    companion object {
        private const val TAG = "PCConnectController"

        private const val MSG_TIMEOUT = 1000
        /**
         * Ten seconds in milliseconds, armed on every bind, after which a still-connecting state
         * falls back to idle.
         */
        private const val TIMEOUT = 10000L
        /**
         * Limit on non-directory entries for a drag of the current selection: 101 files cancel the
         * drag and show a toast, while exactly 100 are sent.
         */
        private const val MAX_FILES = 100

        private const val STATE_IDLE = 0
        private const val STATE_CONNECTING = 1
        private const val STATE_CONNECTED = 2

        /**
         * padConnectState holds the raw "pad_connect_state" setting. A value such as 2 is neither
         * constant, so it counts as "not disconnected" for queuing and flushing but not as
         * connected in isPadConnected.
         */
        private const val PAD_DISCONNECTED = 0
        private const val PAD_CONNECTED = 1

        /**
         * Renames the getter generated for the delegated property so its JVM signature does not
         * clash with getInstance().
         */
        @get:JvmName("instanceLazy")
        private val instance: PCConnectController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PCConnectController()
        }

        fun getInstance(): PCConnectController = instance

        /**
         * Null means the value has not been read yet or the read threw, so the next call tries
         * again; a successful read is cached for the process.
         */
        private var pcSupported: Boolean? = null
        private var padSupported: Boolean? = null

        private fun isDownloadPathExist(path: String): Boolean {
            val downloadPath =
                File(VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()), path)
            return downloadPath.exists()
        }

        /**
         * True when either transfer folder exists under internal storage; an IOException is logged
         * and treated as absent.
         */
        fun hasConnectDirectory(): Boolean {
            try {
                if (isDownloadPathExist("Download/Multi-Screen Connect/") || isDownloadPathExist(
                        "Download/PC Connect/"
                    )
                ) {
                    return true
                }
            } catch (e: IOException) {
                FileManagerLog.debugWithTag(TAG, "isDirExist failed: ${e.message}")
            }

            return false
        }

        /**
         * The user check runs before the cache, so any non-zero user always gets false and nothing
         * is cached. Otherwise the setting is read once, and only the value 1 counts as supported.
         */
        fun isPcSupported(): Boolean {
            if (AppState.getUserId() != 0) {
                return false
            }
            if (pcSupported == null) {
                try {
                    pcSupported = Settings.Secure.getInt(
                        MyApplication.getAppContext().contentResolver,
                        "pc_connect_support",
                        0
                    ) == 1
                    FileManagerLog.warnWithTag(TAG, "isPCSupport $pcSupported")
                } catch (e: Exception) {
                    FileManagerLog.errorWithTagAndThrowable(
                        TAG, "isPCConnectSupport failed: ${e.message}", e
                    )
                }
            }
            return pcSupported ?: false
        }

        /**
         * Cached like isPcSupported but with no user check; a thrown lookup leaves the cache null
         * and returns false.
         */
        fun isPadSupported(): Boolean {
            if (padSupported == null) {
                try {
                    padSupported = VibrationCompat.hasFeature("oplus.software.padconnect.support")
                    FileManagerLog.warnWithTag(TAG, "isPadSupport $padSupported")
                } catch (e: Exception) {
                    FileManagerLog.errorWithTagAndThrowable(
                        TAG, "isPadConnectSupport failed: ${e.message}", e
                    )
                }
            }
            return padSupported ?: false
        }
    }

    /**
     * Created on the first onReady, registered on each onReady, and unregistered and nulled in
     * onClose.
     */
    private var fileOpenListener: SynergyListener? = null
    /**
     * One delegate is built on the first bind and reused until unbindPCSynergyService nulls it, so
     * a later bind builds a new one.
     */
    private var synergyCallback: SynergyDelegate? = null
    private val synergyManager: SynergyClient by lazy {
        CarSynergyClient(MyApplication.getAppContext())
    }
    internal val dataHelper: PCConnectDataHelper by lazy { PCConnectDataHelper() }

    private var padConnectObserver: ContentObserver? = null
    private var padRefreshObserver: ContentObserver? = null
    private var synergyState = STATE_IDLE

    /**
     * Files sent by openFileOnRemote, guarded by their own lock and revoked in bulk when the
     * service is unbound.
     */
    private var openedFile: RemoteFile? = null
    private val openedFiles = ArrayList<RemoteFile>()
    private var dropTargetFile: FileItem2? = null
    /**
     * Set by cancelLoading or when the drag limit is exceeded, cleared at the start of each drag,
     * and checked before each item is converted.
     */
    private var cancelled = false
    /**
     * Set from the client in onReady and cleared in onClose; every grant and revoke uses it.
     */
    private var synergyPackageName: String = ""
    /**
     * Items granted during drags, revoked by flushPendingFiles when the connection closes.
     */
    private val pendingFiles: HashSet<FileItem2> by lazy { HashSet() }
    /**
     * URIs granted while the pad is not disconnected, revoked by flushPendingUris once the pad
     * setting reports disconnected.
     */
    private val pendingUris: HashSet<Uri> by lazy { HashSet() }
    private var synergyEnabled = false
    /**
     * Coroutine of the latest openFileOnRemote request; a new request or onClose cancels it.
     */
    private var padJob: Job? = null

    private var padConnectState = PAD_DISCONNECTED

    /**
     * A failed read is logged and stored as 0, so any error counts as disconnected.
     */
    private fun checkIsPadConnect() {
        padConnectState = try {
            val state = Settings.Secure.getInt(
                MyApplication.getAppContext().contentResolver, "pad_connect_state", 0
            )
            FileManagerLog.debugWithTag(TAG, "check Is Pad Connect  sate:$state")
            state
        } catch (t: Throwable) {
            FileManagerLog.errorWithTag(TAG, "checkIsPadConnect: get screen pad cast state failed, ${t.message}")
            0
        }
    }

    // Drops a connection attempt that has not opened before the timeout.
    private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            FileManagerLog.debugWithTag(TAG, "handleMsg ${msg.what}")
            when (msg.what) {
                MSG_TIMEOUT -> {
                    // onReady and onClose both remove this message, so it only arrives when
                    // neither came within TIMEOUT; a state already CONNECTED is kept.
                    if (synergyState == STATE_CONNECTING) {
                        synergyState = STATE_IDLE
                    }
                }
            }
        }
    }

    /**
     * A Fragment yields its host activity, which is null while detached; any other owner type
     * yields null.
     */
    private fun asActivity(owner: LifecycleOwner): Activity? {
        val context: Activity? = when (owner) {
            is Fragment -> owner.activity
            is ComponentActivity -> owner
            else -> null
        }
        FileManagerLog.debugWithTag(TAG, "asActivity owner:$owner context:$context")
        return context
    }

    /**
     * Weak so the long-lived controller does not keep an activity alive; toasts are skipped once
     * it has been collected.
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Each call replaces the toast activity and adds a new observer. That observer registers the
     * owner as a data source while resumed, removes it on pause and drops the pad observers on
     * destroy.
     */
    internal fun observeLifecycle(owner: LifecycleOwner) {
        activityRef = WeakReference(asActivity(owner))
        owner.lifecycle.addObserver(
            object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                fun onResume() {
                    dataHelper.addDataSource(owner)
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                fun onPause() {
                    dataHelper.removeDataSource(owner)
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    unregisterPadObserver()
                }
            })
    }

    /**
     * CONNECTING is set before anything else so the timeout can undo a bind that never completes.
     * The timeout is scheduled outside the try, so even a bind that throws returns to IDLE after
     * ten seconds.
     */
    private fun bindPCSynergyService() {
        FileManagerLog.debugWithTag(TAG, "bindPCSynergyService start")
        synergyState = STATE_CONNECTING
        try {
            if (synergyCallback == null) {
                synergyCallback = object : SynergyDelegate {
                    override fun onClose() {
                        FileManagerLog.debugWithTag(TAG, "bindPCSynergyService -> 3. onClose(): Remote service onClose")
                        synergyState = STATE_IDLE
                        timeoutHandler.removeMessages(MSG_TIMEOUT)
                        // flushPendingFiles captures synergyPackageName before the name is cleared
                        // below, so revocation still uses the connected package.
                        flushPendingFiles()
                        try {
                            padJob?.let {
                                it.cancel()
                                padJob = null
                            }
                            fileOpenListener?.let {
                                synergyManager.unregisterFileTransferCallback(fileOpenListener)
                                fileOpenListener = null
                            }
                            synergyManager.release()
                        } catch (e: Exception) {
                            FileManagerLog.debugWithTag(TAG, "bindPCSynergyService -> onClose() failed: ${e.message}")
                        }
                        synergyPackageName = ""
                    }

                    override fun onReady() {
                        FileManagerLog.debugWithTag(TAG, "bindPCSynergyService -> 3. onOpen: Remote service onOpen")
                        synergyState = STATE_CONNECTED
                        timeoutHandler.removeMessages(MSG_TIMEOUT)
                        // Must follow the CONNECTED assignment, because getSynergyPackageName
                        // returns an empty name unless the state is connected.
                        synergyPackageName = getSynergyPackageName()
                        try {
                            if (fileOpenListener == null) {
                                fileOpenListener = createFileOpenListener()
                            }
                            synergyManager.registerFileTransferCallback(fileOpenListener)
                        } catch (e: Exception) {
                            FileManagerLog.debugWithTag(TAG, "bindPCSynergyService -> onOpen() failed: ${e.message}")
                        }
                    }

                    override fun onSynergyEnabledChanged(enabled: Boolean) {
                        FileManagerLog.errorWithTag(TAG, "bindPCSynergyService -> 2. onSynergyEnabled() $enabled")
                        synergyEnabled = enabled
                        if (enabled) {
                            FileManagerLog.warnWithTag(TAG, "bindPCSynergyService -> open")
                            synergyManager.open()
                        } else {
                            FileManagerLog.warnWithTag(TAG, "bindPCSynergyService -> close")
                            synergyManager.close()
                        }
                    }
                }
            }
            val pcCallback = synergyCallback
            FileManagerLog.warnWithTag(TAG,"bindPCSynergyService -> 1. registerClientMgrDelegate")
            // The delegate is registered before the enabled check, so a later enable change
            // reaches onSynergyEnabledChanged, which opens or closes the client.
            synergyManager.registerDelegate(pcCallback)

            synergyEnabled = isSynergyEnabled()
            FileManagerLog.warnWithTag(TAG,"bindPCSynergyService -> 2. isEnable:$synergyEnabled")
            dataHelper.updateOverScroll()
            if (synergyEnabled) {
                FileManagerLog.warnWithTag(TAG, "bindPCSynergyService -> open")
                synergyManager.open()
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "bindPCSynergyService -> failed: ${e.message}")
        }
        // Removing first keeps a single pending timeout, so a repeated bind restarts the
        // ten-second window.
        timeoutHandler.removeMessages(MSG_TIMEOUT)
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT)
    }

    private fun unbindPCSynergyService() {
        FileManagerLog.warnWithTag(TAG, "unbindPCSynergyService")
        // No-op when idle with no delegate registered, so calling it without a prior bind is harmless.
        if (synergyState == STATE_CONNECTING || synergyState == STATE_CONNECTED || synergyCallback != null) {
            try {
                synergyManager.release()
                synergyManager.close()
                // Revokes the grants for the files sent through openFileOnRemote.
                synchronized(openedFiles) {
                    // Runs before the onClose call below, while synergyPackageName still holds the
                    // connected package.
                    openedFiles.forEach { dataHelper.revokeSynergyFileInfoPermission(it, synergyPackageName) }
                    openedFiles.clear()
                }
                openedFile = null
            } catch (e: Exception) {
                FileManagerLog.debugWithTag(TAG, "unbindSynergyService exception: $e")
            }
            // Calling onClose directly runs the local cleanup (state, timeout, pending grants,
            // listener) even without a callback from the service. Nulling the delegate then forces
            // a fresh one on the next bind.
            synergyCallback?.onClose()
            synergyCallback = null
        }
    }

    /**
     * Binds only when PC connect is supported, the privacy policy is agreed and all-files access
     * is granted; losing either condition later unbinds.
     */
    internal fun checkPCConnect() {
        if (!isPcSupported()) {
            FileManagerLog.errorWithTag(TAG, "checkPCConnect not support")
            return
        }
        if (PrivacyPolicyController.isPrivacyAgreed() && PermissionUtils.hasAllFilesPermission()) {
            bindPCSynergyService()
        } else {
            unbindPCSynergyService()
        }
    }

    /**
     * Runs only while no connect observer is stored, so repeated checks register nothing twice.
     * Both observers use main-looper handlers, so their onChange runs on the main thread.
     */
    private fun initPadConnectObserver() {
        if (padConnectObserver == null) {
            FileManagerLog.warnWithTag(TAG, "initPadConnectObserver")
            val h = Handler(Looper.getMainLooper())
            val connectObserver = object : ContentObserver(h) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    FileManagerLog.debugWithTag(TAG, "checkConnect: pad screen cast state changed")
                    // Re-reads the state before flushing, so queued URIs are revoked only when the
                    // new value is 0.
                    checkIsPadConnect()
                    flushPendingUris()
                }
            }
            try {
                MyApplication.getAppContext().contentResolver.registerContentObserver(
                    Settings.Secure.getUriFor("pad_connect_state"), true, connectObserver
                )
            } catch (t: Throwable) {
                FileManagerLog.warnWithTag(TAG, "checkConnect: failed to monitor screen cast state, ${t.message}")
                padConnectObserver = null
            }
            padConnectObserver = connectObserver

            // Initial read, so padConnectState is correct before the first change notification.
            checkIsPadConnect()


            val h2 = Handler(Looper.getMainLooper())
            val refreshObserver = object : ContentObserver(h2) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    FileManagerLog.debugWithTag(TAG, "pad Refresh state changed")
                    // Any change to "pad_refresh" reloads the list data.
                    dataHelper.loadData()
                }
            }
            try {
                MyApplication.getAppContext().contentResolver.registerContentObserver(
                    Settings.Secure.getUriFor("pad_refresh"), true, refreshObserver
                )
            } catch (t: Throwable) {
                FileManagerLog.warnWithTag(TAG, "checkConnect: failed to refresh state, ${t.message}")
                padRefreshObserver = null
            }
            padRefreshObserver = refreshObserver
        }
    }

    /**
     * Only tablets watch the pad settings, and only while privacy and all-files permission are
     * both granted.
     */
    internal fun checkPadConnect() {
        if (!ModelUtils.isTablet()) {
            FileManagerLog.errorWithTag(TAG, "checkPadConnect isn't pad")
            return
        }
        if (PrivacyPolicyController.isPrivacyAgreed() && PermissionUtils.hasAllFilesPermission()) {
            initPadConnectObserver()
        } else {
            unregisterPadObserver()
        }
    }
    internal fun isSynergyConnected(): Boolean {
        return synergyState == STATE_CONNECTED
    }

    internal fun isSynergyOn(): Boolean {
        return synergyEnabled
    }

    private fun isSynergyEnabled(): Boolean {
        val isEnable = synergyManager.isSynergyEnabled()
        FileManagerLog.warnWithTag(TAG, "isSynergyEnabled $isEnable")
        return isEnable
    }


    /**
     * getDevices always returns an empty list, and the device and display callbacks only log.
     * hasPermission moves the file from current to target, reloads the data and returns the result
     * of the move.
     */
    private fun createFileOpenListener(): SynergyListener {
        return object : SynergyListener {
            override fun getDevices(fileQuery: FileQuery?): MutableList<RemoteFile> {
                return ArrayList()
            }

            override fun onDeviceAdded(remoteFile: RemoteFile?) {
                FileManagerLog.debugWithTag(TAG, "onFileOpenSuccess: ${remoteFile?.name}")
            }

            override fun onDeviceRemoved(remoteFile: RemoteFile?) {
                FileManagerLog.debugWithTag(TAG, "onFileOpen: ${remoteFile?.name}")
            }

            override fun onDeviceUpdated(remoteFile: RemoteFile?) {
                FileManagerLog.debugWithTag(TAG, "onFileOpenFail: ${remoteFile?.name}")
            }

            override fun onDisplayStateChanged(state: DisplayState) {
                FileManagerLog.debugWithTag(TAG, "onDisplayStateChange: $state")
            }

            override fun hasPermission(current: String, target: String): Boolean {
                FileManagerLog.debugWithTag(TAG, "onFileOpenSaved: current=$current, target=$target")
                val saved = PCConnectDataHelper.moveFile(current, target)
                dataHelper.loadData()
                return saved
            }

        }
    }

    /**
     * Reading synergyManager here creates the client if nothing has used it yet.
     */
    internal fun handleMotionEvent(event: MotionEvent?): Boolean {
        return synergyManager.isSynergyEvent(event)
    }

    /**
     * The default point (-1, -1) drags the current selection; any other point, even (-1, 5), adds
     * the item under that point. Work runs on GlobalScope's default dispatcher, and a cancelled
     * build never reaches the client.
     */
    fun dragFileOnRemote(x: Float = -1f, y: Float = -1f) {
        FileManagerLog.debugWithTag(TAG, "dragFileOnRemote: point[$x, $y]")
        GlobalScope.launch {
            cancelled = false
            val fileList = if (x == -1f && y == -1f) {
                getFileInfoList()
            } else {
                getFileInfoListAtPoint(x, y)
            }
            if (!cancelled) {
                synergyManager.dragFileOnRemote(fileList)
            }
        }
    }

    /**
     * Each converted item is added to pendingFiles so the grant can be revoked when the connection
     * closes. Cancelling mid-loop returns a partial list, which dragFileOnRemote then discards
     * because cancelled stays true.
     */
    private fun getFileInfoList(): List<RemoteFile> {
        val fileList = ArrayList<RemoteFile>()
        val selectSet = dataHelper.getSelectItems()
        val allFileList = dataHelper.flatMapShareFiles(selectSet)
        val fileCount = allFileList.count { !it.isDirectory }
        if (allFileList.isEmpty()) {
            FileManagerLog.warnWithTag(TAG, "getFileInfoList file is empty!!!")
            postEmptyFolderToast()
            return fileList
        }
        // Setting cancelled stops dragFileOnRemote from sending; the toast is posted to the main
        // thread because this runs on a background coroutine.
        if (fileCount > MAX_FILES) {
            cancelled = true
            GlobalScope.launch(Dispatchers.Main) {
                activityRef?.get()?.let {
                    ToastHelper.showText(it, it.getString(R.string.toast_send_beyond_count_new, MAX_FILES))
                }
            }
            return fileList
        }

        for (item in allFileList) {
            if (cancelled) {
                return fileList
            }
            fileList.add(dataHelper.createSynergyFileInfo(item, synergyPackageName))
            synchronized(pendingFiles) { pendingFiles.add(item) }
        }
        // Null when there is no selection, which only shows in the log.
        val originCount = selectSet?.size
        FileManagerLog.debugWithTag(TAG, "getFileInfoList: select origin:$originCount count=${fileList.size}")

        return fileList
    }



    private fun postEmptyFolderToast() {
        ThreadUtils.runOnMainThread {
            activityRef?.get()?.let {
                ToastHelper.show(it, R.string.drag_cloud_not_support_emptry_folder)
            }
        }
    }

    /**
     * Remembers the item under the point as dropTargetFile and merges it with the selection before
     * flattening. An empty result shows the same empty-folder toast.
     */
    internal fun getFileInfoListAtPoint(x: Float, y: Float, multiSelect: Boolean = false): List<RemoteFile> {
        val fileList = ArrayList<RemoteFile>()
        dropTargetFile = dataHelper.selectPositionItem(x, y, multiSelect)
        val selectSet = dataHelper.getSelectItems()
        val selectList = distinctFileInfos(selectSet, dropTargetFile)
        val allFileList = dataHelper.flatMapShareFiles(selectList)
        if (allFileList.isEmpty()) {
            FileManagerLog.warnWithTag(TAG, "getFileInfoList file is empty!!!")
            postEmptyFolderToast()
            return fileList
        }

        for (item in allFileList) {
            if (cancelled) {
                return fileList
            }
            fileList.add(dataHelper.createSynergyFileInfo(item, synergyPackageName))
            synchronized(pendingFiles) { pendingFiles.add(item) }
        }
        FileManagerLog.debugWithTag(TAG, "getFileInfoList: select origin:${selectList.size} count=${fileList.size}")

        return fileList
    }

    /**
     * Keeps the first item for each path, selection first and touched item last. With selection
     * [a, b], touching b gives [a, b] and touching c gives [a, b, c]. Only the first item with a
     * null path survives, since the set accepts a single null.
     */
    private fun distinctFileInfos(
        selectSet: List<FileItem2>?, touchItem: FileItem2?
    ): List<FileItem2> {
        val list = ArrayList<FileItem2>()
        if (selectSet != null) {
            list.addAll(selectSet)
        }
        if (touchItem != null) {
            list.add(touchItem)
        }
        val visited: HashSet<String?> = HashSet()
        val res: ArrayList<FileItem2> = ArrayList()
        for (elem in list) {
            if (visited.add(elem.path)) {
                res.add(elem)
            }
        }
        return res
    }

    internal fun flushPendingFiles() {
        val packageName = synergyPackageName
        // The snapshot and clear happen under the lock on the calling thread, so items added after
        // this wait for the next flush.
        val items = synchronized(pendingFiles) { pendingFiles.toList().also { pendingFiles.clear() } }
        GlobalScope.launch {
            // Revokes a snapshot of the set on a background coroutine.
            for (item in items) {
                dataHelper.revokeFileUriPermission(item, packageName)
            }
        }
    }

    /**
     * Does nothing unless the pad reads exactly 0. Unlike flushPendingFiles, the snapshot is taken
     * inside the coroutine, and the package name is read at revocation time.
     */
    internal fun flushPendingUris() {
        if (padConnectState != PAD_DISCONNECTED) {
            return
        }
        GlobalScope.launch {
            val items = synchronized(pendingUris) { pendingUris.toList().also { pendingUris.clear() } }
            for (item in items) {
                dataHelper.revokeUriFromClient(item, synergyPackageName)
            }
        }
    }

    /**
     * Fields are nulled after unregistering, so repeated calls do nothing more and
     * initPadConnectObserver can register again.
     */
    internal fun unregisterPadObserver() {
        FileManagerLog.warnWithTag(TAG, "unregisterPadObserver")
        padConnectObserver?.let {
            MyApplication.getAppContext().contentResolver.unregisterContentObserver(it)
        }
        padConnectObserver = null

        padRefreshObserver?.let {
            MyApplication.getAppContext().contentResolver.unregisterContentObserver(it)
        }
        padRefreshObserver = null
    }

    /**
     * Skipped when the pad state is 0. Each URI joins pendingUris before it is granted, so a later
     * disconnect flush revokes it.
     */
    internal fun queueUrisForRemote(uriList: ArrayList<Uri>) {
        if (padConnectState == PAD_DISCONNECTED) {
            return
        }
        for (uri in uriList) {
            synchronized(pendingUris) { pendingUris.add(uri) }
            dataHelper.grantUriToClient(uri, synergyPackageName)
        }
    }

    internal fun cancelLoading() {
        cancelled = true
    }

    /**
     * Acts only for a PC-originated touch while synergy is enabled and the file type is shareable.
     * It returns true as soon as the coroutine is launched, before the remote open finishes.
     */
    internal fun openFileOnRemote(file: FileItem2, event: MotionEvent?): Boolean {
        if (!isPcSupported()) {
            return false
        }
        if (PCConnectDataHelper.isTouchEventFromPC(event) && isSynergyOn()) {
            if (!dataHelper.isShareable(file)) {
                FileManagerLog.debugWithTag(TAG, "openFileOnRemote ignore: type not allow, type=${file.localType}, name=${file.name}")
                return false
            }
            try {
                padJob?.cancel()
                padJob = GlobalScope.launch {
                    openedFile = dataHelper.createFileInfoWithGrant(file)
                    openedFile?.let { synchronized(openedFiles) { openedFiles.add(it) } }
                    val result = synergyManager.openFileOnRemote(openedFile)
                    // The identity check clears padJob only if no newer request has replaced this
                    // job.
                    if (padJob === coroutineContext[Job]) padJob = null
                    FileManagerLog.debugWithTag(TAG, "openFileOnRemote done: result=$result, name=${file.name}")
                }
                return true
            } catch (e: Exception) {
                FileManagerLog.debugWithTag(TAG, "openFileOnRemote failed: ${file.name}, ${e.message}")
            }
        }
        return false
    }

    internal fun updateLifecycleOwner(owner: LifecycleOwner, resumed: Boolean) {
        if (resumed) {
            dataHelper.removeDataSource(owner)
        } else {
            dataHelper.addDataSource(owner)
        }
    }

    /**
     * True only for the exact value 1; other non-zero states still count as attached for URI
     * queuing.
     */
    internal fun isPadConnected(): Boolean {
        return padConnectState == PAD_CONNECTED
    }

     /**
      * Empty while not connected; onReady calls it only after setting CONNECTED.
      */
     fun getSynergyPackageName(): String {
        if (!isSynergyConnected()) {
            FileManagerLog.warnWithTag(TAG,"getSynergyPackageName isn't connect!!!")
            return ""
        }

        return synergyManager.getSynergyPackage()
    }

}
