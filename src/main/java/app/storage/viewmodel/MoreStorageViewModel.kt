/*
 * Turns a list of storage paths into display items, each holding a path, a name and an icon, and
 * publishes them through storageItems. loadStorages looks up the internal, external and
 * remote-device roots on the IO dispatcher. It then classifies each path in order: internal
 * storage, remote device, external OTG volume, anything else. Each input path yields exactly one
 * item in input order, and the whole list is posted once at the end.
 */
package app.storage.viewmodel

import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import app.helper.VolumeEnvironment
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import com.oplus.filebrowser.morestorage.StorageItem as DragDataInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.fileinfo.DestPathHolder

/**
 * 更多存储页面的 ViewModel
 */
class MoreStorageViewModel : BaseViewModel() {

    /** 存储设备列表 */
    val storageItems = MutableLiveData<ArrayList<DragDataInfo>>()

    /**
     * 加载所有存储设备信息
     * @param paths 存储设备路径列表
     */
    fun loadStorages(paths: ArrayList<String>?) {
        // A null list returns before any work, so storageItems keeps its previous value, while an
        // empty list still posts an empty result.
        if (paths == null) return

        launchSafely {
            // The lookups run on the IO dispatcher, which is why the result is delivered with
            // postValue rather than by setting the value directly.
            withContext(Dispatchers.IO) {
                val result = ArrayList<DragDataInfo>()
                val attr = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
                val otg = VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
                val dfmRoot = DfmManager.getDeviceInfo()

                for (path in paths) {
                    FileManagerLog.debugWithTag(TAG, "path $path")
                    // Matching ignores case, and the check is false when attr is null, so the
                    // attr!! below is only reached with a non-null internal path. The item stores
                    // attr rather than path, so an input written as "/STORAGE/x" is reported with
                    // attr's spelling.
                    if (path.equals(attr, true)) {
                        val drawableId = if (ModelUtils.isTablet()) {
                            DrawableResIds.ic_storage_pad
                        } else {
                            DrawableResIds.ic_storage_phone
                        }
                        val allFiles = MyApplication.getContext().resources.getString(
                            StringRes.string_all_files,
                        )
                        result.add(DragDataInfo(attr!!, allFiles, drawableId))
                    } else if (StorageUtils.isDfmPath(path) && dfmRoot != null) {
                        // DFM 路径优先使用远程设备名称，设备类型 10 使用平板图标
                        val deviceName = dfmRoot.getString("device_name")
                        // When dfmRoot is null, a remote path skips this branch and ends in the
                        // generic branch with the OTG icon. A missing device_type reads as 0 and
                        // gives the phone icon.
                        val dfmType = dfmRoot.getInt("device_type", 0)
                        val icon = if (dfmType == 10) {
                            DrawableResIds.ic_dfs_storage_pad
                        } else {
                            DrawableResIds.ic_dfs_storage_phone
                        }
                        // The name falls back from the device name to the path's displayName and
                        // then to an empty string.
                        val name = deviceName
                            ?: DestPathHolder(path).displayName
                            ?: ""
                        result.add(DragDataInfo(path, name, icon))
                    } else if (otg != null && path.equals(otg, true)) {
                        // OTG 外置存储使用固定名称
                        val otgDrawableId = DrawableResIds.ic_otg_icon
                        val otgName = MyApplication.getContext().resources.getString(
                            StringRes.storage_external,
                        )
                        // The item uses otg itself as its path, for the same letter-case reason as
                        // the internal branch.
                        result.add(DragDataInfo(otg, otgName, otgDrawableId))
                    } else {
                        // Unmatched paths, duplicates included, still get an item named from
                        // DestPathHolder or an empty string, with the OTG icon.
                        val pathHolder = DestPathHolder(path)
                        val name = pathHolder.displayName
                            ?: ""
                        var drawableId = DrawableResIds.ic_otg_icon
                        val dragDataInfo = DragDataInfo(path, name, drawableId)
                        result.add(dragDataInfo)

                        FileManagerLog.debugWithTag(
                            TAG,
                            "initLoader else: path=$path, name=${dragDataInfo.name}",
                        )
                    }
                }

                storageItems.postValue(result)
            }
        }
    }

    companion object {
        /**
         * Tag for the per-path debug log messages.
         */
        private const val TAG = "MoreStorageViewModel"
    }
}
