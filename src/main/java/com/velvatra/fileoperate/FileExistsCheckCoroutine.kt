/*
 * Checks on the calling thread whether the file behind a path exists, and records a positive
 * result in the shared BooleanRef.
 */
package com.velvatra.fileoperate

import com.velvatra.common.utils.StorageUtils
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 检查路径对应的文件是否存在，存在则置 exists 为 true。
 */
internal class FileExistsCheckCoroutine(
    private val path: String,
    private val exists: Ref.BooleanRef,
) {

    fun invoke() {
        // The input path is first mapped through getDfmRootPath, and the existence check uses the
        // mapped path.
        val filePath = StorageUtils.getDfmRootPath(path)
        // This only ever sets true and never resets, so the caller must start exists at false.
        if (File(filePath).exists()) {
            exists.element = true
        }
    }
}
