/*
 * Increments a label's view count in the database, running the lookup and the update on the IO
 * dispatcher inside launchSafely. A null name, or a name with no stored label, leaves everything
 * unchanged. An SQLiteException from the update is logged rather than thrown.
 */
package com.oplus.filemanager.filelabel.list

import android.database.sqlite.SQLiteException
import app.filelist.BaseViewModel
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.provider.FileLabelDbHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LabelViewCountViewModel : BaseViewModel() {

    fun increaseViewCount(labelName: String?) {
        launchSafely(
            tryBlock = {
                withContext(Dispatchers.IO) {
                    if (labelName == null) {
                        return@withContext
                    }
                    FileLabelDbHelper.getLabelByName(labelName)?.let {
                        it.viewCount = it.viewCount + 1
                        // Only update failures are caught here; an error from getLabelByName is
                        // left to launchSafely.
                        try {
                            FileLabelDbHelper.updateLabel(it)
                        } catch (e: SQLiteException) {
                            LogUtils.errorWithTag(
                                "LabelFileListActivityViewModel",
                                "increaseFileLabelViewCountByOne:$e",
                            )
                        }
                    }
                }
            },
        )
    }
}
