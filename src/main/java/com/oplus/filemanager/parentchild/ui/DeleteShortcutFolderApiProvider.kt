/*
 * Supplies a ShortcutFolderApi from Koin each time it is invoked, forwarding the stored qualifier
 * and parameter factory; deleteShortcutFolder builds one around InjectorUtils.
 */
package com.oplus.filemanager.parentchild.ui

import shortcut.ShortcutFolderApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DeleteShortcutFolderApiProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ShortcutFolderApi {
    override fun invoke(): ShortcutFolderApi {
        // Components with their own Koin scope resolve there, the rest from the root scope.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(ShortcutFolderApi::class, this.qualifier, this.parameters)
    }
}
