/*
 * Looks up a ToolbarLayoutListener from Koin when invoked. The component's own scope is used when
 * it is a KoinScopeComponent, and the root scope otherwise. The qualifier and parameters are
 * forwarded as given to scope.get.
 */
package com.oplus.filemanager.category.audiovideo.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.toolbar.ToolbarLayoutListener

class ToolbarInjectFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ToolbarLayoutListener? {
    override fun invoke(): ToolbarLayoutListener? {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(ToolbarLayoutListener::class, qualifier, parameters)
    }
}
