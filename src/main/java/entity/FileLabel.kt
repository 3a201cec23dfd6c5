package entity

/**
 * A row of the `file_label` table (FileLabelDaoImpl): a label's name, how often it was viewed and
 * used, when it was pinned and last used.
 */
data class FileLabel(
    var id: Long = 0L,
    var name: String? = null,
    var viewCount: Long = 0L,
    var useCount: Long = 0L,
    var pinTimestamp: Long = 0L,
    var lastUsedTime: Long = 0L,
    var temp1: String? = null,
    var temp2: String? = null
) {
    /** Pinned: given a pin time. Pinned labels are listed first. */
    val isTop: Boolean
        get() = pinTimestamp > 0L

    /** When the label was last viewed or used (last_used_time). */
    var lastViewTime: Long
        get() = lastUsedTime
        set(value) {
            lastUsedTime = value
        }

    /** The order of the labels that aren't pinned, highest first: the latest used. */
    val rank: Long
        get() = lastUsedTime
}
