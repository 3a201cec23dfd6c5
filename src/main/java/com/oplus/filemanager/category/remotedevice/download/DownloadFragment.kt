/*
 * Shows a screen that downloads one or more files from a remote device and drives start, pause,
 * resume, retry and cancel through DownloadViewModel. onAttach reads the arguments (device id,
 * items, request code, continue flag, pending intent). initView builds either the single-file
 * layout or the multi-file list. startObserve then wires three LiveData observers and a device
 * status listener. Each progressLive emission is a (state, percent) pair that sets the progress
 * button's state, text and clickability, and at 100 either opens the file or jumps on to the
 * remote file screen. Device status changes rewrite the tip text and push a failed state when the
 * device drops, so the button offers retry.
 */
package com.oplus.filemanager.category.remotedevice.download

import download.list.DownloadFileAdapter
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import download.item.DownloadItem
import app.callback.BackPressHandler
import app.callback.FileListCallback
import com.coui.appcompat.clickablespan.COUIClickableSpan
import text.TextLinkHelper
import color.ColorUtils
import com.bumptech.glide.Glide
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.progressbar.COUIInstallLoadProgress
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.filemanager.category.remotedevice.R
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import decoration.SpacingItemDecoration
import remotedevice.DeviceManager
import remotedevice.DeviceStatusListener
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import app.guide.VerticalCenterImageSpan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import remote.device2.RemoteDeviceInfo
import storage2.StoragePaths
import com.velvatra.common.ColorRes
import app.screen.fold.ConfigEvent
import app.screen.fold.OrientationEvent
import app.screen.fold.ScreenFoldConfig
import app.screen.fold.ScreenSizeEvent

class DownloadFragment : BaseVMFragment<DownloadViewModel>(), BackPressHandler {

    /**
     * Held in a field so initView installs this one listener instance on the coordinator root
     * stored by setupToolbar.
     */
    private val insetsListener = View.OnApplyWindowInsetsListener { v, insets ->
        onApplyInsets(v, insets)
    }

    /**
     * 远程设备id
     */
    private var deviceId = ""

    /**
     * 需要下载的文件
     */
    private var downloadPaths = listOf<DownloadItem>()

    /**
     * 下载完成后是打开文件
     */
    private var isOpenFile = false

    /**
     * 用户从哪里触发的打开，传递过来的值
     */
    private var code = 78

    /**
     * 是否继续下载
     */
    private var isContinueDownload = false

    /**
     * 打开文件用的intent
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * 是否单条文件下载，如果是单个文件，打开一个特色的文件展示布局，多个文件使用recyclerView
     */
    private var isSingleFile = false

    /**
     * Non-null once the single-file stub has been inflated; initSingleFileLayout uses it as its
     * inflate-once guard.
     */
    private var singleFileView: View? = null
    private var singleFileTitle: TextViewSnippet? = null
    private var singleFileSize: TextView? = null

    /**
     * 底部区域布局
     */
    private var bottomAreaLayout: ViewGroup? = null

    /**
     * 底部提示文字
     */
    private var tipsText: TextView? = null
    /**
     * Its state holds one of the PROGRESS_* values and its max is set to MAX_PROGRESS_VALUE in
     * bindViews, so progress == max is how both click and observer code detect a finished
     * download.
     */
    private var progressView: COUIInstallLoadProgress? = null
    private var cancelButton: TextView? = null

    /**
     * Non-null once the multi-file stub has been inflated; initMultiFileLayout uses it as its
     * inflate-once guard.
     */
    private var multiFileRecycler: COUIRecyclerView? = null
    /**
     * Rows are refreshed at list index + 1, so adapter positions are one ahead of downloadPaths
     * indices.
     */
    private var multiFileAdapter: DownloadFileAdapter? = null

    // 远程设备的状态
    private var downloadMode = DEVICE_ONLINE

    /**
     * Assigned in onAttach after the arguments are validated; observers, clicks and device
     * callbacks all use it afterwards.
     */
    private lateinit var viewModel: DownloadViewModel

    /**
     * Created at most once, added to DeviceManager in startObserve and removed in onDestroyView.
     */
    private var deviceStatusListener: DeviceStatusListener? = null

    companion object {
        private const val TAG = "DownloadFragment"

        /**
         * State values shared by progressView.state and the first element of
         * viewModel.progressLive, so both sides must use the same numbers.
         */
        private const val PROGRESS_STATUS_DEFAULT = 0
        private const val PROGRESS_STATUS_DOWNING = 1
        private const val PROGRESS_STATUS_PAUSED = 2
        private const val PROGRESS_FAILED = 3
        /**
         * Button maximum; progress values are percentages, and 100 means complete.
         */
        private const val MAX_PROGRESS_VALUE = 100

        /**
         * Compared directly with RemoteDeviceInfo.deviceStatus in onDeviceUpdate, so these values
         * must match what DeviceManager reports.
         */
        private const val DEVICE_OFFLINE = 0
        private const val DEVICE_RETRIEVING_CONNECTION = 1
        private const val DEVICE_ONLINE = 2

        /**
         * @param deviceId 远程设备deviceId
         * @param downloadPaths 需要下载的路径列表
         */
        fun newInstance(deviceId: String, downloadPaths: ArrayList<out Parcelable>): DownloadFragment {
            // Rejects an empty list early; onAttach repeats the check because the fragment can
            // also be built with other arguments. Only the device id and the list are put here, so
            // onAttach falls back to code 78, no continue flag and no pending intent.
            if (downloadPaths.isEmpty()) {
                throw IllegalArgumentException("download path must not be empty")
            }
            val bundle = Bundle().apply {
                putString("P_device_id", deviceId)
                putParcelableArrayList("P_PATH_LIST", downloadPaths)

            }
            return DownloadFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Posts to the main thread through lifecycleScope because device callbacks may arrive on any
     * thread. The new mode is always recorded, but the tips are left alone while the button is
     * still in its default state. Offline and reconnecting both republish progress as failed and
     * keep the last percent, for example (1, 40) becomes (3, 40), so the progress observer
     * switches the button to retry.
     */
    private fun onDeviceStatusChanged(status: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            FileManagerLog.debugWithTag(TAG, "onDeviceStatusChanged status: $status")
            downloadMode = status
            if (progressView?.state == PROGRESS_STATUS_DEFAULT) {
                FileManagerLog.warnWithTag(TAG, "onDeviceStatusChanged current download status is default")
                return@launch
            }
            when (status) {
                DEVICE_ONLINE -> {
                    // While the device is online, the tip warns about mobile data on a cellular
                    // connection and otherwise says that leaving the page will not stop the
                    // download.
                    if (NetworkUtils.isMobileNetwork(MyApplication.appContext)) {
                        tipsText?.setText(StringRes.downloading_will_consume_mobile_traffic)
                    } else {
                        tipsText?.setText(StringRes.leave_curren_page_cannot_affect_download_tips)
                    }
                }

                DEVICE_OFFLINE -> {
                    if (NetworkUtils.isNetworkAvailable(MyApplication.appContext)) {
                        tipsText?.setText(StringRes.device_offline_please_connect_device)
                    } else {
                        tipsText?.setText(StringRes.no_network_please_check_network_and_retry)
                    }
                    val latestValue: MutableLiveData<Pair<Int, Int>> = viewModel.progressLive
                    latestValue.value = Pair(PROGRESS_FAILED, latestValue.value?.second ?: 0)
                }

                DEVICE_RETRIEVING_CONNECTION -> {
                    if (NetworkUtils.isNetworkAvailable(MyApplication.appContext)) {
                        tipsText?.setText(StringRes.device_to_be_connected_please_connect_device)
                    } else {
                        tipsText?.setText(StringRes.server_exception_please_retry)
                    }
                    val latestValue: MutableLiveData<Pair<Int, Int>> = viewModel.progressLive
                    latestValue.value = Pair(PROGRESS_FAILED, latestValue.value?.second ?: 0)
                }
            }
        }
    }

    /**
     * Only onDeviceUpdate acts; added and removed callbacks are ignored, so a device that
     * disappears from the list does not change the mode.
     */
    private fun registerRemoteDeviceStatusListener() {
        if (deviceStatusListener == null) {
            deviceStatusListener = object : DeviceStatusListener {
                override fun onDeviceAdded(devices: List<RemoteDeviceInfo>) {

                }

                override fun onDeviceRemoved(devices: List<RemoteDeviceInfo>) {

                }

                override fun onDeviceUpdate(devices: List<RemoteDeviceInfo>) {
                    // If the list holds several entries for this device, the last one wins.
                    val currentDevice: RemoteDeviceInfo? = devices.lastOrNull { it.deviceId == deviceId }
                    // Only real transitions are forwarded: any non-online mode going online,
                    // online going to any other status, offline going to reconnecting, and
                    // reconnecting going to offline. A repeated identical status is dropped, for
                    // example online→online.
                    currentDevice?.let { device ->
                        if (downloadMode != DEVICE_ONLINE && device.deviceStatus == DEVICE_ONLINE) {
                            onDeviceStatusChanged(DEVICE_ONLINE)
                        } else if (downloadMode == DEVICE_ONLINE && device.deviceStatus != DEVICE_ONLINE) {
                            onDeviceStatusChanged(device.deviceStatus)
                        } else if (downloadMode == DEVICE_OFFLINE && device.deviceStatus == DEVICE_RETRIEVING_CONNECTION) {
                            onDeviceStatusChanged(DEVICE_RETRIEVING_CONNECTION)
                        } else if (downloadMode == DEVICE_RETRIEVING_CONNECTION && device.deviceStatus == DEVICE_OFFLINE) {
                            onDeviceStatusChanged(device.deviceStatus)
                        }
                    }
                }
            }
        }
        // Nothing is registered if the injector has no DeviceManager.
        deviceStatusListener?.let {
            Injector.injectFactory<DeviceManager>()?.addDeviceStatusListener(it)
        }
    }

    /**
     * Stores the coordinator, app bar and toolbar in base-class fields. initMultiFileLayout needs
     * appBarLayout and initView needs rootView, so this must run first in initView.
     */
    private fun setupToolbar(rootView: View) {
        val coordinatorLayout: ViewGroup = rootView.findViewById(R.id.coordinator_layout)
        this.rootView = coordinatorLayout
        val toolbarLayout: AppBarLayout = rootView.findViewById(R.id.toolbar_layout)
        appBarLayout = toolbarLayout
        val toolBar: COUIToolbar = rootView.findViewById(ViewIdResIds.toolbar)
        toolbar = toolBar
        toolbar?.run {
            title = ""
            titleMarginStart = 0
            setIsTitleCenterStyle(false)
        }
        baseActivity?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
        appBarLayout?.apply {
            // The app bar's top padding is set to the status bar height so the toolbar sits below
            // it.
            setPadding(paddingLeft, COUIPanelMultiWindowUtils.getStatusBarHeight(baseActivity), paddingRight, paddingBottom)
        }
    }

    /**
     * 根据WindowInsets调整底部区域的下边距
     */
    private fun onApplyInsets(v: View?, windowInsets: WindowInsets): WindowInsets {
        // Under gesture navigation the navigation bar inset is treated as zero. Example: a
        // three-button bar reporting bottom = 126px gives a 24dp margin, while gesture mode or a
        // zero inset gives 40dp.
        val navInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
        val defaultBottom = if (StatusBarUtils.isGestureNavMode()) 0 else navInsets.bottom
        bottomAreaLayout?.also {
            val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
            var bottomMargin: Float = it.context.resources.getDimension(DimenRes.dimen_40dp)
            if (defaultBottom > 0) {
                bottomMargin = it.context.resources.getDimension(DimenRes.dimen_24dp)
            }
            FileManagerLog.debugWithTag(TAG, "window inset bottomMargin:$bottomMargin")
            layoutParams.bottomMargin = bottomMargin.toInt()
            it.layoutParams = layoutParams
        }
        // Insets are returned unchanged, so other views still receive them.
        return windowInsets
    }

    /**
     * Cancels the view model's current task and then finishes the activity. It does nothing if the
     * fragment is no longer attached. The cancel button and the failed-state clicks both end here.
     */
    fun completeAndFinish() {
        baseActivity?.let { activity ->
            viewModel.cancelDownload(activity, deviceId, viewModel.getCurrentTaskId())
            activity.finish()
        } ?: return
    }

    /**
     * Builds "tip + display path", then colours the path part and makes it clickable. Example: a
     * tip of length 5 and a path of length 10 give spans over 5..15. A space is then inserted at
     * 15 to carry the arrow image at 15..16. Because the earlier spans end exclusively at 15, the
     * arrow falls outside the clickable and coloured range. The tip wording depends on isOpenFile.
     */
    fun buildSavePathSpannable(activity: Activity, downloadPath: String): Spannable {
        val displayPath = viewModel.toDisplaySavePath(activity, downloadPath)
        val downloadedTip = if (isOpenFile) {
            activity.getString(StringRes.open_remote_file_need_download_tips)
        } else {
            activity.getString(StringRes.storage_location)
        }
        val panelText = String.format("%s%s", downloadedTip, displayPath)
        val spannableString = SpannableStringBuilder(panelText)
        // 保存路径可点击
        spannableString.setSpan(
            object : COUIClickableSpan(activity) {
                override fun onClick(widget: View) {
                    FileManagerLog.debugWithTag(TAG, "createSavePathSpan -> onClick $widget")
                    (activity as? FileListCallback)?.apply {
                        // Uses the latest chosen save path, or StoragePaths.remotePcDir when none
                        // has been set, and hands it to the host activity's onHeaderChanged with
                        // code 78.
                        val lastPath = viewModel.savePathLive.value ?: StoragePaths.remotePcDir
                        onHeaderChanged(78, lastPath)
                    }
                }
            },
            downloadedTip.length,
            panelText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(ColorUtils.getAttrColor(activity, ColorRes.couiColorLabelPrimary)),
            downloadedTip.length,
            panelText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // 去向手动添加的图标
        val drawable = ContextCompat.getDrawable(activity, R.drawable.ic_next_arraw)
        drawable?.let {
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
            val padding = activity.resources.getDimensionPixelOffset(DimenRes.dimen_3dp)
            val span = VerticalCenterImageSpan(it, padding, 0)
            spannableString.insert(panelText.length, " ")
            spannableString.setSpan(
                span,
                panelText.length, panelText.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }

    /**
     * Chooses the action from the button's current state and the last state published by the view
     * model. A finished download only reopens the file in open-file mode. Starting a task disables
     * the button until the next progressLive emission makes it clickable again.
     */
    fun handleDownloadClick() {
        val activity = baseActivity ?: return
        val lastState = viewModel.progressLive.value?.first ?: PROGRESS_STATUS_DEFAULT
        progressView?.run {
            val currentState = state
            // True only at 100, since max is fixed in bindViews.
            val isDownloadComplete = progress == max
            FileManagerLog.debugWithTag(
                TAG, "handleDownload current state:${currentState.stateToString()} " +
                        "last:${lastState.stateToString()} progress:$progress"
            )
            // 下载已完成
            if (isDownloadComplete) {
                if (isOpenFile) {
                    // Open-file mode is allowed only with exactly one item (checked in onAttach),
                    // so index 0 is that file.
                    viewModel.openFile(activity, downloadPaths[0] as FileItem2)
                }
                return
            }
            // Task id of the running download, used for pause, continue and cancel.
            val currentId = viewModel.getCurrentTaskId()
            // 仅处理，下载中/暂停/继续下载/失败的点击事件
            when (currentState) {
                // The button shows paused while the model still reports downloading, so the task
                // is paused in the view model.
                PROGRESS_STATUS_PAUSED -> {
                    if (lastState == PROGRESS_STATUS_DOWNING) {
                        viewModel.pauseDownload(activity, deviceId, currentId)
                    }
                }

                PROGRESS_STATUS_DOWNING -> {
                    // At zero progress, continue mode resumes the existing task instead of
                    // starting a new one; updateButtonText(DOWNING) later clears the flag.
                    if (progress == 0) {
                        if (isContinueDownload) {
                            FileManagerLog.warnWithTag(TAG, "handleDownload continue download:$currentId")
                            viewModel.continueDownload(activity, deviceId, currentId)
                            return
                        }
                        updateButtonText(currentState)
                        viewModel.startDownload(activity, deviceId, downloadPaths, code, pendingIntent)
                        // Blocks further taps through the touch listener until the observer sets
                        // clickable back to true.
                        isClickable = false
                    } else {
                        // With progress above zero, a model state of paused means resume. A model
                        // state of failed means restart while the device is online, or cancel and
                        // leave when it is not.
                        when (lastState) {
                            PROGRESS_STATUS_PAUSED -> {
                                viewModel.continueDownload(activity, deviceId, currentId)
                            }

                            PROGRESS_FAILED -> {
                                if (downloadMode == DEVICE_ONLINE) {
                                    viewModel.startDownload(activity, deviceId, downloadPaths, code, pendingIntent)
                                    isClickable = false
                                } else {
                                    completeAndFinish()
                                }
                            }
                        }
                    }
                }

                // Fresh start from the untouched button.
                PROGRESS_STATUS_DEFAULT -> {
                    viewModel.startDownload(activity, deviceId, downloadPaths, code, pendingIntent)
                    isClickable = false
                }

                // A failed button state cancels the task and closes the activity.
                PROGRESS_FAILED -> {
                    completeAndFinish()
                }
            }
        }
    }

    /**
     * Runs on every progressLive emission but acts only when the percent equals the button max.
     * Open-file mode opens the single file; otherwise all items are handed to the remote file
     * screen.
     */
    fun handleDownloadComplete(progress: Int) {
        val isComplete = progressView != null && progress == progressView?.max
        FileManagerLog.debugWithTag(TAG, "handleDownloadComplete complete:$isComplete ,isOpen:$isOpenFile")
        if (!isComplete) {
            return
        }
        baseActivity?.let {
            if (isOpenFile) {
                viewModel.openFile(it, downloadPaths[0] as FileItem2)
            } else {
                viewModel.jumpToRemoteFileActivity(it, downloadPaths)
            }
        }
    }

    fun bindViews(rootView: View) {
        bottomAreaLayout = rootView.findViewById(R.id.bottom_area_layout)
        tipsText = rootView.findViewById(R.id.tv_download_tips)
        // Needed so the clickable save-path span inside tipsText receives taps.
        tipsText?.movementMethod = LinkMovementMethod.getInstance()

        progressView = rootView.findViewById(R.id.progress_download)
        progressView?.max = MAX_PROGRESS_VALUE
        // Returning true consumes the touch, so the click listener below never fires. This happens
        // while the button is not clickable or its state differs from the model's last state, for
        // example view downloading while the model still reports paused. A null model state also
        // counts as different unless the view state is null too.
        progressView?.setOnTouchListener { view, event ->
            val isClickable = view.isClickable
            val viewState = progressView?.state
            val modelState = viewModel.progressLive.value?.first
            FileManagerLog.debugWithTag(
                TAG, "onTouch isClickable: " + isClickable + " view:" + viewState.stateToString() +
                        " model:" + modelState.stateToString()
            )
            return@setOnTouchListener !isClickable || viewState != modelState
        }
        progressView?.setOnClickListener {
            handleDownloadClick()
        }

        cancelButton = rootView.findViewById(R.id.btn_cancel_download)
        // The cancel button is prepared by TextLinkHelper before its click handler is attached.
        TextLinkHelper.setup(cancelButton)
        cancelButton?.setOnClickListener {
            completeAndFinish()
        }
    }

    /**
     * Inflates the list stub once, shows every item together with their combined size, attaches
     * the list to the divider app bar so the divider reacts to scrolling, and makes the divider
     * line visible.
     */
    fun initMultiFileLayout(rootView: View) {
        val activity = baseActivity ?: return
        if (multiFileRecycler != null) {
            FileManagerLog.warnWithTag(TAG, "initSingleFileLayout inflate over once")
            return
        }
        val multiFileLayout: ViewStub = rootView.findViewById(R.id.multi_file_layout)
        multiFileLayout.inflate().also {
            multiFileRecycler = it.findViewById(R.id.recycler_multi_file)
            multiFileRecycler?.layoutManager = LinearLayoutManager(context)
            val totalSize = viewModel.calculateTotalSize(downloadPaths)
            multiFileAdapter = DownloadFileAdapter(activity, downloadPaths, totalSize).apply {
                setHasStableIds(true)
            }
            multiFileRecycler?.addItemDecoration(SpacingItemDecoration(DimenRes.dimen_32dp))
            multiFileRecycler?.adapter = multiFileAdapter
            val layout: COUIDividerAppBarLayout? = appBarLayout as? COUIDividerAppBarLayout
            layout?.bindRecyclerView(multiFileRecycler)
            rootView.findViewById<View>(R.id.divider_line).visibility = View.VISIBLE
        }
    }

    /**
     * Inflates the single-file stub once and fills in icon, title and size for the only item.
     * Local types 4 and 16 load through Glide at 108dp, with the type's icon as the error
     * fallback. Other types use FileImageLoader thumbnails. Type 16 also shows the file extension
     * in an extra label.
     */
    fun initSingleFileLayout(rootView: View) {
        val activity = baseActivity ?: return
        if (singleFileView != null) {
            FileManagerLog.warnWithTag(TAG, "initSingleFileLayout inflate over once")
            return
        }
        val singleFileLayout: ViewStub = rootView.findViewById(R.id.single_file_layout)
        singleFileView = singleFileLayout.inflate()
        val singleFileIcon: FileThumbView = singleFileView?.findViewById<FileThumbView>(R.id.single_file_icon)
            ?: return
        val videoType: TextView? = singleFileView?.findViewById(R.id.video_type_tv)
        singleFileTitle = singleFileView?.findViewById(R.id.single_file_title_tv)
        singleFileSize = singleFileView?.findViewById(R.id.single_file_size_tv)
        val singleFile = downloadPaths[0] as DownloadItem
        val fileType = singleFile.localType
        if (fileType == 4 || fileType == 16) {
            singleFileIcon.setStrokeStyle(6)
            val iconSize = activity.resources.getDimensionPixelOffset(DimenRes.dimen_108dp)
            val iconRes = FileIconUtils.getIconRes(fileType)
            Glide.with(this).asDrawable()
                .load(singleFile)
                .override(iconSize, iconSize)
                .error(iconRes)
                .into(singleFileIcon)
        } else {
            singleFileIcon.setStrokeStyle(0)
            FileImageLoader.instance.displayThumbnail(
                singleFile, singleFileIcon, 0, 0, 1, true, true, isDriveThumb = true
            )
        }
        if (singleFile.localType == 16) {
            videoType?.visibility = View.VISIBLE
            val extension = ApkFileUtils.getFileExtension(singleFile.displayName)
            videoType?.text = extension
        }
        val downloadedName = singleFile.displayName
        singleFileTitle?.text = downloadedName
        // The snippet view has to recompute its shown text after the title changes.
        singleFileTitle?.refreshDisplay()
        singleFileSize?.text = resources.getString(
            StringRes.single_file_size,
            viewModel.calculateTotalSize(downloadPaths)
        )
    }

    /**
     * Sets button text, accessibility text, tips and cancel visibility for one state. In the
     * downloading state the percent is shown with one decimal, for example progress 37 gives
     * "37.0%". The cancel button stays hidden until progress is above zero.
     */
    fun updateButtonText(currentState: Int) {
        when (currentState) {
            PROGRESS_STATUS_PAUSED -> {
                val paused = resources.getString(StringRes.continue_download)
                progressView?.setText(paused)
                progressView?.contentDescription = paused
            }

            PROGRESS_STATUS_DOWNING -> {
                // Once a download is actually running, a later click at zero progress must start a
                // new task rather than continue the old one.
                isContinueDownload = false
                tipsText?.setText(StringRes.leave_curren_page_cannot_affect_download_tips)
                val percent = progressView?.progress ?: 0
                progressView?.setText(String.format("%.1f", percent * 1.0f) + "%")
                cancelButton?.visibility = if (percent <= 0) View.GONE else View.VISIBLE
            }

            PROGRESS_STATUS_DEFAULT -> {
                val downloaded = resources.getString(StringRes.start_download)
                progressView?.setText(downloaded)
                progressView?.contentDescription = downloaded
            }
            PROGRESS_FAILED -> {
                // Offline and reconnecting tips come from onDeviceStatusChanged, so the
                // server-error tip is written only while the device is online.
                if (downloadMode == DEVICE_ONLINE) {
                    tipsText?.setText(StringRes.server_exception_please_retry)
                }
                val retryText = resources.getString(StringRes.retry_string)
                progressView?.setText(retryText)
                progressView?.contentDescription = retryText
                cancelButton?.visibility = View.GONE
            }
        }
    }

    /**
     * For each new save path: it stores the path in the view model's static holder, rebuilds the
     * clickable tip, and updates every item's save path. The open intent is rebuilt when there is
     * none, and always when code is 78 or 79. The intent targets the first item's filePath, or the
     * save path when that is null.
     */
    fun startSavePathObserver() {
        val savePathLive = viewModel.savePathLive
        savePathLive.observe(this) { path ->
            val activity = baseActivity ?: return@observe
            FileManagerLog.debugWithTag(TAG, "startSavePathObserver savePath:$path")
            DownloadViewModel.setSavePath(path)
            tipsText?.text = buildSavePathSpannable(activity, path)
            downloadPaths.forEach {
                (it as DownloadItem).updateSavePath(path)
            }
            if (pendingIntent == null || code == 78 || code == 79) {
                val firstFile: DownloadItem = downloadPaths[0] as DownloadItem
                pendingIntent = DownloadTaskInfo.buildPendingIntent(activity, firstFile.filePath ?: path)
            }
        }
    }

    /**
     * Applies each (state, percent) pair in order. Clickability comes first, then state and
     * progress on the button, then text, then the completion check. updateButtonText reads
     * progressView.progress, so progress must be set before it runs.
     */
    fun startTotalProgressObserver() {
        val totalProgressLive = viewModel.progressLive
        totalProgressLive.observe(this) {
            FileManagerLog.debugWithTag(TAG, "startTotalDownloadProgressObserver $it")
            val downloadState = it.first
            val downloadProgress = it.second
            progressView?.isClickable = true
            progressView?.state = downloadState
            progressView?.progress = downloadProgress
            updateButtonText(downloadState)
            handleDownloadComplete(downloadProgress)
        }
    }

    /**
     * Multi-file only. Each messageLive value is the path of a finished file. The first
     * not-yet-downloaded item matching it is marked and its row refreshed, then the observer
     * stops, so each message marks at most one item.
     */
    fun startCompleteFileObserver() {
        if (isSingleFile) {
            return
        }
        val messageLive = viewModel.messageLive
        messageLive.observe(this) { savePath ->
            FileManagerLog.errorWithTag(TAG, "startDownloadCompleteFileObserver $savePath")
            downloadPaths.forEachIndexed { index, any ->
                val downloadItem = any as DownloadItem
                if (downloadItem.isDownloaded) {
                    return@forEachIndexed
                }
                // Items without a path are compared as an empty string.
                val item = downloadItem.filePath ?: ""
                if (viewModel.isSameFile(item, savePath)) {
                    downloadItem.markDownloaded()
                    multiFileAdapter?.notifyItemChanged(index + 1)
                    return@observe
                }
            }
        }
    }

    /**
     * Log labels only; null and unknown values print the default label.
     */
    fun Int?.stateToString(): String {
        return when (this) {
            PROGRESS_STATUS_DEFAULT -> "默认"
            PROGRESS_STATUS_DOWNING -> "下载中"
            PROGRESS_STATUS_PAUSED -> "暂停"
            PROGRESS_FAILED -> "失败"
            else -> "默认"
        }
    }

    /**
     * @param requestCode 发起请求的code
     * @param paths 从哪些路径选择返回的路径
     */
    fun onSelectPathResult(requestCode: Int, paths: List<String>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult $requestCode paths:$paths")
        viewModel.savePathLive.setValue(paths?.get(0))
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_download
    }

    /**
     * Runs in order: toolbar fields first, then the layout chosen by item count, then the shared
     * bottom controls, and finally the insets listener on the stored root.
     */
    override fun initView(rootView: View) {
        setupToolbar(rootView)
        // 单文件下载/下载展开样式
        if (isSingleFile) {
            initSingleFileLayout(rootView)
        } else {
            initMultiFileLayout(rootView)
        }
        bindViews(rootView)
        this.rootView?.setOnApplyWindowInsetsListener(insetsListener)
    }

    /**
     * In continue mode the button starts in the downloading state at progress 0 and the view
     * model's callback is registered. A click then takes the continue branch in
     * handleDownloadClick.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (isContinueDownload) {
            FileManagerLog.warnWithTag(TAG, "initData continue download")
            progressView?.state = PROGRESS_STATUS_DOWNING
            viewModel.registerCallback()
        }
    }

    /**
     * Each observer is bound to this fragment as lifecycle owner; the device listener is removed
     * separately in onDestroyView.
     */
    override fun startObserve() {
        startSavePathObserver()
        startTotalProgressObserver()
        startCompleteFileObserver()
        registerRemoteDeviceStatusListener()
    }

    override fun pressBack(): Boolean {
        return false
    }

    /**
     * Reads the arguments with defaults, rejects an empty list, and derives single-file mode
     * (exactly one item) and open-file mode (code 79). Open-file mode with several items throws.
     * The view model is created only after these checks pass.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val bundle = arguments ?: return
        deviceId = bundle.getString("P_device_id", "")
        code = bundle.getInt("code", 78)
        isContinueDownload = bundle.getBoolean("P_continue_download", false)
        downloadPaths = bundle.getParcelableArrayList<DownloadItem>("P_PATH_LIST") ?: ArrayList()
        pendingIntent = bundle.getParcelable("P_Pending_Intent")
        if (downloadPaths.isEmpty()) {
            throw IllegalArgumentException("download path must not be empty")
        }
        isSingleFile = downloadPaths.size == 1
        isOpenFile = (79 == code)

        FileManagerLog.debugWithTag(
            TAG, "onAttach deviceId:$deviceId downloadFiles:$downloadPaths code:$code" +
                    ", continueDownload:$isContinueDownload"
        )
        if (isOpenFile && !isSingleFile) {
            throw IllegalArgumentException("only support open one file!!!")
        }
        viewModel = ViewModelProvider(this).get(DownloadViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // After recreation from saved state, the view model's callback is registered again.
        if (savedInstanceState != null) {
            viewModel.registerCallback()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.warnWithTag(TAG, "onResume")
        // The transfer card stays disabled from resume until onDestroy re-enables it, so it is
        // also off while the fragment is merely paused.
        DownloadTransferCard.setShowEnabled(false)
    }

    override fun onResumeLoadData() {}

    /**
     * Matches the registration in startObserve, so the listener is removed when the view goes
     * away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        deviceStatusListener?.let {
            Injector.injectFactory<DeviceManager>()?.removeDeviceStatusListener(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.warnWithTag(TAG, "onDestroy")
        DownloadTransferCard.setShowEnabled(true)
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected $item")
        // Rapid repeat taps, as judged by CommonUtils with key 101, are ignored.
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        // The toolbar's up arrow behaves like the system back button.
        if (item.itemId == android.R.id.home) {
            baseActivity?.onBackPressed()
            return true
        }
        return false
    }

    /**
     * Reacts only to fold, orientation or screen size events. It reapplies the description margins
     * and resets the single title so the snippet is measured again, or redraws every list row. It
     * then updates the tips margin and the button's touch-mode width.
     */
    override fun onUIConfigChanged(uiConfig: Collection<ConfigEvent>) {
        super.onUIConfigChanged(uiConfig)
        val activity = baseActivity ?: return
        val resources = activity.resources
        FileManagerLog.debugWithTag(TAG, "onUIConfigChanged")
        var uiChanged = false
        uiConfig.forEach {
            if (it is ScreenFoldConfig || it is OrientationEvent || it is ScreenSizeEvent) {
                uiChanged = true
            }
        }
        if (!uiChanged) {
            return
        }
        val horizontalMargin = resources.getDimensionPixelOffset(DimenRes.download_file_desc_margin)
        if (isSingleFile) {
            setHorizontalMargins(singleFileTitle, horizontalMargin)
            setHorizontalMargins(singleFileSize, horizontalMargin)
            singleFileTitle
                ?.setText((downloadPaths[0] as DownloadItem).displayName ?: "")
            singleFileTitle?.refreshDisplay()
        } else {
            multiFileAdapter?.notifyDataSetChanged()
        }
        val tipsHorizontalMargin = resources.getDimensionPixelOffset(DimenRes.download_tips_margin)
        setHorizontalMargins(tipsText, tipsHorizontalMargin)
        progressView?.setTouchModeWidth(resources.getDimensionPixelOffset(DimenRes.download_file_button_width))
        progressView?.requestLayout()
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams; start and end get the same size.
     */
    fun setHorizontalMargins(view: View?, size: Int) {
        view?.run {
            val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = size
            layoutParams.marginEnd = size
            this.layoutParams = layoutParams
        }
    }
}
