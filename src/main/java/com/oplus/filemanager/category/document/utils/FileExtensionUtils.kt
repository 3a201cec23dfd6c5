/*
 * Builds, on first access, a map from uppercase document extension to the dotted lowercase
 * suffixes that FileExtensionConfig returns for it. classifyFile matches a file's extension
 * against those groups. When injecting FileExtensionConfig fails, the error is logged, and the map
 * stays empty or the affected group stays empty. DocumentSortHelper passes these groups to
 * ExtensionSorter for the extension sort order.
 */
package com.oplus.filemanager.category.document.utils

import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import extension.FileExtensionConfig
import app.filelist.FileItem
import org.apache.commons.io.FilenameUtils
import org.koin.core.component.inject
import java.util.Locale

object FileExtensionUtils {

    /**
     * Created by mutableMapOf, so iteration follows insertion order, and classifyFile relies on
     * that order for its index.
     */
    val extensionGroups: MutableMap<String, ArrayList<String>> = mutableMapOf()

    init {
        val docExtensions = ArrayList<String>()

        val fileExtensionConfig = runCatching {
            val config: FileExtensionConfig by Injector.inject()
            config
        }.onFailure {
            LogUtils.e("Injector", "inject has error:" + it.message)
        }.getOrNull()
        fileExtensionConfig?.getDocumentFormat(MyApplication.getAppContext())?.forEach { extension ->
            val suffix = FilenameUtils.getExtension(extension)
            // "x.pdf" gives "pdf" and so "PDF". An entry without a dot, such as "pdf", has an
            // empty extension and is uppercased whole to "PDF".
            docExtensions.add(if (TextUtils.isEmpty(suffix)) extension.uppercase(Locale.getDefault()) else suffix.uppercase(Locale.getDefault()))
        }
        /**
         * 获取后缀名以及后缀名文件列表
         * */
        docExtensions.forEach { type ->
            val filePaths = extensionGroups.getOrPut(type) { ArrayList() }
            // For type "PDF" the query list is [".pdf"]; getOrPut makes repeated types append to
            // the same group.
            val list = arrayListOf(".${type.lowercase(Locale.getDefault())}")
            // The config is injected again for each type; if injection fails, this group gets
            // nothing added.
            val fileExtensionConfig = runCatching {
                val config: FileExtensionConfig by Injector.inject()
                config
            }.onFailure {
                LogUtils.e("Injector", "inject has error:" + it.message)
            }.getOrNull()
            filePaths.addAll(fileExtensionConfig?.getAllSelectionArgs(list) ?: arrayListOf())
        }
    }

    @JvmStatic
    fun classifyFile(document: FileItem): Pair<Int, String> {
        val fileExtension =
            ".${ApkFileUtils.getFileExtension(document.name)?.lowercase(Locale.getDefault()) ?: ""}"
        extensionGroups.forEach { (category, fileExtensions) ->
            if (fileExtensions.any { fileExtension == it }) {
                // groupKey is written only on a match; otherwise the item is left unchanged.
                document.groupKey = category
                // The first group also returns index 0, so an empty name in the returned pair is
                // what marks no match.
                return Pair(extensionGroups.keys.indexOf(category), category)
            }
        }
        return Pair(0, "")
    }

}
