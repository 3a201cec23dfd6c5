package com.velvatra.common.utils

/**
 * The name the application start uses for [Injector]: looks up what a feature module registered
 * with Koin, null when nothing is registered.
 */
object LazyInjectorUtils {
    inline fun <reified T : Any> injectFactory(): T? = Injector.injectFactory()
}
