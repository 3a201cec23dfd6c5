/*
 * Looks up one removable app by package name in the provider at EvsaTixEndpoints.getContentUri().
 * It scans the rows of an unfiltered query and returns the first matching row as an EvsaTixInfo,
 * or null.
 */
package evsatix

import android.content.Context
import com.velvatra.common.utils.FileManagerLog

/**
 * 通过ContentProvider查询可移除应用信息
 *
 * Param: context 上下文
 */
class ProviderController(private val context: Context) {

    /**
     * 查询可移除应用信息
     *
     * @param packageName pkg
     * @return EvsaTixInfo
     */
    fun queryAppInfo(packageName: String): EvsaTixInfo? {
        FileManagerLog.debugWithTag(
            "EvsaTixProviderController",
            "queryAppInfo -> packageName = $packageName"
        )

        // No selection is sent, so matching happens here by walking the cursor; use closes the
        // cursor on every exit, including the early return.
        context.contentResolver.query(
            EvsaTixEndpoints.getContentUri(),
            null,
            null,
            null
        )?.use { cursor ->
            val packageNameIdx = cursor.getColumnIndexOrThrow("package_name")
            val labelIdx = cursor.getColumnIndexOrThrow("label")
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, rather
            // than returning -1.
            val iconIdx = cursor.getColumnIndexOrThrow("icon")
            while (cursor.moveToNext()) {
                val pkgName = if (cursor.isNull(packageNameIdx)) null else cursor.getString(packageNameIdx)
                if (pkgName == packageName) {
                    val info = EvsaTixInfo(packageName).apply {
                        label = cursor.getString(labelIdx)
                        // A null icon column leaves icon null; otherwise the blob is stored as
                        // returned.
                        icon = if (cursor.isNull(iconIdx)) null else cursor.getBlob(iconIdx)
                    }
                    return info
                }
            }
        }

        // Reached when the query returns null or no row matches.
        return null
    }

    companion object
}
