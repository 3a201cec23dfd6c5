/*
 * Hosts a remote-device download screen. The companion's startDownload checks a list of (path,
 * size) pairs and the device's transfer channel, then launches this activity with the device id,
 * items, code, continue flag and pending intent as extras. initData reads those extras back,
 * closes on unusable input, and hosts a DownloadFragment that gets the same values as arguments.
 * As a FileListCallback, the activity routes path and header events to a SelectPathController
 * dialog. It hands the chosen paths, back presses, menu items and config changes to the fragment.
 */
package com.oplus.filemanager.category.remotedevice.download

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.callback.BackPressHandler
import app.callback.FileListCallback
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.filemanager.category.remotedevice.R
import com.oplus.selectdir.SelectPathController
import remotedevice.DeviceManager
import download.item.DownloadItem

class DownloadActivity : BaseVMActivity(), FileListCallback {

    private var fragment: DownloadFragment? = null

    private var deviceId = ""
    private var downloadPaths = arrayListOf<DownloadItem>()
    /**
     * The default matches startDownload's default, so a missing extra acts like a launch with no
     * code given. It is compared with OPEN_CODE (79) to limit an open request to one file.
     */
    private var code: Int = 78
    private var continueDownload = false
    private var pendingIntent: PendingIntent? = null

    /**
     * Created lazily, so the controller is built only when a dialog callback first needs it. It is
     * tied to this activity's lifecycle.
     */
    private val selectPathController: SelectPathController by lazy {
        SelectPathController(this.lifecycle)
    }

    override fun getLayoutId() = R.layout.activity_download

    override fun initViews() {}

    override fun initData() {
        if (intent != null) {
            deviceId = IntentUtils.getStringExtra(intent, P_DEVICE_ID) ?: ""
            // A missing or wrongly typed extra falls back to an empty list, which the emptiness
            // check below turns into finish().
            downloadPaths = IntentUtils.getParcelableArrayListExtra(intent, P_PATH_LIST) as? ArrayList<DownloadItem>
                ?: arrayListOf()
            code = IntentUtils.getIntExtra(intent, "code", 78)
            continueDownload = IntentUtils.getBooleanExtra(intent, P_CONTINUE_DOWNLOAD, false)
            pendingIntent =
                IntentUtils.getParcelableExtra(intent, P_PENDING_INTENT) as? PendingIntent
            FileManagerLog.debugWithTag(
                TAG, "initView download device:$deviceId" +
                        " path size: ${downloadPaths.size}, code = $code, continueDownload:$continueDownload")
            // Without a device or any items there is nothing to fetch, so the activity closes
            // before a fragment is created.
            if (downloadPaths.isEmpty() || deviceId.isEmpty()) {
                finish()
                return
            }
            // An open request must name exactly one item: code 79 with two items logs an error and
            // finishes.
            if (OPEN_CODE == code && downloadPaths.size > 1) {
                FileManagerLog.errorWithTag(TAG, "initView only support open one file!!!!")
                finish()
                return
            }
            showDownloadFragment()
        } else {
            FileManagerLog.errorWithTag(TAG, "initView intent is null")
            finish()
        }
    }

    override fun onPathNavigated(path: String) {
        selectPathController.showDialogWithTitle(
            supportFragmentManager, path
        )
    }

    override fun onHeaderChanged(headerCount: Int, header: String) {
        selectPathController.showDialog(
            supportFragmentManager,
            headerCount,
            header
        )
    }

    override fun onFilesLoaded(fileList: ArrayList<*>) {
        //Do nothing
    }

    override fun isLoading() = selectPathController.isDialogShowing()

    override fun onRefreshed() {
        //Do nothing
    }

    override fun initViewModel() {}

    override fun onItemCountChanged(headerCount: Int) {
        selectPathController.showDialog(supportFragmentManager, headerCount)
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
    }

    /**
     * The controller's dialog is torn down before the result goes on. Only the String entries of
     * newItems reach the fragment.
     */
    override fun onItemsInserted(targetPosition: Int, newItems: List<*>) {
        selectPathController.onDestroy()
        fragment?.onSelectPathResult(targetPosition, newItems.filterIsInstance<String>())
    }

    override fun onBackPressed() {
        // The fragment gets the first chance at back. Default handling is skipped only when
        // pressBack() returns true.
        if ((fragment as? BackPressHandler)?.pressBack() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Falls back to super only when no fragment is attached yet, since a present fragment's
        // answer is returned as is.
        return fragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.errorWithTag(TAG, "onDestroy")
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragment?.onUIConfigChanged(configList)
        // The dialog height is recalculated after the fragment has handled the new configuration.
        selectPathController.updateDialogHeight(supportFragmentManager)
    }

    private fun showDownloadFragment() {
        // An existing fragment found under the tag, for example after recreation, is reused rather
        // than duplicated. Its arguments are then replaced with the full set, including code,
        // continue flag and pending intent, which newInstance does not take.
        val fragment: DownloadFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_DOWNLOAD) as? DownloadFragment
            ?: DownloadFragment.newInstance(deviceId, downloadPaths)
        val args = Bundle()
        args.putString(P_DEVICE_ID, deviceId)
        args.putParcelableArrayList(P_PATH_LIST, downloadPaths)

        args.putInt("code", code)
        args.putBoolean(P_CONTINUE_DOWNLOAD, continueDownload)
        args.putParcelable(P_PENDING_INTENT, pendingIntent)
        fragment.arguments = args
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, fragment, FRAGMENT_TAG_DOWNLOAD)
            show(fragment)
            commit()
        }
        // Kept so the callbacks above can reach the fragment that is now showing.
        this.fragment = fragment
    }

    companion object {
        private const val TAG = "DownloadActivity"
        private const val FRAGMENT_TAG_DOWNLOAD = "TAG_DOWNLOAD"
        private const val P_DEVICE_ID = "P_device_id"
        private const val P_PATH_LIST = "P_PATH_LIST"
        private const val P_CONTINUE_DOWNLOAD = "P_continue_download"
        private const val P_PENDING_INTENT = "P_Pending_Intent"
        private const val OPEN_CODE = 79
        /**
         * 2^30 bytes, used as the 1G limit on the total size of a request.
         */
        private const val GB = 1073741824L

        private fun checkDownloadFileSize(
            downloadPaths: ArrayList<Pair<String, Long>>,
            isOpenFile: Boolean
        ): Boolean {
            // An empty list is rejected with a log entry but no toast.
            if (downloadPaths.isEmpty()) {
                FileManagerLog.errorWithTag(TAG, "checkDownloadFileSize -> download path must not be empty")
                return false
            }
            // More than 99 entries shows the too-many-files toast; exactly 99 passes.
            if (downloadPaths.size > 99) {
                FileManagerLog.errorWithTag(
                    TAG, "checkDownloadFileSize -> file count:" + downloadPaths.size +
                            " > 99"
                )
                ToastUtils.showToast(StringRes.not_support_download_too_many_file)
                return false
            }
            var totalFileSize = 0L
            // Sums the size component of each pair. For example, 600,000,000 + 500,000,000 =
            // 1,100,000,000, which is over 1,073,741,824 and rejected. A total of exactly GB
            // passes because the test is strict.
            downloadPaths.forEach {
                totalFileSize += it.second.toLong()
            }
            if (totalFileSize > GB) {
                FileManagerLog.errorWithTag(
                    TAG, "checkDownloadFileSize -> file size\uff1a" + "$totalFileSize"
                            + " > 1G"
                )
                // The toast wording depends on whether the caller asked to open the file or to
                // download it.
                if (isOpenFile) {
                    ToastUtils.showToast(StringRes.not_support_open_too_large_file)
                } else {
                    ToastUtils.showToast(StringRes.not_support_download_too_large_file)
                }
                return false
            }
            return true
        }

        private fun isFileChannelOccupied(deviceId: String, continueDownload: Boolean): Boolean {
            // A continued download bypasses the occupancy check and counts as not occupied.
            if (continueDownload) {
                FileManagerLog.warnWithTag(TAG, "isFileChannelOccupied -> continue Download")
                return false
            }
            val deviceManager = InjectorUtils.injectFactory<DeviceManager>()
            // If no DeviceManager can be injected, the channel is treated as free.
            val isOccupied = deviceManager?.isChannelOccupied(deviceId) ?: false
            FileManagerLog.warnWithTag(
                TAG, "isFileChannelOccupied ->" +
                        "device $deviceId is occupied: $isOccupied"
            )
            if (isOccupied) {
                ToastUtils.showToast(StringRes.file_is_transferring_and_retry_after_completed)
            }
            return isOccupied
        }

        fun startDownload(
            activity: Activity,
            deviceId: String,
            downloadPaths: ArrayList<Pair<String, Long>>,
            code: Int = 78,
            continueDownload: Boolean = false,
            intent: PendingIntent? = null
        ) {
            // The size check runs first. When it fails, its own toast has already been shown and
            // nothing is launched.
            if (!checkDownloadFileSize(downloadPaths, OPEN_CODE == code)) {
                FileManagerLog.errorWithTag(TAG, "download file size is over size")
                return
            }
            // An occupied channel aborts the launch after the retry-later toast shown inside the
            // check.
            if (isFileChannelOccupied(deviceId, continueDownload)) {
                return
            }
            val downloadIntent = Intent(
                activity,
                DownloadActivity::class.java
            )
            downloadIntent.putExtra(P_DEVICE_ID, deviceId)
            downloadIntent.putParcelableArrayListExtra(P_PATH_LIST,
                ArrayList(downloadPaths.map { DownloadItem(it) }))
            downloadIntent.putExtra("code", code)
            downloadIntent.putExtra(P_CONTINUE_DOWNLOAD, continueDownload)
            downloadIntent.putExtra(P_PENDING_INTENT, intent)
            // CLEAR_TOP clears any activities above an existing instance of this activity in the
            // task instead of stacking them.
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(downloadIntent)
        }
    }
}
