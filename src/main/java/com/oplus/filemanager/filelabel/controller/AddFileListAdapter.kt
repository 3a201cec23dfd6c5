/*
 * Lists files in the add-file panel, binding each FileItem2 into an AddFileViewHolder that shows a
 * thumbnail, the name, and a size-and-date line. Selection is kept as adapter positions in
 * selectedPositions. Item clicks toggle those positions and report the whole list to the
 * OnSelectionChangedListener. Each bind sets the checkbox from that list rather than from
 * mCheckStates. Item keys come from computeHash on the lowercased path. The annotated onDestroy
 * clears pending updates and the shared size cache.
 */
package com.oplus.filemanager.filelabel.controller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.BaseFileBrowserViewHolder
import java.util.Locale
import resources2.IdResources
import resources2.LayoutResources

class AddFileListAdapter : FileListAdapter {

    /**
     * Size-text cache shared by every holder through bindData; it is emptied in onDestroy.
     */
    private val sizeCache = HashMap<String, String>()
    private val threadManager: ThreadManager
    /**
     * Entries are adapter positions rather than file keys, matched against the bound position in
     * onBindViewHolder.
     */
    private val selectedPositions = mutableListOf<Int>()

    /**
     * Receives the full selectedPositions list after every item click.
     */
    private var addFileDialog: OnSelectionChangedListener? = null

    constructor(content: Context, lifecycle: Lifecycle) : super(content) {
        // The ThreadManager is tied to the given lifecycle and handed to each holder for binding.
        threadManager = ThreadManager(lifecycle)

    }

    override fun initListChoiceModeAnimFlag(mode: Boolean) {
        FileManagerLog.info("AddFileListAdapter", "initListChoiceModeAnimFlag")
    }

    /**
     * Uses the path-based hash from computeHash, so paths differing only in letter case share a
     * key.
     */
    override fun getItemKey(item: Any, position: Int): Int? {
        return computeHash(item as FileItem2, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the current file list are ignored, leaving the holder untouched.
        if (position >= 0 && position < getFiles().size) {
            val file = getFiles()[position] as FileItem2
            if (holder is AddFileViewHolder) {
                holder.bindData(getAppContext(),
                    computeHash(file, position),
                    getFiles()[position] as FileItem2,
                    mChoiceMode,
                    ArrayList(mCheckStates),
                    sizeCache,
                    threadManager,
                    this)

                // A new listener is set on every bind and captures this bind's position. Each tap
                // flips the checkbox between states 0 and 2 and adds or removes that position to
                // match.
                holder.getItemView().setOnClickListener {
                    val checkBox = holder.checkBox3
                    if(checkBox?.state == 0) {
                        checkBox?.state = 2
                        selectedPositions.add(position)
                    } else {
                        checkBox?.state = 0
                        // With an Int argument on MutableList<Int>, Kotlin's remove takes the
                        // element, so this drops the first entry equal to position, not the entry
                        // at that index.
                        selectedPositions.remove(position)
                    }
                    addFileDialog?.onSelectionChanged(selectedPositions)
                }

                // The checkbox state is reapplied on every bind because a recycled holder still
                // shows the state of the row it displayed before.
                if (selectedPositions.contains(position)) {
                    holder.checkBox3?.state = 2
                } else {
                    holder.checkBox3?.state = 0
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSelectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutResources.add_file_list_item, parent, false)
        return AddFileViewHolder(view)
    }

    /**
     * Row view for one file. checkBox3 is made visible in init, so every row shows a checkbox
     * whatever the choice mode.
     */
    class AddFileViewHolder(convertView: View) : BaseFileBrowserViewHolder(convertView) {

        private var thumbView: FileThumbView? = null
        private var titleView: TextViewSnippet? = null
        private var detailView: TextView? = null
        var checkBox3: COUICheckBox? = null
            private set
        private val rootLayout: ConstraintLayout
        /**
         * Pixel size of dimen_4dp, passed both to setStrokeStyle and as the size for
         * displayThumbnail.
         */
        private val thumbSize = MyApplication.getAppContext().getResources().getDimensionPixelSize(DimenRes.dimen_4dp)

        init {
            thumbView = convertView.findViewById(IdResources.file_list_item_icon)
            titleView = convertView.findViewById(IdResources.file_list_item_title)
            detailView = convertView.findViewById(IdResources.mark_file_list_item_detail)
            checkBox3 = convertView.findViewById(IdResources.listview_scrollchoice_checkbox)
            checkBox3?.visibility = View.VISIBLE
            rootLayout = convertView.findViewById<View>(IdResources.add_file_list_root) as ConstraintLayout
        }

        /**
         * Rebuilds only the icon's vertical constraints on a clone of rootLayout and then applies
         * them back. Sides 3 and 4 are ConstraintSet.TOP and ConstraintSet.BOTTOM.
         */
        private fun updateIconConstraints(hasTitle: Boolean) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(rootLayout)

            // Reset the vertical constraints
            constraintSet.clear(IdResources.file_list_item_icon, 3)
            constraintSet.clear(IdResources.file_list_item_icon, 4)

            if (hasTitle) {
                // Align the icon's top with the title's top
                constraintSet.connect(IdResources.file_list_item_icon, 3, IdResources.rl_item_title, 3)
            } else {
                // Icon should be vertically centered in the container
                constraintSet.connect(IdResources.file_list_item_icon, 3, ConstraintSet.PARENT_ID, 3)
                constraintSet.connect(IdResources.file_list_item_icon, 4, ConstraintSet.PARENT_ID, 4)
            }

            constraintSet.applyTo(rootLayout)
        }



        override fun getItemPadding(): Int {
            return MyApplication.getContext().getResources()
                .getDimensionPixelSize(DimenRes.dimen_16dp)
        }

        override fun isNotLastItem(): Boolean {
            // Returns false only at the final adapter position. With no bound adapter, the count
            // is taken as 0, so the compared index is -1.
            return (bindingAdapter?.itemCount ?: 0) - 1 != getBindingAdapterPosition()
        }

        override fun getTitleView(): View {
            return titleView as View
        }

        override fun bindItemDetails(
            context: Context,
            position: Int?,
            file: FileItem2,
            isChoiceMode: Boolean,
            selectionArray: List<*>,
            sizeCache: HashMap<String, String>,
            threadManager: ThreadManager,
            adapter: BaseSelectionRecycleAdapter
        ) {
            val categoryId = file.localType
            val thumbView = this.thumbView
            thumbView?.run {
                // Local types 4 and 16 get the divider background height as the second
                // setStrokeStyle argument; every other type gets 0f.
                val direction = when (categoryId) {
                    4, 16 -> ViewUtils.getDividerBackgroundHeight()
                    else -> 0f
                }
                setStrokeStyle(thumbSize, direction)
                // The previous image is cleared first, so a recycled view does not keep showing
                // another file's thumbnail while the new one loads.
                FileImageLoader.instance.clearImage(context, thumbView)
                val videoThumbSize = 0
                FileImageLoader.instance.displayThumbnail(file, thumbView, videoThumbSize, thumbSize)
            }

            titleView?.run {
                val title = file.displayName
                text = title
                setTextViewStyle(file.isDirectory)
                // Deferred with post so isMultiLine checks the text set above. Multi-line names
                // align the icon with the title top, and single-line names center it. A null name
                // skips the update.
                post label@{
                    val text = file.displayName ?: return@label
                    val multiLine: Boolean = isMultiLine(text)
                    updateIconConstraints(multiLine)
                }
            }
            // dateModified is multiplied by 1000, treating it as seconds and passing milliseconds
            // to the formatter.
            val formatDateTimeShort = CommonUtils.formatDateTimeShort(context, file.dateModified * 1000)
            val formatFileSize = formatSize(file.size)
            detailView?.run {
                text =
                    CommonUtils.formatSizeAndLabel(context, formatFileSize, formatDateTimeShort)
            }
        }

        fun getItemView(): View {
            return itemView
        }

        /**
         * Uses 1024-based steps and one decimal in the default locale: 500 gives "500B" and 1536
         * gives "1.5KB". In the MB and GB branches, integer division runs before the float step:
         * 1,572,863 / 1024 = 1535, then 1535 / 1024f gives "1.5MB".
         */
        fun formatSize(size: Long): String{
            val formattedSize: String = if(size < 1024){
                "$size" + "B"
            }else if (size < 1024*1024){
                val kbSize: String = String.format("%.1f",((size)/1024f) )
                "$kbSize" + "KB"
            }else if (size < 1024*1024*1024){
                val mbSize: String = String.format("%.1f",((size)/1024/1024f) )
                "$mbSize" + "MB"
            }else{
                val gbSize: String = String.format("%.1f",((size)/1024/1024/1024f) )
                "$gbSize" + "GB"
            }
            return formattedSize
        }
    }

    /**
     * Hashes the path lowercased in the default locale, so "/A/b.txt" and "/a/B.TXT" get the same
     * key. A null or empty path falls back to the position's hash, which is the position itself.
     * It never returns null despite the Int? type.
     */
    fun computeHash(item: FileItem2, position: Int): Int? {
        val key = item.path
        val keyHash = if (key.isNullOrEmpty()) {
            position.hashCode()
        } else {
            key.lowercase(Locale.getDefault()).hashCode()
        }
        return keyHash
    }

    /**
     * Clears the base adapter's pending updates and the size cache; it runs on ON_DESTROY only
     * while this adapter is registered as a lifecycle observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        super.clearPendingUpdate()
        sizeCache.clear()
    }

    /**
     * Returns the live backing list, so later clicks change what the caller already holds.
     */
    fun getSelectedPositions(): List<Int> {
        return selectedPositions
    }

    fun getSelectionListener(): OnSelectionChangedListener? {
        return addFileDialog
    }

    fun setAddFileDialog(listener: OnSelectionChangedListener?){
        addFileDialog = listener
    }

    /**
     * Called with the same live selectedPositions list after every toggle.
     */
    interface OnSelectionChangedListener {
        fun onSelectionChanged(selected: List<Int>)
    }
}
