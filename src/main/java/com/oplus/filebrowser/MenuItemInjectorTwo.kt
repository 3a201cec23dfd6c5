/*
 * Looks up a ToolbarLayoutListener per call in the component's scope when it is a
 * KoinScopeComponent, falling back to the root scope, with the given qualifier and parameters.
 */
package com.oplus.filebrowser

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.toolbar.ToolbarLayoutListener

internal class MenuItemInjectorTwo(
    private val inject: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ToolbarLayoutListener> {
    override operator fun invoke(): ToolbarLayoutListener {
        val scope = if (inject is KoinScopeComponent) inject.scope else inject.getKoin().scopeRegistry.rootScope
        return scope.get(qualifier, parameters)
    }
}
