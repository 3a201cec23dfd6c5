/*
 * Resolves a DownloadManager through Koin each time it is invoked, and yields null after logging
 * an error when that fails.
 */
package com.oplus.filemanager.main.ui.category

import download.DownloadManager
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import org.koin.core.component.inject

/**
 * 通过Koin获取实例，失败时返回null
 */
internal object CategoryRemoteInjector : () -> DownloadManager? {
    override fun invoke(): DownloadManager? = runCatching {
        // Reading the delegated property on the next line forces resolution, so any failure is
        // thrown inside runCatching.
        val value: DownloadManager by Injector.inject()
        value
    }.onFailure {
        FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
    }.getOrNull()
}
