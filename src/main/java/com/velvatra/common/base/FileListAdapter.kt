package com.velvatra.common.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.sidenav.animation.SlideItemAnimator as FolderTransformAnimator

abstract class FileListAdapter(
    private val context: Context
): BaseSelectionRecycleAdapter(context) {
    companion object {
    }

    /**
     * Only mode 2 backs up the old items on a clearing reload.
     */
    var mode = 2
    private var pendingUpdate: Runnable? = null
    private var itemAnimator: FolderTransformAnimator? = null
    val handler = Handler(Looper.getMainLooper())
    var backupItems: MutableList<Any?> = ArrayList()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val itemAnimator = recyclerView.itemAnimator
        if(itemAnimator is FolderTransformAnimator) {
            this.itemAnimator = recyclerView.itemAnimator as FolderTransformAnimator
        }
    }

    fun getAppContext(): Context {
        return context
    }

    /** Rebinds the rows shown (a subclass picks the modes it refreshes in). */
    open fun refreshItems(justUpdateImage: Boolean) {
        refreshListItems(justUpdateImage)
    }

    /** Rebinds every row; [justUpdateImage] rows rebind their thumbnails through the same pass. */
    fun refreshListItems(justUpdateImage: Boolean) {
        notifyItemRangeChanged(0, itemCount)
    }

    fun clearPendingUpdate() {
        // Drops every callback on this handler, including a pending clearing reload.
        handler.removeCallbacksAndMessages(null)
    }

    /** The items shown, as a list setData changes in place. */
    private fun data(): MutableList<Any?> {
        val current = items
        return if (current is ArrayList<Any?>) current else ArrayList(current).also { items = it }
    }

    /** The list becomes [list]: a reload without clearFirst replaces the rows, it does not append to them. */
    private fun addAll(list: List<Any?>) {
        val current = data()
        if (current !== list) {
            current.clear()
            current.addAll(list)
        }
    }

    /** The checked keys become the new selection's, so the rows' check boxes show it. */
    private fun removeSelection(selectionArray: List<Any?>) = updateSelectedKeys(selectionArray)

    private fun applyDataLater(data: List<Any?>) {
        backupItems.clear()
        addAll(data)
        notifyItemRangeInserted(0, data.size)
        // Lists under 5000 items are also rebound after insertion. Larger ones skip that extra
        // pass.
        if (data.size < 5000) {
            notifyItemRangeChanged(0, data.size)
        }
    }

    fun setData(data: List<Any?>, selectionArray: List<Any?> = ArrayList(),
                            clearFirst: Boolean? = false,
                            notifyChanged: Boolean = true) {
        itemAnimator?.apply {
            // Instant unless this is a clearing reload of a non-empty list, so only that case
            // animates removal then insertion.
            val isInstantAnimation = !(clearFirst == true && data().isNotEmpty())
            setInstantAnimations(isInstantAnimation)
        }
        if (clearFirst == true) {
            removeSelection(selectionArray)
            // Size is taken before clearing so the removed range covers every old row.
            val lastSize = data().size
            if (mode == 2) {
                backupItems.clear()
                backupItems.addAll(data())
            }
            data().clear()
            //先将要加载的数据清空再添加
            notifyItemRangeRemoved(0, lastSize)
            // Posted so the removal notification is handled first. A later setData cancels it.
            pendingUpdate?.let { handler.removeCallbacks(it) }
            pendingUpdate = Runnable { applyDataLater(data) }
            handler.postDelayed(pendingUpdate!!, 0)
        } else {
            if (this.pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate!!)
            }
            removeSelection(selectionArray)
            addAll(data)
            if (notifyChanged) {
                notifyDataSetChanged()
            }
        }
    }
}
