/*
 * Looks up a FileActionProvider from Koin each time it is invoked, using the stored qualifier and
 * parameters. It uses the component's own scope when the component is a KoinScopeComponent, and
 * the root scope otherwise.
 */
package com.velvatra.fileoperate

import fileaction.FileActionProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class OnDeleteFileActionProviderFactory(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FileActionProvider? {
    /**
     * Koin's get throws when no matching definition exists instead of returning null.
     */
    override fun invoke(): FileActionProvider? {
        return if (component is KoinScopeComponent) {
            component.scope.get(FileActionProvider::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(FileActionProvider::class, qualifier, parameters)
        }
    }
}
