package dfm

/** Told when the distributed file manager (DFM) connection changes state. */
interface DfmCallback {
    fun onDfmStateChange(oldState: Int, state: Int)
}
