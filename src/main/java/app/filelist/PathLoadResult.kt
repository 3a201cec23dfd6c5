package app.filelist

/**
 * Holds the loaded items twice: as an ordered list and as a map keyed for lookup.
 */
data class PathLoadResult(val resultList: List<FileItem>, val resultMap: HashMap<Any, FileItem>)
