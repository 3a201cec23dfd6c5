package datapack

import android.content.Intent
import com.oplus.smartenginehelper.entity.StartActivityClickEntity
import com.velvatra.common.MyApplication

/** A tap on a label card that opens the file manager (its home screen). */
internal fun enterAppClick(): StartActivityClickEntity = StartActivityClickEntity().apply {
    setPackageName(MyApplication.getContext().packageName)
    setAction("oplus.intent.action.filemanager.OPEN_FILEMANAGER")
    setCategory(Intent.CATEGORY_DEFAULT)
    addFlag(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
}
