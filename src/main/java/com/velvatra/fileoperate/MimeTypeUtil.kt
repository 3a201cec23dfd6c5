/*
 * Detects a file's MIME type with Apache Tika and then renames a few types to fixed names.
 * detectMimeType feeds the file's bytes and its name to an AutoDetectParser and reads the
 * Content-Type metadata. Any failure is logged and leaves an empty string, which mapMimeType turns
 * into null.
 */
package com.velvatra.fileoperate

import com.velvatra.common.utils.FileManagerLog
import java.io.File
import java.io.FileInputStream
import java.util.HashMap
import org.apache.tika.metadata.Metadata
import org.apache.tika.mime.MediaType
import org.apache.tika.parser.AutoDetectParser
import org.apache.tika.parser.ParseContext
import org.apache.tika.parser.Parser
import org.xml.sax.helpers.DefaultHandler

object MimeTypeUtil {
    private const val TAG = "MimeTypeUtil"

    @JvmStatic
    fun detectMimeType(file: File): String? {
        var fis: FileInputStream? = null
        var mediaType = ""

        try {
            val parser = AutoDetectParser()
            // With an empty parser map nothing is extracted from the content; only the detected
            // type ends up in the metadata.
            val customParsers: MutableMap<MediaType, Parser> = HashMap<MediaType, Parser>()
            parser.setParsers(customParsers)

            val metadata = Metadata()
            // The file name lets detection use the extension as well as the content bytes.
            metadata.add("resourceName", file.name)

            val stream = FileInputStream(file)
            fis = stream

            val contentHandler: DefaultHandler = DefaultHandler()
            val parseContext = ParseContext()

            parser.parse(
                stream, contentHandler, metadata,
                parseContext
            )

            mediaType = metadata.get("Content-Type")
        } catch (e: Throwable) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "Exception: " + e.message, e)
        } finally {
            // The stream is closed whether parsing succeeded or threw; fis stays null if opening
            // the file failed.
            fis?.close()
        }

        return mapMimeType(mediaType)
    }

    @JvmStatic
    fun mapMimeType(mimeType: String?): String? {
        // Null or empty input yields null, including the empty string left behind when detection
        // failed.
        if (mimeType == null || mimeType.isEmpty()) {
            return null
        }

        // Several types collapse into two names: image/x-dwg, image/x-dxf and image/vnd.dxf become
        // application/acad, and application/x-freemind becomes application/xmind. Any other type
        // passes through unchanged.
        val resultType = when (mimeType) {
            "application/x-xmind" -> "application/xmind"
            "application/x-freemind" -> "application/xmind"
            "application/x-autocad" -> "application/acad"
            "image/x-dwg" -> "application/acad"
            "image/x-dxf" -> "application/acad"
            "image/vnd.dxf" -> "application/acad"
            else -> mimeType
        }
        FileManagerLog.debugWithTag(TAG, "mapMimeType mimeType:$mimeType resultType:$resultType")
        return resultType
    }
}
