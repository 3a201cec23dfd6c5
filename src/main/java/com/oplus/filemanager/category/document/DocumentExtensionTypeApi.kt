/*
 * Provides the document category's extension configuration. On every call,
 * FeatureCompat.isLargeScreenOs() picks one of two back ends. On a large-screen OS it uses
 * SortHelper, MediaStoreCompat, CategoryDocumentApi and a string-array resource; otherwise it uses
 * DocFormatUtils. On the DocFormatUtils path the untyped list parameters are cast to FileItem2
 * collections, so callers must pass those types. The object holds no mutable state.
 */
package com.oplus.filemanager.category.document

import android.content.Context
import extension.FileExtensionConfig
import com.velvatra.common.ArrayRes
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.LogUtils
import app.compat.FeatureCompat
import app.compat.MediaStoreCompat
import docformat.DocFormatUtils
import app.filelist.FileItem2
import sort.SortHelper

@Suppress("UNCHECKED_CAST")
object DocumentExtensionTypeApi : FileExtensionConfig {
    override fun sortFiles(
        files: List<*>,
        order: Int,
        lastMode: Int,
        isImage: Boolean,
        isDesc: Boolean
    ) {
        LogUtils.d(
            TAG,
            "sortFiles order $order, lastMode $lastMode, isDesc $isDesc"
        )
        // The large-screen branch sorts with head labels through SortHelper, while the other
        // branch has DocFormatUtils sort the list, which must be a MutableList of FileItem2.
        if (FeatureCompat.isLargeScreenOs()) {
            SortHelper.sortWithLabels(files, order, lastMode, isImage, isDesc)
        } else {
            DocFormatUtils.sortFiles(files as MutableList<FileItem2>, order, lastMode, isImage, isDesc)

        }
    }

    override fun sortFileIgnoreHeadLabel(
        files: List<*>,
        lastMode: Int,
        order: Int,
        isImage: Boolean
    ) {
        LogUtils.d(TAG, "sortFileIgnoreHeadLabel")
        // Both branches take lastMode before order, the reverse of sortFiles, and pass them on in
        // that same order.
        if (FeatureCompat.isLargeScreenOs()) {
            SortHelper.sortIgnoreHeadLabel(files, lastMode, order, isImage)
        } else {
            DocFormatUtils.sortIgnoreHeadLabel(files as MutableList<FileItem2>, lastMode, order, isImage)
        }
    }

    override fun classifyOtherFileByMimeType(
        docFiles: ArrayList<*>,
        otherFiles: ArrayList<*>
    ) {
        LogUtils.d(TAG, "classifyOtherFileByMimeType")
        // On a large-screen OS nothing is split, so both lists are left as they were.
        if (!FeatureCompat.isLargeScreenOs()) {
            DocFormatUtils.splitDocumentFiles(docFiles as ArrayList<FileItem2>, otherFiles as ArrayList<FileItem2>)
        }
    }

    override fun getDocumentCountSqlQuery(context: Context): String {
        LogUtils.d(TAG, "getDocumentCountSqlQuery")
        // The large-screen branch returns the same type 3 count SQL that
        // startCategoryDocumentFragment puts in its extras. The other branch expands the
        // configured formats through DocFormatUtils before building the query.
        if (FeatureCompat.isLargeScreenOs()) {
            return MediaStoreCompat.getMediaCountSql(3)
        } else {
            return DocFormatUtils.buildSqlQuery(DocFormatUtils.expandExtensions(DocFormatUtils.getDocumentFormats()) as ArrayList<String?>)
        }
    }

    override fun getDocumentSqlQuery(selectionArg: ArrayList<String>): String {
        LogUtils.d(TAG, "getDocumentSqlQuery")
        // The large-screen branch passes the arguments to MediaStoreCompat with type 3, and the
        // other branch builds the query from the arguments alone.
        if (FeatureCompat.isLargeScreenOs()) {
            return MediaStoreCompat.getMediaStoreSql(3, selectionArg)
        } else {
            return DocFormatUtils.buildSqlQuery(selectionArg as ArrayList<String?>)
        }
    }

    override fun isNeedDocFilter(file: FileItem2): Boolean {
        LogUtils.d(TAG, "isNeedDocFilter")
        // Always true on a large-screen OS; otherwise true only for a file with no document
        // extension.
        return FeatureCompat.isLargeScreenOs() || !DocFormatUtils.hasDocExtension(file)
    }

    override fun isDocExtension(baseFileBean: FileItem2): Boolean {
        return DocFormatUtils.hasDocExtension(baseFileBean)
    }

    //Get all selected extensions during category document classification
    override fun getAllSelectionArgs(selectionArgs: ArrayList<String>?): ArrayList<String> {
        LogUtils.d(TAG, "getAllSelectionArgs")
        // The two branches expand the extensions differently, through
        // DocumentLoader.appendVariants or through DocFormatUtils.expandExtensions.
        if (FeatureCompat.isLargeScreenOs()) {
            return CategoryDocumentApi.filterSelectionArgs(selectionArgs)
        } else {
            return DocFormatUtils.expandExtensions(selectionArgs)
        }
    }
    override fun getDocumentFormat(context: Context): ArrayList<String> {
        LogUtils.d(TAG, "getDocumentFormat")
        return DocFormatUtils.getDocumentFormats()
    }

    override fun getArrayExtByFilterItem(type: Int): Array<String> {
        LogUtils.d(TAG, "getArrayExtByFilterItem")
        return DocFormatUtils.getUpperCaseExtensions(type) as Array<String>
    }

    override fun getSearchArrayForDoc(oldArray: IntArray): Pair<IntArray, Array<String>> {
        LogUtils.d(TAG, "getSearchArrayForDoc")
        // The large-screen branch returns the caller's int array unchanged, paired with the
        // search_filter_doc_ext strings, while DocFormatUtils builds both halves of the pair
        // otherwise.
        return if (FeatureCompat.isLargeScreenOs()) {
            val docExtensionArray =
                MyApplication.getAppContext().resources.getStringArray(ArrayRes.search_filter_doc_ext)
            Pair(oldArray, docExtensionArray)
        } else {
            DocFormatUtils.buildFilterPair(oldArray)
        }
    }
    override fun canOpenByFileManager(extension: String?): Boolean {
        var result = false
        // Always false on a large-screen OS. Otherwise the extension is mapped to a FileTypeHelper
        // type code, which must exactly match one of documentFormatCodes, and the result is
        // logged.
        if (FeatureCompat.isLargeScreenOs()) {
            result = false
        } else {
            val type = FileTypeHelper.getTypeCode(extension)
            result = documentFormatCodes.contains(type)
            LogUtils.d(TAG, "canOpenByFileManager result = $result")
        }
        return result
    }

    private val TAG = "DocumentExtensionTypeApi"

    /**
     * These are the type codes that canOpenByFileManager accepts off a large-screen OS, checked by
     * a linear contains over the array.
     */
    private val documentFormatCodes = intArrayOf(
        1879048192, 1879048193,
        1879048194, 1879048195,
        1879048196, 1879048197,
        1879048198, 1879048199,
        1879048200, 33554433,
        1879048201, 1879048202,
        1879048203, 1879048204,
        1879048205, 1879048206,
        1879048207, 1879048208,
        1879048209, 1879048210,
        1879048211
    )
}
