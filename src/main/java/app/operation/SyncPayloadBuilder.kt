/*
 * Builds the JSON strings that the sync and reply tasks send. Both take the shape of an
 * AsyncOperationInfo with appId "file" and the chosen paths joined into target.
 */
package app.operation

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import operate.OperateRequest
import operate.OperationResult

object SyncPayloadBuilder {

    /**
     * encodeDefaults stays off, so category (default 3) and a null source are left out of the
     * output.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = false
        useArrayPolymorphism = true
    }

    fun buildPathsPayload(id: String, operateType: Int, paths: HashSet<String>): String {
        // joinToString uses ", ", so paths {"/a", "/b"} become "/a, /b"; the order is whatever the
        // HashSet iterates.
        val asyncInfo = AsyncOperationInfo(
            id = id,
            appId = "file",
            operation = operateType.toString(),
            target = paths.joinToString(),
            state = 0
        )
        return json.encodeToString(asyncInfo)
    }

    fun buildRequestPayload(
        id: String,
        request: OperateRequest,
        operationResult: OperationResult,
    ): String {
        // Keeps source order and drops duplicate paths. A target with a null path passes the check
        // below but adds nothing.
        val dataSet: LinkedHashSet<String> = LinkedHashSet()
        // 目标路径不为空串时只同步目标路径, 否则同步所有源路径
        if (request.targetFileInfo != null && request.targetFileInfo?.path?.isEmpty() != true) {
            request.targetFileInfo?.path?.let {
                dataSet.add(it)
            }
        } else {
            request.sourceFileInfo?.let {
                for (source in it) {
                    source.path?.let { path ->
                        dataSet.add(path)
                    }
                }
            }
        }
        // Falls back to the storage root, for example when the target path is null or no source
        // has a path.
        if (dataSet.isEmpty()) {
            dataSet.add("/storage/emulated/0/")
        }
        val asyncInfo = AsyncOperationInfo(
            id = id,
            appId = "file",
            operation = request.operateType.toString(),
            target = dataSet.joinToString(),
            state = if (operationResult.isSuccess) 0 else 1
        )
        return json.encodeToString(asyncInfo)
    }

}
