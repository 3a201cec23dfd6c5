/*
 * A RecyclerView adapter that shows labels as grouped cards with single-choice radio buttons. It
 * keeps the selection in two ways: selectedLabelId decides which radio is checked when a row is
 * bound, and selectIndex is the position used to redraw the old and new rows. setLabels swaps in a
 * new list and finds the selected position again. Clicking a row or its radio goes through
 * selectLabel first and then tells listener.
 */
package app.label.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.utils.FileManagerLog
import kc.R
import com.coui.appcompat.cardlist.COUICardListHelper
import labeldata.LabelItem

class LabelListAdapter(val context: Context, var selectedLabelId: Long, private var labels: MutableList<LabelItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "LabelListAdapter"
    }

    var listener: OnViewItemListener? = null

    val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * -1 means no label in the list has selectedLabelId.
     */
    private var selectIndex: Int = -1


    override fun getItemCount() = labels.size

    /**
     * The whole list is scanned with no early exit, so if two labels share the id, the later index
     * wins.
     */
    fun findSelectedIndex() {
        selectIndex = -1
        labels.forEachIndexed { index, labelItem ->
            if (labelItem.id == selectedLabelId) {
                selectIndex = index
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast works because onCreateViewHolder only creates LabelViewHolder.
        bindItem(holder as LabelViewHolder, position)
    }


    fun bindItem(holder: LabelViewHolder, position: Int) {
        val labelItem = labels[position]
        holder.bindLabel(labelItem)
        holder.setClickListeners(position, labelItem)
        // The card shape depends on the row's place in the group (first, middle, last or only),
        // which comes from itemCount and the position.
        COUICardListHelper.setItemCardBackground(holder.itemView, COUICardListHelper.getPositionInGroup(itemCount, position))
        holder.updateDividerVisibility(labels.size - 1, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder =
        LabelViewHolder(inflater.inflate(R.layout.card_item_select_label, parent, false))

    fun selectLabel(position: Int, label: LabelItem) {
        FileManagerLog.debugWithTag(
            TAG,
            "selectLabel -> position = $position ; label = $label ; selectIndex = $selectIndex"
        )
        // Tapping the row that is already selected changes nothing here, but the caller still
        // calls listener afterwards.
        if (selectIndex == position) {
            return
        }
        selectedLabelId = label.id
        val temp = selectIndex
        selectIndex = position
        // Both rows are redrawn so that bindLabel sets each radio again from the new
        // selectedLabelId.
        notifyItemChanged(temp)
        notifyItemChanged(position)
    }


    fun setLabels(newLabels: MutableList<LabelItem>) {
        labels = newLabels
        // selectIndex must be found again before the redraw, or a later selectLabel would redraw a
        // stale position.
        findSelectedIndex()
        notifyDataSetChanged()
    }


    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelName: TextView = itemView.findViewById(R.id.label_name)
        private val labelRadio: RadioButton = itemView.findViewById(R.id.label_radio)
        private val dividerLine: View = itemView.findViewById(R.id.divider_line)

        fun bindLabel(item: LabelItem) {
            // bindingAdapter is null when the holder is not bound, and then the row is left as it
            // is.
            val adapter = bindingAdapter as? LabelListAdapter ?: return
            labelName.text = item.name
            labelRadio.isChecked = adapter.selectedLabelId == item.id
        }

        /**
         * The position is captured when the row is bound, so clicks report the position the row
         * had at that bind.
         */
        fun setClickListeners(position: Int, labelItem: LabelItem) {
            val adapter = bindingAdapter as? LabelListAdapter ?: return
            itemView.setOnClickListener {
                adapter.selectLabel(position, labelItem)
                adapter.listener?.onItemClick(it, position, labelItem)
            }
            labelRadio.setOnClickListener {
                adapter.selectLabel(position, labelItem)
                adapter.listener?.onItemClick(it, position, labelItem)
            }
        }

        fun updateDividerVisibility(endIndex: Int, position: Int) {
            // Only the last row hides its divider; the adapter passes labels.size - 1 as endIndex.
            if (endIndex == position) {
                dividerLine.visibility = View.GONE
            } else {
                dividerLine.visibility = View.VISIBLE
            }
        }
    }

}
