package app.filelist

/**
 * Holds the loaded items twice: as an ordered list and as a map keyed by string for lookup.
 */
data class PathLoadResult(val mResultList:List<FileItem>, val mResultMap:HashMap<String,FileItem>)
