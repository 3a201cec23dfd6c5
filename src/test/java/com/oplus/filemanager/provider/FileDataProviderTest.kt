/*
 * Checks that FileDataProvider returns the files held in SafeFileUtils' cache as cursor rows, one
 * per file, through the content resolver. The test allows the all-files-access app op and
 * registers the provider under its authority. It then fills the static cache and queries first an
 * unmatched path, then the select-all path. Because the cache is process-wide state, tearDown
 * clears it after each test.
 */
package com.oplus.filemanager.provider

import android.app.AppOpsManager
import android.app.Application
import android.net.Uri
import android.os.Process
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.utils.SafeFileUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileDataProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Empties the static cache filled by setCache so later tests in the same JVM start without
     * these files.
     */
    @After
    fun tearDown() = SafeFileUtils.clearCache()

    /** The files the picker left in the cache for the encryption app come back as rows, one per file, in order. */
    @Test
    fun pickedFilesComeBackAsRows() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.instance = app
        // Allows the manage-external-storage app op for this app's uid and package before the
        // provider is queried.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Robolectric.setupContentProvider(FileDataProvider::class.java, "com.oplus.filemanager.FileDataProvider")
        val a = tmp.newFile("a.txt")
        val b = tmp.newFile("b.jpg")
        SafeFileUtils.setCache(arrayListOf(FileWrapper(a), FileWrapper(b)))
        val resolver = app.contentResolver

        // A path the provider doesn't match gives a null cursor, not an empty one.
        assertNull(resolver.query(Uri.parse("content://com.oplus.filemanager.FileDataProvider/other"), null, null, null, null))
        val cursor = resolver.query(
            Uri.parse("content://com.oplus.filemanager.FileDataProvider/file_select_get_all_data"), null, null, null, null
        )!!
        val paths = ArrayList<String>()
        // Reads col_select_path from each row; getColumnIndexOrThrow fails the test if the column
        // is missing.
        while (cursor.moveToNext()) paths.add(cursor.getString(cursor.getColumnIndexOrThrow("col_select_path")))
        assertEquals(listOf(a.absolutePath, b.absolutePath), paths)
    }
}
