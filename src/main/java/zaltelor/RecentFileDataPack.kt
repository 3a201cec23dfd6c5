/*
 * Fills a card widget for recent files through the DSLCoder. onPack uses the value of
 * recentFile.count as a state code. State 2 fills numbered item slots from the held ShareItemInfo
 * entries; states 0, 1 and 3 show a tip whose click opens the app; any other value packs nothing.
 * For each item it sets the background (skipped for two card types), a font-scaled name text, a
 * generated thumbnail or a type icon, an optional duration and a click that opens that item by
 * index.
 */
package zaltelor

import android.content.Context
import android.content.Intent
import android.view.View
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.StorageUtils
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.cardwidget.util.getCardType
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.oplus.smartenginehelper.entity.StartActivityClickEntity
import filemanager.card.CardWidgetThumbnailGenerator
import filemanager.card.ThumbnailPaths
import app.model2.ItemHolder
import app.model2.ShareItemInfo
import com.coui.appcompat.textutil.COUIChangeTextUtil
import helper.DurationUtils
import helper.ThumbnailResolver
import java.io.File

class RecentFileDataPack(
    private val recentFile: ItemHolder,
    private val widgetCode: String,
    private val context: Context
) : BaseDataPack() {

    /**
     * Returns -1f when there is no context. Otherwise the dimension in pixels and the current font
     * scale go through COUI's helper, and flag selects its scaling mode.
     */
    private fun changeTextSize(sizeResId: Int, context: Context?, flag: Int): Float {
        if (context == null) {
            return -1f
        }
        var fontSize = -1f
        context.resources?.let { res ->
            fontSize = COUIChangeTextUtil.getSuitableFontSize(
                res.getDimensionPixelSize(sizeResId).toFloat(), res.configuration.fontScale, flag
            )
        }
        return fontSize
    }

    private fun changeTextSizeString(sizeResId: Int, context: Context?): String {
        // Always uses flag 2 and appends "px", for example "14.0px"; a null context yields
        // "-1.0px".
        return "${changeTextSize(sizeResId, context, 2)}px"
    }

    /**
     * The click carries the slot index as a string parameter. CLEAR_TASK together with NEW_TASK
     * starts the target in a fresh task.
     */
    private fun DSLCoder.setItemClick(container: String, i: Int) {
        val boot = StartActivityClickEntity()
        val targetPack = MyApplication.getContext().packageName
        boot.setPackageName(targetPack)
        boot.setAction(ACTION_OPEN_FILE)
        boot.setCategory(Intent.CATEGORY_DEFAULT)
        boot.setParams("index", i.toString())
        boot.addFlag(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        setOnClick(container, boot)
    }

    /**
     * Items without a duration have the view hidden, so a reused slot does not show a stale value.
     */
    private fun DSLCoder.setDurationText(id: String, shareItemInfo: ShareItemInfo) {
        if (!DurationUtils.hasDuration(shareItemInfo)) {
            setVisibility(id, View.GONE)
            return
        }
        setVisibility(id, View.VISIBLE)
        // endTime is divided by 1000 before formatting, so 125000 becomes 125.
        setTextViewText(
            id, StorageUtils.formatDuration(shareItemInfo.endTime / 1000L)
        )
    }

    private fun DSLCoder.setItemBackground(container: String, itemData: ShareItemInfo) {
        // For light and dark card types the container keeps its layout background; otherwise the
        // item's label string is used as the background value.
        if (getCardType(widgetCode) == WIDGET_TYPE_LIGHT || getCardType(widgetCode) == WIDGET_TYPE_DARK) {
            return
        }
        this.setBackground(container, itemData.label)
    }

    private fun DSLCoder.setThumbnailIcon(icon: String, itemData: ShareItemInfo) {
        if (!ThumbnailPaths.supportsThumbnail(itemData.status)) {
            // No thumbnail: show file type icon
            this.setImageViewResource(icon, itemData.iconPath)
            return
        }

        // The generator and the path lookup below are both keyed on the same status, title,
        // startTime and size values, so the file checked is the one generated.
        CardWidgetThumbnailGenerator.generate(
            itemData.status,
            itemData.title,
            itemData.startTime,
            itemData.size
        )
        val thumbnailFile = File(
            ThumbnailPaths.getThumbnailPath(itemData.title, itemData.startTime, itemData.size)
        )
        // An empty file is treated the same as a missing one.
        if (!thumbnailFile.exists() || thumbnailFile.length() <= 0) {
            // Thumbnail missing or empty: fall back to file type icon
            this.setImageViewResource(icon, itemData.iconPath)
            return
        }
        // The listed packages are passed to the resolver with the file, and the result's string
        // form is used as the image resource.
        val thumbnail = ThumbnailResolver.resolve(
            context, thumbnailFile,
            arrayOf("com.coloros.assistantscreen", "com.android.launcher", "com.oppo.launcher")
        )
        this.setImageViewResource(icon, thumbnail.toString())
    }

    private fun DSLCoder.setNameText(nameText: String, itemData: ShareItemInfo) {
        // The text size is recomputed from the current font scale each time the card is packed.
        setCustomData(
            nameText,
            "textSize",
            changeTextSizeString(DimenRes.font_size_12, context)
        )
        // The item's mimeType field is what appears as the name text.
        setTextViewText(nameText, itemData.mimeType)
    }

    private fun DSLCoder.handleMultiFiles() {
        // filterIsInstance drops non-ShareItemInfo entries before indexing, so slots are numbered
        // 0, 1, 2... without gaps; index 0 turns "item_#_container" into "item_0_container".
        recentFile.items.filterIsInstance<ShareItemInfo>().forEachIndexed { index, item ->
            setItemBackground("item_#_container".replace("#", index.toString()), item)
            setNameText("item_#_file_name_text".replace("#", index.toString()), item)
            setThumbnailIcon("item_#_file_icon".replace("#", index.toString()), item)
            setDurationText("file_#_duration_tv".replace("#", index.toString()), item)
            setItemClick("item_#_container".replace("#", index.toString()), index)
        }
    }

    /**
     * Unlike setItemClick, this click carries no parameters and only opens the app.
     */
    private fun setJumpEntry(): StartActivityClickEntity {
        val boot = StartActivityClickEntity()
        val targetPack = MyApplication.getContext().packageName
        boot.setPackageName(targetPack)
        boot.setAction(ACTION_ENTER_APP)
        boot.setCategory(Intent.CATEGORY_DEFAULT)
        boot.addFlag(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        return boot
    }

    private fun DSLCoder.handleEmpty(state: Int) {
        val boot = setJumpEntry()
        // States 0 and 1 share the permission tip. State 3 sets only size and click, so its text
        // comes from the layout. Other values set nothing.
        when (state) {
            0, 1 -> {
                setCustomData(
                    "no_permission_tip_tv",
                    "textSize",
                    changeTextSizeString(DimenRes.font_size_12, context)
                )
                setTextViewText("no_permission_tip_tv", "@string/no_permission_tip_text")
                setOnClick("no_permission_tip_container", boot)
            }

            3 -> {
                setCustomData(
                    "no_recent_file_tip_tv",
                    "textSize",
                    changeTextSizeString(DimenRes.font_size_12, context)
                )
                setOnClick("no_recent_file_tip_container", boot)
            }
        }
    }

    override fun onPack(coder: DSLCoder): Boolean {
        // State values other than 0 to 3 fall through with nothing packed.
        when (recentFile.count) {
            0, 1 -> {
                coder.handleEmpty(recentFile.count)
            }

            2 -> {
                coder.handleMultiFiles()
            }

            3 -> {
                coder.handleEmpty(recentFile.count)
            }

        }
        // Always reports success, even when no branch matched.
        return true
    }

    companion object {
        /**
         * Compared against getCardType(widgetCode) in setItemBackground.
         */
        const val WIDGET_TYPE_LIGHT = 222220029
        const val WIDGET_TYPE_DARK = 222220026
        const val ACTION_OPEN_FILE = "com.oplus.filemanager.cardwidget.open.file"
        const val ACTION_ENTER_APP = "oplus.intent.action.filemanager.OPEN_FILEMANAGER"
    }
}
