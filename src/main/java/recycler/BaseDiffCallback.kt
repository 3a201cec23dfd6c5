package recycler

import androidx.recyclerview.widget.DiffUtil

/**
 * A DiffUtil callback over two lists: [itemSame] tells whether two rows are the same item,
 * [contentSame] whether that item's shown content is unchanged.
 */
open class BaseDiffCallback<T>(
    private val oldList: List<T>,
    private val newList: List<T>,
    private val itemSame: (T, T) -> Boolean,
    private val contentSame: (T, T) -> Boolean
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        itemSame(oldList[oldItemPosition], newList[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        contentSame(oldList[oldItemPosition], newList[newItemPosition])
}
