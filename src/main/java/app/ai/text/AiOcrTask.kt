/*
 * Parses the task's raw result text into a list of FileLabelResult entries. It first strips escape
 * characters and the quotes around embedded JSON, then reads the processedResult array; any
 * failure along the way yields null.
 */
package app.ai.text

import ailabel.FileLabelResult
import aitask.AiContext
import aitask.AiResultTask
import org.json.JSONException
import org.json.JSONObject

class AiOcrTask(aiContext: AiContext) : AiResultTask(aiContext) {
    fun parseProcessedResult(): ArrayList<FileLabelResult>? {
        var result = resultText ?: return null
        // Turns stringified JSON into nested JSON, e.g. "processedResult":"[{...}]" becomes
        // "processedResult":[{...}].
        for ((key, value) in replacements) {
            result = result.replace(key, value)
        }

        val jObj: JSONObject? = try {
            JSONObject(result)
        } catch (e: JSONException) {
            return null
        }

        val processedArr = jObj?.optJSONArray("processedResult") ?: return null

        return try {
            val labels: ArrayList<FileLabelResult> = ArrayList()
            for (i in 0 until processedArr.length()) {
                // Entries that fromJson cannot build are skipped, but an exception anywhere
                // discards the whole list.
                val label: FileLabelResult? = FileLabelResult.fromJson(processedArr.optJSONObject(i))
                label?.let { labels.add(it) }
            }
            labels
        } catch (e: Exception) {
            null
        }
    }

    val replacements: HashMap<String, String> = HashMap<String, String>().apply {
        put("\\", "")
        put("\\n", "")
        put("\"{", "{")
        put("}\"", "}")
        put("\"[", "[")
        put("]\"", "]")
    }

    companion object

}
