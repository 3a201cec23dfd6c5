/*
 * Combines search results from the cloud drive notifier, a local loader and a DFM loader into one
 * list, and starts a new load when the DFM state or the OTG/SD card connection changes.
 * Construction picks the local loader, registers this object with DfmManager and
 * ConnectStateHelper, and records the current connection state. onDestroy removes those
 * registrations and drops pending posts. State callbacks post a forceLoad to the main thread, sent
 * to the parent loader when one is set. With the switch on, genAllTabData shows at most five
 * entries on the all tab.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.os.Handler
import android.os.Looper
import app.filelist.FileItem2
import cloud.CloudDriveNotifier
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.globalsearch.manager.filter.ConnectState
import com.oplus.filemanager.category.globalsearch.manager.filter.ConnectStateHelper
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import com.oplus.filemanager.dfm.DfmManager
import app.compat.FeatureCompat
import dfm.DfmCallback
import cloud.CloudDocumentApi
import dmpsearch.DmpSearchService
import java.util.ArrayList
import java.util.HashMap

class LocalMixLoader(supportSpecialAllTab: Boolean = true) :
    GlobalSearchNormalLoader(supportSpecialAllTab), DfmCallback, ConnectStateHelper.ConnectStateListener {

    private var parentLoader: GlobalSearchLoader? = null
    private var localLoader: GlobalSearchNormalLoader? = null
    private var plainLoader: GlobalSearchNormalLoader? = null
    private var dmpLoader: GlobalSearchDMPLoader? = null
    private var dfmLoader: DfmSearchLoader? = null

    @Volatile
    private var dfmAvailable: Boolean = false
    @Volatile
    private var supportDfm: Boolean = false

    private val supportSpecialAllTab: Boolean = supportSpecialAllTab

    // Resolved on construction; the instance itself is not used by this loader.
    private val cloudApi = Injector.injectFactory<CloudDocumentApi>()
    private val dfmService = Injector.injectFactory<DmpSearchService>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Baseline that onConnectStateChanged compares against; it is null when the helper reported no
     * state at construction.
     */
    @Volatile
    private var lastConnectState: ConnectState? = null

    /**
     * The listeners registered here stay in place until onDestroy unregisters them.
     */
    init {
        initLoaders()
        registerDfmStateListener()
        registerConnectStateListener()
        lastConnectState = ConnectStateHelper.getConnectState()?.copy()
        FileManagerLog.info(TAG, "init end lastState $lastConnectState")
    }

    /**
     * Refreshes dfmAvailable before every load, so search uses the availability at that moment and
     * not only the last value set by a callback.
     */
    override fun loadInBackground(): GlobalSearchViewModel.GlobalSearchResult? {
        checkAndInitDfm()
        return super.loadInBackground()
    }

    override fun onDfmAvailableChange(available: Boolean) {
        FileManagerLog.debugWithTag(TAG, "onDfmAvalableChange available $available")
    }

    override fun onConnectStateChanged(connectState: ConnectState) {
        FileManagerLog.info(TAG, "onConnectStateChanaged $connectState, lastState $lastConnectState")
        // An equal state changes nothing; the baseline also stays as it is.
        if (connectState == lastConnectState) return
        // With no baseline, both flags count as changed.
        val otgChanged =
            lastConnectState == null || connectState.supportOtg != lastConnectState!!.supportOtg
        val sdcardChanged =
            lastConnectState == null || connectState.supportSdCard != lastConnectState!!.supportSdCard
        if (sdcardChanged || otgChanged) {
            FileManagerLog.info(TAG, "onConnectStateChanaged otgChanged $otgChanged, sdcardChanged $sdcardChanged")
            // An OTG change takes priority over an SD card change when picking the type. For
            // example, supportOtg going false to true gives 4, and only supportSdCard going true
            // to false gives 5. The type is only logged.
            dispatchForceLoad(
                0,
                if (otgChanged) (if (connectState.supportOtg) 4 else 3) else (if (connectState.supportSdCard) 6 else 5)
            )
        }
        // Updated even when neither flag changed, so a difference in other fields does not count
        // again on the next call.
        lastConnectState = connectState
    }

    override fun onDfmStateChange(lastState: Int, currentState: Int) {
        FileManagerLog.debugWithTag(TAG, "onDfmStateChange lastState $lastState, currentState $currentState")
        // Leaving state 3 clears availability and reloads unless the new state is 2. A move to 4
        // waits 1000 ms and any other state reloads at once.
        when (lastState) {
            3 -> {
                dfmAvailable = false
                if (currentState != 2) {
                    dispatchForceLoad(if (currentState == 4) 1000 else 0, 1)
                }
                FileManagerLog.warnWithTag(
                    TAG,
                    "onDfmStateChange $lastState, forceLoad ? ${currentState != 2}"
                )
            }

            else -> {
                // For every other previous state, DFM counts as available only when the new state
                // is 2 and FeatureFlags is ready. Entering 2 reloads except when coming from 4.
                dfmAvailable = currentState == 2 && FeatureFlags.isReady()
                if (currentState == 2) {
                    if (lastState == 4) {
                        FileManagerLog.warnWithTag(TAG, "onDfmStateChange p2p disconnect -> onMetaDataReay, no forceLoad")
                    } else {
                        dispatchForceLoad(0, 2)
                        FileManagerLog.warnWithTag(TAG, "onDfmStateChange $lastState -> onMetaDataReay, forceLoad")
                    }
                }
            }
        }
    }

    /**
     * Recomputes the DFM flags and calls openP2pForDfm(1) on each load; dfmAvailable needs both
     * FeatureFlags and DfmManager to be ready.
     */
    fun checkAndInitDfm() {
        supportDfm = FeatureCompat.isMultiWindow()
        CommonUtil.openP2pForDfm(1)
        dfmAvailable = FeatureFlags.isReady() && DfmManager.isAvailable()
        FileManagerLog.info(TAG, "checkAndInitDfm supportDfm $supportDfm, dfmAvailable $dfmAvailable")
    }

    override fun genAllTabData(
        tabFiles: ArrayList<FileItem2>,
        allFiles: List<FileItem2>,
        labelFiles: List<FileItem2>,
        openSwitch: Boolean
    ) {
        FileManagerLog.debugWithTag(TAG, "genAllTabData tabFiles: ${tabFiles.size} all:${allFiles.size} label:${labelFiles.size} openSwitch:${openSwitch}")
        //兼容性逻辑 如果不开启切换开关按照之前的逻辑执行
        if (!openSwitch) {
            super.genAllTabData(tabFiles, allFiles, labelFiles, false)
            return
        }

        //最多保留5条数据
        val displayFiles = ArrayList<FileItem2>()
        // Up to two label files come first. allFiles then adds at most two directories and any
        // number of files, and stops once five entries are shown. Example: 3 labels and allFiles
        // [dir, dir, dir, f1, f2] show 2 labels, dir, dir and f1, since the third directory is
        // skipped.
        val dataList = if (labelFiles.size > 2) labelFiles.subList(0, 2) else labelFiles
        displayFiles.addAll(dataList)

        val finalList = ArrayList<FileItem2>()
        var tmpCount = 0
        for (item in allFiles) {
            val fileItem = item as FileItem2
            if (fileItem.isDir) {
                if (tmpCount < 2) {
                    finalList.add(fileItem)
                    displayFiles.add(fileItem)
                    tmpCount++
                }
            } else {
                finalList.add(fileItem)
                displayFiles.add(fileItem)
            }

            // Checked after each item, so the list never goes past five, even when labels already
            // fill two places.
            if (displayFiles.size >= 5) {
                break
            }
        }

        // The header is added only when there is at least one entry to show.
        if (displayFiles.isNotEmpty()) {
            addCategoryHeader(tabFiles, true)
        }

        tabFiles.addAll(displayFiles)
        // In the example, total 8 is above 5, and the footer gets 5 - 3 = 2. The skipped directory
        // is not in finalList, so it counts as remaining.
        val totalCount = allFiles.size + labelFiles.size
        if (totalCount > 5) {
            addMoreFooter(tabFiles, totalCount, allFiles.size - finalList.size)
        }
    }

    /**
     * delayTime is in milliseconds on the main looper. Repeated calls each post their own reload.
     */
    fun dispatchForceLoad(delayTime: Long, type: Int) {
        FileManagerLog.debugWithTag(TAG, "dispatchForceLoad delayTime $delayTime, type ${type}")
        mainHandler.postDelayed({
            doForceLoad(this)
        }, delayTime)
    }

    fun setParentLoader(parent: GlobalSearchLoader) {
        parentLoader = parent
    }

    override val isSupportSpecialAllTab: Boolean get() {
        return supportSpecialAllTab
    }

    /**
     * localLoader points to the same object as either dmpLoader or plainLoader, and the other one
     * stays null. If the service is missing, supportDmp is false and the plain loader is used.
     */
    fun initLoaders() {
        val supportDmp = FeatureCompat.isLargeScreenOs() && dfmService?.shouldLoadDmp() == true
        FileManagerLog.debugWithTag(TAG, "initLoaders " + supportDmp)
        localLoader = if (supportDmp) {
            GlobalSearchDMPLoader().also { dmpLoader = it }
        } else {
            GlobalSearchNormalLoader().also { plainLoader = it }
        }
        dfmLoader = DfmSearchLoader()
    }

    fun registerConnectStateListener() {
        FileManagerLog.info(TAG, "registerConnectStateListener")
        ConnectStateHelper.registerConnectStateChangeCallback(this)
    }

    fun registerDfmStateListener() {
        FileManagerLog.info(TAG, "registerDfmStateListener")
        DfmManager.register(this)
    }

    fun unRegisterConnectStateListener() {
        FileManagerLog.info(TAG, "unRegisterConnectStateListener")
        ConnectStateHelper.unRegisterConnectStateChangeCallback(this)
    }

    fun unRegisterDfmStateListener() {
        FileManagerLog.info(TAG, "unRegisterDfmStateListener")
        DfmManager.unregister(this)
    }

    /**
     * Unregistering first and then clearing the handler means no callback or delayed post can
     * trigger a reload after destroy.
     */
    override fun onDestroy() {
        FileManagerLog.info(TAG, "onDestroy")
        unRegisterDfmStateListener()
        unRegisterConnectStateListener()
        mainHandler.removeCallbacksAndMessages(null)
        parentLoader = null
        localLoader = null
        plainLoader = null
        dmpLoader = null
        dfmLoader = null
        super.onDestroy()
    }

    /**
     * Synchronized so that concurrent calls do not overlap. Results are added in order: cloud
     * matches for mSearchKey, local results, then DFM results when available. Duplicates are not
     * removed, and a null key only skips the cloud step.
     */
    @Synchronized
    override fun search(): MutableList<FileItem2> {
        val items = mutableListOf<FileItem2>()
        var result:MutableList<FileItem2>? = null
        mSearchKey?.let {
            result = CloudDriveNotifier.searchByKey(it)
        }
        result?.let {
            items.addAll(it)
        }
        localLoader?.let {
            it.search()?.also { result ->
                items.addAll(result)
                FileManagerLog.debugWithTag(TAG, "search local size ${result.size}")
            }
        }
        if (dfmLoader != null && dfmAvailable) {
            dfmLoader?.search()?.also {
                items.addAll(it)
                FileManagerLog.debugWithTag(TAG, "search dfm size ${it.size}")
            }
        } else {
            FileManagerLog.warnWithTag(TAG, "search with no Dfm")
        }
        FileManagerLog.debugWithTag(TAG, "search itemsize ${items.size}")
        return items
    }

    /**
     * Labels come only from the local loader; nothing is added once it has been cleared by
     * onDestroy.
     */
    override fun searchLabel(items: ArrayList<FileItem2>, keyMap: HashMap<Int, FileItem2>) {
        FileManagerLog.info(TAG, "searchLabel start")
        localLoader?.searchLabel(items, keyMap)
        FileManagerLog.info(TAG, "searchLabel end")
    }

    /**
     * Passes the key on to the sub-loaders so that their own search calls use the same key.
     */
    override fun setSearchKey(searchKey: String) {
        super.setSearchKey(searchKey)
        localLoader?.setSearchKey(searchKey)
        dfmLoader?.setSearchKey(searchKey)
    }

    companion object {
        private const val TAG = "LocalMixLoader"

        /**
         * Falls back to this loader's own forceLoad when no parent loader is set.
         */
        private fun doForceLoad(loader: LocalMixLoader) {
            loader.parentLoader?.forceLoad() ?: loader.forceLoad()
        }
    }
}
