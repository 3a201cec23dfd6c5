/*
 * Moves text between a file descriptor and a String as UTF-8. getContentFromFile reads in
 * 1024-byte chunks and returns the decoded text, or null on any failure. saveToFile encodes the
 * string and writes it with a single call. Each method logs its errors and closes its own stream
 * in finally.
 */
package com.oplus.filemanager.backuprestore

import com.velvatra.common.utils.FileManagerLog
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

object BRUtils {
    private const val TAG = "BRUtils"
    @JvmStatic
    fun getContentFromFile(part: FileDescriptor?): String? {
        // Declared outside try so that finally can close whichever stream was opened before a
        // failure.
        var fis: FileInputStream? = null
        var baos: ByteArrayOutputStream? = null
        return try {
            fis= FileInputStream(part)
            baos= ByteArrayOutputStream()
            val buffer = ByteArray(BYTE_SIZE)
            var len = fis.read(buffer, 0, BYTE_SIZE)
            while (len != -1) {
                baos.write(buffer, 0, len)
                len = fis.read(buffer, 0, BYTE_SIZE)
            }
            // Decoding only after all chunks are collected keeps intact a multi-byte character
            // that was split across two reads.
            baos.toString("utf-8")
        } catch (e: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "getContentFromFile failed.", e)
            null
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "getContentFromFile failed.", e)
            }
            try {
                baos?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "getContentFromFile failed.", e)
            }
        }
    }

    @JvmStatic
    fun saveToFile(fd: FileDescriptor?, content: String) {
        val uploadBytes = content.toByteArray(Charset.forName("UTF-8"))
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(fd)
            fos.write(uploadBytes, 0, uploadBytes.size)
            fos.flush()
        } catch (e: IOException) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "saveToFile failed.", e)
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "saveToFile failed.", e)
            }
        }
    }

    /**
     * Chunk size in bytes for each read.
     */
    private const val BYTE_SIZE = 1024
}
