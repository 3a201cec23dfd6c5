/*
 * Shared base for the file list services. It holds the paging, sort and thumbnail options that
 * subclasses fill from bind extras, a Gson that handles only Expose-annotated fields, and a lazily
 * resolved internal storage path.
 */
package com.oplus.fileservice.filelist

import android.app.Service
import com.velvatra.common.MyApplication
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.helper.VolumeEnvironment

abstract class BaseService : Service() {
    var sourcePath: String? = null
    val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
    var pageNo: Int = 1
    var pageSize: Int = 50
    var sortOrder: Int = 0
    var needThumbnail: Boolean = true

    // Resolved on first access and cached afterwards
    @Volatile
    var cachedAppId: String? = null
        get() {
            // A null result is not stored, so the next read resolves the path again.
            if (field == null) {
                field = VolumeEnvironment.getInternalSdPath(MyApplication.context)
            }
            return field
        }
        private set

    companion object {
    }
}
