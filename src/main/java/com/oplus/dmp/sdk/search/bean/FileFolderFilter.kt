/*
 * Filter for folders or files: FOLDER stores Equal("folder") and FILE stores NotEqual("folder") as
 * JSON params, and fieldName keeps its default.
 */
package com.oplus.dmp.sdk.search.bean

import androidx.annotation.Keep
import com.oplus.dmp.sdk.common.utils.GsonHelper

@Keep
class FileFolderFilter(fileType: FileType) : Filter() {

    init {
        params = when (fileType) {
            FileType.FOLDER -> GsonHelper.toJson(Equal("folder"))
            FileType.FILE -> GsonHelper.toJson(NotEqual("folder"))
        }
    }

    @Keep
    enum class FileType {
        FOLDER, FILE
    }
}
