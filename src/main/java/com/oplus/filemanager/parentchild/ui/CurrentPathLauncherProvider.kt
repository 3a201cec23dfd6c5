/*
 * Resolves a FileBrowserLauncher from Koin whenever invoked, passing the stored qualifier and
 * parameter factory to Scope.get, which throws when no definition matches.
 */
package com.oplus.filemanager.parentchild.ui

import app.filebrowser.FileBrowserLauncher
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CurrentPathLauncherProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> FileBrowserLauncher {
    override fun invoke(): FileBrowserLauncher {
        // A KoinScopeComponent supplies its own scope; any other component falls back to the root
        // scope.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(FileBrowserLauncher::class, this.qualifier, this.parameters)
    }
}
