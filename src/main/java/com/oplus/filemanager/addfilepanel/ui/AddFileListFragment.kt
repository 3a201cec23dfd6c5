/*
 * Keeps two collections that the host fills: the rows to show, set through setData, and the
 * checked file ids, set through setSelectedData. The adapter reads both directly while binding, so
 * notifyUpdate redraws every row after either one changes. A tap toggles the row's id in the
 * checked set, sets the row's fileSelected flag and calls the select or unselect callback with the
 * row's current position. The setters only store values and callbacks, and a host may call them
 * before the view exists.
 */
package com.oplus.filemanager.addfilepanel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filelist.FileItem2

/**
 * One tab of AddFilePanelFragment: the files of one type, each checkable. A check or uncheck is
 * reported with the item's position and file id; limitCount (0: no cap) caps the checked files.
 */
class AddFileListFragment : Fragment() {

    private val files = ArrayList<FileItem2>()
    /**
     * A LinkedHashSet keeps the ids in the order they were checked and holds each id once. Its
     * size is the count that limitCount is compared with.
     */
    private val selectedIds = LinkedHashSet<Long>()
    /**
     * The defaults do nothing, so a tap that comes before the host sets the callbacks changes only
     * local state.
     */
    private var onItemSelectCallback: (Int, Long) -> Unit = { _, _ -> }
    private var onItemUnSelectCallback: (Int, Long) -> Unit = { _, _ -> }
    private var fileEmptyCallback: (Boolean) -> Unit = {}
    private var isExternalReference = false
    private var lifeCycle: Lifecycle? = null
    private var currentPath = ""
    /**
     * Zero or a negative value means no cap, as the check in the click listener shows.
     */
    private var limitCount = 0
    private var fragmentType = 0
    private val adapter = FileAdapter()

    fun setExternalReference(external: Boolean) { isExternalReference = external }
    fun setLifeCycle(lifecycle: Lifecycle) { lifeCycle = lifecycle }
    fun setMOnItemSelectCallback(callback: (Int, Long) -> Unit) { onItemSelectCallback = callback }
    fun setMOnItemUnSelectCallback(callback: (Int, Long) -> Unit) { onItemUnSelectCallback = callback }
    fun setMFileEmptyCallback(callback: (Boolean) -> Unit) { fileEmptyCallback = callback }
    fun setMCurrentPath(path: String) { currentPath = path }
    fun setLimitCount(count: Int) { limitCount = count }
    fun setMFragmentType(type: Int) { fragmentType = type }

    /**
     * Reports emptiness before the redraw, so an empty list calls fileEmptyCallback(true). The
     * checked ids are kept, so ids of files that are no longer listed stay in selectedIds and
     * still count toward limitCount.
     */
    fun setData(data: List<FileItem2>) {
        files.clear()
        files.addAll(data)
        fileEmptyCallback(files.isEmpty())
        notifyUpdate()
    }

    /**
     * Replaces the checked set as a whole. Only the check marks, which are drawn from selectedIds,
     * change here; the rows' fileSelected flags are not touched.
     */
    fun setSelectedData(ids: Set<Long>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
        notifyUpdate()
    }

    @android.annotation.SuppressLint("NotifyDataSetChanged")
    fun notifyUpdate() {
        adapter.notifyDataSetChanged()
    }

    /**
     * The view is a bare RecyclerView built in code. The adapter already exists from construction,
     * so data set before the view is created shows as soon as the view attaches.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@AddFileListFragment.adapter
        }

    private inner class FileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = files.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val file = files[position]
            val view = holder.itemView as CheckedTextView
            view.text = file.displayName ?: file.name
            // The check mark comes from selectedIds, looked up by dbId, and not from the row's
            // fileSelected flag.
            view.isChecked = selectedIds.contains(file.dbId)
            view.setOnClickListener {
                // The position is read when the tap happens rather than captured at bind time,
                // because rows can move after binding. NO_POSITION, for a row that is being
                // removed, makes the tap do nothing.
                val pos = holder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val id = files[pos].dbId
                // remove() both tests and unchecks in one call. Otherwise a new check is allowed
                // only when there is no cap or fewer ids than the cap are checked. For example,
                // with limitCount 3 and 3 ids already checked, the tap adds nothing and no
                // callback fires.
                if (selectedIds.remove(id)) {
                    files[pos].fileSelected = false
                    onItemUnSelectCallback(pos, id)
                } else if (limitCount <= 0 || selectedIds.size < limitCount) {
                    selectedIds.add(id)
                    files[pos].fileSelected = true
                    onItemSelectCallback(pos, id)
                }
                // Only the tapped row is rebound, including the case where a capped tap changed
                // nothing.
                notifyItemChanged(pos)
            }
        }
    }
}
