package com.oplus.filemanager.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.filemanager.room.AppDatabase
import app.database.provider.ContentInterface
import registry.PrimaryUriRegistrar
import registry.SecondaryUriRegistrar
import registry.TertiaryUriRegistrar

/**
 * Each operation is resolved to a ContentInterface class by URI match code, and an instance is
 * built over the Room database's SupportSQLiteOpenHelper. The companion keeps two static tables:
 * UriMatcher entries added with addUri, and match-code-to-class entries added with
 * registerContentInterface. Its init block runs the three registrars and then clears open records.
 * onCreate must set mRoomDBHelper before any operation, because without it no helper is found.
 * Count-returning operations give -1 when no handler can be built, and the others give null.
 */
class FileManagerProvider : ContentProvider() {
    private var mRoomDBHelper: AppDatabase? = null

    /**
     * A new handler instance is built on every operation, so handlers carry no state between
     * calls. Null comes back when the URI is not under volume_filemanager, no class is registered
     * for the match code, or the (SupportSQLiteOpenHelper, Context) constructor is missing or
     * throws.
     */
    private fun createContent(uri: Uri): ContentInterface? {
        val match = URI_MATCHER.match(uri)
        // The database check runs before the class lookup, so a URI outside volume_filemanager
        // fails even if its match code is registered.
        val helper = getDatabaseForUri(uri) ?: return null
        var result: ContentInterface? = null
        val clazz = CONTENT_INTERFACE_MATCHER[match]
        if (clazz != null) {
            try {
                result = clazz.getConstructor(SupportSQLiteOpenHelper::class.java, Context::class.java)
                    .newInstance(helper, context)
            } catch (e: Exception) {
                LogUtils.errorWithTag(TAG ,"createContent invalid: ${e.message}")
            }
        }
        if (result == null) {
            LogUtils.errorWithTag(TAG, "createContent invalid Uri parameter")
        }
        return result
    }

    private fun getDatabaseForUri(uri: Uri): SupportSQLiteOpenHelper? {
        var helper: SupportSQLiteOpenHelper? = null
        // Example: a path starting volume_filemanager/... gets the Room helper, and any other
        // first segment gets null. Before onCreate the helper is null even for a valid path.
        if (uri.pathSegments?.firstOrNull() == "volume_filemanager") {
            helper = mRoomDBHelper?.openHelper
        } else {
            LogUtils.errorWithTag(TAG, "getDatabaseForUri :fail")
        }
        return helper
    }

    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        // -1 tells a caller that no handler was found, as distinct from 0 rows affected.
        return createContent(uri)?.bulkInsert(uri, values) ?: -1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return createContent(uri)?.delete(uri, selection, selectionArgs) ?: -1
    }

    override fun getType(uri: Uri): String? {
        return createContent(uri)?.getType(uri)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return createContent(uri)?.insert(uri, values)
    }

    override fun onCreate(): Boolean {
        // Throws if the provider has no context yet.
        mRoomDBHelper = AppDatabase.getInstance(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    )
        : Cursor? {
        return createContent(uri)?.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return createContent(uri)?.update(uri, values, selection, selectionArgs) ?: -1
    }

    companion object {
        private const val TAG = "FileMangerProvider"

        @JvmStatic
        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH)

        @JvmStatic
        private val CONTENT_INTERFACE_MATCHER = HashMap<Int, Class<ContentInterface>>()

        /**
         * Runs once, when the class is first initialized: the three registrars run in this fixed
         * order, then any stored open records are cleared if an ISelroNor implementation is
         * injected.
         */
        init {
            PrimaryUriRegistrar.register()
            SecondaryUriRegistrar.register()
            TertiaryUriRegistrar.register()
            val injectResult = InjectorUtils.injectFactory<ISelroNor>()
            injectResult?.clearOpenRecords()
        }

        fun addUri(authority: String, path: String, match: Int) {
            URI_MATCHER.addURI(authority, path, match)
        }

        /**
         * A later registration for the same match code replaces the earlier class.
         */
        fun registerContentInterface(uriMatchCode: Int, clazz: Class<ContentInterface>) {
            CONTENT_INTERFACE_MATCHER[uriMatchCode] = clazz
        }
    }
}
