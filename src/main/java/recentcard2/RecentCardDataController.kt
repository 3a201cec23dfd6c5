/*
 * Builds the JSON payload for a recent-files card widget. loadData picks the preview item that
 * matches the card and asks CategoryRecentLoader for one entry more than maxItems. It then
 * suspends until the loader calls back and resumes with a flag telling whether the result was
 * empty, plus the JSON. A non-empty result becomes a full object whose items array holds exactly
 * maxItems entries: real ones first, then hasData=false placeholders. An empty result yields only
 * the header fields. Thumbnails are generated when missing and passed through ThumbnailResolver as
 * strings, with type icons as fallback.
 */
package recentcard2

import android.text.TextUtils
import android.view.View
import app.recent.CardTypeHelper
import app.cardwidget.recent.findPreviewItem
import com.oplus.filemanager.cardwidget.recent.data.RecentPreviewItem
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.google.gson.Gson
import com.oplus.filemanager.cardwidget.recent.controller.loader.CategoryRecentLoader
import com.oplus.filemanager.cardwidget.recent.controller.loader.LoadCallback
import com.oplus.filemanager.cardwidget.recent.data.RecentCard
import com.oplus.filemanager.cardwidget.recent.data.RecentCardItemData
import filemanager.card.CardWidgetThumbnailGenerator
import filemanager.card.ThumbnailPaths
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import org.apache.commons.io.FilenameUtils
import org.json.JSONArray
import org.json.JSONObject
import cardimage.IconResolver
import helper.ThumbnailResolver

/**
 * maxItems is the number of entries shown on the card.
 */
class RecentCardDataController(private val maxItems: Int) {

    companion object {
        private const val TAG = "RecentCardDataController"
    }

    suspend fun loadData(
        recentCard: RecentCard,
        previewItems: List<*>?
    ): Pair<Boolean, JSONObject> = suspendCancellableCoroutine { continuation ->
        val previewItem = findPreviewItem(
            recentCard.type,
            recentCard.name,
            previewItems.orEmpty().filterIsInstance<RecentPreviewItem>()
        )
        // Worked example: with maxItems 4 the loader is asked for 5; if 5 come back, showMore is
        // true and only the first 4 become items.
        val loader = CategoryRecentLoader(previewItem.type, maxItems + 1, recentCard.name)
        loader.load(object : LoadCallback {
            // An empty load resumes with true and the header-only object.
            override fun onEmpty() {
                val jsonObject = convertEmptyResultToJsonObject(recentCard, previewItems)
                continuation.resume(Pair(true, jsonObject))
            }

            override fun onSuccess(recentItems: MutableList<FileItem2>) {
                // A success with an empty list is handled like onEmpty, and that same emptiness is
                // the Boolean returned.
                val jsonObject = if (recentItems.isEmpty()) {
                    convertEmptyResultToJsonObject(recentCard, previewItems)
                } else {
                    convertResultToJsonObject(recentCard, previewItems, recentItems)
                }
                // The JSON is built before these checks, so a cancelled or inactive continuation
                // just drops it; resume runs only while the continuation is active.
                if (continuation.isCancelled) {
                    return
                }
                if (!continuation.isActive) {
                    LogUtils.debugWithTag(TAG, "loadData -> loadSuccess but not isActive.")
                    return
                }
                continuation.resume(Pair(recentItems.isEmpty(), jsonObject))
            }

        })
    }

    private fun convertResultToJsonObject(
        recentCard: RecentCard,
        previewItems: List<*>?,
        recentItems: MutableList<FileItem2>
    ): JSONObject {
        // True only when the loader returned more than maxItems, which the maxItems + 1 request in
        // loadData makes possible.
        val showMore = recentItems.size > maxItems
        val previewItem = findPreviewItem(
            recentCard.type,
            recentCard.name,
            previewItems.orEmpty().filterIsInstance<RecentPreviewItem>()
        )
        // Preview type 1003 makes the source name the recent-file title string; other types use
        // the preview item's name.
        val isRecent = previewItem.type == 1003
        val cardTitle =
            MyApplication.appContext.getString(R.string.label_add_recent_file_title)

        val sourceAppName = if (isRecent) {
            MyApplication.appContext.getString(R.string.label_add_recent_file_title)
        } else {
            previewItem.name
        }
        // Types missing from CardTypeHelper.actionUris() fall back to the fixed default action
        // URI.
        val actionUri = CardTypeHelper.actionUris()[previewItem.type]
            ?: "nativeapp://oplus.intent.action.filemanager.SUPER_APP"
        val items = convertResultToItems(recentItems)

        // The title alignment key follows the default locale's layout direction, not any view's
        // direction.
        val isRTL =
            TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
        val titleJustifyType = if (isRTL) "title_rtl_justify" else "title_ltr_justify"

        val jsonObject = JSONObject().apply {
            put("isRecent", isRecent)
            put("icon", "@drawable/ic_recent_icon")
            put("cardTitle", cardTitle)
            put("actionUri", actionUri)
            put("cardType", previewItem.type)
            put("sourceAppName", sourceAppName)
            // Items are serialized with Gson and parsed back into a JSONArray, so they nest as
            // structured JSON and not as one quoted string.
            put("items", JSONArray(Gson().toJson(items)))
            put("showMore", showMore)
            put("moreIcon", "@drawable/ic_more")
            put("moreText", MyApplication.appContext.getString(R.string.label_card_more))
            put("titleJustifyType", titleJustifyType)
        }
        LogUtils.debugWithTag(TAG, "convertResultToJsonObject -> jsonObject = $jsonObject")
        return jsonObject
    }

    /**
     * Same header fields as convertResultToJsonObject, without the items, showMore, moreIcon,
     * moreText and titleJustifyType keys.
     */
    private fun convertEmptyResultToJsonObject(
        recentCard: RecentCard,
        previewItems: List<*>?
    ): JSONObject {
        val previewItem = findPreviewItem(
            recentCard.type,
            recentCard.name,
            previewItems.orEmpty().filterIsInstance<RecentPreviewItem>()
        )
        val isRecent = previewItem.type == 1003
        val cardTitle =
            MyApplication.appContext.getString(R.string.label_add_recent_file_title)

        val sourceAppName = if (isRecent) {
            MyApplication.appContext.getString(R.string.label_add_recent_file_title)
        } else {
            previewItem.name
        }
        val actionUri = CardTypeHelper.actionUris()[previewItem.type]
            ?: "nativeapp://oplus.intent.action.filemanager.SUPER_APP"
        val jsonObject = JSONObject().apply {
            put("icon", "@drawable/ic_recent_icon")
            put("isRecent", isRecent)
            put("cardTitle", cardTitle)
            put("actionUri", actionUri)
            put("cardType", previewItem.type)
            put("sourceAppName", sourceAppName)
        }
        LogUtils.debugWithTag(TAG, "convertEmptyResultToJsonObject -> jsonObject = $jsonObject")
        return jsonObject
    }

    /**
     * Truncates the input to maxItems, converts each file, then pads with placeholders so the list
     * always holds maxItems entries. For example, 2 files with maxItems 4 give 2 real items and 2
     * placeholders.
     */
    private fun convertResultToItems(recentItems: List<FileItem2>): MutableList<RecentCardItemData> {
        val filterItems =
            if (recentItems.size > maxItems) recentItems.subList(0, maxItems) else recentItems
        val items = mutableListOf<RecentCardItemData>()
        filterItems.forEach {
            val dateText =
                CommonUtils.formatDateTimeShort(MyApplication.getAppContext(), it.dateModified * 1000)
            val img: String?
            val imgType: String
            // For types that support thumbnails, the cached thumbnail is created if absent and
            // used only if it then exists with non-zero length; otherwise the type icon is used.
            // Other types always get an icon chosen from the path's file category.
            if (ThumbnailPaths.supportsThumbnail(it.fileType)) {
                val path = it.path
                if (path != null) {
                    // The cache path is derived from the path, dateModified and size.
                    val thumbnailPath = ThumbnailPaths.getThumbnailPath(
                        path,
                        it.dateModified,
                        it.size
                    )
                    val thumbnail = File(thumbnailPath)
                    // exists() is checked again after generate, because the thumbnail is used only
                    // if a non-empty file is really there.
                    if (!thumbnail.exists()) {
                        CardWidgetThumbnailGenerator.generate(
                            it.fileType, path, it.dateModified, it.size
                        )
                    }
                    if (thumbnail.exists() && thumbnail.length() > 0L) {
                        // resolve gets the thumbnail file and the three package names listed, and
                        // its result is stored as a string.
                        img = ThumbnailResolver.resolve(
                            MyApplication.getAppContext(), thumbnail, arrayOf(
                                "com.coloros.assistantscreen",
                                "com.android.launcher",
                                "com.oppo.launcher"
                            )
                        ).toString()
                        // File type 64 is labelled as an icon even when a thumbnail file was
                        // found.
                        imgType =
                            if (it.fileType == 64) "image_type_icon" else "image_type_thumbnail"
                        LogUtils.debugWithTag(TAG, "convertResult -> img = $img")
                    } else {
                        img = IconResolver.iconFor(it.fileType)
                        imgType = "image_type_icon"
                    }
                } else {
                    // A thumbnail-capable item with no path gets no image, which becomes an empty
                    // string in the item.
                    img = null
                    imgType = "image_type_icon"
                }
            } else {
                val fileType =
                    FileTypeHelper.categoryOf(it.path ?: "").let { fType ->
                        if (fType == 128) FileTypeHelper
                            .categoryOf(it.path ?: "") else fType
                    }
                img = IconResolver.iconFor(fileType)
                imgType = "image_type_icon"
            }
            // Splits the display name two characters before the extension dot. For "report.pdf",
            // indexOfExtension gives 6, so fileName is "repo" and fileExt is "rt.pdf". A name with
            // no extension, or with its dot at index 2 or lower, keeps the whole name and an empty
            // suffix.
            var name = it.displayName ?: ""
            var suffix = ""
            val lastDot = FilenameUtils.indexOfExtension(it.displayName)
            if (lastDot != -1 && lastDot > 2) {
                name = it.displayName?.substring(0, lastDot - 2) ?: ""
                suffix = it.displayName?.substring(lastDot - 2) ?: ""
            }
            // title keeps the full display name; the non-null assertions throw if displayName or
            // the formatted date is null.
            val item = RecentCardItemData(
                title = it.displayName!!,
                date = dateText!!,
                img = img ?: "",
                filePath = it.path ?: "",
                fileName = name,
                fileExt = suffix,
                imageType = imgType,
                hasData = true
            )
            LogUtils.debugWithTag(TAG, "convertResult -> item = $item")
            items.add(item)
        }
        // Placeholders have hasData = false and an empty string in every text field.
        if (items.size < maxItems) {
            val size = maxItems - items.size
            for (i in 0 until size) {
                items.add(
                    RecentCardItemData(
                        title = "",
                        date = "",
                        img = "",
                        filePath = "",
                        fileName = "",
                        fileExt = "",
                        imageType = "",
                        hasData = false
                    )
                )
            }
        }
        return items
    }

}
