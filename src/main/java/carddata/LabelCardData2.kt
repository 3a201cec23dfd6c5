package carddata

import app.filelist.FileItem2

/** What a label card shows: the label and its files (files still on disk once refreshed). */
data class LabelCardData2(
    var labelId: Long,
    var labelName: String?,
    var fileCount: Int,
    var files: List<FileItem2>?
)
