package app.filelist

/**
 * One listing state: the files, the selection, a key map and a keyword that defaults to empty.
 */
open class FileListState(
    var fileList : List<FileItem>,
    var stateModel : ListStateHolder,
    val selectedList : ArrayList<Int>,
    val keyMap : HashMap<Int,FileItem>,
    val keyWord : String= "",
) {
    fun getFiles() = fileList
    val selected get() = selectedList

    val state get() = stateModel

    fun getKeyMapEntries() = keyMap

    /** The items by selection key, as the search view model reads them. */
    val keys: HashMap<Int, FileItem> get() = keyMap

    fun getKeyText() = keyWord
}
