package operate

import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.operate.internal.ConflictPolicy
import app.fileops.operate.FileInfo

private const val TAG = "OperateRequest"
private const val REQUEST_KEY_CONFLICT_POLICY = "conflictPolicy"
private const val REQUEST_KEY_OPTION = "option"

/**
 * Convert the request to operate info.
 *
 * @return operate info.
 */
fun parseOperateRequest(request: Any?): OperateRequest {
    val operateRequest = OperateRequest()

    if (null != request) {
        // A non-map request returns the defaults: operateType -1, an empty source list and a null
        // target.
        if (request !is Map<*, *>) {
            return operateRequest
        }

        // Only these three keys are read in the loop; conflictPolicy and option are applied
        // afterwards because both depend on operateType, which may sit anywhere in the map.
        request.entries.forEach { entity ->
            val key = entity.key
            val value = entity.value
            FileManagerLog.debugWithTag(TAG, "Convert request to operate info: " + key + " - " + value)
            if ("operateType" == key) {
                // A non-Int value such as the string "3" gives -1.
                operateRequest.operateType = if (value is Int) value else -1
            } else if ("targetFileInfo" == key) {
                FileManagerLog.debugWithTag(TAG, "Convert target file info.")
                operateRequest.targetFileInfo = parseFileInfo(value)
            } else if ("sourceFileInfo" == key) {
                FileManagerLog.debugWithTag(TAG, "Convert source file info.")
                operateRequest.sourceFileInfo = parseFileInfoList(value)
            }
        }

        // a conflictPolicy field in the request is assigned to the operate info
        if (request.containsKey(REQUEST_KEY_CONFLICT_POLICY)) {
            FileManagerLog.debugWithTag(
                TAG,
                "convertOperateInfoByRequest -> " + REQUEST_KEY_CONFLICT_POLICY + " = " + request[REQUEST_KEY_CONFLICT_POLICY]
            )
            applyConflictPolicy(operateRequest, request[REQUEST_KEY_CONFLICT_POLICY])
        }

        if (request.containsKey(REQUEST_KEY_OPTION)) {
            FileManagerLog.debugWithTag(
                TAG,
                "convertOperateInfoByRequest -> " + REQUEST_KEY_OPTION + " = " + request[REQUEST_KEY_OPTION]
            )
            applyOption(operateRequest, request[REQUEST_KEY_OPTION])
        }
    }

    FileManagerLog.debugWithTag(TAG, "convertOperateInfoByRequest -> operateRequest = $operateRequest")
    return operateRequest
}

/**
 * Sets the conflict policy; only operate types 3 and 4 take a policy.
 */
fun applyConflictPolicy(operateRequest: OperateRequest, conflictPolicy: Any?) {
    // && binds tighter than ||, so type 3 accepts any value while type 4 needs an Int; values
    // other than 1 to 3 map to KEEP_BOTH.
    if (operateRequest.operateType == 3 ||
        operateRequest.operateType == 4 && conflictPolicy is Int
    ) {
        operateRequest.conflictPolicy = when (conflictPolicy) {
            1 -> ConflictPolicy.KEEP_BOTH
            2 -> ConflictPolicy.REPLACE
            3 -> ConflictPolicy.SKIP
            else -> ConflictPolicy.KEEP_BOTH
        }
    }
}

/**
 * Parser the request to fileInfo.
 *
 * @return file info.
 */
fun parseFileInfo(any: Any?): FileInfo {
    if (any !is Map<*, *>) {
        return FileInfo()
    }
    var displayName: String? = null
    var data: String? = null
    var recycleId: String? = null

    any.entries.forEach { entity ->
        val key = entity.key
        val value = entity.value

        // A non-String value, including null, throws here; absent keys stay null.
        if ("data" == key) {
            data = value as String
        } else if ("displayName" == key) {
            displayName = value as String
        } else if ("recycleId" == key) {
            recycleId = value as String
        }
    }

    return FileInfo(displayName, data, recycleId)
}

/**
 * Parser the key value 'sourceFileInfo' in request object.
 *
 * @return the file info list.
 */
fun parseFileInfoList(any: Any?): MutableList<FileInfo> {
    val fileInfoList = mutableListOf<FileInfo>()

    // Only java.util.ArrayList is accepted, so other List types give an empty list; elements that
    // are not maps are skipped.
    if (any !is java.util.ArrayList<*>) {
        return fileInfoList
    }

    any.forEach { obj ->
        if (obj is Map<*, *>) {
            val fileInfo = parseFileInfo(obj)
            fileInfoList.add(fileInfo)
        }
    }

    return fileInfoList
}

/**
 * The option be passed to the remote; only taken for operate type 5 with an Int value.
 *
 * @param operateRequest the request.
 * @param option option value.
 */
fun applyOption(operateRequest: OperateRequest, option: Any?) {
    // Otherwise option stays unchanged, null by default.
    if (operateRequest.operateType == 5 && option is Int) {
        operateRequest.option = option
    }
}
