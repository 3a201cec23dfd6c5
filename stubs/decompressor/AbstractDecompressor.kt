// Stand-in for the account SDK's cloud sync controller (the Heytap account and cloud service, which can't be
// had). No account is signed in here: sync is off, a start does nothing, and the account region is empty.
package decompressor

import android.content.Context
import callback.OneArgCallback
import sync.SyncController

class AbstractDecompressor : SyncController {
    override fun isEnabled(context: Context): Boolean = false

    override fun start(context: Context, syncAll: Boolean, callback: OneArgCallback?) {
    }

    override fun stop(context: Context) {
    }

    override fun getStatusText(context: Context): String = ""
}
