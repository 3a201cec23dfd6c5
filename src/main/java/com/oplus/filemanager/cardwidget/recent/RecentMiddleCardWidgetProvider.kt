/*
 * Receives the seedling card lifecycle callbacks for this widget and logs each one with its card,
 * adding the bundle for data updates, under one tag. It then passes the callback unchanged to a
 * RecentCardController, so the controller does all the work and the provider keeps no card state
 * of its own.
 */
package com.oplus.filemanager.cardwidget.recent

import android.content.Context
import android.os.Bundle
import com.velvatra.common.utils.FileManagerLog
import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider
import com.oplus.pantanal.seedling.bean.SeedlingCard
import recentcard.RecentCardController
import recentcard.SeedlingCardController

class RecentMiddleCardWidgetProvider : SeedlingCardWidgetProvider() {

    /**
     * One controller is created with the provider and receives every callback for every card, so
     * anything it keeps between calls is shared across cards and lifecycle stages.
     */
    private val recentCardControl: SeedlingCardController = RecentCardController()

    override fun onCardCreate(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onCardCreate -> card = $card")
        recentCardControl.onCardCreate(context, card)
    }

    /**
     * The whole list of observed cards is handed over in one call, not card by card.
     */
    override fun onCardObserve(context: Context, cards: MutableList<SeedlingCard>) {
        FileManagerLog.debugWithTag(TAG, "onCardObserve -> card = $cards")
        recentCardControl.onCardObserve(context, cards)
    }

    override fun onDestroy(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onDestroy -> card = $card")
        recentCardControl.onDestroy(context, card)
    }

    override fun onHide(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onHide -> card = $card")
        recentCardControl.onHide(context, card)
    }

    override fun onShow(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onShow -> card = $card")
        recentCardControl.onShow(context, card)
    }

    override fun onSubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onSubscribed -> card = $card")
        recentCardControl.onSubscribed(context, card)
    }

    override fun onUnSubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "onUnSubscribed -> card = $card")
        recentCardControl.onUnsubscribed(context, card)
    }

    /**
     * The incoming bundle is logged and forwarded as is; this provider reads nothing from it.
     */
    override fun onUpdateData(context: Context, card: SeedlingCard, data: Bundle) {
        FileManagerLog.debugWithTag(TAG, "onUpdateData -> card = $card ; data = $data")
        recentCardControl.onUpdateData(context, card, data)
    }

    companion object {
        private const val TAG = "RecentMiddleCardWidgetProvider"
    }
}
