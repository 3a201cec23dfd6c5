/*
 * Wraps a Koin lookup of FileActionProvider in a zero-argument function suitable for a lazy
 * delegate, passing the qualifier and the parameter supplier to the lookup.
 */
package com.oplus.filemanager.main.ui.category

import fileaction.FileActionProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class RecycleBinSizeInjector(
     private val component: KoinComponent,
     private val qualifier: Qualifier?,
     private val parameters: (() -> ParametersHolder)?
): Function0<FileActionProvider> {

    /**
     * Koin注入实现
     */
    override fun invoke(): FileActionProvider {
        // Looks in the component's own scope when it has one, and otherwise in the root scope.
        return ((component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope)
            .get(FileActionProvider::class, qualifier, parameters)
    }
}
