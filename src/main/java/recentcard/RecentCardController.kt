/*
 * Drives the recent-files seedling card through its lifecycle callbacks: subscribing caches a
 * RecentCard for the card key, unsubscribing deletes it, and showing or updating pushes content.
 * Content is chosen by refreshCardData, which checks privacy consent, then storage permission,
 * then loads recent files on the IO dispatcher and picks an empty page or the data page. Every
 * page is pushed through SeedlingTool.updateData with a JSON payload and a page id. The cached
 * RecentCard ties the callbacks together: refresh reads it, and subscribe may copy a type into it
 * from an older card recorded in Settings.Secure.
 */
package recentcard

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import dispatcher.AppDispatchers
import app.cardwidget.recent.RecentCardUtils
import app.cardwidget.recent.cardKey
import recentcard2.RecentCardDataController
import com.velvatra.common.StringRes
import com.velvatra.common.controller.PersonalizedServiceController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.cardwidget.recent.data.RecentCard
import com.oplus.filemanager.cardwidget.recent.usecase.RecentCardUseCase
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.bean.SeedlingCardSizeEnum
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import com.oplus.pantanal.seedling.util.SeedlingTool
import app.compat.FeatureCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 最近卡片展示控制器
 *
 */
class RecentCardController : SeedlingCardController {

    /**
     * Built on first access only; the controller getter is read only on large-screen systems, so
     * elsewhere it is never created.
     */
    private val controllerLazy = lazy {
        PersonalizedServiceController()
    }

    override fun onHide(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "hide -> card = $card")
    }

    /**
     * 当卡片被移除时需要删除缓存数据。
     */
    override fun onUnsubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "unSubscribed -> card = $card")
        // Dropping the cached entry lets a later subscribe for the same key pass the duplicate
        // check and save a new RecentCard.
        RecentCardUtils.getInstance().deleteCardById(card.cardKey())
    }

    override fun onSubscribed(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "subscribed -> card = $card")
        val cardSize = card.size.sizeCode
        // The add is tracked before the duplicate check, so a repeat subscribe for an already
        // cached card is still counted.
        trackCardAdd(cardSize, context)
        //当前卡片已经被缓存了，就不需要重复加入了。
        val cacheCardList = RecentCardUtils.getInstance().getCacheLists()
        // Matching is by card key, and one match ends the method before anything is saved.
        for (recentCard in cacheCardList) {
            if (recentCard.cardId == card.cardKey()) {
                return
            }
        }
        val recentCard = RecentCard(card.cardKey(), cardSize)

        /**
         * 加入老卡的数据类型
         */
        FileManagerLog.debugWithTag(TAG, "subscribed -> cardData = $recentCard")
        // Reads a Secure setting keyed by the card key plus "&1"; a null or empty value skips the
        // type copy.
        val oldCard =
            Settings.Secure.getString(
                context.contentResolver,
                recentCard.cardId + "&1"
            )
        if (!oldCard.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(TAG, "oldCard=$oldCard")
            // The last two characters are cut off to form the lookup key, so a stored value of
            // length 7 is looked up by its first 5 characters; values of 2 or fewer characters are
            // skipped. A found card's type replaces the new card's default type.
            if (oldCard.isNotEmpty() && oldCard.length > 2) {
                val oldCardId = RecentCardUtils.getInstance()
                    .getCardDataByCardId(oldCard.substring(0, oldCard.length - 2))
                if (null != oldCardId) {
                    recentCard.type = oldCardId.type
                    FileManagerLog.debugWithTag(TAG, "oldCard=$oldCard type=${oldCardId.type}")
                }
            }
        }
        // Saved whether or not a type was copied.
        RecentCardUtils.getInstance().saveCard(recentCard)
    }

    override fun onUpdateData(context: Context, card: SeedlingCard, data: Bundle) {
        FileManagerLog.debugWithTag(TAG, "updateData -> card = $card ; data = $data")
        refreshCardData(context, card)
    }

    override fun onCardCreate(context: Context, card: SeedlingCard) {
        // The Secure value is read only for the log line and is not stored.
        val oldCard =
            Settings.Secure.getString(
                context.contentResolver,
                card.cardKey() + "&1"
            )
        FileManagerLog.debugWithTag(
            TAG,
            "cardCreate -> " + "cid=" + card.cardId + " cindex=" + card.cardIndex + " catdataid=" + card.cardKey() + " oldCard=" + oldCard
        )
    }

    override fun onDestroy(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "destroy -> card = $card")
    }

    override fun onShow(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "show -> card = $card")
        refreshCardData(context, card)
    }

    override fun onCardObserve(context: Context, cards: MutableList<SeedlingCard>) {
        FileManagerLog.debugWithTag(TAG, "cardObserve -> cards = $cards")
        // Logs each observed card with its Secure value; nothing is saved or pushed.
        cards.forEach { card ->
            val oldCard =
                Settings.Secure.getString(
                    context.contentResolver,
                    card.cardKey() + "&1"
                )
            FileManagerLog.debugWithTag(
                TAG,
                "cardObserve -> " + "cid=" + card.cardId + " cindex=" + card.cardIndex + " catdataid=" + card.cardKey() + " oldCard=" + oldCard
            )
        }
    }

    private val controller: PersonalizedServiceController
        get() = controllerLazy.value

    /**
     * 刷新卡片数据，会先判断用户的隐私协议是否同意，是否获取文件读取权限等。
     * @param context Context 上下文
     * @param card 卡片对象
     */
    private fun refreshCardData(context: Context, card: SeedlingCard) {
        FileManagerLog.debugWithTag(TAG, "refreshCardData -> card = $card")
        val cardId = card.cardKey()
        // Read before the save below, so when no cache exists the local value stays null for the
        // rest of this call even though an initial card is saved.
        val cacheCardData = RecentCardUtils.getInstance().getCacheCardDataByCardId(context, cardId)
        if (null == cacheCardData) {
            FileManagerLog.debugWithTag(
                TAG,
                "refreshCardData -> cache data is null, save initial data."
            )
            val initialCardData = RecentCard(cardId, card.size.sizeCode)
            RecentCardUtils.getInstance().saveCard(initialCardData)
        }

        var hasAgreePrivacy = PrivacyPolicyController.checkAgreedIn(context)
        var isNeedAgreeAdPersonalService = false
        // The ad personal-service check runs only on large-screen systems; elsewhere it stays
        // false and privacy consent alone gates the card.
        if (FeatureCompat.isLargeScreenOs()) {
            isNeedAgreeAdPersonalService = controller.needsAdPersonalServiceAgreement(context)
        }
        FileManagerLog.debugWithTag(
            TAG,
            "refreshCard -> hasAgreePrivacy = $hasAgreePrivacy" + ", isNeedAgreeAdPersonalService = $isNeedAgreeAdPersonalService"
        )
        // Consent is checked before permission, so a card lacking both shows the privacy page, not
        // the permission page.
        if (!hasAgreePrivacy || isNeedAgreeAdPersonalService) {
            showNotAgreePrivacy(card)
        } else {
            //已同意隐私协议，检查文件读取权限
            val granted =
                PermissionUtils.hasStoragePermission(context)
            FileManagerLog.debugWithTag(TAG, "refreshCard -> permissionGranted = $granted")
            if (!granted) {
                showNoPermission(card)
            } else {
                FileManagerLog.debugWithTag(TAG, "refreshCard -> cache = $cacheCardData")
                // Reached on the refresh that just saved the initial card: no page is pushed on
                // this call.
                if (null == cacheCardData) {
                    FileManagerLog.debugWithTag(TAG, "refreshCard -> cache is null")
                } else {
                    //异步加载数据，可以去加载卡片数据。
                    AppDispatchers.appScope().launch(Dispatchers.IO) {
                        val discoveredCards = RecentCardUseCase().loadList()
                        val cardDataController = RecentCardDataController(cacheCardData.size)
                        val loadData =
                            cardDataController.loadData(
                                cacheCardData,
                                discoveredCards
                            )
                        FileManagerLog.debugWithTag(TAG, "refreshCardData -> loadData is " + loadData)
                        // The first value of the pair flags an empty result; the second carries
                        // the JSON for either page.
                        if (loadData.first) {
                            updateEmptyCard(card, loadData.second)
                        } else {
                            updateRecentCardData(card, loadData.second)
                        }
                    }
                }
            }
        }
    }

    /**
     * [trackCardAdd]数据埋点
     *
     * @param size     卡片尺寸
     * @param mContext 上下文
     */
    private fun trackCardAdd(size: Int, mContext: Context) {
        // Only the 4x4 size code counts as big; any other size is tracked as mid.
        val recentCardKey: String = if (size == SeedlingCardSizeEnum.FourXFour.sizeCode) {
            "recent_file_big_card_add"
        } else {
            "recent_file_mid_card_add"
        }
        StatisticsUtils.statisticsCommonEvent(mContext, recentCardKey)
    }

    /**
     * 没有文件时的空卡片
     *
     * @param card SeedlingCard
     * @param json JSONObject
     */
    private fun updateEmptyCard(card: SeedlingCard, json: JSONObject) {
        // Adds tips and summary to the JSON from loadData, replacing any keys with those names,
        // before showing the no-files page.
        val hintText = ResourceUtils.getString2(StringRes.empty_file)
        val summaryTips =
            ResourceUtils.getString2(
                StringRes.display_file_in_recent_thirty_days,
            )
        json.put("tips", hintText)
        json.put("summary", summaryTips)
        val options = SeedlingCardOptions()
        options.pageId = "pages/no_files"
        SeedlingTool.updateData(card, json, options)
    }

    /**
     * Both privacy outcomes, missing consent and a needed ad agreement, share this page and its
     * text.
     */
    private fun showNotAgreePrivacy(card: SeedlingCard) {
        val json = JSONObject()
        val tiptext = ResourceUtils.getString2(
            StringRes.card_agree_privacy
        )
        val btnText =
            ResourceUtils.getString2(
                StringRes.card_view
            )
        json.put("tips", tiptext)
        json.put("btnText", btnText)
        val options = SeedlingCardOptions()
        options.pageId = "pages/not_agree_privacy"
        SeedlingTool.updateData(card, json, options)
    }

    private fun showNoPermission(card: SeedlingCard) {
        // Uses the same keys as the privacy page, tips and btnText, with the page id selecting the
        // layout.
        val jsonObject = JSONObject()
        jsonObject.put(
            "tips", ResourceUtils.getString2(
                StringRes.manage_files_permission_title
            )
        )
        jsonObject.put(
            "btnText", ResourceUtils.getString2(
                StringRes.set_button_text
            )
        )
        val options = SeedlingCardOptions()
        options.pageId = "pages/no_permission"
        SeedlingTool.updateData(card, jsonObject, options)
    }

    /**
     * 向卡片推送数据
     *
     * @param card 卡片对象
     * @param jsonObject 要向卡片推送的数据
     */
    private fun updateRecentCardData(card: SeedlingCard, jsonObject: JSONObject) {
        FileManagerLog.debugWithTag(
            TAG, "updateRecentCardData -> jsonObject = $jsonObject"
        )
        val options = SeedlingCardOptions()
        // The data page gets the JSON from loadData as it is, with nothing added.
        options.pageId = "pages/data"
        SeedlingTool.updateData(card, jsonObject, options)
    }

    companion object {
        private const val TAG = "RecentCardController"
    }
}
