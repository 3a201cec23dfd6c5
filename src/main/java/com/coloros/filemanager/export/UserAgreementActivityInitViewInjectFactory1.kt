/*
 * Zero-argument factory that resolves a ToolbarLayoutListener through Koin with the stored
 * qualifier and parameters. The lookup uses the component's own scope when the component is a
 * KoinScopeComponent, and the Koin root scope otherwise. Nothing here catches resolution errors.
 */
package com.coloros.filemanager.export

import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.toolbar.ToolbarLayoutListener

class UserAgreementActivityInitViewInjectFactory1(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<Any?>(0), () -> Any? {

    override fun invoke(): Any {
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(ToolbarLayoutListener::class, qualifier, parameters)
    }
}
