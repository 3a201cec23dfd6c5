/*
 * Grants and revokes read access to thumbnail URIs for a target package through Context, while the
 * share-file grant and revoke calls only log. Empty URIs are skipped, and a SecurityException from
 * the platform call is logged at debug level instead of being thrown to the caller.
 */
package com.oplus.interconnect.share.sdk.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.oplus.interconnect.share.sdk.logger.SdkLogger

class DefaultFilePermissionGranter : IFilePermissionGranter {
    private val logger = SdkLogger.getDefault("DefaultFilePermissionGranter")

    override fun grantShareFile(
        context: Context,
        toPackage: String,
        uri: String,
    ) {
        logger.debug("grantShareFile")
    }

    override fun grantThumbnailFile(
        context: Context,
        toPackage: String,
        uri: String,
    ) {
        try {
            // An empty uri string returns before Uri.parse, so no grant is attempted.
            if (uri.isEmpty()) {
                return
            }
            logger.debug("grantThumbnailFile, uri:$uri")
            context.grantUriPermission(toPackage, Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            logger.debug("grantThumbnailFile, exception $e")
        }
    }

    override fun revokeShareFile(
        context: Context,
        toPackage: String,
        uri: String,
    ) {
        logger.debug("revokeShareFile")
    }

    override fun revokeThumbnailFile(
        context: Context,
        toPackage: String,
        uri: String,
    ) {
        try {
            if (uri.isEmpty()) {
                return
            }
            logger.debug("revokeThumbnailFile, uri:$uri")
            // Revokes the same read flag that grantThumbnailFile grants, using the given package
            // and the parsed uri.
            context.revokeUriPermission(toPackage, Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            logger.debug("revokeThumbnailFile, exception $e")
        }
    }
}
