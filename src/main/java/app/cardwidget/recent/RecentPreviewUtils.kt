/*
 * Chooses which RecentPreviewItem a recent card shows, based on its stored type and name. It scans
 * the given list in order and uses only the first match.
 */
package app.cardwidget.recent

import com.velvatra.common.StringRes
import com.velvatra.common.utils.ResourceUtils
import com.oplus.filemanager.cardwidget.recent.data.RecentPreviewItem

/**
 * 查找与类型匹配的预览项，类型为512时按名称是否为qq区分，找不到时返回添加文件的占位项
 */
fun findPreviewItem(
    type: Int,
    name: String,
    items: List<RecentPreviewItem>
): RecentPreviewItem {
    // For type 512, the name splits candidates into two groups: name "QQ" matches only a 512 item
    // named qq in any case, and any other name matches only a 512 item not named qq.
    val target = if (type == 512) {
        if (name.equals("qq", ignoreCase = true)) {
            items.firstOrNull {
                type == it.type && it.name.equals("qq", ignoreCase = true)
            }
        } else {
            items.firstOrNull {
                type == it.type && !it.name.equals("qq", ignoreCase = true)
            }
        }
    } else {
        items.firstOrNull {
            type == it.type
        }
    }
    // When nothing matches, a new fallback item is built on each call.
    return target ?: RecentPreviewItem(
        1003,
        ResourceUtils.getString2(StringRes.label_add_recent_file_title)
    )
}
