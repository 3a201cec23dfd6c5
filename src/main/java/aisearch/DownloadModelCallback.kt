package aisearch

/**
 * Receives the states of an AI search model download, in the order start, downloading, progress,
 * success, or fail with its code and text.
 */
interface DownloadModelCallback {
    fun onStart()

    fun onDownloading()

    fun onProgress(progress: DownloadProgress)

    fun onSuccess()

    fun onFail(errorCode: Int, errorMsg: String)
}
