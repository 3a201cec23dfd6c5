/*
 * Builds the CardOptions for a share card from a ShareCardUiParams. Image and video files get an
 * IMAGE card that has only a title, the detail text and buttons. Other files get a DEFAULT card
 * that also carries a two-line content block and, for documents only, a thumbnail. The detail line
 * joins a size or item count with a short date. Reads from app data or from the file can throw
 * IOException, which reaches the caller.
 */
package share

import android.net.Uri
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.oplus.interconnect.share.sdk.data.Alignment
import com.oplus.interconnect.share.sdk.data.ButtonOptions
import com.oplus.interconnect.share.sdk.data.CardContent
import com.oplus.interconnect.share.sdk.data.CardOptions
import com.oplus.interconnect.share.sdk.data.CardType
import com.oplus.interconnect.share.sdk.data.LineType
import com.oplus.interconnect.share.sdk.data.TextLine
import com.oplus.interconnect.share.sdk.data.Thumbnail
import com.oplus.interconnect.share.sdk.data.ThumbnailContent
import com.oplus.interconnect.share.sdk.data.ThumbnailTemplate
import file.helper.FileHelper
import java.io.File
import java.io.IOException

object ShareCardOptionsFactory {
    private const val TAG = "ShareCardOptionsFactory"

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes; files larger than this are referenced by URI instead of
     * being read into memory.
     */
    private const val MAX_THUMBNAIL_SIZE = 1 * 1024 * 1024
    /**
     * This is formatted only once, on first use, and appears only in the debug log.
     */
    private val maxThumbnailSize by lazy {
        AppState.formatFileSize(MAX_THUMBNAIL_SIZE.toLong())
    }

    @Throws(IOException::class)
    fun createCardOptions(uiParams: ShareCardUiParams): CardOptions {
        // The card content is built before the image check, so readAppDataBytes runs and can throw
        // even for image cards that discard it.
        val buttonOptions = createButtonOptions()
        val detail =
            formatDetail(uiParams.count, uiParams.size, uiParams.time)
        val cardContent = createCardContent(detail)
        if (isImageType(uiParams.localType)) {
            return CardOptions(
                CardType.IMAGE, uiParams.fileName, Alignment.LEFT, detail,
                buttonOptions, null, null, null
            )
        }
        val thumbnailContent = createThumbnailContent(uiParams.localType, uiParams.thumbnailPath)
        return CardOptions(
            CardType.DEFAULT, uiParams.fileName, Alignment.LEFT, detail,
            buttonOptions, cardContent, thumbnailContent, null
        )
    }

    private fun createButtonOptions(): ButtonOptions {
        val buttonEvents = mutableMapOf<String, String>()
        val context = MyApplication.getAppContext()
        // The keys name the accept and decline events, and the values are the localized labels
        // shown on the buttons.
        buttonEvents["received_positive"] =
            context.getString(StringRes.receive)
        buttonEvents["received_negative"] =
            context.getString(StringRes.disagree)
        return ButtonOptions(buttonEvents)
    }

    @Throws(IOException::class)
    private fun createCardContent(detail: String): CardContent {
        // The content has two lines: the detail text, then a bottom line that carries the app name
        // and an image read from app data.
        val textLine = TextLine(
            LineType.TEXT_LINE_TYPE, detail, null, Alignment.LEFT
        )
        val bottomText = MyApplication.getAppContext().getString(StringRes.app_name)
        val bytes = FileHelper.readAppDataBytes()
        val thumbnail = Thumbnail(bytes, null, ThumbnailTemplate.THUMBNAIL_FULL_IMG)
        val bottomLine = TextLine(
            LineType.BOTTOM_LINE_TYPE, bottomText, thumbnail, Alignment.LEFT
        )
        return CardContent(listOf(textLine, bottomLine))
    }

    private fun formatDetail(
        count: Int,
        size: Long,
        time: Long,
    ): String {
        val context = MyApplication.getAppContext()
        val formatted = AppState.formatDateTimeShort(context, time)
        // A single file shows its formatted byte size. Any other count uses the plural resource;
        // for example, count 3 passes 3 both to pick the plural form and to fill it.
        val cardCount = if (count == 1) {
            AppState.formatFileSize(size)
        } else {
            context.resources.getQuantityString(
                StringResIds.text_x_items, count, count
            )
        }
        return AppState.formatLabel(
            cardCount,
            formatted
        )
    }

    @Throws(IOException::class)
    private fun createThumbnailContent(localType: Int, path: String): ThumbnailContent? {
        // Returns null when the path is empty or the type is not a document. The caller then
        // builds a card without a thumbnail.
        if (path.isEmpty()) {
            FileManagerLog.warnWithTag(TAG, "createThumbnailContent path is empty")
            return null
        }
        if (!FileTypeHelper.isDocument(localType)) {
            FileManagerLog.warnWithTag(TAG, "createThumbnailContent only support doc thumbnail")
            return null
        }
        val file = File(path)
        // File.length() returns 0 for a missing file, so a missing path reaches the byte-read
        // branch.
        val length: Long = file.length()

        FileManagerLog.debugWithTag(
            TAG, "createThumbnailContent $path " +
                    "size:${AppState.formatFileSize(length)} " +
                    ",max thumbnail size:$maxThumbnailSize"
        )
        val thumbnail: Thumbnail
        // For example, a 2,000,000-byte file is over 1,048,576 and is sent as a URI. A
        // 500,000-byte file is read fully and sent as bytes.
        if (length > MAX_THUMBNAIL_SIZE) {
            val uri = FileHelper.getPathUri(path, 4)
            thumbnail = Thumbnail(null, Uri.parse(uri), ThumbnailTemplate.THUMBNAIL_SQUARE_CENTER_IMG)
            return ThumbnailContent(listOf(thumbnail))
        }

        val bytes = FileHelper.readFileBytes(file)
        thumbnail = Thumbnail(bytes, null, ThumbnailTemplate.THUMBNAIL_SQUARE_CENTER_IMG)
        return ThumbnailContent(listOf(thumbnail))
    }

    private fun isImageType(localType: Int): Boolean {
        // Video counts here as well, so video files also get the IMAGE card type.
        return FileTypeHelper.isImage(localType) || FileTypeHelper.isVideo(localType)
    }
}
