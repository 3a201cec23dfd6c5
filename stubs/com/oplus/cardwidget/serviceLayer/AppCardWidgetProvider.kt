// Stands in for the card widget SDK's provider base, which can't be had: a plain app widget
// provider. Each placed widget is a card whose widget code is "0&appWidgetId&0"; as the card host
// does, the card callbacks run off the main thread. The host that would render the posted data is
// not on this device.
package com.oplus.cardwidget.serviceLayer

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.util.concurrent.Executors

abstract class AppCardWidgetProvider : AppWidgetProvider() {
    var context: Context? = null
        private set

    abstract fun getCardLayoutName(widgetCode: String): String

    open fun onResume(context: Context, widgetCode: String) {}

    open fun onDestroy(context: Context, widgetCode: String) {}

    open fun subscribed(context: Context, widgetCode: String) {}

    open fun unSubscribed(context: Context, widgetCode: String) {}

    open fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context.applicationContext
        if (Intent.ACTION_CONFIGURATION_CHANGED == intent.action) {
            onConfigurationChanged(context.resources.configuration)
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            val widgetCode = widgetCode(it)
            runOnCardThread(widgetCode) { code ->
                subscribed(context, code)
                onResume(context, code)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach {
            val widgetCode = widgetCode(it)
            runOnCardThread(widgetCode) { code ->
                unSubscribed(context, code)
                onDestroy(context, code)
            }
        }
    }

    /** The widget codes of this provider's cards placed now. */
    fun getShowedCardList(): List<String> {
        val ctx = context ?: return emptyList()
        return AppWidgetManager.getInstance(ctx)
            .getAppWidgetIds(ComponentName(ctx, javaClass)).map { widgetCode(it) }
    }

    /** Runs [block] on the card work thread. */
    fun <T> runOnCardThread(target: T, block: (T) -> Unit) {
        cardThread.execute { block(target) }
    }

    private fun widgetCode(appWidgetId: Int): String = "0&$appWidgetId&0"

    companion object {
        private val cardThread = Executors.newSingleThreadExecutor()
    }
}
