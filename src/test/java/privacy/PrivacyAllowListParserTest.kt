/*
 * Tests that PrivacyAllowListParser reads an XML list and its version from whatever provider is
 * registered under the rom-update authority. Here a fake provider gives one row, and only to a
 * query that selects filterName=? with the single argument allow_list. Each test builds a parser
 * on the application context with a filter name, calls openInputStream, and only then reads
 * version. When the fake returns an empty cursor, the parser is expected to give a null stream and
 * leave version at 0.
 */
package privacy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The privacy allow list read from the rom-update provider's rows (privacy.PrivacyAllowListParser). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivacyAllowListParserTest {

    /** The rom-update provider: one row per filter name, columns as asked in the projection. */
    class UpdateListProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // The cursor takes its columns from the parser's own projection. MatrixCursor.addRow
            // throws IllegalArgumentException when the value count differs from the column count,
            // so the parser must ask for exactly two columns. The first test passes only if the
            // version column comes first and the XML column second.
            val cursor = MatrixCursor(projection)
            // A query with another selection, or with null args, gets an empty cursor. single()
            // throws if args is empty or holds more than one entry.
            if (selection == "filterName=?" && args?.single() == "allow_list") {
                cursor.addRow(arrayOf<Any>(7, "<list><item>com.example</item></list>"))
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        // Runs before each test, so the parser's resolver reaches this fake for the rom-update
        // authority.
        Robolectric.setupContentProvider(UpdateListProvider::class.java, "com.oplus.romupdate.provider.db")
    }

    @Test
    fun openInputStream_readsTheNamedRowsXmlAndVersion() {
        val parser = PrivacyAllowListParser(ApplicationProvider.getApplicationContext(), "allow_list")
        val xml = parser.openInputStream()!!.bufferedReader().readText()
        assertEquals("<list><item>com.example</item></list>", xml)
        assertEquals(7, parser.version)
    }

    @Test
    fun openInputStream_givesNothingWhenTheProviderHasNoRowForTheName() {
        val parser = PrivacyAllowListParser(ApplicationProvider.getApplicationContext(), "other_list")
        assertNull(parser.openInputStream())
        // With no row to read, version is expected to stay at its starting value of 0.
        assertEquals(0, parser.version)
    }
}
