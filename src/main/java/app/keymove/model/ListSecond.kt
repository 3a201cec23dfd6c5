/*
 * Middle level of the selection tree, grouping leaf files under a title. It derives its check
 * state, total size and checked size from those leaves the same way ListPrimary does, so a parent
 * can sum it like a leaf.
 */
package app.keymove.model

import app.filelist.FileItem2

data class ListSecond(var mTitle : String, var mChild : ArrayList<ItemChild>) : FileItemInfo {

    // 0: not checked, 1: partly checked, 2: checked
    @Volatile
    private var state: Int = 0
    private var totalSize: Long = 0
    private var checkedSize: Long = 0

    init {
        refreshStats()
    }

    private fun refreshStats() {
        totalSize = 0
        checkedSize = 0
        // sumOf totals the children's states while the lambda also accumulates both sizes as side
        // effects. For example, two of three leaves checked sum to 4 against 6, so the state
        // becomes 1.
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

    override fun toList(): ArrayList<FileItem2> {
        val fileList = ArrayList<FileItem2>()
        mChild.forEach {
            fileList.addAll(it.toList())
        }
        return fileList
    }

    override fun selectAll(state: Int) {
        if (mChild.isEmpty()) {
            this.state = state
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

    override fun getTimestamp(): Long {
        return checkedSize
    }

    override fun getSize(): Long {
        return totalSize
    }
}
