/*
 * Repoints existing launcher shortcuts when a file's MediaStore id has changed. The caller passes
 * a HashMap from old id to new id under KEY_URI_PAIR_LIST. processData looks up the file for each
 * new id, finds the shortcut registered for the old id, and rebuilds that shortcut under its
 * existing id. All rebuilt shortcuts are then pushed in one update and reported in one statistics
 * event. The CRUD methods do nothing.
 */
package com.oplus.filemanager.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ShortcutInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ShortCutUtils

/**
 *@Desc 通过 call 更新快捷方式
 */
class ShortCutProvider : ContentProvider() {


    override fun onCreate(): Boolean {
        return true
    }

    /**
     * Other method names are ignored, and even the update method then falls through to the default
     * call, so the caller always gets that default result.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method == METHOD_UPDATE_SHORT_CUT) {
            processData(extras)
        }
        return super.call(method, arg, extras)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    private fun processData(bundle: Bundle?) {
        // From Android 13 the typed getSerializable is used; earlier versions cast the value. A
        // missing bundle, key or non-HashMap value gives null, and nothing is updated.
        val map: HashMap<*, *>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle?.getSerializable(
                KEY_URI_PAIR_LIST,
                HashMap::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            bundle?.getSerializable(KEY_URI_PAIR_LIST) as? HashMap<*, *>
        }
        val shortCutList = ArrayList<ShortcutInfo>()
        val idList = ArrayList<String>()
        if (map != null) {
            val iterator = map.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val oldId = entry.key
                val newId = entry.value
                // Entries whose key or value is not a Long are skipped. Example: {12L to 34L}
                // reads the file at MediaStore id 34 and rebuilds the shortcut stored for file 12
                // with its old shortcut id.
                if (oldId is Long && newId is Long) {
                    val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), newId)
                    val fileItem = UriHelper.queryFileInfo(context, uri)
                    if (fileItem != null) {
                        val shortcutId = ShortCutUtils.findShortcutIdByFileId(context, oldId)
                        // An entry is dropped when the new id has no file, or when no shortcut
                        // exists for the old id.
                        if (context != null && !shortcutId.isNullOrEmpty()) {
                            shortCutList.add(ShortCutUtils.createShortcutInfoWithId(context!!, fileItem, shortcutId))
                            // The report lists the new file ids.
                            idList.add(fileItem.dbId.toString())
                        }
                    }
                }
            }
        }
        // The update and the report run only if at least one shortcut was rebuilt; the ids are
        // joined with ";", for example "34;56".
        if (shortCutList.isNotEmpty()) {
            context?.let { ShortCutUtils.updateShortcuts(it, shortCutList) }
            OptimizeStatisticsUtil.reportShortcutEvent(1,
                idList.joinToString(";"), null)
        }
    }

    companion object {
        private const val METHOD_UPDATE_SHORT_CUT = "update_short_cut"
        const val KEY_URI_PAIR_LIST = "key_uri_pair_list"
    }
}
