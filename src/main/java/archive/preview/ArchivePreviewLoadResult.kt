/*
 * Carries a load outcome: result code, previewed file and optional error message.
 */
package archive.preview

import app.filelist.FileItem2

data class ArchivePreviewLoadResult(
    val resultCode: Int,
    val previewFile: FileItem2,
    val errorMessage: String? = null
) {
    companion object {
        const val FILE_LOAD_SUCCESS = 0
        const val FILE_LOAD_APK = 1
    }
}
