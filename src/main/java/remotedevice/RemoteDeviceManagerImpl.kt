/*
 * Implements RemoteDeviceManager by building card objects and passing them to DownloadCardHelper,
 * keeping no state of its own. A caller makes a card with one of the create methods and hands it
 * to showCard, then to updateCard as the download moves on; stopCard ends the seedling by context
 * alone, without a card.
 */
package remotedevice

import android.content.Context
import app.filelist.FileItem2
import app.remote.RemoteDeviceManager
import com.oplus.filemanager.cardwidget.download.DownloadCardHelper
import com.oplus.filemanager.cardwidget.download.DownloadCompleteCard
import com.oplus.filemanager.cardwidget.download.DownloadFailCard
import com.oplus.filemanager.cardwidget.download.DownloadingCard
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard

/**
 * The download's transfer card on the system's card host (DownloadCardHelper): a running card with
 * the progress, a complete or a failed card, shown, updated and ended as the download monitor asks.
 */
object RemoteDeviceManagerImpl : RemoteDeviceManager {
    override fun stopCard(context: Context) {
        DownloadCardHelper.stopDownloadSeedling(context)
    }

    override fun createCard(taskId: Int, category: Int, fileItems: List<*>): DownloadTransferCard {
        // Each item is reduced to its toString text, and the file count is the list's size: three
        // items give a card counting 3 files.
        val files = fileItems.map { it.toString() }
        return DownloadingCard(taskId, category, files, files.size)
    }

    /**
     * The single id is wrapped in a one-element list.
     */
    override fun createFailCard(id: String, deviceName: String): DownloadTransferCard =
        DownloadFailCard(listOf(id), deviceName)

    override fun createCompleteCard(id: String, deviceName: String): DownloadTransferCard =
        DownloadCompleteCard(listOf(id), 1, deviceName)

    /**
     * Availability is whatever DownloadCardHelper reports for this context.
     */
    override fun isAvailable(context: Context): Boolean = DownloadCardHelper.isSupported(context)

    override fun showCard(context: Context, card: DownloadTransferCard) {
        DownloadCardHelper.startDownloadSeedling(context, card)
    }

    /**
     * Nothing is stored here, so this always answers null.
     */
    override fun getState(): FileItem2? = null

    override fun updateCard(card: DownloadTransferCard) {
        DownloadCardHelper.updateDownloadSeedling(card)
    }
}
