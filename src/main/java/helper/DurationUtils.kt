package helper

import app.model2.ShareItemInfo

/** Whether a card item shows a play length: audio and video files that have one. */
object DurationUtils {
    @JvmStatic
    fun hasDuration(item: ShareItemInfo): Boolean =
        (item.status == 8 || item.status == 16) && item.endTime > 0L
}
