/*
 * Top level of the selection tree. It holds a title and children, which are lower lists or leaves,
 * and derives its check state, total size and checked size from them. selectAll pushes a state
 * down to every child and then recomputes those figures. Since only init and selectAll recompute
 * them, a caller that changes children another way must call refreshStats itself.
 */
package app.keymove.model

import app.filelist.FileItem2

data class ListPrimary(var mTitle : String, var mChild : ArrayList<FileItemInfo>) : FileItemInfo {

    /** The same values as [mTitle] and [mChild], under the names the choice page reads. */
    val title: String get() = mTitle
    val items: ArrayList<FileItemInfo> get() = mChild

    // 0: not checked, 1: partly checked, 2: checked
    @Volatile
    private var state: Int = 0
    private var totalSize: Long = 0
    private var checkedSize: Long = 0

    init {
        refreshStats()
    }

    override fun toList(): ArrayList<FileItem2> {
        val fileList = ArrayList<FileItem2>()
        mChild.forEach {
            fileList.addAll(it.toList())
        }
        return fileList
    }

    override fun selectAll(state: Int) {
        // With no children there is nothing to derive the state from, so the given state is stored
        // directly.
        if (mChild.isEmpty()) {
            this@ListPrimary.state = state
        } else {
            mChild.forEach {
                it.selectAll(state)
            }
            refreshStats()
        }
    }

    override fun getCount(): Int {
        return state
    }

    fun countItems(): Int {
        if (mChild.isEmpty()) {
            return 0
        }
        // Only the first child's type is checked. If it is a ListSecond, every child is cast to
        // ListSecond and their leaves are counted.
        return if (mChild[0] is ListSecond) {
            mChild.sumOf {
                (it as ListSecond).mChild.size
            }
        } else {
            mChild.size
        }
    }

    override fun getTimestamp(): Long {
        return checkedSize
    }

    override fun getSize(): Long {
        return totalSize
    }

    fun refreshStats() {
        totalSize = 0
        checkedSize = 0
        val count = mChild.sumOf {
            totalSize += it.getSize()
            checkedSize += it.getTimestamp()
            it.getCount()
        }
        state = if (count == 0) {
            0
        } else if (count == mChild.size * 2) {
            2
        } else {
            1
        }

    }
}
