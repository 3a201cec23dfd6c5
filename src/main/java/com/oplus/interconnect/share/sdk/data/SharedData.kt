package com.oplus.interconnect.share.sdk.data

import android.os.Bundle

/**
 * What one share carries: its records, the packages allowed to receive it, a tag naming its
 * source, and whether the shared files are temporary.
 */
class SharedData(
    val records: List<SharedRecord>,
    val allowedPackages: List<String>,
    val tag: String?,
    val isTemp: Boolean
) {
    override fun toString(): String =
        "SharedData(records=$records, allowedPackages=$allowedPackages, tag=$tag, isTemp=$isTemp)"
}

/**
 * One shared item: its kind, its text (for shared text), the uri of its file, and extra values.
 */
class SharedRecord(
    val mimeType: MimeType,
    val text: String?,
    val uri: String?,
    val extras: Bundle?
) {
    override fun toString(): String = "SharedRecord(mimeType=$mimeType, uri=$uri)"
}

/**
 * The outcome of a share request: a [ResultCode] value and a message.
 */
class TaskResult(val resultCode: Int, val message: String?) {
    override fun toString(): String = "TaskResult(resultCode=$resultCode, message=$message)"
}
