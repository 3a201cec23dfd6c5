/*
 * Supplies an XmlSource with XML fetched from a content provider. openInputStream first queries
 * the provider row whose filterName equals xmlName, records its version through updateVersion and
 * stores its xml column in xmlContent. It then wraps that text as a UTF-8 byte stream. A missing
 * provider, no matching row or empty text gives a null stream.
 */
package privacy

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.oplus.tool.trackinglib.GLog
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

class PrivacyAllowListParser(private var context: Context, private val xmlName: String) : XmlSource() {
    /**
     * Not reset before a load, so a call that finds no row or fails reuses the text from an
     * earlier successful load.
     */
    var xmlContent = ""

    override fun openInputStream(): InputStream? {
        loadXmlFromRemote()

        if (TextUtils.isEmpty(xmlContent)) {
            GLog.warn(TAG, "getInputStream, xml is null")
            return null
        }

        var result: InputStream? = null
        try {
            val inputStream = ByteArrayInputStream(xmlContent.toByteArray(StandardCharsets.UTF_8))
            result = inputStream
        } catch (e: Exception) {
            GLog.error(TAG, "getInputStream, error: ", e)
        }
        return result
    }

    private fun loadXmlFromRemote() {
        // A null client, when the provider cannot be found, skips the query and leaves xmlContent
        // unchanged.
        val client = context.contentResolver.acquireUnstableContentProviderClient(Uri.parse(remoteUri)) ?: return

        try {
            // Only the first matching row is used; projection fixes column 0 as the version and
            // column 1 as the xml text.
            val cursor = client.query(Uri.parse(remoteUri), projection, "filterName=?", arrayOf(xmlName), null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    updateVersion(it.getInt(0))
                    xmlContent = it.getString(1)
                } else {
                    GLog.debug(TAG, "loadXmlFromRemote, not found remote xml.")
                }
            }
        } catch (e: Exception) {
            GLog.error(TAG, "loadXmlFromRemote, error:", e)
        } finally {
            // Closed in finally so the client is released on both success and error.
            client.close()
        }
    }

    companion object {
        private const val TAG = "PrivacyAllowListParser"

        private val remoteUri: String by lazy {
            val uri = Uri.Builder()
                .scheme("content")
                .authority("com.oplus.romupdate.provider.db")
                .path("update_list")
                .build()
            uri.toString()
        }

        private val projection: Array<String> by lazy {
            arrayOf("version", "xml")
        }

    }
}
