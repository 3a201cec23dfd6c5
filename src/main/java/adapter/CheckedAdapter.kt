package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import keymove.KeyMoveChoiceFragment
import keymoveres.R

/**
 * The one-key move's progress list: a row per moving group with its moved and total counts.
 */
class CheckedAdapter : RecyclerView.Adapter<CheckedAdapter.ProgressHolder>() {
    private var groups: List<KeyMoveChoiceFragment.ItemMovingGroup> = emptyList()

    class ProgressHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.progress_title)
        val count: TextView = view.findViewById(R.id.progress_count)
    }

    fun setData(groups: List<KeyMoveChoiceFragment.ItemMovingGroup>) {
        this.groups = ArrayList(groups)
        notifyDataSetChanged()
    }

    /** Binds every row again (the move has ended and the counts are final). */
    fun refreshAll() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgressHolder =
        ProgressHolder(LayoutInflater.from(parent.context).inflate(R.layout.key_move_progress_item, parent, false))

    override fun onBindViewHolder(holder: ProgressHolder, position: Int) {
        val group = groups[position]
        holder.title.text = group.mTitle
        holder.count.text = "${group.achieveCount}/${group.totalCount}"
    }
}
