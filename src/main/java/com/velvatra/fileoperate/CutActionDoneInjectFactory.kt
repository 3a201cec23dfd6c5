/*
 * Resolves an ISelroNor from Koin on every invoke, using the stored qualifier and parameters.
 */
package com.velvatra.fileoperate

import com.oplus.filemanager.interfaze.selronor.ISelroNor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Function0<ISelroNor> 的工厂：从 KoinComponent 的 scope 中获取依赖。
 */
class CutActionDoneInjectFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ISelroNor> {
    override fun invoke(): ISelroNor {
        // A KoinScopeComponent resolves from its own scope. Any other component falls back to the
        // Koin root scope.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(ISelroNor::class, qualifier, parameters)
    }
}
