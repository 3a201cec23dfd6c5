package bribeza

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

/**
 * Compresses the file service's JSON replies.
 */
object GzipUtils {
    /** The UTF-8 bytes of [text], gzipped; null if compressing fails. */
    @JvmStatic
    fun gzip(text: String): ByteArray? {
        return try {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            out.toByteArray()
        } catch (e: IOException) {
            null
        }
    }
}
