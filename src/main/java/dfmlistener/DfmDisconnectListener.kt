package dfmlistener

import com.oplus.filemanager.dfm.DFMFileDisconnectReason

/** Told when the DFM device disconnects, with the reason when one is known. */
interface DfmDisconnectListener {
    fun onDisconnected(reason: DFMFileDisconnectReason?)
}
