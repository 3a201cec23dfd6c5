/*
 * Keeps a download card shown through the seedling service in step with transfer state.
 * updateDownloadSeedling starts a new seedling when DownloadSeedlingCardProvider holds no live
 * card. Otherwise it queues the data on a main-looper handler that spaces pushes about one second
 * apart and keeps only the newest pending card. Each delivered message goes to updateDownloadData,
 * which sends JSON plus options to the live card, and the handler records the delivery time.
 * stopDownloadSeedling sends an END intent and drops any queued update, while start and update
 * return early when DownloadTransferCard.isNeedShow() is false.
 */
package com.oplus.filemanager.cardwidget.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import com.oplus.pantanal.seedling.bean.SeedlingIntent
import com.oplus.pantanal.seedling.bean.SeedlingIntentFlagEnum
import com.oplus.pantanal.seedling.intent.IIntentResultCallBack
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import com.oplus.pantanal.seedling.util.SeedlingTool

object DownloadCardHelper {
    /**
     * Built on first use and bound to the main looper, so handleMessage and the card push run on
     * the main thread whichever thread calls updateDownloadSeedling.
     */
    private val handlerLazy = lazy { CardUpdateHandler() }

    private fun getHandler(): CardUpdateHandler {
        return handlerLazy.value
    }

    class CardUpdateHandler: Handler(Looper.getMainLooper()) {
        /**
         * Wall-clock time of the last delivered update; it stays 0 until the first delivery, which
         * makes the first computed delay hugely negative, so the first update is sent at once.
         */
        private var lastUpdateTime: Long = 0

        fun obtainMessage(card: DownloadTransferCard): Message {
            // The message is taken from the shared pool with this handler as its target.
            val message = Message.obtain(this)
            message.what = MSG_UPDATE_TRANSFER_DATA
            message.obj = card
            return message
        }

        companion object HandlerCompanion {
            const val MSG_UPDATE_TRANSFER_DATA = 1001

        }

        // Replaces any pending update and delays it relative to the last delivered one
        fun scheduleUpdate(card: DownloadTransferCard, delay: Long) {
            val curTime = System.currentTimeMillis()

            // Only one update may be pending: a newer card replaces an undelivered older one, so
            // intermediate progress states can be skipped.
            if (getHandler().hasMessages(MSG_UPDATE_TRANSFER_DATA)) {
                getHandler().removeMessages(MSG_UPDATE_TRANSFER_DATA)
            }
            val message = getHandler().obtainMessage(card)
            // The delay counts from the last delivery, not from this call. With delay 1000 and the
            // last push 400 ms ago, the message waits 600 ms; if the last push was 1500 ms ago,
            // the result is -500 and Handler treats a negative delay as zero.
            val actualDelay = delay - (curTime - lastUpdateTime)
            getHandler().sendMessageDelayed(message, actualDelay)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_UPDATE_TRANSFER_DATA -> {
                    val data: DownloadTransferCard = msg.obj as DownloadTransferCard
                    updateDownloadData(data)
                    // The time is stamped after the push, so the next scheduleUpdate measures its
                    // gap from this delivery.
                    lastUpdateTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * The same id list goes into every options object built here and in the provider.
     */
    private val NOTIFICATION_IDS = listOf(2000, 2001, 2002, 2003)

    fun getNotificationIdList() = NOTIFICATION_IDS

    @JvmStatic
    private fun getRemindType(card: DownloadTransferCard): Int {
        val status = card.getStatus()
        val progress = card.getProgress()
        val remindType = when(status) {
            1 -> if (progress == 100) 12 else 13
            2 -> 13
            3 -> 12
            else -> 0
        }
        LogUtils.info("FluidCloudHelper", "getCardRemindType status:$status progress:$progress -> remindType:$remindType")
        return remindType
    }

    @JvmStatic
    fun isSupported(context: Context): Boolean {
        return false
    }

    @JvmStatic
    fun startDownloadSeedling(context: Context, card: DownloadTransferCard) {
        if (!DownloadTransferCard.isNeedShow()) {
            LogUtils.warnWithTag("FluidCloudHelper", "startDownloadSeedling current don't need show!!")
            return
        }
        LogUtils.warnWithTag("FluidCloudHelper", "startDownloadSeedling $card")
        val options = SeedlingCardOptions()
        options.pageId = card.pageId()
        // isNeedShow() just returned true above, so this is false unless that value changes
        // between the two calls.
        options.requestHideStatusBar = !DownloadTransferCard.isNeedShow()
        options.remindType = getRemindType(card)
        options.notificationIdList = NOTIFICATION_IDS
        val intent = SeedlingIntent(
            action = "pantanal.intent.business.app.system.FILEMANAGER_FILE_DOWNLOAD",
            extra = card.toJSON(),
            options = options
        )
        // The result only reaches the log; a failed send is not retried and leaves no state
        // behind.
        SeedlingTool.sendSeedling(context, intent, object : IIntentResultCallBack {
            override fun onIntentResult(action: String?, flag: Int, result: Boolean) {
                super.onIntentResult(action, flag, result)
            }

            override fun onIntentResultCodeCallBack(action: String, flag: Int, resultCode: Int) {
                super.onIntentResultCodeCallBack(action, flag, resultCode)
                LogUtils.debugWithTag("FluidCloudHelper",
                    "startDownloadSeedling <-- action:$action, flag:$flag, resultCode:$resultCode"
                )
            }
        })
    }

    @JvmStatic
    fun updateDownloadSeedling(card: DownloadTransferCard) {
        if (!DownloadTransferCard.isNeedShow()) {
            LogUtils.warnWithTag("FluidCloudHelper", "updateDownloadSeeding current don't need show!!")
            return
        }
        val cardInstance = DownloadSeedlingCardProvider.getCard()
        LogUtils.debugWithTag("FluidCloudHelper", "updateDownloadSeeding card:$cardInstance data:$card")
        if (cardInstance != null) {
            getHandler().scheduleUpdate(card, 1000)
        } else {
            startDownloadSeedling(MyApplication.getAppContext(), card)
        }
    }

    @JvmStatic
    fun stopDownloadSeedling(context: Context) {
        LogUtils.warnWithTag("FluidCloudHelper", "stopDownloadSeedling")
        val intent = SeedlingIntent(
            action = "pantanal.intent.business.app.system.FILEMANAGER_FILE_DOWNLOAD",
            flag = SeedlingIntentFlagEnum.END
        )
        SeedlingTool.sendSeedling(context, intent, object : IIntentResultCallBack {
            override fun onIntentResult(action: String?, flag: Int, result: Boolean) {
                super.onIntentResult(action, flag, result)
            }

            override fun onIntentResultCodeCallBack(action: String, flag: Int, resultCode: Int) {
                super.onIntentResultCodeCallBack(action, flag, resultCode)
                LogUtils.debugWithTag("FluidCloudHelper", "stopDownloadSeedling <-- action:$action, flag:$flag, resultCode:$resultCode")
            }
        })
        // Cleared after the END intent so that a queued update cannot push data to a card that is
        // being ended; the provider's stored card is only cleared later in onDestroy.
        getHandler().removeCallbacksAndMessages(null)
    }

    @JvmStatic
    fun updateDownloadData(card: DownloadTransferCard) {
        val options = SeedlingCardOptions()
        options.pageId = card.pageId()
        options.requestHideStatusBar = !DownloadTransferCard.isNeedShow()
        options.remindType = getRemindType(card)
        options.notificationIdList = NOTIFICATION_IDS
        val cardInstance = DownloadSeedlingCardProvider.getCard()
        val json = card.toJSON()
        LogUtils.warnWithTag("FluidCloudHelper", "handleUpdateDownloadData card:$cardInstance option:$options data: $json")
        cardInstance?.let {
            SeedlingTool.updateAllCardData(it, card.toJSON(), options)
        }
    }
}
