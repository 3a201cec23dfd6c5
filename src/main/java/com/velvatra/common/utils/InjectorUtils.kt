package com.velvatra.common.utils

/**
 * The older name of [Injector] that many files still call.
 */
object InjectorUtils {
    inline fun <reified T : Any> injectFactory(): T? = Injector.injectFactory()
}
