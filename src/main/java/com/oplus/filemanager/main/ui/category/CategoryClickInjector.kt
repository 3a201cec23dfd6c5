/*
 * Wraps a Koin lookup of CategoryClickHandler in a zero-argument function so it can back a lazy
 * delegate. The qualifier and the parameter supplier are passed unchanged to that lookup.
 */
package com.oplus.filemanager.main.ui.category

import category.CategoryProvider as CategoryClickHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Koin 注入 [CategoryClickHandler]
 */
internal class CategoryClickInjector(
     private val component: KoinComponent,
     private val qualifier: Qualifier?,
     private val parameters: (() -> ParametersHolder)?
): Function0<CategoryClickHandler> {

    /**
     * Koin注入实现
     */
    override fun invoke(): CategoryClickHandler {
        // A component that owns a scope is resolved from that scope; any other component is
        // resolved from the root scope.
        return ((component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope)
            .get(CategoryClickHandler::class, qualifier, parameters)
    }
}
