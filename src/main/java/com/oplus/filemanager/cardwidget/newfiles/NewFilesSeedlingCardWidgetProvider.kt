/*
 * Feeds a card widget with the number of recent files. Most lifecycle callbacks only log, and
 * onUpdateData is the only one that changes card content. It checks privacy agreement first and
 * then storage permission, and if either fails it posts the empty layout through postBasicUI. When
 * both pass, it moves to an IO coroutine, gets an ActivityCallbacks instance from Injector and
 * registers a ListCallback. The size of the list that callback receives becomes the number shown
 * on the card.
 */
package com.oplus.filemanager.cardwidget.newfiles

import android.content.Context
import android.os.Bundle
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PermissionUtils
import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.util.SeedlingTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.activity.ActivityCallbacks
import app.activity.ListCallback
import dispatcher.AppDispatchers

class NewFilesSeedlingCardWidgetProvider: SeedlingCardWidgetProvider() {

    companion object {
        private const val SHOW_EMPTY_KEY = "showEmpty"
        private const val NUMBER_VALUE_KEY = "number_value"
        private const val SHOW_UNIT_KEY = "showUnit"
        /**
         * Counts above this are capped. For example, 150 results show "99+" with no unit, while 42
         * results show 42 with the unit.
         */
        private const val MAX_DISPLAY_SIZE = 99
        private const val TAG = "NewFilesSeedlingCardWidgetProvider"
    }

    override fun onCardCreate(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onCardCreate -> card = $card")
    }

    override fun onCardObserve(context: Context, cards: MutableList<SeedlingCard>) {
        FileManagerLog.d(TAG, "onCardObserve -> card = $cards")
    }

    override fun onDestroy(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onDestroy -> card = $card")
    }

    override fun onHide(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onHide -> card = $card")
    }

    override fun onShow(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onShow -> card = $card")
    }

    override fun onSubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onSubscribed -> card = $card id=${card.seedlingCardId}")
    }

    override fun onUnSubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.d(TAG, "onUnSubscribed -> card = $card")
    }

    /**
     * Each early return leaves the card with the empty layout. Only the asynchronous list callback
     * ever sets a number, so this method returns before any count is posted.
     */
    override fun onUpdateData(context: Context, card: SeedlingCard, data: Bundle) {
        FileManagerLog.d(TAG, "onUpdateData -> card = $card ; data = $data")
        val privacyPreference = PrivacyPolicyController.isPrivacyAgreed()
        FileManagerLog.d(TAG, "refreshCard -> hasAgreePrivacy = $privacyPreference")
        if (!privacyPreference) {
            postBasicUI(card)
            return
        }
        val permissionGranted = PermissionUtils.hasStoragePermission(context)
        FileManagerLog.d(TAG, "refreshCard -> permissionGranted = $permissionGranted")

        // 没有权限时，更新小部件UI
        if (!permissionGranted) {
            postBasicUI(card)
            return
        }
        // The lookup and callback registration run on the application-wide scope with the IO
        // dispatcher. This keeps them off the caller's thread, and they are not tied to this
        // provider instance.
        AppDispatchers.appScope().launch(Dispatchers.IO) {
            val recentFiles = Injector.injectFactory<ActivityCallbacks>()
            FileManagerLog.d(TAG, "getIncrementRecentFiles ${recentFiles != null}")
            // If no ActivityCallbacks implementation is available, the card falls back to the
            // empty layout, the same as a denied privacy or permission check.
            if (recentFiles == null) {
                postBasicUI(card)
                return@launch
            }
            recentFiles?.addCallback(
                object : ListCallback {
                    override fun onSuccess(result: MutableList<Any?>) {
                        FileManagerLog.d(TAG, "getIncrementRecentFiles ${result.size}")
                        // An empty list leaves the card as it was. It does not switch the card to
                        // the empty layout, so a previously shown count stays on screen.
                        if (result.isNotEmpty()) {
                            val jsonObject = JSONObject()
                            jsonObject.put(SHOW_EMPTY_KEY, false)
                            // The capped value is put as the string "99+", while the uncapped
                            // value is put as an integer. Code that reads number_value has to
                            // accept both types.
                            if (result.size > MAX_DISPLAY_SIZE) {
                                jsonObject.put(
                                    NUMBER_VALUE_KEY,
                                    "${MAX_DISPLAY_SIZE}+"
                                )
                                jsonObject.put(SHOW_UNIT_KEY, false)
                            } else {
                                jsonObject.put(NUMBER_VALUE_KEY, result.size)
                                jsonObject.put(SHOW_UNIT_KEY, true)
                            }
                            SeedlingTool.updateAllCardData(
                                card,
                                jsonObject
                            )
                        } else {
                            FileManagerLog.d(TAG, "no file,do not update")
                        }
                    }
                }
            )
        }
    }
    /**
     * 将小卡片UI更新为空内容页，一般在不具备展示内容的条件时执行
     * @param card SeedlingCard
     */
    private fun postBasicUI(card: SeedlingCard) {
        // Only the showEmpty flag is set. No number or unit key is included in this update.
        val bundle = JSONObject()
        bundle.put(SHOW_EMPTY_KEY, true)
        SeedlingTool.updateData(card, bundle)
    }
}
