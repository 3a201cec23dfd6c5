/*
 * Resolves a GlobalSearchController from Koin each time it is invoked, so it can serve as a lazy
 * initializer.
 */
package com.oplus.filemanager.category.album.ui

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import search.GlobalSearchController

internal class GlobalSearchFactory(
    private val mKoinComponent: KoinComponent,
    private val qualifier: Qualifier,
    private val parameters: ParametersDefinition?
) : Function0<GlobalSearchController> {
    /**
     * A component that has its own scope resolves from that scope. Any other component falls back
     * to the root scope. Both use the same qualifier and parameters.
     */
    override fun invoke(): GlobalSearchController = if (mKoinComponent is KoinScopeComponent) {
        mKoinComponent.scope.get(GlobalSearchController::class, qualifier, parameters)
    } else {
        mKoinComponent.getKoin().scopeRegistry.rootScope.get(GlobalSearchController::class, qualifier, parameters)
    }
}
