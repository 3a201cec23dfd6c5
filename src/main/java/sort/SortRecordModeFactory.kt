package sort

import android.os.Environment
import java.io.File

/**
 * The preference keys under which each list keeps its sort mode (SortPrefs) and its order flag
 * (the same key plus "_order"). The browser key follows the storage volume of the browsed path, so
 * folders of one volume share a mode.
 */
object SortRecordModeFactory {
    const val SHORTCUT_FOLDER = "shortcut_folder"
    private const val BROWSER = "browser"
    private const val CATEGORY = "category_"
    private const val ALBUM = "album"
    private const val RECYCLE_BIN = "recycle_bin"
    private const val RECENT = "recent_file"
    private const val LABEL = "label"
    private const val LABEL_FILE = "label_file"
    private const val REMOTE_MAC = "remote_mac"
    private const val SUPER = "super_"
    private const val TYPE_LOCAL_DOCS = 3
    private const val TYPE_TENCENT_DOCS = 2052
    private const val TYPE_KINGSOFT_DOCS = 2053

    @Volatile
    private var internalPath: String? = null

    val albumKey: String
        @JvmName("albumKeyValue") get() = ALBUM

    val defaultCategoryKey: String
        @JvmName("defaultCategoryKeyValue") get() = getDefaultCategoryKey()

    @JvmStatic
    fun getCategoryKey(type: Int): String = CATEGORY + type

    @JvmStatic
    fun getDefaultCategoryKey(): String = CATEGORY + "default"

    @JvmStatic
    fun getAlbumKey(): String = ALBUM

    @JvmStatic
    fun getRecycleBinKey(): String = RECYCLE_BIN

    @JvmStatic
    fun getRecentFileKey(): String = RECENT

    @JvmStatic
    fun getLabelKey(): String = LABEL

    @JvmStatic
    fun getLabelFileKey(): String = LABEL_FILE

    @JvmStatic
    fun getRemoteMacKey(): String = REMOTE_MAC

    /**
     * The remote device list keeps its mode under the remote key.
     */
    @JvmStatic
    fun getRecordMode(): String = REMOTE_MAC

    @JvmStatic
    fun getStorageKey(): String = BROWSER

    @JvmStatic
    fun getBrowserKey(): String = BROWSER

    /**
     * Paths on the internal storage use the storage key; a path on another volume
     * (/storage/XXXX-XXXX/...) uses a key of its own volume.
     */
    @JvmStatic
    fun getBrowserKey(path: String?): String {
        if (path.isNullOrEmpty()) {
            return BROWSER
        }
        val internal = internalPath ?: Environment.getExternalStorageDirectory().absolutePath.also {
            internalPath = it
        }
        if (path == internal || path.startsWith(internal + File.separator)) {
            return BROWSER
        }
        val parts = path.split(File.separator).filter { it.isNotEmpty() }
        return if (parts.size >= 2 && parts[0] == "storage") "${BROWSER}_${parts[1]}" else BROWSER
    }

    /**
     * Forgets the cached storage path, for when the volumes change.
     */
    @JvmStatic
    fun resetPaths() {
        internalPath = null
    }

    @JvmStatic
    fun getSuperKey(paths: Array<String>?): String =
        SUPER + (paths?.joinToString(",") { it.lowercase() }?.hashCode() ?: 0)

    fun isCategory3Key(key: String?): Boolean = key == getCategoryKey(TYPE_LOCAL_DOCS)

    fun isCloudFile2052Key(key: String?): Boolean = key == getCategoryKey(TYPE_TENCENT_DOCS)

    fun isCloudKey(key: String?): Boolean = key == getCategoryKey(TYPE_KINGSOFT_DOCS)

    fun isRemoteMacKey(key: String?): Boolean = key == REMOTE_MAC

    /**
     * The mode a list starts with: by time for all lists, using the time each list offers
     * (9 modified, 99 album time, 20 remote time, 10 deletion time in the recycle bin).
     */
    fun getDefaultValue(key: String?): Int = when {
        key == ALBUM -> 99
        key == RECYCLE_BIN -> 10
        isRemoteMacKey(key) -> 20
        else -> 9
    }
}
