/*
 * Exposes the album list as LiveData, filled by the nested AlbumSetLoader, which creates an
 * AlbumLoader and posts each non-null result as an AlbumListResult. initLoader registers that
 * loader once through LoaderController. Later reloads come from initLoader, onVisible and
 * postReload, and postReload's delayed reload runs through a main-looper handler. Clicks open the
 * chosen album, and the scan mode is toggled between 1 and 2 and saved in FileManagerConfig.
 */
package com.oplus.filemanager.category.albumset.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import app.activity.ActivityCallbacks
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.helper.MediaStoreConstants
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import album.AlbumApi

// 把 fragment中与adapter 数据相关并非ui的功能逻辑放 viewModel中
// 一般即生命周期相关功能，item点击事件等
class AlbumSetFragmentViewModel : BaseViewModel() {

    companion object {

        private const val TAG = "AlbumSetFragmentViewModel"

        private const val MESSAGE_LOAD_ALBUM_DATA = 1

    }
    /**
     * Runs forceReload on the main thread for postReload's delayed message. onInvisible and
     * onCleared remove pending messages.
     */
    private val handler: Handler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MESSAGE_LOAD_ALBUM_DATA -> forceReload()
                }
            }
        }

    val albumList = MutableLiveData<AlbumListResult>()

    val loadingState = MutableLiveData<Int>()
    fun onItemClick(
        activity: BaseVMActivity?,
        position: Int
    ) {
        // Size is 0 until the first result arrives, so every click is rejected before the first
        // load.
        val size = albumList.value?.fileList?.size?:0
        if (position < 0 || position >= size){
            FileManagerLog.debugWithTag(TAG, "onItemClick: position IndexOutOfBounds");
            return
        }
        if (activity != null) {
            // A click that CommonUtils.isRepeatClick flags as repeated does nothing.
            if (!CommonUtils.isRepeatClick(101)) {
                val fileInfo = albumList.value?.fileList?.get(position) ?: return
                val albumSetImageUri = MediaStoreConstants.imageUri
                // The album's folder path: the gallery queries keep it in FileInfo.mimeType.
                val bucketDate: String = fileInfo.mimeType
                val albumsetName = fileInfo.name
                val mCoverPath = fileInfo.path
                FileManagerLog.debugWithTag(TAG, "onItemClick: Uri=$albumSetImageUri, bucketDate=$bucketDate, albumsetName=$albumsetName path:$mCoverPath")
                StatisticsUtils.statisticsCategoryClick(activity, 1)
                OptimizeStatisticsUtil.reportClickPicFolderFile()
                // AlbumSetActivity starts the album screen through AlbumApi. Any other host passes
                // the same path, cover and name in a Bundle to ActivityCallbacks.onRestoreState.
                // If the injected factory is null, nothing opens.
                if (activity is AlbumSetActivity) {
                    val albumDetailNavigator = Injector.injectFactory<AlbumApi>()
                    albumDetailNavigator?.startAlbumActivity(
                        activity,
                        albumSetImageUri,
                        bucketDate,
                        fileInfo.name,
                        fileInfo.path
                    )
                }else{
                    val bundle = Bundle()
                    bundle.putString("images_relative_path", bucketDate)
                    bundle.putString("image_cover_path", fileInfo.path)
                    bundle.putString("TITLE", fileInfo.name)
                    val activityCallBack = Injector.injectFactory<ActivityCallbacks>()
                    activityCallBack?.onRestoreState(99, activity, bundle)
                }
            }
        }
    }

    /** The album list came into view: its albums are loaded again. */
    fun onVisible() {
        forceReload()
    }

    /** The album list left the view: a pending delayed reload is dropped. */
    fun onInvisible() {
        handler.removeMessages(MESSAGE_LOAD_ALBUM_DATA)
    }

    fun onPositionChanged(position: Int) {

    }

    fun hasMoreData(): Boolean {
        return false
    }

    /**
     * Does nothing until initLoader has created the loader.
     */
    fun forceReload() {
        val loader = albumSetLoader.loader as AlbumLoader?
        loader?.forceLoad()
    }

    /**
     * The first call registers albumSetLoader under id 1 with the controller. Later calls reload
     * the existing loader instead of registering again.
     */
    fun initLoader(loaderController: LoaderController?) {
        if (albumSetLoader.loader == null) {
            loaderController?.initLoader(1, albumSetLoader)
        } else {
            forceReload()
        }
    }

    /**
     * Drops pending reloads so the handler no longer calls into a cleared ViewModel.
     */
    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

    /**
     * Must stay below loadingState, because the AlbumSetLoader constructor reads it. Kotlin
     * initializes properties in order, so declaring this earlier would pass null.
     */
    private val albumSetLoader = AlbumSetLoader(this)

    /**
     * onLoadFinished sets loaded to true on every result it posts.
     */
    open class AlbumListResult(
        val fileList: List<FileInfo>,
        var loaded: Boolean
    )

    class AlbumSetLoader(viewModel: AlbumSetFragmentViewModel) :
        BaseLoader(viewModel, viewModel.loadingState) {
        override fun createLoader(viewModel: BaseViewModel?): ContentLoader? {
            return createAlbumLoader(viewModel as AlbumSetFragmentViewModel?)
        }

        override fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?) {
            onLoadFinished(viewModel as AlbumSetFragmentViewModel?, data as List<FileInfo?>?)
        }

        // Returns null without a ViewModel, so no loader is created. The loader gets the
        // application context.
        private fun createAlbumLoader(vm: AlbumSetFragmentViewModel?): AlbumLoader? {
            return if (vm != null) AlbumLoader(MyApplication.getAppContext()) else null
        }

        // A null result is ignored, leaving the previous list in albumList. postValue allows this
        // to run off the main thread.
        private fun onLoadFinished(vm: AlbumSetFragmentViewModel?, data: List<FileInfo?>?) {
            FileManagerLog.debugWithTag(TAG,"AlbumFragmentViewModel onLoadFinished size"+data?.size)
            if (data != null && vm != null) {
                vm.albumList.postValue(
                    AlbumListResult(
                        data as List<FileInfo>,
                        true
                    )
                )
            }
        }
    }


    /**
     * FileManagerConfig is read only on first access of scanMode; later reads use the LiveData's
     * value.
     */
    private val scanModeLazy: Lazy<MutableLiveData<Int>> = lazy {
        var mode = FileManagerConfig.getInt("album_scan_mode", 0)
        // 未保存过扫描模式时默认使用模式 2
        if (mode == 0) {
            mode = 2
        }
        MutableLiveData(mode)
    }

    val scanMode: MutableLiveData<Int>
        get() = scanModeLazy.value

    /**
     * Toggles the mode. A current 1 becomes 2; anything else, including 2 or null, becomes 1. For
     * example, 2 goes to 1 and reports pic_switch "1". The new mode is saved so the next lazy read
     * starts from it. It assigns value, so it must run on the main thread.
     */
    fun switchScanMode(context:Context) {
        val currentMode = scanMode.value
        if (currentMode == 1) {
            scanMode.value = 2
            StatisticsUtils.statisticsMapEvent(context, "pic_switch", mapOf("pic_switch" to "0"))
        } else {
            scanMode.value = 1
            StatisticsUtils.statisticsMapEvent(context, "pic_switch", mapOf("pic_switch" to "1"))
        }
        scanMode.value?.let {
            FileManagerConfig.putInt("album_scan_mode", it)
        }
    }
    /**
     * Debounces reloads, since each call cancels the pending one. For example, calls 100 ms apart
     * with the 300 ms default give a single reload 300 ms after the last call.
     */
    fun postReload(delay: Long = 300) {
        handler.removeMessages(MESSAGE_LOAD_ALBUM_DATA)
        handler.sendEmptyMessageDelayed(MESSAGE_LOAD_ALBUM_DATA, delay)
    }

}
