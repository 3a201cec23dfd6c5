/*
 * Exposes the recycle bin database to other apps by forwarding ContentProvider calls to the inner
 * RecycleProvider. Each data entry point first checks ensureApproveExported. It then rewrites the
 * incoming uri to the inner authority through redirectUriToInnerProvider and checks the result
 * against the matchers RecycleProvider offers. Inserts also validate each ContentValues, and the
 * forwarded call runs in execInInnerProcess on the resolver cached in onCreate. Custom call
 * methods are looked up by name in a map that onCreate fills, so call finds nothing before
 * onCreate has run.
 */
package com.velvatra.recyclebin.db

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import recycledb.RecycleRecordUtils
import com.velvatra.common.utils.FileManagerLog
import app.compat.FeatureCompat

class ExportedRecycleProvider : ContentProvider() {
    /**
     * Keyed by each ExportedMethod's methodName(). It stays empty until onCreate registers
     * entries, so call returns null for every name before that.
     */
    private val exportedMethods = mutableMapOf<String, ExportedMethod>()
    /**
     * Null when the provider had no context in onCreate; the forwarding methods then fall back to
     * null or -1 instead of reaching the inner provider.
     */
    private var contentResolver: ContentResolver? = null

    companion object {
        private const val TAG = "ExportedRecycleProvider"
        private const val PROVIDER_METHOD_CALL = "call"
        private const val PROVIDER_METHOD_QUERY = "query"
        private const val PROVIDER_METHOD_INSERT = "insert"
        private const val PROVIDER_METHOD_BULK_INSERT = "bulkInsert"
        private const val PROVIDER_METHOD_DELETE = "delete"
        private const val PROVIDER_METHOD_UPDATE = "update"
        private const val PROVIDER_METHOD_GET_TYPE = "getType"
        const val AUTHORITY = "com.oplus.filemanager.recyclebin.db.exported.recycleprovider"
        /**
         * Only these three names pass the gate. Query, delete, update and getType are not listed,
         * so those overrides return null or -1 at their first check.
         */
        private val approveExportedMethods = setOf(
            PROVIDER_METHOD_INSERT,
            PROVIDER_METHOD_BULK_INSERT,
            PROVIDER_METHOD_CALL
        )

        @JvmStatic
        fun ensureApproveExported(method: String): Boolean {
            // The light-version check comes first, so on such builds even approved names are
            // refused, logged as a warning rather than an error.
            if (FeatureCompat.isLightVersion()) {
                FileManagerLog.warnWithTag(TAG, "$method: Deny calling on light OS")
                return false
            }
            val approved = approveExportedMethods.contains(method)
            if (!approved) {
                FileManagerLog.errorWithTag(TAG, "$method: ERROR! Deny calling from exterior")
            }
            return approved
        }

        /**
         * Rewrites an exported uri so that it points to the inner RecycleProvider,
         * keeping scheme, path, query and fragment.
         */
        @JvmStatic
        private fun redirectUriToInnerProvider(method: String, uri: Uri): Uri? {
            // Exact string comparison: a uri with any other authority, or with none, yields null,
            // and the caller returns its own failure value.
            if (uri.authority != AUTHORITY) {
                FileManagerLog.errorWithTag(TAG, "$method: ERROR! incorrect authority ${uri.authority}")
                return null
            }
            // Only the authority changes, so a uri with path /p and query q=1 keeps that path and
            // query under the inner authority.
            val builder = Uri.Builder()
            builder.scheme(uri.scheme)
            builder.authority(com.velvatra.recyclebin.db.RecycleProvider.getInternalUrl())
            uri.path?.takeIf { it.isNotEmpty() }?.let {
                builder.path(it)
            }
            // The query is copied in encoded form so that escaped characters are not encoded a
            // second time. Empty parts are skipped rather than copied as empty.
            uri.encodedQuery?.takeIf { it.isNotEmpty() }?.let {
                builder.encodedQuery(it)
            }
            uri.fragment?.takeIf { it.isNotEmpty() }?.let {
                builder.fragment(it)
            }
            return builder.build()
        }
    }

    override fun onCreate(): Boolean {
        val context = context
        // Cached once here; every later forwarding call reuses this resolver.
        contentResolver = context?.contentResolver
        registerExportedMethods(
            ExportedMethodInsert,
            ExportedMethodBulkInsert,
            ExportedMethodCall
        )
        return true
    }

    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        // This variant checks the gate and the authority, then delegates to the three-argument
        // call, which checks the gate again.
        if (!ensureApproveExported(PROVIDER_METHOD_CALL)) {
            return null
        }
        if (authority != AUTHORITY) {
            FileManagerLog.errorWithTag(TAG, "call ERROR! incorrect authority $authority")
            return null
        }
        return call(method, arg, extras)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!ensureApproveExported(PROVIDER_METHOD_CALL)) {
            return null
        }
        FileManagerLog.debugWithTag(TAG, "call: method=$method, arg=$arg, extras is ${if (extras == null) " null" else "not null"}")
        // An unknown method name finds no entry and yields null. A found entry receives this
        // provider plus the raw arg and extras.
        return exportedMethods[method]?.execute(this, arg, extras)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (!ensureApproveExported(PROVIDER_METHOD_QUERY)) {
            return null
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_QUERY, uri)
        if (redirectedUri == null) {
            return null
        }
        // A uri that the inner query matcher rejects returns null before any cursor is requested.
        com.velvatra.recyclebin.db.RecycleProvider.matchUriForQuery(redirectedUri) ?: return null
        return contentResolver?.let {
            execInInnerProcess(it) { resolver: ContentResolver ->
                resolver.query(redirectedUri, projection, selection, selectionArgs, sortOrder)
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!ensureApproveExported(PROVIDER_METHOD_INSERT)) {
            return null
        }
        // Null values fail fast, before the uri is even rewritten.
        if (values == null) {
            FileManagerLog.errorWithTag(TAG, "insert: ERROR! values is null")
            return null
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_INSERT, uri)
        if (redirectedUri == null) {
            return null
        }
        if (!com.velvatra.recyclebin.db.RecycleProvider.ensureUriMatchForInsert(redirectedUri)) {
            FileManagerLog.errorWithTag(TAG, "insert: ERROR! can not match in inner RecycleProvider")
            return null
        }
        // Validation runs after the uri match, so a bad uri is reported as such even when the
        // values are also invalid.
        if (!checkValuesForInsert(PROVIDER_METHOD_INSERT, values)) {
            return null
        }
        return contentResolver?.let {
            execInInnerProcess(it) { resolver: ContentResolver ->
                resolver.insert(redirectedUri, values)
            }
        }
    }

    override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
        if (!ensureApproveExported(PROVIDER_METHOD_BULK_INSERT)) {
            // The return values separate causes: -1 for a refused gate or a missing resolver, and
            // 0 for a bad uri, an unmatched path or no valid rows.
            return -1
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_BULK_INSERT, uri)
        if (redirectedUri == null) {
            return 0
        }
        if (!com.velvatra.recyclebin.db.RecycleProvider.ensureUriMatchForBulkInsert(redirectedUri)) {
            return 0
        }
        // Invalid rows are dropped rather than failing the whole batch. Of five rows where two
        // fail validation, only three are forwarded, and the inner provider's count for those is
        // returned.
        val checkedValues = values.filter { checkValuesForInsert(PROVIDER_METHOD_BULK_INSERT, it) }
        FileManagerLog.debugWithTag(TAG, "bulkInsert: values.size=${values.size}, checked.size=${checkedValues.size}")
        if (checkedValues.isEmpty()) {
            return 0
        }
        return contentResolver?.let {
            execInInnerProcess(it) { resolver: ContentResolver ->
                resolver.bulkInsert(redirectedUri, checkedValues.toTypedArray())
            }
        } ?: -1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (!ensureApproveExported(PROVIDER_METHOD_DELETE)) {
            return -1
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_DELETE, uri)
        if (redirectedUri == null) {
            return 0
        }
        if (com.velvatra.recyclebin.db.RecycleProvider.matchUriForModify(redirectedUri) == null) {
            FileManagerLog.errorWithTag(TAG, "delete: ERROR! can not match in inner RecycleProvider")
            return 0
        }
        return contentResolver?.let {
            execInInnerProcess(it) { resolver: ContentResolver ->
                resolver.delete(redirectedUri, selection, selectionArgs)
            }
        } ?: -1
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        if (!ensureApproveExported(PROVIDER_METHOD_UPDATE)) {
            return -1
        }
        // An empty ContentValues is refused with 0 before the uri is checked.
        if (values == null || values.size() <= 0) {
            FileManagerLog.errorWithTag(TAG, "update: ERROR! values is null or empty")
            return 0
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_UPDATE, uri)
        if (redirectedUri == null) {
            return 0
        }
        if (com.velvatra.recyclebin.db.RecycleProvider.matchUriForModify(redirectedUri) == null) {
            FileManagerLog.errorWithTag(TAG, "update: ERROR! can not match in inner RecycleProvider")
            return 0
        }
        return contentResolver?.let {
            execInInnerProcess(it) { resolver: ContentResolver ->
                resolver.update(redirectedUri, values, selection, selectionArgs)
            }
        } ?: -1
    }

    override fun getType(uri: Uri): String? {
        if (!ensureApproveExported(PROVIDER_METHOD_GET_TYPE)) {
            return null
        }
        val redirectedUri = redirectUriToInnerProvider(PROVIDER_METHOD_GET_TYPE, uri) ?: return null
        // The type comes straight from RecycleProvider for the rewritten uri, without going
        // through the resolver or clearing the calling identity.
        return com.velvatra.recyclebin.db.RecycleProvider.getProviderType(redirectedUri)
    }

    private fun checkValuesForInsert(method: String, values: ContentValues?): Boolean {
        // prepareValues runs before isValidValues, so validation sees the prepared values. Both
        // receive the same ContentValues instance the caller passed.
        RecycleRecordUtils.prepareValues(values)
        val result = RecycleRecordUtils.isValidValues(values)
        if (!result) {
            FileManagerLog.errorWithTag(TAG, "$method: ERROR! incorrect content values")
        }
        return result
    }

    // Runs the block with this provider's own identity so the inner provider accepts the call.
    private inline fun <R> execInInnerProcess(resolver: ContentResolver, block: (ContentResolver) -> R): R {
        // Clearing the identity makes the inner provider see this process as the caller. The
        // finally block restores the token even if the block throws, so the binder thread keeps
        // the real caller's identity for any later checks.
        val token = Binder.clearCallingIdentity()
        try {
            return block(resolver)
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    private fun registerExportedMethods(vararg items: ExportedMethod) {
        // A later item with the same methodName replaces an earlier one in the map.
        items.forEach { exportedMethods[it.methodName()] = it }
    }
}
