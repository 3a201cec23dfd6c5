package com.oplus.filemanager.interfaze.remotedevice

import org.json.JSONArray
import org.json.JSONObject

/**
 * The data of a download's transfer card (downloading / complete / fail): status 1 running or done,
 * 2 paused, 3 failed; progress 0..100; the local paths of the files. The card page reads toJSON().
 */
open class DownloadTransferCard(
    private val status: Int,
    private val progress: Int,
    val files: List<String>
) {
    private var fileIcon: Int = 0
    private var title: String = ""
    private var subTitle: String = ""

    fun getStatus(): Int = status

    fun getProgress(): Int = progress

    fun setFileIcon(icon: Int) {
        fileIcon = icon
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setSubTitle(subTitle: String) {
        this.subTitle = subTitle
    }

    open fun pageId(): String = ""

    fun toJSON(): JSONObject {
        return JSONObject()
            .put("status", status)
            .put("progress", progress)
            .put("files", JSONArray(files))
            .put("fileIcon", fileIcon)
            .put("title", title)
            .put("subTitle", subTitle)
    }

    override fun toString(): String = "${javaClass.simpleName}(status=$status, progress=$progress, files=${files.size})"

    companion object {
        @Volatile
        private var showEnabled = true

        /** The download page turns the card off while it is open (it shows the progress itself). */
        @JvmStatic
        fun setShowEnabled(enabled: Boolean) {
            showEnabled = enabled
        }

        @JvmStatic
        fun isNeedShow(): Boolean = showEnabled && isSupported()

        /** The system's fluid card service is not on this device. */
        @JvmStatic
        fun isSupported(): Boolean = false
    }
}
