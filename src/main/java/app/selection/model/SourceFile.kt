package app.selection.model

import app.filelist.FileItem2

/**
 * One of the first selected files the heap-up shows (SelectionHeapUpViewModel): the file and its
 * place in the pile, 3 for the first, counting down.
 */
data class SourceFile(val file: FileItem2, val level: Int) {
    val name: String?
        get() = file.name
}
