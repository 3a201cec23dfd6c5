package com.oplus.fileservice.filelist.scanner

/**
 * A scan whose page arrives later, from a loader or a background job: getScanResult starts it
 * (and answers null), and the page then reaches the listener handed in through scan.
 */
abstract class BaseUriScanner : ScanTask() {
    private var resultListener: ScanListener? = null

    fun scan(listener: ScanListener) {
        resultListener = listener
    }

    fun getResultListener(): ScanListener? = resultListener

    override fun execute() {
    }

    /** Stops a scan still running; one that holds nothing to release does nothing. */
    open fun cancel() {
    }
}
