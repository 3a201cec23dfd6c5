/*
 * Finds a label name not yet stored by asking the label database about each numbered candidate in
 * turn and returning the first one that has no label.
 */
package label

import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.provider.FileLabelDbHelper

class LabelUtils {

    companion object {
        private const val TAG = "LabelUtils"
    }

    fun generateLabelName(defaultName: String): String {
        val stringBuilder = StringBuilder()
        // For example, a default of "Label" tries "Label 1", then "Label 2" if "Label 1" already
        // exists, and so on up to 99.
        for (i in 1..99) {
            stringBuilder.clear().append(defaultName).append(" $i")
            val nameClone = stringBuilder.toString()
            val label = FileLabelDbHelper.getLabelByName(nameClone)
            if (label == null) {
                FileManagerLog.i(TAG, "fetch newLabelName:$nameClone")
                return nameClone
            }
        }
        // When all 99 candidates exist, the bare default is returned without being checked.
        FileManagerLog.i(TAG, "fetch defaultName:$defaultName")
        return defaultName
    }

}
