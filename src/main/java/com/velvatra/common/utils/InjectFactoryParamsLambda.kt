/*
 * Turns a fixed array of values into a new Koin ParametersHolder each time it is invoked.
 */
package com.velvatra.common.utils

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class InjectFactoryParamsLambda constructor(private val parameters: Array<Any?>) :
    Function0<ParametersHolder> {
    override fun invoke(): ParametersHolder = parametersOf(*parameters)
}
