package operate

import com.oplus.fileservice.operate.internal.ConflictPolicy
import app.fileops.operate.FileInfo

/**
 * The operation request info. Used to store information needed for different operation type.
 *
 * @param operateType the operate type.
 * @param sourceFileInfo the operate source file info.
 * @param targetFileInfo the operate target file info.
 * @param conflictPolicy the keep both policy, default value is 1, other values are 2 or 3.
 * @param option additional info.
 */
data class OperateRequest(
    var operateType: Int = -1,
    var sourceFileInfo: List<FileInfo>? = listOf(),
    var targetFileInfo: FileInfo? = null,
    var conflictPolicy: ConflictPolicy = ConflictPolicy.KEEP_BOTH,
    var option: Any? = null
) : OperateRequestBase()
