package dfm

/** Told when the distributed file manager (DFM) connection changes state. */
interface DfmCallback {
    fun onDfmStateChange(oldState: Int, state: Int)

    /** Told when the DFM files become reachable or unreachable. */
    fun onDfmAvailableChange(available: Boolean) {}
}
