/*
 * Keeps drawables in a process-wide map keyed by the three ids, so repeated requests return the
 * same Drawable instance. Entries stay until clearCache empties the whole map.
 */
package detail

import android.content.Context
import android.graphics.drawable.Drawable
import com.velvatra.common.utils.BitmapUtils

object DrawableCache {
    private val drawableCache: LinkedHashMap<String?, Drawable?> = LinkedHashMap<String?, Drawable?>()

    fun getCachedDrawable(context: Context, bitmapId: Int, imageSizeId: Int, imageTargetId: Int): Drawable {
        // 创建缓存键
        val cacheKey = "$bitmapId-$imageSizeId-$imageTargetId"

        // 如果缓存不存在，则创建Drawable并缓存
        var drawable: Drawable? = drawableCache.get(cacheKey)
        if (drawable == null) {
            // imageSizeId is passed as both width and height. imageTargetId only takes part in the
            // cache key.
            drawable = BitmapUtils.loadScaledDrawable(
                context, bitmapId,
                imageSizeId, imageSizeId
            )
            drawableCache.put(cacheKey, drawable)
        }

        return drawable!!
    }

    fun clearCache() {
        drawableCache.clear()
    }
}
