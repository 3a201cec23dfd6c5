/*
 * Reads extras from a possibly null Intent without letting read failures escape. Each getter
 * starts with a fallback and replaces it only when the intent is non-null and the platform getter
 * returns. If the read throws, the error is logged and the fallback is kept. Two helpers build
 * values from intents: getTitle picks a title from a Bundle, and processIntentData sets an
 * outgoing intent's URI and MIME type from the file name's extension.
 */
package com.velvatra.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.webkit.MimeTypeMap
import java.io.Serializable

object IntentUtils {

    /**
     * 获取 Intent 中包含的布尔值
     */
    @JvmStatic
    fun getBooleanExtra(
        intent: Intent?,
        name: String?,
        defaultValue: Boolean
    ): Boolean {
        // defaultValue is returned in three cases: a null intent, a missing key (via the platform
        // default) and an exception during the read.
        var value = defaultValue
        try {
            if (intent != null) {
                value = intent.getBooleanExtra(name, defaultValue)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getBoolean: " + e.message
            )
        }
        return value
    }

    /**
     * 获取 Intent 中包含的整型值
     */
    @JvmStatic
    fun getIntExtra(
        intent: Intent?,
        name: String?,
        defaultValue: Int
    ): Int {
        var value = defaultValue
        try {
            if (intent != null) {
                value = intent.getIntExtra(name, defaultValue)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getInt: " + e.message
            )
        }
        return value
    }

    /**
     * 获取 Intent 中包含的长整型值
     */
    @JvmStatic
    fun getLongExtra(
        intent: Intent?,
        name: String?,
        defaultValue: Long
    ): Long {
        var value = defaultValue
        try {
            if (intent != null) {
                value = intent.getLongExtra(name, defaultValue)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getLong: " + e.message
            )
        }
        return value
    }

    @JvmStatic
    fun getParcelableExtra(intent: Intent?, name: String?): Parcelable? {
        // null is returned for a null intent, a missing key and a failed read, so callers cannot
        // tell these cases apart.
        var value: Parcelable? = null
        try {
            if (intent != null) {
                value = intent.getParcelableExtra(name)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getParcelableArrayList: " + e.message
            )
        }
        return value
    }

    /**
     * 获取 Intent 中包含的 Parcelable 类型数组
     */
    @JvmStatic
    fun getParcelableArrayListExtra(
        intent: Intent?,
        name: String?
    ): ArrayList<Parcelable>? {
        var value: ArrayList<Parcelable>? = null
        try {
            if (intent != null) {
                value = intent.getParcelableArrayListExtra<Parcelable>(name)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getParcelableArrayList: " + e.message
            )
        }
        return value
    }

    /**
     * 根据名称获取 Serializable 的项
     */
    @JvmStatic
    fun getSerializableExtra(intent: Intent?, name: String?): Serializable? {
        var value: Serializable? = null
        try {
            if (intent != null) {
                value = intent.getSerializableExtra(name)
            }
        } catch (e: Throwable) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getSerializableExtra -> error cause " + e.message
            )
        }
        return value
    }

    /**
     * 获取 Intent 中包含的字符串值
     */
    @JvmStatic
    fun getStringExtra(
        intent: Intent?,
        name: String?
    ): String? {
        // The fallback is "" only for a null intent; for a non-null intent without the key,
        // getStringExtra returns null, and that null is returned.
        var value: String? = ""
        try {
            if (intent != null) {
                value = intent.getStringExtra(name)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getString: " + e.message
            )
        }
        return value
    }

    /**
     * 获取 Intent 中包含的字符串数组形式的值
     */
    @JvmStatic
    fun getStringArrayListExtra(
        intent: Intent?,
        name: String?
    ): ArrayList<String>? {
        // null covers a null intent, an absent key and a failed read alike.
        var value: ArrayList<String>? = null
        try {
            if (intent != null) {
                value = intent.getStringArrayListExtra(name)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "IntentUtils",
                "getStringArrayList: " + e.message
            )
        }
        return value
    }

    /**
     * 根据 title 的 resId 或 title string 获取标题
     */
    @JvmStatic
    fun getTitle(
        context: Context,
        extra: Bundle
    ): String {
        // -1 marks an absent resource id. A valid TITLE_RES_ID takes priority over the TITLE
        // string, and with neither present the result is "".
        val resId = extra.getInt("TITLE_RES_ID", -1)
        return if (resId != -1) {
            context.getString(resId)
        } else extra.getString("TITLE") ?: ""
    }

    /**
     * 使intenttype 与intenturi匹配
     * @param intent 需要查询相关应用的 Intent
     * @param uri 文件的 URI
     * @param name 文件的名称，包括后缀
     * @param defaultMimeType 默认的 mime type
     */
    @JvmStatic
    fun processIntentData(intent: Intent, uri: Uri?, name: String?, defaultMimeType: String?) {
        // With no URI or no name there is no extension to inspect, so the default type is used;
        // setDataAndType replaces both the intent's data and its type.
        if (uri == null || TextUtils.isEmpty(name)) {
            intent.setDataAndType(uri, defaultMimeType)
            return
        }
        //给intent配置mimetype
        val fileExtension = ApkFileUtils.getFileExtension(name)
        // MimeTypeMap returns null for an extension it does not know. For example, "notes.xyz"
        // falls back to defaultMimeType, while "report.pdf" maps to application/pdf if the
        // extension helper yields "pdf".
        val mimeType: String? =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        if (TextUtils.isEmpty(mimeType)) {
            intent.setDataAndType(uri, defaultMimeType)
            return
        }
        FileManagerLog.debugWithTag("IntentUtils", "processIntent mimetype = $mimeType")
        intent.setDataAndType(uri, mimeType)
    }

}
