package ailabel

import org.json.JSONObject

/**
 * Builds the request of a text task: the text under "text".
 */
class TextRequestBuilder(private val text: String) {
    fun build(): JSONObject = JSONObject().put("text", text)
}
