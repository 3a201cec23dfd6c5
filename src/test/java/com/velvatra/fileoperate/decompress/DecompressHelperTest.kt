/*
 * Tests extraction of zip, jar, 7z and rar archives into a target folder, plus a zip entry that
 * escapes the target, a missing archive and an empty target path. Most tests go through
 * decompress, which picks the helper from the type FileUtils2.getCompressFileType reports for the
 * archive; the jar test calls JarDecompressHelper directly. Outcomes arrive through a Result
 * listener that records onResult and onFailure. The rar test polls that listener because its
 * helper reports from worker threads. Archives are built in the test with the JDK zip and jar
 * streams, commons-compress SevenZOutputFile, or raw bytes.
 */
package com.velvatra.fileoperate.decompress

import android.app.Application
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.fileoperate.compress.CompressErrorHelper
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DecompressHelperTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** What MainApplication.onCreate does first. */
    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
    }

    private class Result : DecompressHelper.DecompressListener {
        var success: Boolean? = null
        /**
         * success stays null until onResult, and failed is set only by onFailure, so a test can
         * tell a refused archive from one that never reported.
         */
        var failed = false
        override fun onResult(isSuccess: Boolean) {
            success = isSuccess
        }
        override fun onCancel() = Unit
        override fun onFailure() {
            failed = true
        }
        override fun onStart() = Unit
    }

    /**
     * size comes from File.length(), which is 0 for a path that does not exist yet, such as the
     * output folder.
     */
    private fun item(file: File) = FileItem2().apply { path = file.absolutePath; size = file.length() }

    /** Picks the helper the way FileActionDecompress does and extracts the whole archive. */
    private fun decompress(archive: File, out: File): Result {
        val source = item(archive)
        // The !! fails the test if no helper exists for the reported type.
        val helper = CompressErrorHelper.getDecompressHelper(FileUtils2.getCompressFileType(source))!!
        val result = Result()
        helper.decompress(source, item(out), null, null, result)
        return result
    }

    private fun assertExtracted(out: File) {
        assertEquals("alpha", File(out, "a.txt").readText())
        assertEquals("beta", File(out, "dir/b.txt").readText())
    }

    @Test
    fun zipIsExtracted() {
        val zip = tmp.newFile("x.zip")
        ZipOutputStream(FileOutputStream(zip)).use { zos ->
            zos.putNextEntry(ZipEntry("a.txt")); zos.write("alpha".toByteArray()); zos.closeEntry()
            // This zip has an explicit directory entry and the jar has none, so the jar case
            // checks that a parent folder is created for a nested file with no entry of its own.
            zos.putNextEntry(ZipEntry("dir/")); zos.closeEntry()
            zos.putNextEntry(ZipEntry("dir/b.txt")); zos.write("beta".toByteArray()); zos.closeEntry()
        }
        val out = File(tmp.root, "zipout")
        assertEquals(true, decompress(zip, out).success)
        assertExtracted(out)
    }

    @Test
    fun jarIsExtracted() {
        val jar = tmp.newFile("x.jar")
        JarOutputStream(FileOutputStream(jar)).use { jos ->
            jos.putNextEntry(JarEntry("a.txt")); jos.write("alpha".toByteArray()); jos.closeEntry()
            jos.putNextEntry(JarEntry("dir/b.txt")); jos.write("beta".toByteArray()); jos.closeEntry()
        }
        val out = File(tmp.root, "jarout")
        val result = Result()
        JarDecompressHelper().decompress(item(jar), item(out), null, null, result)
        assertEquals(true, result.success)
        assertExtracted(out)
    }

    @Test
    fun sevenZipIsExtracted() {
        val archive = File(tmp.root, "x.7z")
        SevenZOutputFile(archive).use { sz ->
            for ((name, text) in listOf("a.txt" to "alpha", "dir/b.txt" to "beta")) {
                // Each entry is staged from a real file because createArchiveEntry takes a File;
                // replacing the slash turns dir/b.txt into the flat temp name dir_b.txt.
                val src = tmp.newFile(name.replace('/', '_')).apply { writeText(text) }
                sz.putArchiveEntry(sz.createArchiveEntry(src, name))
                sz.write(src.readBytes())
                sz.closeArchiveEntry()
            }
        }
        val out = File(tmp.root, "7zout")
        assertEquals(true, decompress(archive, out).success)
        assertExtracted(out)
    }

    @Test
    fun sevenZipEntryOver2GbIsPreviewed() {
        // 2049 MiB of zeros deflate to about 2 MiB, so the archive itself is small.
        val archive = File(tmp.root, "big.7z")
        SevenZOutputFile(archive).use { sz ->
            sz.setContentMethods(listOf(SevenZMethodConfiguration(SevenZMethod.DEFLATE, 1)))
            sz.putArchiveEntry(SevenZArchiveEntry().apply { name = "big.bin" })
            val chunk = ByteArray(1 shl 20)
            // 2049 writes of 1 MiB give 2049 shl 20 = 2,148,532,224 bytes, just past Int.MAX_VALUE
            // (2,147,483,647), so the size must survive as a Long.
            repeat(2049) { sz.write(chunk) }
            sz.closeArchiveEntry()
        }
        // previewArchive returns a pair whose second part maps keys to entry lists; the single
        // entry under the empty key must report the full size.
        val tree = P7ZipDecompressHelper().previewArchive(item(archive)).second!!
        assertEquals(2049L shl 20, tree[""]!!.single().size)
    }

    @Test
    fun rarIsExtracted() {
        // A stored RAR 4 archive holding a.txt ("alpha"), dir/ and dir\b.txt ("beta").
        val hex = "526172211a0700cf907300000d00000000000000fd9374008025000500000005000000026a39e0d0" +
            "000021581430050020000000612e747874616c7068614cba74e080230000000000000000000200000000" +
            "000021581430030010000000646972746d74008029000400000004000000026304918f00002158143009" +
            "00200000006469725c622e74787462657461c43d7b00400700"
        val rar = tmp.newFile("x.rar")
        // Every two hex characters become one byte.
        rar.writeBytes(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val out = File(tmp.root, "rarout")
        val result = decompress(rar, out)
        // Two to 199 entries extract on worker threads; the last one reports the result.
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s and stops as soon as either a result or a failure is recorded.
        while (result.success == null && !result.failed && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(true, result.success)
        assertExtracted(out)
    }

    @Test
    fun zipEntryLeavingTheTargetIsRefused() {
        val zip = tmp.newFile("slip.zip")
        ZipOutputStream(FileOutputStream(zip)).use { zos ->
            zos.putNextEntry(ZipEntry("../evil.txt")); zos.write("x".toByteArray()); zos.closeEntry()
        }
        val out = File(tmp.root, "slipout")
        val result = decompress(zip, out)
        assertTrue(result.failed)
        assertFalse(File(tmp.root, "evil.txt").exists())
    }

    @Test
    fun missingArchiveGivesUnknownType() {
        // The .zip name alone does not decide the type: for an archive that does not exist, the
        // reported type is 100.
        assertEquals(100, FileUtils2.getCompressFileType(item(File(tmp.root, "gone.zip"))))
    }

    @Test
    fun emptyTargetPathFails() {
        val zip = tmp.newFile("e.zip")
        ZipOutputStream(FileOutputStream(zip)).use { zos ->
            zos.putNextEntry(ZipEntry("a.txt")); zos.write("alpha".toByteArray()); zos.closeEntry()
        }
        val result = Result()
        // An empty target path must be reported through onResult(false).
        ZipDecompressHelper().decompress(item(zip), FileItem2().apply { path = "" }, null, null, result)
        assertEquals(false, result.success)
    }
}
