/*
 * Provides a ShortcutFolderApi looked up in Koin on each invocation, handing the stored qualifier
 * and parameter factory to Scope.get without caching the result.
 */
package com.oplus.filemanager.parentchild.ui

import shortcut.ShortcutFolderApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ShortcutFolderApiProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ShortcutFolderApi {
    override fun invoke(): ShortcutFolderApi {
        // When the component is a KoinScopeComponent, its scope is used; otherwise the root scope.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(ShortcutFolderApi::class, this.qualifier, this.parameters)
    }
}
