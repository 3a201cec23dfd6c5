package com.ixlalor.filemanager

import android.app.usage.StorageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.storage.IStorageManager
import android.os.storage.StorageManager
import android.os.storage.VolumeInfo
import android.provider.DocumentsContract.Root
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

/**
 * The storage roots provider of the device: one primary root, the external storage directory, and
 * a root for each volume in [volumes] (its title and folder), as a card or USB drive plugged in.
 */
class PrimaryRootProvider : ContentProvider() {
    companion object {
        val volumes = LinkedHashMap<String, File>()

        /**
         * The device's storage service knows the emulated volume that holds the external storage,
         * and its stats service gives that volume's size; Robolectric's know no volume. Gives them
         * the volume, [freeBytes] free of [totalBytes] (by default the primary root's row).
         */
        fun registerVolume(context: Context, freeBytes: Long = 1L shl 30, totalBytes: Long = 1L shl 32) {
            val storage = context.getSystemService(StorageManager::class.java)
            val service = ReflectionHelpers.getField<IStorageManager>(storage, "mStorageManager")
            val emulated = VolumeInfo("emulated;0", VolumeInfo.TYPE_EMULATED, null, null)
                .apply { path = Environment.getExternalStorageDirectory().canonicalPath }
            ReflectionHelpers.setField(storage, "mStorageManager", Proxy.newProxyInstance(
                IStorageManager::class.java.classLoader, arrayOf(IStorageManager::class.java)) { _, method, args ->
                if (method.name == "getVolumes") arrayOf(emulated) else method.invoke(service, *(args ?: emptyArray()))
            })
            shadowOf(context.getSystemService(StorageStatsManager::class.java))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, freeBytes, totalBytes)
        }
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE,
            Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_CAPACITY_BYTES, "path")).apply {
            addRow(arrayOf<Any?>("primary", "primary:", "Internal storage", 1L shl 30, 1L shl 32, null))
            volumes.forEach { (title, dir) -> addRow(arrayOf<Any?>(title, "$title:", title, 1L shl 30, 1L shl 32, dir.path)) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
