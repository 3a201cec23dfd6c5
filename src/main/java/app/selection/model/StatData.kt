package app.selection.model

/**
 * What the selection scan counted (SelectionHeapUpViewModel): the bytes, the selected entries and
 * the files per type key (SelectionStatFormatter.STAT_ORDER).
 */
data class StatData(val totalSize: Long, val totalCount: Int, val statMap: Map<Int, Int>) {
    fun countOf(type: Int): Int = statMap[type] ?: 0
}
