package com.velvatra.fileoperate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * 在 IO 线程检查路径对应的文件是否存在，存在则置 exists 为 true。
 * @param path 待检查的路径
 * @param exists 输出，是否已存在
 */
internal class CreateShortcutCheckCoroutine(
    private val path: String,
    private val exists: Ref.BooleanRef,
) {

    suspend fun invoke() {
        // The file check blocks, so it runs on Dispatchers.IO. exists is written before this
        // suspend call returns.
        withContext(Dispatchers.IO) {
            FileExistsCheckCoroutine(path, exists).invoke()
        }
    }
}
