/*
 * Supplies a CategoryProvider from Koin. When the given component is a KoinScopeComponent, the
 * provider comes from that component's own scope. Otherwise it comes from the Koin root scope. The
 * qualifier and parameters go unchanged to whichever scope is used.
 */
package com.oplus.filemanager.main.ui.category

import category.CategoryProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * 加密私密入口，获取category provider
 */
internal class ChipEncryptionCategoryProviderLazy(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null
) : () -> CategoryProvider {

    /**
     * Nothing is cached, so each invoke repeats the lookup.
     */
    override fun invoke(): CategoryProvider =
        (component as? KoinScopeComponent)?.scope?.get(
            clazz = CategoryProvider::class,
            qualifier = qualifier,
            parameters = parameters
        ) ?: component.getKoin().scopeRegistry.rootScope.get(CategoryProvider::class, qualifier, parameters)
}
