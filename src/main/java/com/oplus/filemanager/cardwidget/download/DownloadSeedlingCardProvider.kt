/*
 * Receives seedling card lifecycle callbacks and keeps the one live card in a companion field.
 * DownloadCardHelper reads that field to decide between pushing an update and starting a new
 * seedling. Most callbacks only log. onUpdateData rebuilds card data from the incoming bundle
 * through TransferCardFactory and sends it back with freshly built options.
 */
package com.oplus.filemanager.cardwidget.download

import android.content.Context
import android.os.Bundle
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import app.transfer2.TransferCardFactory

class DownloadSeedlingCardProvider : SeedlingCardWidgetProvider() {

    override fun onCardCreate(context: Context, card: SeedlingCard) {
        LogUtils.errorWithTag(TAG, "onCardCreate $card")
        // Held statically so the helper can reach it without a provider instance; a second create
        // overwrites the first reference.
        Companion.card = card
    }

    override fun onCardObserve(context: Context, cards: List<SeedlingCard>) {
        LogUtils.errorWithTag(TAG, "onCardObserve $cards")
    }

    override fun onDestroy(context: Context, card: SeedlingCard) {
        LogUtils.errorWithTag(TAG, "onDestroy $card")
        // Once this is null, the next updateDownloadSeedling starts a new seedling instead of
        // scheduling an update.
        Companion.card = null
    }

    override fun onHide(context: Context, card: SeedlingCard) {
        LogUtils.debugWithTag(TAG, "onHide $card")
    }

    override fun onShow(context: Context, card: SeedlingCard) {
        LogUtils.debugWithTag(TAG, "onShow $card")
    }

    override fun onSubscribed(context: Context, card: SeedlingCard) {
        LogUtils.errorWithTag(TAG, "onSubscribed $card")
    }

    override fun onUnSubscribed(context: Context, card: SeedlingCard) {
        LogUtils.errorWithTag(TAG, "onUnSubscribed $card")
    }

    override fun onUpdateData(context: Context, card: SeedlingCard, data: Bundle) {
        LogUtils.debugWithTag(TAG, "onUpdateData data:$data")
        val cardData = TransferCardFactory.fromBundle(data)
        // Unlike the helper's options, these leave remindType unset.
        val options = SeedlingCardOptions()
        options.pageId = cardData.pageId()
        options.requestHideStatusBar = !DownloadTransferCard.isNeedShow()
        options.notificationIdList = DownloadCardHelper.getNotificationIdList()
        updateData(card, cardData.toJSON(), options)
    }

    companion object {
        private const val TAG = "DownloadProgressSeedlingProvider"

        /**
         * Only ever written by onCardCreate and onDestroy.
         */
        private var card: SeedlingCard? = null

        fun getCard() = card
    }
}
