package dfmlistener

/** Told when a file of the connected DFM device has been read. */
interface RemoteFileReadListener {
    fun onRemoteFileRead()
}
