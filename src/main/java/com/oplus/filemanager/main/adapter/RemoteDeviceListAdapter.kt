/*
 * Shows remote devices as cards from a list whose elements are cast to MainCategoryItem. setData
 * replaces the contents and redraws everything. Each holder binds the name and the status text,
 * colour and online icon, and after layout it decides whether the Mac icon fits. Edit mode is kept
 * in one shared AnimationHelper: holders register with it when attached to the window and
 * unregister when recycled. setEditMode pushes the new state to the helper, and bind reads the
 * current mode so freshly bound cards match. Clicks are forwarded to the registered listener with
 * the holder's layout position.
 */
package com.oplus.filemanager.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.callback.ItemClickListener as OnRecyclerItemClickListener
import category.MainCategoryItem
import color.ColorUtils
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.SmoothRoundedCornersConstraintLayout
import com.velvatra.common.viewholder.PressScaleViewHolder
import resources2.DimenResources
import resources2.IdResources
import resources2.LayoutResources
import com.velvatra.common.ColorRes

class RemoteDeviceListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<Any?> = mutableListOf()

    private var onItemClickListener: OnRecyclerItemClickListener? = null
    private val deviceHelper = AnimationHelper()

    override fun getItemCount(): Int = items.size

    /**
     * Gives an id from getItemKey, so a device keeps its id while its subtitle stays the same. A
     * position outside the list yields RecyclerView.NO_ID.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)?.run {
                    getItemKey(this, position)
                }?.toLong()
                ?: RecyclerView.NO_ID
    }

    /**
     * Returns null for an out-of-range position. Any element that is neither null nor a
     * MainCategoryItem makes the cast throw.
     */
    fun getItem(position: Int): MainCategoryItem? {
        if (position in items.indices) {
            return items[position] as MainCategoryItem?
        }

        return null
    }

    /**
     * A non-empty subtitle's hash is the key, so equal subtitles give equal keys. If the subtitle
     * is null or empty, the key is the position itself, because an Int's hashCode is its value.
     */
    fun getItemKey(item: MainCategoryItem, position: Int): Int {
        return if (!item.subtitle.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(
                    "MainRemoteDeviceListAdapter",
                    "getItemKey deviceID: " + item.subtitle.hashCode(),
            )
            item.subtitle.hashCode()
        } else {
            FileManagerLog.debugWithTag(
                    "MainRemoteDeviceListAdapter",
                    "getItemKey isNullOrEmpty: " + position.hashCode()
            )
            position.hashCode()
        }
    }

    fun bindViewHolder(holder: RemoteDeviceViewHolder, position: Int) {
        holder.bind(items[position] as MainCategoryItem, deviceHelper.isEditMode)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates RemoteDeviceViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as RemoteDeviceViewHolder, position)
    }

    /**
     * Attach and recycle are paired, so the helper only holds cards that are currently on screen
     * and are able to receive edit-mode changes.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        attachHolder(holder as RemoteDeviceViewHolder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        recycleHolder(holder as RemoteDeviceViewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteDeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                LayoutResources.main_remote_device_list_item, parent, false)

        return RemoteDeviceViewHolder(view)
    }

    fun attachHolder(holder: RemoteDeviceViewHolder) {
        super.onViewAttachedToWindow(holder)
        deviceHelper.attach(holder, deviceHelper.isEditMode)
    }

    fun recycleHolder(holder: RemoteDeviceViewHolder) {
        super.onViewRecycled(holder)
        deviceHelper.detach(holder)
    }

    /**
     * The list is copied into the adapter's own list, so later changes to data are not shown until
     * setData is called again.
     */
    fun setData(data: MutableList<Any?>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setItemClickListener(onRecyclerItemClickListener: OnRecyclerItemClickListener) {
        onItemClickListener = onRecyclerItemClickListener
    }

    /**
     * The new mode is stored in the helper before the animation starts. Cards bound afterwards
     * read it through deviceHelper.isEditMode.
     */
    fun setEditMode(editMode: Boolean) {
        deviceHelper.setEditMode(editMode)
        deviceHelper.startAnimation()
    }

    inner class RemoteDeviceViewHolder(convertView: View):
            PressScaleViewHolder(convertView), AnimationHelper.EditAnimationListener {
        private val deviceItemLayout: SmoothRoundedCornersConstraintLayout =
                itemView.findViewById(IdResources.main_remote_device_item)
        val nameView: TextView = itemView.findViewById(IdResources.remote_device_name)
        val statusView: TextView = itemView.findViewById(IdResources.remote_device_status)
        val titleView: TextView = itemView.findViewById(IdResources.remote_device_title)
        val macIconView: ImageView = itemView.findViewById(IdResources.remote_mac_icon)

        /**
         * Called by the helper for registered holders. It switches the card's edit look and sets
         * the inherited touchDisabled flag only while editing.
         */
        override fun onEditModeChanged(editMode: Boolean) {
            deviceItemLayout.setEdit(editMode)
            touchDisabled = editMode
        }

        override fun onAnimationUpdate(fraction: Float, enterEdit: Boolean) {
        }

        fun shouldInitLabelMargin(value: Float, flag: Boolean) {
        }

        /**
         * Applies edit mode directly, because the helper only reaches a holder once it is
         * attached. The click listener looks up the adapter's listener and the layoutPosition at
         * click time, so a listener set after binding still receives clicks.
         */
        fun bind(data: MainCategoryItem, editMode: Boolean) {
            deviceItemLayout.setEdit(editMode)
            touchDisabled = editMode

            bindName(data)

            bindStatus(data)

            updateMacIconVisibility()

            itemView.setOnClickListener { it ->
                this@RemoteDeviceListAdapter.onItemClickListener?.run {
                    onItemClick(this@RemoteDeviceViewHolder.itemView, this@RemoteDeviceViewHolder.layoutPosition)
                }
            }
        }

        fun bindName(data: MainCategoryItem) {
            nameView.text = data.name
        }

        /**
         * A flag of 0 gets the tertiary label colour and any other value gets the secondary one.
         * Only flag 2 gets the online drawable; otherwise the compound drawable is cleared so a
         * recycled view loses any earlier icon.
         */
        fun bindStatus(data: MainCategoryItem) {
            val statusStr = getStatusText(data.flags)
            statusView.text = statusStr
            val labelColorId = if (data.flags == 0) ColorRes.couiColorLabelTertiary
            else ColorRes.couiColorLabelSecondary

            statusView.setTextColor(ColorUtils.getAttrColor(statusView.context, labelColorId))

            val onlineIconDrawable = if (data.flags == 2) ContextCompat.getDrawable(
                    statusView.context,
                    DrawableResIds.ic_remote_device_online_status
            ) else null

            // Under RTL the icon goes in the right slot, so in both directions it sits on the
            // leading side of the text.
            if (AppState.isRtl()) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, onlineIconDrawable, null)
            } else {
                statusView.setCompoundDrawablesWithIntrinsicBounds(onlineIconDrawable, null, null, null)
            }

            statusView.compoundDrawablePadding =
                    (statusView.context.resources.getDimensionPixelSize(DimenRes.dimen_6dp))
        }

        // Shows the Mac icon only when the card has enough room left below the texts.
        fun updateMacIconVisibility() {
            // The text heights are only known after layout, so the check runs in a one-shot global
            // layout listener that removes itself on its first call. Each bind adds a new
            // listener.
            nameView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val vto: ViewTreeObserver = nameView.getViewTreeObserver()

                    vto?.removeOnGlobalLayoutListener(this)

                    val titleHeight = titleView.height
                    val titleMarginTop = titleView.run {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                    } ?: 0
                    val nameViewHeight = nameView.height
                    val statusViewHeight = statusView.height
                    val contentHeight = MyApplication.getAppContext().resources.getDimensionPixelSize(
                            DimenResources.main_storage_height) // card height.
                    val minHeight = MyApplication.getAppContext().resources.getDimensionPixelSize(
                            DimenRes.dimen_42dp)
                    val macMarginTop = macIconView.run {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
                    } ?: 0

                    val remainH = contentHeight - titleHeight - titleMarginTop - nameViewHeight - statusViewHeight
                    val height = minHeight + macMarginTop

                    FileManagerLog.debugWithTag("MainRemoteDeviceListAdapter",
                            "setRemoteMacIconVisible remainH $remainH, height $height")

                    // For example, a card of 120 px with a 20 px title, an 8 px title margin, a 24
                    // px name and an 18 px status leaves 50 px. A 42 px minimum plus a 4 px icon
                    // bottom margin needs 46 px, so the icon is shown.
                    if (remainH >= height) {
                        macIconView.visibility = View.VISIBLE
                    } else {
                        macIconView.visibility = View.GONE
                    }
                }
            })
        }

        /**
         * Flag 0 is offline, 1 is connectable and 3 is connecting. Every other value, including 2,
         * reads as connected.
         */
        fun getStatusText(status: Int): String {
            return when(status) {
                0 -> {
                    MyApplication.getAppContext().resources.getString(
                            StringRes.offline)
                }
                1 -> {
                    MyApplication.getAppContext().resources.getString(
                            StringRes.connectable)
                }
                3 -> {
                    MyApplication.getAppContext().resources.getString(
                            StringRes.connecting)
                }
                else -> {
                    MyApplication.getAppContext().resources.getString(
                            StringRes.connected)
                }
            }
        }
    }

    companion object
}
