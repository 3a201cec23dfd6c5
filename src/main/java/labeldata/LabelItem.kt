package labeldata

/**
 * One label as a pick list shows it: the label's id and its name.
 */
data class LabelItem(val id: Long, val name: String)
