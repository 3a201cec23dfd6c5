/*
 * Checks FileTypeHelper's type lookup by name, its category tests and its MIME mappings, and that
 * FileInfo takes its fileType from the extension in its path.
 */
package com.velvatra.common.helper

import android.app.Application
import com.velvatra.common.utils.FileInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileTypeHelperTest {
    @Test
    fun fileInfoTakesItsTypeFromTheNameCaseAndFolderDotsIgnored() {
        val pdf = FileInfo("/sdcard/Docs/Report.PDF", 0, "Report.PDF", null, "PDF", 10, 1L)
        assertEquals(FileTypeHelper.PDF, pdf.fileType)
        // The name argument "a" has no extension, so IMAGE here comes from the path's mixed-case
        // ".JPeG".
        assertEquals(FileTypeHelper.IMAGE, FileInfo("/sdcard/DCIM/a.JPeG", 0, "a", null, null, 1, 1L).fileType)
        // A dot in a folder name is no extension.
        assertEquals(FileTypeHelper.UNKNOWN, FileInfo("/sdcard/my.folder/README", 0, "README", null, null, 1, 1L).fileType)
        // An extension that the table lacks gives UNKNOWN.
        assertEquals(FileTypeHelper.UNKNOWN, FileInfo("/sdcard/x.unknownext", 0, "x", null, null, 1, 1L).fileType)
        // A bare extension, as several callers pass, is looked up as such.
        assertEquals(FileTypeHelper.APK, FileTypeHelper.getFileType("apk"))
    }

    @Test
    fun categoriesSeparateOfficeDocumentsOtherTextMediaAndArchives() {
        val docx = FileTypeHelper.getFileType("a.docx")
        // A .docx counts both as an office document and as a document type.
        assertTrue(FileTypeHelper.isOfficeDocument(docx) && FileTypeHelper.isDocType(docx))
        val pdf = FileTypeHelper.getFileType("a.pdf")
        assertTrue(FileTypeHelper.isDocType(pdf))
        assertFalse(FileTypeHelper.isOfficeDocument(pdf))
        val epub = FileTypeHelper.getFileType("a.epub")
        assertTrue(FileTypeHelper.isOtherDocType(epub))
        // An .epub is an other-document type but not a document type, so these two checks do not
        // overlap for it.
        assertFalse(FileTypeHelper.isDocType(epub))
        // isMediaFile takes a path and covers audio and video alike.
        assertTrue(FileTypeHelper.isMediaFile("/m/song.flac") && FileTypeHelper.isMediaFile("/m/clip.mkv"))
        assertFalse(FileTypeHelper.isMediaFile("/m/notes.txt"))
        // A double extension ending in .gz still counts as compressed.
        assertTrue(FileTypeHelper.isCompressedFile("backup.tar.gz"))
        assertTrue(FileTypeHelper.isApk("/d/app.APK"))
    }

    @Test
    fun mimeTypeByNameFallsBackToTheTypeTable() {
        // getMimeType works from the file name alone.
        assertEquals("application/ofd", FileTypeHelper.getMimeType("invoice.ofd"))
        // Two steps: from name to type constant, then from type constant to MIME type.
        assertEquals("text/calendar", FileTypeHelper.getMimeTypeByType(FileTypeHelper.getFileType("a.vcs")))
        assertTrue(FileTypeHelper.isDocumentType("application/pdf"))
        // UNKNOWN has no MIME type and gives null.
        assertEquals(null, FileTypeHelper.getMimeTypeByType(FileTypeHelper.UNKNOWN))
    }
}
