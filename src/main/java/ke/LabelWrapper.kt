/*
 * Wraps a FileLabel as a list item and carries its mapped files, counting zero when none are set.
 */
package ke

import app.filelist.FileItem2
import entity.FileLabel
import entity.FileLabelMapping

class LabelWrapper(val label: FileLabel) : FileItem2() {

    var files: List<FileLabelMapping>? = null

    fun getFileCount(): Int {
        return files?.size ?: 0
    }

    fun getLabelName(): String {
        return label.name.orEmpty()
    }
}
