package extension

import android.content.Context
import app.filelist.FileItem2

/**
 * Which files count as documents and how the document lists are queried and sorted; the
 * document category provides it (DocumentExtensionTypeApi) and the other lists ask it.
 */
interface FileExtensionConfig {
    fun sortFiles(files: List<*>, order: Int, lastMode: Int, isImage: Boolean, isDesc: Boolean)

    fun sortFileIgnoreHeadLabel(files: List<*>, lastMode: Int, order: Int, isImage: Boolean)

    /** Moves the files of [docFiles] that are no documents into [otherFiles]. */
    fun classifyOtherFileByMimeType(docFiles: ArrayList<*>, otherFiles: ArrayList<*>)

    fun getDocumentCountSqlQuery(context: Context): String

    fun getDocumentSqlQuery(selectionArg: ArrayList<String>): String

    fun isNeedDocFilter(file: FileItem2): Boolean

    fun isDocExtension(baseFileBean: FileItem2): Boolean

    /** Whether the file at [path] is one of the documents [isDocExtension] takes. */
    fun supportsPath(path: String?): Boolean = isDocExtension(FileItem2().apply { this.path = path })

    fun getAllSelectionArgs(selectionArgs: ArrayList<String>?): ArrayList<String>

    fun getDocumentFormat(context: Context): ArrayList<String>

    fun getArrayExtByFilterItem(type: Int): Array<String>

    fun getSearchArrayForDoc(oldArray: IntArray): Pair<IntArray, Array<String>>

    fun canOpenByFileManager(extension: String?): Boolean
}
