/*
 * Maps an integer operation type to a new TaskWorker bound to the given context: 1 rename, 2
 * create directory, 3 copy, 4 cut, 5 delete, 6 restore. Any other value yields the shared
 * NoopFileOperate, whose submit always reports failure, so callers never receive null.
 */
package app.fileops.operate

import android.content.Context
import com.oplus.fileservice.operate.internal.copy.CopyFileOperate
import com.oplus.fileservice.operate.internal.cut.CutFileOperate
import com.oplus.fileservice.operate.internal.delete.DeleteFileOperate
import com.oplus.fileservice.operate.internal.rename.RenameFileOperate
import com.oplus.fileservice.operate.internal.restore.RestoreFileOperate
import fileops.create.CreateDirOperate

class FileOperateFactory {

    companion object {

        @JvmStatic
        fun createOperate(context: Context, operateType: Int): TaskWorker = when (operateType) {
            1 -> RenameFileOperate(context)
            2 -> CreateDirOperate(context)
            3 -> CopyFileOperate(context)
            4 -> CutFileOperate(context)
            5 -> DeleteFileOperate(context)
            6 -> RestoreFileOperate(context)
            else -> NoopFileOperate
        }
    }


}
