/*
 * Parses a JSON object holding a "filepath" string and a "labels" array into a FileLabelResult,
 * building each entry through LabelItem.fromJson and keeping only the entries that parse to
 * non-null. A null object, or a missing or mistyped outer key, yields null instead of throwing.
 */
package ailabel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileLabelResult(private val filePath: String, val labels: ArrayList<LabelItem>) {
    companion object {
        fun fromJson(jsonObject: JSONObject?): FileLabelResult? {
            jsonObject ?: return null
            try {
                val filePath = jsonObject.getString("filepath")
                val labelsArray: JSONArray = jsonObject.getJSONArray("labels")
                val labels: ArrayList<LabelItem> = ArrayList()
                labelsArray.let {
                    val size = labelsArray.length()
                    for (i in 0 until size) {
                        // getJSONObject throws when an array element is not an object, and that
                        // aborts the whole parse to null rather than skipping the element.
                        val labelObject = labelsArray.getJSONObject(i)
                        val labelItem = LabelItem.fromJson(labelObject)
                        labelItem?.let {
                            labels.add(labelItem)
                        }
                    }
                }
                return FileLabelResult(filePath, labels)
            } catch (e: JSONException) {
                return null
            }
        }
    }

    override fun toString(): String {
        return "FileLabelResult(filePath: $filePath, labels: $labels)"
    }
}
