/*
 * Returns a FileExtensionConfig on demand by reading a lazy built on FileExtensionConfigProvider
 * with InjectorUtils and no qualifier or parameters.
 */
package com.oplus.filemanager.parentchild.ui

import extension.FileExtensionConfig
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import org.koin.mp.KoinPlatformTools

object DocumentExtensionTypeProvider: () -> FileExtensionConfig? {
    override fun invoke(): FileExtensionConfig? {
        // Resolve through Koin; a failed lookup is logged and yields null
        return runCatching {
            // The lazy is created and read within the call, so nothing is kept between
            // invocations.
            lazy(KoinPlatformTools.defaultLazyMode(), FileExtensionConfigProvider(InjectorUtils, null, null)).value
        }
            .onFailure { LogUtils.error("Injector", "inject has error:" + it.message) }
            .getOrNull()
    }
}
