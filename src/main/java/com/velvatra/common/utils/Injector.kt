package com.velvatra.common.utils

import org.koin.core.context.GlobalContext

/**
 * Looks up the implementation a feature module registered with Koin. A type nobody registered
 * (or Koin not started) gives null and an "inject has error" log instead of an exception.
 */
object Injector {
    inline fun <reified T : Any> injectFactory(): T? = kotlin.runCatching {
        GlobalContext.get().get<T>()
    }.onFailure {
        LogUtils.e("Injector", "inject has error:" + it.message)
    }.getOrNull()

    inline fun <reified T : Any> inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
