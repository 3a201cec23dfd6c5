/*
 * Groups constants for recognising archives by file extension or by a signature prefix, plus
 * lazily built download paths.
 */
package storage2

import android.os.Environment
import android.util.ArrayMap
import java.io.File

object StoragePaths {

    val archiveExtensions: ArrayList<String> = arrayListOf(".rar", ".zip", ".jar", ".7z")

    const val rarSignature = "526172"
    const val zipSignature = "504b3"
    const val thirdSignature = "757374"
    /**
     * Maps each signature string to an Int type code; lookups need the exact key string.
     */
    val signatureTypes: ArrayMap<String, Int> = ArrayMap<String, Int>().apply {
        put(rarSignature, 4)
        put(zipSignature, 1)
        put(thirdSignature, 3)
    }

    val downloadDirs = arrayOf("Download/OWork/")

    val downloadRoot: String by lazy { Environment.getExternalStorageDirectory().absolutePath }

    /**
     * Reading this also forces downloadRoot, so both resolve on first access.
     */
    val remotePcDir: String by lazy { downloadRoot + File.separator + "Download" + File.separator + "Remote PC Control" }
}
