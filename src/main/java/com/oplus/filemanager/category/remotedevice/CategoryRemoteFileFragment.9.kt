package com.oplus.filemanager.category.remotedevice

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.FileGridLayoutManager
import anim.EditModeAnimator
import browse.BaseSelectionFragment
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.edittext.COUICardSingleInputView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.controller.LoaderControllerFactory
import com.velvatra.common.filepreview.FilePreviewCallback
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.NormalFileOperateController
import dialog.BottomAlertDialogBuilder
import dialogstyle.DialogAnimStyle
import fragmentapi.EditableFragment
import fragmentapi.EmptyStateProvider
import app.callback.SelectionCountProvider
import listitem.ItemClickHelper
import mainpage.MainPageApi
import remoteapi.RemoteDeviceApi
import app.time.ViewHelper

class CategoryRemoteFileFragment : BaseSelectionFragment<CategoryRemoteFileViewModel>(), EditableFragment, ItemClickHelper.OnItemClickListener, FilePreviewCallback, SelectionCountProvider, EmptyStateProvider {

    private var editModeAnimator: EditModeAnimator? = null

    private lateinit var layoutManager: FileGridLayoutManager
    private var pathBar: BrowserPathBar? = null

    private var deviceConnectGuideLayout: View? = null

    private var viewHelper: ViewHelper? = null

    private var firstInputView: COUICardSingleInputView? = null
    private var secondInputView: COUICardSingleInputView? = null

    private var passwordInputBox: View? = null

    private var errorTipView: View? = null

    private var connectButton: COUIButton? = null
    private var cancelButton: COUIButton? = null
    private var titleToolbar: COUIToolbar? = null

    private var sortEntryView: SortEntryView? = null

    private var fromDetail = false
    private var deviceAvailable = false
    private var toolbarTitle: String? = null
    private var currentPath: String? = null
    private var isChildDisplay = false
    private var deviceId: String? = null
    private var deviceName: String? = null
    private var deviceStatus: Int = 0
    private var pinType: Int = 1

    private var fileOperateController: NormalFileOperateController? = null

    private var windowInsetsListener: View.OnApplyWindowInsetsListener? = null

    val disabledTextColor: Int by lazy {
        MyApplication.getAppContext().getColor(R.color.remote_input_disabled_text_color)
    }

    override fun onResumeLoadData() {
        LogUtils.d("CategoryRemoteFileFragment", "onResumeLoadData deviceStatus ${this.deviceStatus}")
        if (!isAdded()) {
            return
        }
        if (checkShowPermissionEmpty(false)) {
            val sortEntryView: SortEntryView? = this.sortEntryView
            if (sortEntryView != null) {
                sortEntryView.setFileCount(0)
            }
            // 8 is View.GONE. With the permission-empty view shown, the count is zeroed and the
            // path bar hidden.
            pathBar?.setVisibility(8)
            return
        }
        val remoteDeviceStatus = this.deviceStatus
        // Statuses 1 and 3 show the connect-failed view and 0 the password form. Any other value
        // browses files.
        when (remoteDeviceStatus) {
            1, 3 -> {
                showConnectFailedView()
            }
            0 -> {
                showPasswordInputView()
            }
            else -> {
                // Error code 14 is handled in place of loading, so the path bar and loader are
                // left untouched.
                if (fragmentViewModel?.remoteErrorCode?.value == 14) {
                    handleRemoteError(14)
                    return
                }

                // 0 is View.VISIBLE.
                pathBar?.setVisibility(0)
                val arguments: Bundle = getArguments() ?: return
                val current: String? = arguments.getString("CurrentDir")
                var lastPath = fragmentViewModel?.positionModel?.value?.path
                LogUtils.d("CategoryRemoteFileFragment", "onResumeLoadData fromDetail:$fromDetail current:$current lastPath:$lastPath")

                // The view model's position wins over the argument, so resuming keeps the folder
                // the user navigated to. The argument is only the first-entry default.
                if (lastPath == null) {
                    lastPath = current
                }
                currentPath = lastPath

                if (lastPath != null) {
                    val browserPathBar = pathBar
                    // The path bar is only set when it differs, so an unchanged path is not pushed
                    // again.
                    if (browserPathBar != null && lastPath != browserPathBar.getCurrentPath()) {
                        browserPathBar.setCurrentPath(lastPath)
                    }
                }

                val path = currentPath
                if (path != null) {
                    fragmentViewModel?.initLoader(LoaderControllerFactory.getLoaderController(this), path, fragmentViewModel?.currentDeviceId)
                }

                // "reset_toolbar" is one-shot. It is cleared below so later resumes do not
                // reinstall the toolbar. The up arrow shows only when the fragment is not a child
                // display.
                if (arguments.getBoolean("reset_toolbar", false)) {
                    val activity = baseVMActivity
                    if (activity != null) {
                        activity.setSupportActionBar(titleToolbar)
                        baseVMActivity?.supportActionBar?.let {
                            it.setDisplayHomeAsUpEnabled(isChildDisplay.not())
                            it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                        }
                    }
                    arguments.putBoolean("reset_toolbar", false)
                }

                fragmentViewModel?.onResumeLoad()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val arguments: Bundle? = getArguments()
        if (arguments != null) {
            // State goes into the fragment arguments, not outState, because onResumeLoadData reads
            // "CurrentDir" from the arguments. The live view model path wins over the cached
            // currentPath.
            arguments.putString("CurrentDir", fragmentViewModel?.positionModel?.value?.path ?: currentPath)
        }
        val statusArguments = getArguments()
        if (statusArguments != null) {
            // The status is kept with the path so a recreated fragment picks the same branch in
            // onResumeLoadData.
            statusArguments.putInt("P_REMOTE_DEVICE_STATUS", deviceStatus)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onUIConfigChanged(configList: MutableCollection<*>) {
        // Only a screen size change triggers this refresh. A missing scan mode is treated as 1.
        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val scanMode: Int = fragmentViewModel?.scanModeState?.value ?: 1
            refreshScanModeView(scanMode)
            if (baseVMActivity != null) {
                mFileEmptyController.refreshEmptyView()
            }
            sortPopupController.hideSortPopUp()
            val fileOperateController: NormalFileOperateController? = this.fileOperateController
            if (fileOperateController != null) {
                val configuration: Configuration? = getContext()?.getResources()?.getConfiguration()
                fileOperateController.onConfigurationChanged(configuration)
            }
            // List mode 2 is applied again so the layout is rebuilt for the new size.
            if (fragmentViewModel?.uiState?.listModel?.value == 2) {
                fragmentViewModel?.changeListMode(2)
            }

            val fragmentRecyclerView: FileManagerRecyclerView? = getFragmentRecyclerView()
            if (fragmentRecyclerView != null) {
                updateRecyclerView(fragmentRecyclerView)
            }
            updateLeftRightMargin()

            updateButtonWidth(cancelButton)
            updateButtonWidth(connectButton)
            setLoadingVisible(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (needViewHelper()) {
            viewHelper = ViewHelper(view.getContext())
        }
        super.onViewCreated(view, savedInstanceState)
        fragmentViewModel?.updateFromDetail(fromDetail)
        // A missing device id is passed as an empty string.
        fragmentViewModel?.updateDeviceId(deviceId ?: "")
        fragmentViewModel?.updateDeviceStatus(deviceStatus)
        val path = currentPath
        if (path.isNullOrEmpty() || path.w("/remote_mac")) {
            fragmentViewModel?.loadRootPath()
        }
    }

    override fun setEditable(isEditable: Boolean): Boolean {
        if (fragmentViewModel?.scanModeState?.value == 1) {
            return false
        }
        prepareEditMode()

        // Returns true while an animation is running without restarting it. When scan mode is 1,
        // editing is refused outright.
        val animator = editModeAnimator ?: return false
        if (animator.isRunning()) {
            return true
        }

        val screenWidth: Int = WindowUtils.getScreenSize(getActivity()).x
        val activity = baseVMActivity
        val drawerWidth: Int = if (activity != null) {
            // The drawer width is 0 when there is no activity or no side navigation bar.
            activity.sideNavigationBar?.getDrawerViewWidth() ?: 0
        } else {
            0
        }
        editModeAnimator?.start(isEditable, screenWidth, drawerWidth, 3)
        return true
    }

    override val selectedCount: Int
        get() = fragmentViewModel?.scanModeState?.value ?: 1

    override fun getMIsEmpty(): Boolean {
        return fragmentViewModel?.isEmptyList() ?: false
    }

    override fun pressBack(): Boolean {
        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            return false
        }
        val result: Boolean = fragmentViewModel?.pressBack() ?: false
        // Inside CategoryRemoteFileActivity the view model's answer is final. Elsewhere, an
        // unconsumed back from a detail entry returns to the main page and counts as handled.
        if (activity is CategoryRemoteFileActivity) {
            return result
        }
        if (result || !fromDetail) {
            return result
        }
        val mainPageApi: MainPageApi? = Injector.injectFactory<MainPageApi>()
        mainPageApi?.backToMainPage(-1, activity)
        return true
    }

    /**
     * Returns the device code split into groups of three characters separated by spaces.
     */
    fun getDeviceCodeByChunk(): String {
        val remoteDeviceApi: RemoteDeviceApi? = Injector.injectFactory<RemoteDeviceApi>()
        val id = deviceId
        var deviceCode = ""
        if (id != null && remoteDeviceApi != null) {
            // For example, "ABCDEFGH" becomes "ABC DEF GH". The result is empty when the id, the
            // API or the code is missing.
            val chunked = remoteDeviceApi.getDeviceCode(id)?.chunked(3)?.joinToString(" ")
            if (chunked != null) {
                deviceCode = chunked
            }
        }
        return deviceCode
    }

    fun getEmptyPassedStatusKey(key: String): String {
        // For example, "abc" becomes "abc-REMOTE_EMPTY_PASSED_STATUS".
        return key + "-REMOTE_EMPTY_PASSED_STATUS"
    }

    override fun startObserve() {
        val fragmentRecyclerView = getFragmentRecyclerView()
        // Observation starts after the recycler view's pending work runs. Without a recycler view,
        // startObserveData is not called here.
        fragmentRecyclerView?.post {
            startObserveData()
        }
    }

    fun getPathHelperShowString(wholePath: String, separateList: Array<String>, index: Int): String {
        LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString wholePath $wholePath, separateList ${separateList.O()}, index $index")
        // The stack is read from its end. With stackSize 3, index 0 maps to entry 2 and index 2 to
        // entry 0; index 3 gives -1 and falls back to the raw path segment.
        val pathInfoIndex: Int? = fragmentViewModel?.pathHelper?.stackSize?.minus(index + 1)
        val indexSize: Int? = fragmentViewModel?.pathHelper?.stackSize
        LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString indexSize $indexSize, pathInfoIndex $pathInfoIndex")
        return if (pathInfoIndex != null && pathInfoIndex >= 0) {
            val name: String = fragmentViewModel?.pathHelper?.getPathInfo(pathInfoIndex)?.displayName ?: ""
            // An entry with an empty display name also falls back to the raw segment at the same
            // index.
            if (name.isEmpty()) {
                separateList[index]
            } else {
                name
            }
        } else {
            val name: String = separateList[index]
            LogUtils.d("CategoryRemoteFileFragment", "getPathHelperShowString pathInfoIndex $pathInfoIndex null or < 0, use orginal path $name")
            separateList[index]
        }
    }

    fun initWindowInsetsListener() {
        // The listener is built once and reused, so repeated calls install the same instance.
        if (windowInsetsListener == null) {
            windowInsetsListener =
                View.OnApplyWindowInsetsListener { v: View, insets: WindowInsets ->
                    onRootViewApplyWindowInsets(
                        v,
                        insets
                    )
                }
        }
        getRootView()?.setOnApplyWindowInsetsListener(windowInsetsListener)
    }

    fun showConnectNewDeviceDialog(context: Context, deviceCode: String) {
        val title = MyApplication.getAppContext().getResources().getString(R.string.connect_new_device_title, deviceName)
        val message = MyApplication.getAppContext().getResources().getString(R.string.connect_new_device_msg, deviceCode)
        // 80 is Gravity.BOTTOM, which anchors the dialog at the bottom edge.
        BottomAlertDialogBuilder(context, couidialog.R.style.COUIAlertDialog_Bottom)
            .setWindowGravity(80)
            .setWindowAnimStyle(DialogAnimStyle.getWindowAnimStyle(context))
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener { dialog -> onConnectDialogCanceled(dialog) }
            .setPositiveButton(R.string.connect) { dialog, which -> onConnectDialogConfirmed(dialog, which) }
            .setNegativeButton(R.string.alert_dialog_no) { dialog, which -> onConnectDialogRejected(dialog, which) }
            .show()
    }

    fun setConnectingState() {
        connectButton?.setEnabled(false)
        connectButton?.setText(R.string.connecting)
        setPasswdInputBoxEnable(false)
        // Inputs are greyed out only when pinType is not the default 1.
        if (pinType != 1) {
            setInputTextDisabledColor()
        }
        hideErrorTipView()
    }

    fun hideErrorTipView() {
        // INVISIBLE keeps the tip's space, so the form does not shift when it hides.
        errorTipView?.setVisibility(View.INVISIBLE)
    }

    fun setPasswdInputBoxEnable(enable: Boolean) {
        LogUtils.d("CategoryRemoteFileFragment", "setPasswdInputBoxEnable $enable")
        passwordInputBox?.setEnabled(enable)
    }

    fun setInputTextNormalColor() {
        firstInputView?.getEditText()?.setTextColor(firstInputTextColor)
        secondInputView?.getEditText()?.setTextColor(secondInputTextColor)
    }

    fun setInputTextDisabledColor() {
        firstInputView?.getEditText()?.setTextColor(disabledTextColor)
        secondInputView?.getEditText()?.setTextColor(disabledTextColor)
    }

    fun hideDeviceConnectGuideLayout() {
        LogUtils.d("CategoryRemoteFileFragment", "hideDeviceConnectGuideLayout")
        deviceConnectGuideLayout?.setVisibility(View.GONE)
        titleToolbar?.setTitle(toolbarTitle)
        sortEntryView?.setVisibility(View.VISIBLE)
        pathBar?.setVisibility(View.VISIBLE)
    }

    companion object
}
