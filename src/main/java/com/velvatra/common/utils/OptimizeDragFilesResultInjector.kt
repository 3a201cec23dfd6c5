/*
 * Supplies a FileOperations from Koin each time it is invoked. It resolves in the component's own
 * scope when the component is a KoinScopeComponent, and in the root scope otherwise.
 */
package com.velvatra.common.utils

import app.filemanager.ops.FileOperations
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class OptimizeDragFilesResultInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null
) :
    () -> FileOperations {
    override fun invoke(): FileOperations {
        val koin = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }

        // The qualifier and parameters, both null by default, are passed to the lookup unchanged.
        return koin.get(FileOperations::class, qualifier, parameters)
    }
}
