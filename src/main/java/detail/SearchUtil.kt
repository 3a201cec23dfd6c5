/*
 * Groups search helpers: a per-type identity value for list items, two checks for distributed
 * search support (one reading local package meta-data, one asking DfmManager about the peer), and
 * an in-place sort for label lists.
 */
package detail

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import app.filelist.FileItem2
import app.filelist.HighLightFileItem
import app.filelist.CursorFileItem
import app.filelist.RemoteFileBean
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.dfm.DfmManager
import java.util.Collections
import java.util.Locale

object SearchUtil {

    /**
     * The first matching branch wins, so a type that also matches an earlier branch never reaches
     * a later one. With useId true, folder and group items yield null. With useId false, they
     * yield getItemId() or the object's hashCode().
     */
    fun getItemHashCode(item: FileItem2, useId: Boolean = true): Int? {
        return when (item) {
            is CursorFileItem -> item.id
            is LabelFileBean -> item.label.name.hashCode()
            is HighLightFileItem -> item.getFileName().hashCode()
            is RemoteFileBean -> item.path?.lowercase(Locale.getDefault())?.hashCode()
            is FolderItem -> {
                if (useId) {
                    null
                } else {
                    item.getItemId()
                }
            }

            is GroupFileBean -> {
                if (useId) {
                    null
                } else {
                    item.hashCode()
                }
            }

            else -> {
                // Paths are lowercased with the default locale, so paths that differ only in
                // letter case give the same value. A null path gives null.
                item.path?.lowercase(Locale.getDefault())?.hashCode()
            }
        }
    }


    fun checkDFMSupportDmp(context: Context): Boolean {
        var isSupport = false
        // Any Throwable, including the NameNotFoundException that getPackageInfo throws when the
        // package is not installed, is logged and the result stays false.
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.i("Util", "checkDFMSupportDmp packageManager is null, return false")
                return false
            }
            val applicationInfo =
                packageManager.getPackageInfo("com.oplus.dfs", PackageManager.GET_META_DATA)?.applicationInfo
            if (applicationInfo != null) {
                val metaData = applicationInfo.metaData
                if (metaData != null) {
                    // Support is reported only when the meta-data flag is present and true. A
                    // missing key reads as false.
                    if (metaData.getBoolean("com.oplus.filemanager.support_dmp_search", false)) {
                        isSupport = true
                    }
                    Log.i("Util", "checkDFMSupportDmp ")
                }
            }
        } catch (e: Throwable) {
            Log.e("Util", "checkDFMSupportDmp error", e)
        }
        return isSupport
    }

    /**
     * Asks DfmManager whether the connected peer supports the feature and logs the result before
     * returning it unchanged.
     */
    fun checkPeerDFMSupportDmp(): Boolean {
        val dmp = DfmManager.isPeerSupportDmp()
        Log.i("Util", "checkPeerDFMSupportDmp $dmp")
        return dmp
    }

    /**
     * Pinned labels come first, most recent pin time first; the rest follow by last use time,
     * newest first. Collections.sort is stable, so items with equal times keep their list order.
     */
    fun sortFiles(labelFiles: MutableList<LabelFileBean>) {
        // 排序规则：置顶的在前面（按置顶时间排序），剩余的按修改时间排序，较新的在前面
        Collections.sort(labelFiles) { v1: LabelFileBean, v2: LabelFileBean ->
            var diff: Long
            if (v1.isPinned && v2.isPinned) {
                diff = (v2.label.pinTimestamp - v1.label.pinTimestamp)
            } else if (v1.isPinned) {
                return@sort -1
            } else if (v2.isPinned) {
                return@sort 1
            } else {
                diff = (v2.label.lastUsedTime - v1.label.lastUsedTime)
            }
            // compareTo turns the Long difference into a value of -1, 0 or 1. For example, pin
            // times 100 and 300 give a diff of 200, so v1 sorts after v2.
            diff.compareTo(0L)
        }
    }

}
