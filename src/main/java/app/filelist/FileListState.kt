package app.filelist

/**
 * One listing state: the files, the selection, a key map and a keyword that defaults to empty.
 */
open class FileListState(
    var fileList : List<FileItem>,
    var stateModel : ListStateHolder,
    val selectedList : ArrayList<FileItem>,
    val keyMap : HashMap<String,FileItem>,
    val keyWord : String= "",
) {
    fun getFiles() = fileList
    fun getSelected() = selectedList

    fun getState() = stateModel

    fun getKeyMapEntries() = keyMap

    fun getKeyText() = keyWord
}
