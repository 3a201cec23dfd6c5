/*
 * Connects a generic loader-callback interface to an APK list loader. onCreateLoader builds an
 * ApkLoader over the category 16 media URI and count selection. onLoadComplete casts the result to
 * PathLoadResult and hands it to LoadCallback. Cancellation is forwarded, and start and destroy do
 * nothing.
 */
package com.oplus.filemanager.category.apk.provider

import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.category.apk.ui.ApkLoader
import app.compat.MediaStoreCompat
import app.filelist.ContentLoader
import app.filelist.PathLoadResult

class ApkFileProviderLoader(private val loadCallback: LoadCallback) : LoaderCallbacks {

    override fun onLoadComplete(data: Any?) {
        // Data of any other type becomes null here, so loadSuc can receive null.
        val result = data as? PathLoadResult
        LogUtils.debugWithTag(TAG, "onLoadComplete -> result = ${result?.resultMap?.size}")
        loadCallback.loadSuc(result)
    }

    override fun onCreateLoader(): ContentLoader {
        // 16 is the apk category
        val uri = UriHelper.getMediaUri(16)
        val apkSelection = MediaStoreCompat.getMediaCountSql(16)
        // Filter mode 0 makes ApkLoader drop every APK whose package is installed, and false turns
        // off its minimum-size cut.
        return ApkLoader(
            MyApplication.getAppContext(),
            uri,
            apkSelection,
            0,
            false
        )
    }

    override fun onLoadCanceled() {
        loadCallback.loadCancelled()
    }

    override fun onLoadDestroy() {
    }

    override fun onLoadStart() {
    }

    companion object {
        private const val TAG = "ApkFileProvider"
    }
}
