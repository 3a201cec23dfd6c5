package timepath

/**
 * The files a fresh label table starts with under its first (pinned) label, as AppDatabase seeds
 * them. This build carries no earlier list of such files over, so there are none: getPaths answers
 * null and AppDatabase adds no mappings.
 */
class TimePathList {
    fun getPaths(): List<String?>? = null

    fun release() {
    }
}
