/*
 * Builds a FilePickerLoader for a file type with the application context from MyApplication, so
 * callers need not pass a context.
 */
package ui.filepicker

import com.velvatra.common.MyApplication
import com.oplus.filemanager.filechoose.ui.filepicker.FilePickerLoader

abstract class FilePickerFactory {

    companion object {
        fun createLoader(fileType: Int): FilePickerLoader {
            return FilePickerLoader(MyApplication.getContext(), fileType)
        }
    }
}
