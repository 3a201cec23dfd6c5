package aisearch

/**
 * The bytes downloaded so far, the percentage done and the total bytes of a model download.
 */
class DownloadProgress(val current: Long, val percent: Long, val total: Long)
