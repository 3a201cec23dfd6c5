package com.oplus.filemanager.cardwidget

import android.Manifest
import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import com.oplus.fileservice.filelist.AlbumFilesServiceTest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import privacy.PrivacyPolicyController as PrivacyPrefs

/**
 * Writes [names] into the storage's [folderName] and the media store, then agrees to the privacy
 * statement and grants all-files access, as a card needs before it shows files.
 */
internal fun agreeWithMediaFiles(app: Application, folderName: String, names: List<String>) {
    Robolectric.setupContentProvider(AlbumFilesServiceTest.MediaProvider::class.java, MediaStore.AUTHORITY)
    val folder = File(Environment.getExternalStorageDirectory(), folderName).apply { mkdirs() }
    AlbumFilesServiceTest.MediaProvider.pictures.clear()
    names.forEach {
        AlbumFilesServiceTest.MediaProvider.pictures.add(File(folder, it).apply { writeText(it) })
    }
    PrivacyPrefs.setRequestedAdditionalFunctions()
    PrivacyPrefs.setShouldShowPrivacyPolicyAlert(false)
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
}

/** Waits up to 10 s for the card's loader (off the main thread) to post what [posted] looks for. */
internal fun waitForCard(posted: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!posted() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
    }
}
