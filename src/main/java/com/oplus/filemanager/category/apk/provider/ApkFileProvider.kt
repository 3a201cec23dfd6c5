package com.oplus.filemanager.category.apk.provider

import android.os.Bundle
import com.velvatra.common.controller.LoaderController
import app.filelist.PathLoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** What [ApkFileProviderLoader] hands its load on to. */
interface LoadCallback {
    fun loadSuc(result: PathLoadResult?)

    fun loadCancelled()
}

/** The key of the count in the bundle [requestUnInstallApkCount] answers. */
const val KEY_UNINSTALL_APK_COUNT = "count"

/**
 * Loads the apk category's not-installed packages once (ApkFileProviderLoader, filter mode 0) and
 * answers their count; null when the load was cancelled.
 */
suspend fun requestUnInstallApkCount(): Bundle? = withContext(Dispatchers.Main) {
    val controller = LoaderController()
    try {
        suspendCancellableCoroutine { cont ->
            controller.initLoader(0, ApkFileProviderLoader(object : LoadCallback {
                override fun loadSuc(result: PathLoadResult?) {
                    if (cont.isActive) {
                        cont.resume(Bundle().apply { putInt(KEY_UNINSTALL_APK_COUNT, result?.resultList?.size ?: 0) })
                    }
                }

                override fun loadCancelled() {
                    if (cont.isActive) cont.resume(null)
                }
            }))
        }
    } finally {
        controller.destroyLoaders()
    }
}
