/*
 * Runs a one-off background scan of the external MediaStore files table and passes the loaded APK
 * entries to the open-time store. loadAllFiles builds a FileTimeLoader with an empty selection and
 * type 0, so its query comes from the default format list. It registers the loader under id 0 and
 * then forces the load. Only onLoadComplete does any work.
 */
package com.oplus.selronor

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import fileinfo.ApkFileInfo
import app.filelist.ContentLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.utils.FileManagerLog
import app.filetime.FileTimeUtil
import app.filelist.PathLoadResult

object AllFileLoader {

    @JvmStatic
    fun loadAllFiles(owner: LifecycleOwner) {
        val total = MyApplication.getContext().getString(R.string.total)
        val uri = Uri.parse("content://media/external/file")
        val loader = FileTimeLoader(
            MyApplication.getContext(),
            uri,
            "",
            0,
            total,
            FileTimeLoader.defaultFormats
        )
        // The owner must also implement ViewModelStoreOwner; otherwise this cast throws
        // ClassCastException.
        LoaderControllerViewModel.get(owner as ViewModelStoreOwner)
            .initLoader(0, object : LoaderCallbacks {
                override fun onCreateLoader(): ContentLoader? {
                    return loader
                }

                override fun onLoadCanceled() {}

                override fun onLoadStart() {}

                override fun onLoadDestroy() {}

                override fun onLoadComplete(result: Any?) {
                    // A result of any other type becomes null, so addDefaultOpenTimes receives
                    // null and the log prints a null size.
                    val data = result as? PathLoadResult
                    FileTimeUtil.addDefaultOpenTimes(data?.resultList?.filterIsInstance<ApkFileInfo>())
                    FileManagerLog.debugWithTag(
                        "LoadAllFile",
                        "onLoadComplete File Size: ${data?.resultList?.size}"
                    )
                }
            }
            )
        loader.forceLoad()
    }


}
