/*
 * Forwards the card host's lifecycle callbacks for label cards, keyed by widget code, to one
 * LabelCardController: layout lookup, refresh on resume, creating a cache entry on subscribe and
 * removing it on unsubscribe.
 */
package com.oplus.filemanager.cardwidget.label

import android.content.Context
import com.velvatra.common.utils.FileManagerLog
import com.oplus.cardwidget.serviceLayer.AppCardWidgetProvider
import app.labelcard.LabelCardController

/**
 * 标签卡片 Provider
 */
class LabelCardWidgetProvider : AppCardWidgetProvider() {
    private val labelCardController = LabelCardController()

    override fun getCardLayoutName(widgetCode: String): String {
        FileManagerLog.debugWithTag(TAG, "getCardLayoutName widgetCode:$widgetCode ")
        // The layout name comes from the controller's no-permission lookup for this widget code.
        return labelCardController.getNoPermissionLayoutName(widgetCode)
    }

    override fun onResume(context: Context, widgetCode: String) {
        FileManagerLog.debugWithTag(TAG, "onResume widgetCode:$widgetCode")
        labelCardController.refreshOnResume(context, widgetCode)
    }

    override fun subscribed(context: Context, widgetCode: String) {
        super.subscribed(context, widgetCode)
        FileManagerLog.debugWithTag(TAG, "subscribed widgetCode:$widgetCode")
        // Runs after the base subscribe handling so the controller holds an entry for this code
        // before later refreshes.
        labelCardController.ensureCacheEntry(widgetCode)
    }

    override fun unSubscribed(context: Context, widgetCode: String) {
        super.unSubscribed(context, widgetCode)
        FileManagerLog.debugWithTag(TAG, "unSubscribed widgetCode:$widgetCode")
        labelCardController.removeCache(widgetCode)
    }

    companion object {
        private const val TAG = "LabelCardWidgetProvider"
    }
}
