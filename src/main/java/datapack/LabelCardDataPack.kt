/*
 * Fills a label card: its name and count, then up to four file slots. Each slot's view ids come
 * from a template with "#" replaced by the slot index. Each slot's tap starts the open-file action
 * with the file described as a JSON string.
 */
package datapack

import android.content.Context
import android.content.Intent
import carddata.LabelCardData2
import cardimage.IconResolver
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.oplus.smartenginehelper.entity.StartActivityClickEntity
import org.json.JSONObject

/**
 * The label card with files: the label's name and file count, then one slot per file ("#" is the
 * slot's index) whose tap opens that file (CardWidgetOpenFileActivity reads "fileBaseBean").
 */
class LabelCardDataPack(private val context: Context, private val cardData: LabelCardData2) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("label_name_tv", cardData.labelName ?: "")
        coder.setTextViewText("label_file_count_tv", cardData.fileCount.toString())
        // Null files fill no slot; with fewer than four, the later slots are left as they are.
        cardData.files.orEmpty().take(MAX_ITEMS).forEachIndexed { index, file ->
            val slot = index.toString()
            // For example, index 2 gives "item_2_file_name_text".
            coder.setTextViewText("item_#_file_name_text".replace("#", slot), file.displayName ?: "")
            coder.setImageViewResource("item_#_file_icon".replace("#", slot), IconResolver.iconFor(file.fileType))
            // Per JSONObject.put, a null value leaves its key out of the bean.
            val bean = JSONObject()
                .put("displayName", file.displayName)
                .put("filePath", file.path)
                .put("localType", file.fileType)
                .put("size", file.size)
                .put("fileModified", file.dateModified)
            val click = StartActivityClickEntity().apply {
                setPackageName(context.packageName)
                setAction(ACTION_OPEN_FILE)
                setCategory(Intent.CATEGORY_DEFAULT)
                // The bean travels as one string parameter under "fileBaseBean".
                setParams("fileBaseBean", bean.toString())
                // Clearing the task and starting a new one opens the file in a fresh task from the
                // card.
                addFlag(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            coder.setOnClick("item_#_container".replace("#", slot), click)
        }
        return true
    }

    companion object {
        private const val MAX_ITEMS = 4
        const val ACTION_OPEN_FILE = "com.oplus.filemanager.cardwidget.open.file"
    }
}
