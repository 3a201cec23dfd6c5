package com.oplus.filemanager.provider

import android.net.Uri
import android.os.Bundle
import entity.FileOpenTime
import filetime.db.FileTimeDataHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FileManagerOpenProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** "module:method" reaches the method of the module's service: the open records come back. */
    @Test
    fun moduleAndMethodCallReturnsOpenRecords() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(FileManagerOpenProvider::class.java)
        val doc = tmp.newFile("report.docx")
        var result: Bundle? = null
        // Room refuses the main thread; the host calls a provider on a binder thread.
        thread {
            FileTimeDataHelper.addSelroNor(FileOpenTime(filePath = doc.absolutePath, selroNor = 1234L))
            result = app.contentResolver.call(
                Uri.parse("content://com.oplus.filemanager.FileManagerOpenProvider"), "SelroNor:getAllFile", null, null
            )
        }.join()

        // The open records outlive a test in the JVM: earlier tests' opened files are listed too.
        val openTimes = result!!.getStringArray("file_path")!!.zip(result!!.getLongArray("file_open_time")!!.toList()).toMap()
        assertEquals(1234L, openTimes[doc.absolutePath])
    }
}
