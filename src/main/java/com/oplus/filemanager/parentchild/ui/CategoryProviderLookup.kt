/*
 * Looks up a CategoryProvider from Koin on each invocation, using the stored qualifier and
 * optional parameter factory; because it is a function type, it can feed a lazy delegate.
 */
package com.oplus.filemanager.parentchild.ui

import category.CategoryProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CategoryProviderLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> CategoryProvider {
    override fun invoke(): CategoryProvider {
        // Scoped components resolve from their own scope; others use the root scope.
        val scope: Scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        return scope.get(CategoryProvider::class, this.qualifier, this.parameters)
    }
}
