/*
 * Holds one label name with a Float score, parsed from a JSON object's "label" and "score" fields;
 * a null object or a failed read yields null.
 */
package ailabel

import org.json.JSONException
import org.json.JSONObject

class LabelItem(private var label: String, private var score: Float) {
    companion object {
        fun fromJson(jsonObject: JSONObject?): LabelItem? {
            jsonObject ?: return null
            try {
                val label = jsonObject.getString("label")
                // The score is read as a double and narrowed to Float, so extra precision is lost;
                // a value that cannot be read as a number throws and the method returns null.
                val score = jsonObject.getDouble("score")
                return LabelItem(label, score.toFloat())
            } catch (e: JSONException) {
                return null
            }
        }
    }

    fun getLabel(): String {
        return label
    }

    fun getScore(): Float {
        return score
    }

    override fun toString(): String {
        return "LabelItem(label: $label, score: $score)"
    }
}
