/*
 * Exposes a ContentProvider whose call entry forwards requests to services looked up by name
 * through RouterUtil. call checks that the provider has a context, then internalCall splits the
 * method string into a module and a method name and uses reflection to invoke that method on the
 * module's service. query serves open records through an injected ISelroNor, but only for this
 * provider's own authority. Insert, update, delete and getType do nothing and return 0 or null.
 */
package com.oplus.filemanager.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.filemanager.router.RouterUtil

class FileManagerOpenProvider: ContentProvider() {
    companion object {
        private const val TAG = "FileManagerOpenProvider"
        private const val AUTHORITIES = "com.oplus.filemanager.FileManagerOpenProvider"
    }

    /**
     * Example: "a:b" gives ("a", "b") and "a" gives ("a", "a"). "a:b:c" splits into three parts,
     * so the whole string is used as both names.
     */
    private fun getModuleAndMethod(methodName: String): Pair<String, String> {
        return if (methodName.contains(":")) {
            val list = ":".toRegex().split(methodName)
            if (list.size == 2) {
                Pair(list[0], list[1])
            } else {
                Pair(methodName, methodName)
            }
        } else {
            Pair(methodName, methodName)
        }
    }

    /**
     * The service must expose a public method taking exactly (String, Bundle). A missing service,
     * a missing method, a thrown exception or a non-Bundle result all end in null.
     */
    private fun internalCall(method: String, arg: String?, extras: Bundle?): Bundle? {
        LogUtils.debugWithTag(TAG, "internalCall -> method = $method , currentThread = ${Thread.currentThread().name}")
        val (moduleName , methodName) = getModuleAndMethod(method)
        LogUtils.info(TAG, "internalCall moduleName = $moduleName, methodName = $methodName")
        runCatching {
            RouterUtil.getServiceByName(moduleName)?.apply {
                val methodObject = this.javaClass.getMethod(methodName, String::class.java, Bundle::class.java)
                val result = methodObject?.invoke(this, arg, extras)
                if (result is Bundle) {
                    // This return leaves internalCall directly, because apply and runCatching are
                    // inline.
                    return result
                }
            } ?: LogUtils.info(TAG, "instance is null, method is $method")
        }.onFailure {
            LogUtils.errorWithTag(TAG, "internalCall ${it.message}")
        }
        return null
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Context is null until the provider is attached, so calls arriving before then are
        // refused.
        if (context == null) {
            LogUtils.errorWithTag(TAG, "call -> invalid context.")
            return null
        }
        // The caller's package is logged and not used to decide anything.
        val callingPackage = callingPackage
        LogUtils.debugWithTag(TAG, "call -> callingPackage = $callingPackage")
        return internalCall(method, arg, extras)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    )
            : Cursor? {
        LogUtils.debugWithTag(TAG, "query uri = $uri")
        var result: Cursor? = null
        // Any other authority gets a null cursor, as does a missing ISelroNor implementation.
        if (uri.authority == AUTHORITIES) {
            val injectResult = InjectorUtils.injectFactory<ISelroNor>()
            result = injectResult?.queryOpenRecords(uri, projection, selection, selectionArgs, sortOrder)
        }
        return result
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
