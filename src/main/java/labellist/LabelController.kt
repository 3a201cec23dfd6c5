package labellist

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.filemanager.filelabel.ui.LabelEntityWrapper
import labelitem.LabelItemView

/**
 * The adapter of the main label page's grid: one [LabelItemView] per row of the view model (label
 * rows of itemType 0/1/4 span the grid, file and filler rows 2/3 take one cell). It remembers which
 * label is opened beside the list ([selectedLabelId]) and whether rows may be selected.
 */
class LabelController(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class LabelViewHolder(val view: LabelItemView) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<LabelEntityWrapper>()
    private var clickListener: LabelItemView.OnLabelClickListener? = null
    private var recyclerView: RecyclerView? = null
    private var selectMode = false
    private var selectEnabled = true
    private var childDisplay = false

    /** The label whose files are shown beside the list; 0 when none. */
    var selectedLabelId: Long = 0L
        private set

    /** The label count the page last reported. */
    var labelCount: Long = 0L
        private set

    fun setOnLabelClickListener(listener: LabelItemView.OnLabelClickListener?) {
        clickListener = listener
    }

    fun setSelectedLabelId(labelId: Long) {
        selectedLabelId = labelId
    }

    fun getCurrentLabelId(): Long = selectedLabelId

    fun setData(list: List<LabelEntityWrapper>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    /** Shows [rows] with [selectedKeys] selected; rows are selectable only while some key set is given in select mode. */
    fun bindSelection(rows: List<LabelEntityWrapper>?, selectedKeys: List<Int>?, isChildDisplay: Boolean) {
        childDisplay = isChildDisplay
        selectMode = selectEnabled && selectedKeys != null
        setData(rows)
    }

    fun updateLabelCount(count: Long) {
        labelCount = count
    }

    /** Whether rows show their check boxes (off while the page is not in selection mode). */
    fun setSelectEnabled(enabled: Boolean) {
        selectEnabled = enabled
        selectMode = enabled
        notifyDataSetChanged()
    }

    /** Runs [action] now, or after the list's current layout pass when it is computing one. */
    fun submitAction(action: () -> Unit) {
        val list = recyclerView
        if (list != null && list.isComputingLayout) {
            list.post { action() }
        } else {
            action()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].itemType ?: 0

    override fun getItemId(position: Int): Long {
        val item = items[position]
        // Filler rows of one label differ only by their place in the list.
        val rowKey = if (item.itemType == 3) position else item.labelFile?.filePath?.hashCode() ?: 0
        return (item.labelEntity.id * 31 + rowKey) * 8 + (item.itemType ?: 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LabelItemView(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return LabelViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = (holder as LabelViewHolder).view
        view.bind(item, selectMode)
        view.isSelected = !childDisplay && item.labelEntity.id == selectedLabelId
        view.setOnClickListener { clickListener?.onItemClick(it, item) }
        view.setOnLongClickListener {
            clickListener?.onItemLongClick(it, item)
            clickListener != null
        }
    }
}
