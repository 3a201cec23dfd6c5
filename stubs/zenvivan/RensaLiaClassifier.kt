// Stands in for the on-device file classifier engine, which can't be had: it classifies nothing.
package zenvivan

import android.content.Context

class RensaLiaClassifier private constructor() {

    class LabelScore(val label: String, val score: Float)

    companion object {
        private val instance = RensaLiaClassifier()

        @JvmStatic
        fun peekInstance(): RensaLiaClassifier = instance
    }

    fun init(context: Context) {
    }

    /** The engine's best labels for the files; null, as no engine is there to classify them. */
    fun getTop5Labels(files: List<String>): List<LabelScore>? = null
}
