package filemanager.card

/** Label names as a label card's setting panel shows them in its one-line header. */
object LabelCardTextUtil {
    /** Longer names are cut to this many characters and end in an ellipsis. */
    private const val MAX_LABEL_CHARS = 16

    fun ellipsizeLabel(name: String?): String {
        val label = name ?: ""
        return if (label.length > MAX_LABEL_CHARS) label.take(MAX_LABEL_CHARS) + "…" else label
    }
}
