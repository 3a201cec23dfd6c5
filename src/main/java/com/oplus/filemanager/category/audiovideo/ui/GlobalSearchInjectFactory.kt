/*
 * Resolves a GlobalSearchController through Koin on every call. If the component is a
 * KoinScopeComponent its own scope is used; otherwise the lookup goes to the Koin root scope. The
 * qualifier and parameters given at construction go to scope.get unchanged.
 */
package com.oplus.filemanager.category.audiovideo.ui

import search.GlobalSearchController
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class GlobalSearchInjectFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> GlobalSearchController? {
    override fun invoke(): GlobalSearchController? {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(GlobalSearchController::class, qualifier, parameters)
    }
}
