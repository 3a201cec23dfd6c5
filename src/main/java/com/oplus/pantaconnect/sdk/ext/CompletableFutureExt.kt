/*
 * Extensions that block for a future's outcome as a Result, or map its value asynchronously into a
 * new future.
 */
package com.oplus.pantaconnect.sdk.ext

import java.util.concurrent.CompletableFuture

/**
 * 将[CompletableFuture]转换为[Result]
 */
fun <T> CompletableFuture<T>.asResult(): Result<T> = try {
    // Blocks the caller; a failed future surfaces here as ExecutionException around its cause.
    Result.success(get())
} catch (e: Exception) {
    Result.failure(e)
}

/**
 * 对[CompletableFuture]结果进行映射
 */
inline fun <T, W> CompletableFuture<T>.map(crossinline mapper: (T) -> W): CompletableFuture<W> {
    val future = CompletableFuture<W>()

    thenAcceptAsync {
        future.complete(mapper(it))
    }.exceptionally {
        future.completeExceptionally(it)
        null
    }

    return future
}
