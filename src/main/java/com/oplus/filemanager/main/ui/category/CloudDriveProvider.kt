/*
 * Provides one process-wide CloudDriveService resolved through Koin, or null when resolution
 * fails. The injector looks in the component's own scope or in the root scope.
 */
package com.oplus.filemanager.main.ui.category

import service.CloudDriveService
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

/**
 * 注入云盘接口
 */
internal val cloudDrive: CloudDriveService? by lazy {
    // A failure is logged and becomes null. The outer lazy keeps that null, so resolution is not
    // tried again.
    runCatching {
        lazy(KoinPlatformTools.defaultLazyMode(), CloudDriveInjector(InjectorUtils, null, null)).value
    }.onFailure {
        FileManagerLog.error("Injector", "inject has error:${it.message}")
    }.getOrNull()
}

internal class CloudDriveInjector(
     private val component: KoinComponent,
     private val qualifier: Qualifier?,
     private val parameters: (() -> ParametersHolder)?
): Function0<CloudDriveService> {

    /**
     * Koin注入实现
     */
    override fun invoke(): CloudDriveService {
        // Components that own a scope resolve from it; other components resolve from the root
        // scope.
        return ((component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope)
            .get(CloudDriveService::class, qualifier, parameters)
    }
}
