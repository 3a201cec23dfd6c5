package dfmlistener

/** Told when the files of the connected DFM device change. */
interface DfmFileChangeListener {
    fun onFileChanged()
}
