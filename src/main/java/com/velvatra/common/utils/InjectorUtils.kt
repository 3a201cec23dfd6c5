package com.velvatra.common.utils

import org.koin.core.component.KoinComponent

/**
 * The older name of [Injector] that many files still call.
 */
object InjectorUtils : KoinComponent {
    inline fun <reified T : Any> injectFactory(): T? = Injector.injectFactory()
}
