package privacy

import android.content.Context

/**
 * Turns a [TrackingEvent] into the statistics maps the file operations report: one map per file.
 */
class MediaTrackingClient(context: Context) {
    private val packageName: String = context.packageName

    fun getTrackingMaps(event: TrackingEvent): List<Map<String, Any>> {
        return event.filePaths.map { path ->
            val map = HashMap<String, Any>()
            map["package"] = packageName
            map["file_path"] = path
            event.opType?.let { map["op_type"] = it }
            event.timestamp?.let { map["timestamp"] = it }
            event.pageName?.let { map["page"] = it }
            event.targetPath?.let { map["target_path"] = it }
            event.mediaType?.let { map["media_type"] = it }
            map
        }
    }
}
