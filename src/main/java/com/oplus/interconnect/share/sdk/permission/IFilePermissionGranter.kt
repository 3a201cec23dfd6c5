package com.oplus.interconnect.share.sdk.permission

import android.content.Context

/**
 * Grants and revokes another package's access to the files and thumbnails offered in a share.
 */
interface IFilePermissionGranter {
    fun grantShareFile(context: Context, toPackage: String, uri: String)

    fun grantThumbnailFile(context: Context, toPackage: String, uri: String)

    fun revokeShareFile(context: Context, toPackage: String, uri: String)

    fun revokeThumbnailFile(context: Context, toPackage: String, uri: String)
}
