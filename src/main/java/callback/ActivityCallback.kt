package callback

import app.filelist.FileItem2

/** Receives the files a recent files load found (the load's listener, when one is set). */
fun interface ActivityCallback {
    fun onSuccess(files: MutableList<FileItem2>)
}
