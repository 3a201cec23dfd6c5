/*
 * Resolves an ISelroNor from Koin each time it is invoked, passing along the stored qualifier and
 * the optional factory that builds the injection parameters.
 */
package com.oplus.filemanager.parentchild.ui

import com.oplus.filemanager.interfaze.selronor.ISelroNor
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SelroNorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ISelroNor {
    override fun invoke(): ISelroNor {
        // Own scope for scoped components, else root; get throws when no ISelroNor definition
        // matches.
        val scope = (component as? KoinScopeComponent)?.scope
            ?: component.getKoin().scopeRegistry.rootScope
        // A null qualifier selects the unqualified definition; a null parameter factory passes no
        // parameters.
        return scope.get(ISelroNor::class, this.qualifier, this.parameters)
    }
}
