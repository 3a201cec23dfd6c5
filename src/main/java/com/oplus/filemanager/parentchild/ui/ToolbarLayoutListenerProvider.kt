/*
 * Looks up a ToolbarLayoutListener in Koin each time it is invoked, passing along the stored
 * qualifier and parameters. It prefers the component's own scope and falls back to the root scope.
 */
package com.oplus.filemanager.parentchild.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import app.toolbar.ToolbarLayoutListener

// com.oplus.filemanager.parentchild.ui

internal class ToolbarLayoutListenerProvider(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?
) : Function0<ToolbarLayoutListener> {
    override fun invoke(): ToolbarLayoutListener {
        val scope: Scope
        // A KoinScopeComponent's scope can hold scoped definitions the root scope lacks, so it is
        // checked first.
        if (component is KoinScopeComponent) {
            scope = component.scope
        } else {
            scope = component.getKoin().scopeRegistry.rootScope
        }
        // Every call does a fresh lookup, and the definition's kind in Koin decides whether the
        // same instance comes back.
        return scope.get(
            ToolbarLayoutListener::class,
            qualifier,
            parameters
        )
    }
}
