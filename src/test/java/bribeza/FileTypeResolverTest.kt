/*
 * Checks that FileTypeResolver turns an extension into a category string. The test expects
 * resolve, getFileType and resolveFileType to agree, and anything unknown to give "other".
 */
package bribeza

import org.junit.Assert.assertEquals
import org.junit.Test

class FileTypeResolverTest {
    @Test
    fun resolvesByExtensionIgnoringCase() {
        // Upper-case JPG still gives image, so the extension is matched without regard to case.
        assertEquals("image", FileTypeResolver.resolve("JPG"))
        assertEquals("video", FileTypeResolver.getFileType("mp4"))
        assertEquals("audio", FileTypeResolver.resolveFileType("flac"))
        assertEquals("doc", FileTypeResolver.resolve("docx"))
        assertEquals("apk", FileTypeResolver.resolve("apk"))
        assertEquals("compress", FileTypeResolver.resolve("7z"))
    }

    @Test
    fun unknownOrMissingExtensionIsOther() {
        assertEquals("other", FileTypeResolver.resolve("xyz"))
        assertEquals("other", FileTypeResolver.resolve(""))
        // Unknown, empty and null extensions all give "other"; none of them throws.
        assertEquals("other", FileTypeResolver.resolve(null))
    }
}
