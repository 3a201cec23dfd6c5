package com.velvatra.common.controller

/**
 * Called when the user taps the retry button of the empty view (FileEmptyController.showRetryView).
 */
interface RetryCallback {
    fun onRetry()
}
