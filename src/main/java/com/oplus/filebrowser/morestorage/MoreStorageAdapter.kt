/*
 * Shows storage items as RecyclerView rows of an icon and a name. submitList replaces the whole
 * list and redraws every row. Each bound row reports clicks and long clicks to the
 * ItemClickListener with its current adapter position. Plain clicks are dropped unless the given
 * lifecycle is at least STARTED.
 */
package com.oplus.filebrowser.morestorage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import com.oplus.filebrowser.R

/**
 * The rows of the storage list (icon and name of each volume); a click hands the row's position
 * to the listener.
 */
class MoreStorageAdapter(
    private val context: Context,
    private val lifecycle: Lifecycle
) : RecyclerView.Adapter<MoreStorageAdapter.StorageViewHolder>() {

    /**
     * Holds the adapter's own list of items, so changes to a submitted list show only after
     * submitList is called again.
     */
    private val items = ArrayList<StorageItem>()
    private var itemClickListener: ItemClickListener? = null

    class StorageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.requireViewById<ImageView>(R.id.storage_icon)
        val name: TextView = view.requireViewById<TextView>(R.id.storage_name)
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * A null list empties the adapter.
     */
    fun submitList(list: List<StorageItem>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StorageViewHolder =
        StorageViewHolder(LayoutInflater.from(context).inflate(R.layout.more_storage_item, parent, false))

    override fun onBindViewHolder(holder: StorageViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.iconResId)
        holder.name.text = item.name
        // The position is read at click time through bindingAdapterPosition, not the bound
        // position, so a row that has moved still reports its current index. It can be NO_POSITION
        // (-1) if the row was removed.
        holder.itemView.setOnClickListener { view ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                itemClickListener?.onItemClick(view, holder.bindingAdapterPosition)
            }
        }
        // Long clicks skip the lifecycle check and return true even with no listener, so the long
        // press is always consumed.
        holder.itemView.setOnLongClickListener { view ->
            itemClickListener?.onItemLongClick(view, holder.bindingAdapterPosition)
            true
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Ids come from the path's hash, so two items with the same path get the same id. They take
     * effect only when stable ids are turned on.
     */
    override fun getItemId(position: Int): Long = items[position].path.hashCode().toLong()
}
