/*
 * A callable that defers a Koin lookup until it is invoked, passing the stored qualifier and
 * parameters through unchanged.
 */
package com.velvatra.common.utils

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class InjectFactoryInjectLambda4 constructor(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
) : Function0<Any> {
    /**
     * The chosen scope depends only on whether the component implements KoinScopeComponent, and is
     * checked again on every call.
     */
    override fun invoke(): Any = when (component) {
        is KoinScopeComponent -> component.scope.get(
            clazz = Any::class,
            qualifier = qualifier,
            parameters = parameters
        )

        else -> component.getKoin().scopeRegistry.rootScope.get(
            clazz = Any::class,
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
