/*
 * Zero-argument factory that resolves an ActivityCallbacks through Koin with the stored qualifier
 * and parameters. The lookup uses the component's own scope when the component is a
 * KoinScopeComponent, and the Koin root scope otherwise. Errors propagate to the runCatching in
 * startCategoryCompressFragment.
 */
package com.velvatra.categorycompress

import app.activity.ActivityCallbacks
import kotlin.jvm.internal.Lambda
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class CategoryBelnoToStartCategoryCompressFragmentInjectFactory1(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<Any?>(0), () -> Any? {

    override fun invoke(): Any {
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(ActivityCallbacks::class, qualifier, parameters)
    }
}
