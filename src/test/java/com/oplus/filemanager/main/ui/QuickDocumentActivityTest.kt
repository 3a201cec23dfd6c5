/*
 * Checks, under Robolectric with a plain Application, that building the quick-document activity
 * starts DocumentActivity with a CATEGORY_TYPE extra of 3 and leaves the activity finishing. Koin
 * is started before each test and stopped after it, so each test gets its own graph.
 */
package com.oplus.filemanager.main.ui

import android.app.Application
import com.oplus.filemanager.category.document.ui.DocumentActivity
import com.oplus.filemanager.category.document.ui.startAppKoin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The quick-document entry (the voice assistant's "documents" shortcut) opens the documents screen
 * through the category API the application's Koin graph binds, and closes itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuickDocumentActivityTest {

    @Before
    fun setUp() {
        // This runs before buildActivity, so the graph is in place when setup() drives onCreate.
        startAppKoin()
    }

    @After
    fun tearDown() {
        // Koin's context is global; left running, the next test's startAppKoin would find one
        // already started.
        stopKoin()
    }

    @Test
    fun opensTheDocumentsScreenOnAPhone() {
        val activity = Robolectric.buildActivity(QuickDocumentActivity::class.java).setup().get()

        // nextStartedActivity returns the earliest queued intent. The launch happened inside
        // setup(), so it is already queued here.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, started.component!!.className)
        // The default of -1 makes a missing extra fail the check instead of matching by accident.
        assertEquals(3, started.getIntExtra("CATEGORY_TYPE", -1))
        assertTrue(activity.isFinishing)
    }
}
