/*
 * Wraps one file as a leaf of the selection tree. getCount reports its check state. When fully
 * checked (2), it adds its file to toList and its size to getTimestamp, and parent lists sum both
 * of these.
 */
package app.keymove.model

import app.filelist.FileItem2

data class ItemChild(val mFile : FileItem2) : FileItemInfo {
    // 0: not checked, 1: partly checked, 2: checked
    @Volatile
    private var state: Int = 0

    override fun toList(): ArrayList<FileItem2> {
        val fileList = ArrayList<FileItem2>()
        if (state == 2) {
            fileList.add(mFile)
        }
        return fileList
    }

    override fun selectAll(state: Int) {
        this.state = state
    }

    override fun getCount(): Int {
        return state
    }

    override fun getTimestamp(): Long {
        return if (state == 2) {
            mFile.size
        } else {
            0
        }
    }

    override fun getSize(): Long {
        return mFile.size
    }
}
