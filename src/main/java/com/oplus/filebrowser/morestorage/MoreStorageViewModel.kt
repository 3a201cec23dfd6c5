/*
 * Turns a list of storage paths into StorageItem entries, each with a display name and an icon,
 * and publishes the list through storageLiveData. The work runs on the IO dispatcher inside
 * launchSafely. Each path is classified in a fixed order: internal storage first, then a DFM path
 * when a device bundle is available, then the external SD card, and finally a generic fallback
 * named by DestPathHolder.
 */
package com.oplus.filebrowser.morestorage

import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import app.helper.VolumeEnvironment
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import app.fileinfo.DestPathHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MoreStorageViewModel : BaseViewModel() {

    /**
     * Holds the latest list built by loadStorages. It is written with postValue from a background
     * thread, so observers receive it on the main thread.
     */
    val storageLiveData = MutableLiveData<ArrayList<StorageItem>>()

    fun loadStorages(paths: ArrayList<String>?) {
        // A null list returns before any work, so nothing is posted and observers keep the
        // previous value.
        paths ?: return
        launchSafely {
            withContext(Dispatchers.IO) {
                val internalSdPath =
                    VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
                val externalSdPath =
                    VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
                // Read once for the whole list. When it is null, DFM paths are not matched here
                // and fall through to the external or fallback branches.
                val deviceBundle = DfmManager.getDeviceBundle()
                val storageList = paths.mapTo(ArrayList()) { path ->
                    when {
                        // Case-insensitive match. Kotlin's equals returns false when the argument
                        // is null, so reaching this branch means internalSdPath is non-null and
                        // the !! below holds.
                        path.equals(internalSdPath, true) -> {
                            StorageItem(
                                path = internalSdPath!!,
                                name = MyApplication.getContext().getResources()
                                    .getString(StringRes.string_all_files),
                                iconResId = if (ModelUtils.isTablet()) {
                                    DrawableResIds.ic_storage_pad
                                } else {
                                    DrawableResIds.ic_storage_phone
                                }
                            )
                        }
                        // Tested after the internal check, so a path equal to internal storage
                        // never gets a DFM item. The name falls back from the bundle's device_name
                        // to DestPathHolder's destPath and then to an empty string. A device_type
                        // of 10 picks the pad icon; any other value, including a missing key
                        // (default 0), picks the phone icon.
                        StorageUtils.isDfmPath(path) && deviceBundle != null -> {
                            StorageItem(
                                path = path,
                                name = deviceBundle.getString("device_name")
                                    ?: DestPathHolder(path).destPath ?: "",
                                iconResId = if ((deviceBundle.getInt("device_type", 0)) == 10) {
                                    DrawableResIds.ic_dfs_storage_pad
                                } else {
                                    DrawableResIds.ic_dfs_storage_phone
                                }
                            )
                        }
                        // The explicit null check keeps the non-null externalSdPath usable as the
                        // item path.
                        externalSdPath != null && path.equals(externalSdPath, true) -> {
                            StorageItem(
                                path = externalSdPath,
                                name = MyApplication.getContext().getResources()
                                    .getString(StringRes.storage_external),
                                iconResId = DrawableResIds.ic_otg_icon
                            )
                        }
                        else -> {
                            // Any unmatched path gets the OTG icon, with destPath as its name or
                            // an empty string when that is null.
                            val name = DestPathHolder(path).destPath ?: ""
                            LogUtils.debugWithTag(
                                "MoreStorageViewModel",
                                "initLoader else: path=$path, name=$name"
                            )
                            StorageItem(
                                path = path,
                                name = name,
                                iconResId = DrawableResIds.ic_otg_icon
                            )
                        }
                    }
                }
                // postValue is required because this runs off the main thread. If several posts
                // arrive before the main thread runs, only the last list is delivered.
                storageLiveData.postValue(storageList)
            }
        }
    }
}
