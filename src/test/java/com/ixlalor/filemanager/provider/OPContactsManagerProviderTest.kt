/*
 * Checks OPContactsManagerProvider: a vCard file is described through the OpenableColumns name and
 * size, a path that climbs out of its folder is refused, and the provider cannot be created
 * without URI grants. provider() builds and attaches the provider under its authority, with or
 * without grantUriPermissions, before each check.
 */
package com.ixlalor.filemanager.provider

import android.app.Application
import android.content.pm.ProviderInfo
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OPContactsManagerProviderTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Attaching the provider registers it under the authority, so later contentResolver queries
     * for its URIs reach this instance.
     */
    private fun provider(grant: Boolean = true): OPContactsManagerProvider {
        val info = ProviderInfo().apply {
            authority = "com.ixlalor.filemanager.contacts"
            grantUriPermissions = grant
        }
        return Robolectric.buildContentProvider(OPContactsManagerProvider::class.java).create(info).get()
    }

    @Test
    fun contactsFileIsDescribedByNameAndSize() {
        provider()
        val vcf = folder.newFile("friends.vcf").apply { writeText("BEGIN:VCARD\nEND:VCARD\n") }
        val uri = OPContactsManagerProvider.getUriForPath(vcf.absolutePath)
        // query returns a cursor over the file; moveToFirst places it on the first row before the
        // columns are read.
        RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("friends.vcf", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // The size column must equal the file's byte length on disk.
            assertEquals(vcf.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun refusesPathsOutOfTheFileAndProvidersWithoutGrants() {
        val provider = provider()
        // The ".." step resolves to a file outside the temporary folder.
        val uri = OPContactsManagerProvider.getUriForPath(folder.root.absolutePath + "/../secret.vcf")
        assertThrows(SecurityException::class.java) { provider.openFile(uri, "r") }
        // With grantUriPermissions off, creation itself throws, before any request is made.
        assertThrows(SecurityException::class.java) { provider(grant = false) }
    }
}
