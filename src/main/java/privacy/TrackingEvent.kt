/*
 * Gathers one file operation's report with TrackingEventBuilder, whose setters return the builder
 * so calls chain; build turns it into an event, and MediaTrackingClient makes one statistics map
 * for each of the event's paths.
 */
package privacy

/**
 * One file operation to report: what was done, when, from which page, on which files.
 */
class TrackingEvent(
    val opType: String?,
    val timestamp: String?,
    val pageName: String?,
    val targetPath: String?,
    val mediaType: String?,
    val filePaths: List<String>
) {
    class TrackingEventBuilder {
        private var opType: String? = null
        private var timestamp: String? = null
        private var pageName: String? = null
        private var targetPath: String? = null
        private var mediaType: String? = null
        /**
         * Every path setter appends here and nothing removes entries, so a path given twice is
         * reported twice.
         */
        private val filePaths = ArrayList<String>()

        fun setOpType(type: String) = apply { opType = type }

        fun setTimestamp(time: String) = apply { timestamp = time }

        fun setPageName(name: String) = apply { pageName = name }

        fun setTargetPath(path: String) = apply { targetPath = path }

        fun setMediaType(type: String) = apply { mediaType = type }

        fun setFilePath(path: String) = apply { filePaths.add(path) }

        /**
         * Folder paths share the file list, so the event keeps no mark of which paths were
         * folders.
         */
        fun setFolderPath(path: String) = apply { filePaths.add(path) }

        fun setFilePaths(paths: Collection<String>) = apply { filePaths.addAll(paths) }

        /**
         * Copies the path list, so paths added to the builder after build leave the built event
         * unchanged.
         */
        fun build() = TrackingEvent(opType, timestamp, pageName, targetPath, mediaType, ArrayList(filePaths))
    }
}
