/*
 * Shows a list of category rows as grouped cards and runs an edit mode in which each row slides in
 * a drag handle and a delete icon or switch. New data arrives through updateData, either as a full
 * rebind or as a DiffUtil pass that is followed by payload-only rebinds of the edge rows to
 * restyle card corners and dividers. Each row is filled in a fixed order: setupEditText, then
 * bindItemView, then bindEditViews. The AnimationHelper gets each holder when it attaches and
 * drives onEditModeChanged and onAnimationUpdate. Holders share the adapter's editMode flag,
 * listener and click lambdas.
 */
package com.oplus.filemanager.main.adapter

import accessibility.ViewUtils
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import android.content.res.ColorStateList
import android.view.animation.PathInterpolator
import androidx.core.widget.ImageViewCompat
import animation.AnimationHelper
import app.callback.ItemClickListener as OnMainListItemListener
import category.MainCategoryItem as SideCategoryBean
import app.helper.CategoryHelper
import color.ColorUtils
import com.coui.appcompat.cardlist.COUICardListHelper
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout
import com.coui.appcompat.couiswitch.COUISwitch
import com.velvatra.common.ColorRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.viewholder.PressScaleViewHolder
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.main.R
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.view.CropImageView
import com.oplus.filemanager.main.view.SideEditText
import file.transfer.FileTransferHandler
import recycler.BaseDiffCallback
import java.io.File

/**
 * itemLayoutRes is inflated for every holder. animationHelper gets holders when they attach and
 * releases them when they are recycled.
 */
class MainListItemAdapter(
    content: Context,
    private val itemLayoutRes: Int,
    private val animationHelper: AnimationHelper
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    companion object {
        private const val TAG = "MainListItemAdapter"
    }

    /**
     * Read by bindItemView on every full bind to show or hide each row's arrow.
     */
    private var arrowVisible: Boolean = true

    /**
     * Resolved once from the theme when the adapter is built, then applied as the delete icon's
     * tint in bindEditViews.
     */
    private val tintColor: Int = ColorUtils.getAttrColor(mContext, ColorRes.couiColorLabelTheme)

    /**
     * Snapshot of the previous list, taken by updateData before the data is replaced.
     * ArrayList(...) makes a new list, so replacing the data list leaves it intact. The item
     * objects are still shared, so a mutation such as isChecked shows on both sides.
     */
    private var oldItems: List<SideCategoryBean> = ArrayList()

    private var listener: OnMainListItemListener? = null
    /**
     * Adapter-wide edit flag. It is passed to every bind and to animationHelper.attach, and it is
     * written by setEditMode, including from a holder's onEditModeChanged.
     */
    private var editMode: Boolean = false
    /**
     * Defaults to a no-op so holders can call it before setOnItemClick runs. The delete icon calls
     * it with the item id, and only in the edit state.
     */
    private var onItemClick: (itemId: Long) -> Unit = {}
    /**
     * Defaults to a no-op. A long press on the drag handle calls it with the holder, and only in
     * the edit state.
     */
    private var onItemLongClick: (holder: RecyclerView.ViewHolder) -> Unit = {}

    override fun getItemKey(item: Any, position: Int): Int? {
        return 0
    }

    /**
     * Unchecked cast of the base list. If an element is not a SideCategoryBean, the failure shows
     * up when that element is read, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getDataList(): List<SideCategoryBean> = super.getDataList() as List<SideCategoryBean>

    fun getOnItemClick(): (itemId: Long) -> Unit {
        return onItemClick
    }

    fun getOnItemLongClick(): (holder: RecyclerView.ViewHolder) -> Unit {
        return onItemLongClick
    }

    override fun getItemCount(): Int {
        return getDataList().size
    }

    /**
     * With stable ids on, the id is the hashCode of the item's name, so "a" gives 97. Two items
     * with the same name get the same id. A missing position or a null name gives NO_ID.
     */
    override fun getItemId(position: Int): Long {
        if (!hasStableIds()) return RecyclerView.NO_ID
        return getItem(position)?.name?.hashCode()?.toLong()
            ?: RecyclerView.NO_ID
    }

    /**
     * Returns null instead of throwing when i is out of range.
     */
    fun getItem(i: Int): SideCategoryBean? {
        return getDataList().getOrNull(i)
    }

    /**
     * Installs the new list first, so the diff result is dispatched against data that already
     * matches. Then it re-notifies edge rows with a payload, because rows that moved into or out
     * of the first or last slot need new card corners and dividers. Example: old [A,B,C] and new
     * [A,B,C,D]. C was last and sits at index 2, so it gets a payload and shows its divider. D at
     * index 3 gets one as the new last row.
     */
    fun updateWithDiff(itemList: List<SideCategoryBean>, oldItems: List<SideCategoryBean>) {
        setDataList(itemList)
        // Rows count as the same item when packageName matches, and as unchanged when isChecked
        // and name both match. Any other field change is not dispatched as a change.
        val diffUtil = DiffCallback(
            oldItems,
            itemList,
            { oldItem, newItem -> oldItem.packageName == newItem.packageName },
            { oldItem, newItem ->
                oldItem.isChecked == newItem.isChecked &&
                        oldItem.name == newItem.name
            }
        )
        val diffResult = DiffUtil.calculateDiff(diffUtil)
        diffResult.dispatchUpdatesTo(this)
        // Skips the payload pass when either list is empty. With an empty new list, itemList.size
        // - 1 would be -1.
        if (oldItems.isNotEmpty() && itemList.isNotEmpty()) {
            // Any non-empty payload sends onBindViewHolder down its light path. The "change_style"
            // key itself is not read there.
            val payload = Bundle()
            payload.putBoolean("change_style", true)
            val firstOld = oldItems.firstOrNull()
            val lastOld = oldItems.lastOrNull()
            // Finds where the old first and last items ended up, matched by packageName. The
            // result is -1 when that item was removed, and those rows are skipped below.
            val firstNewIdx = itemList.indexOfFirst { it.packageName == firstOld?.packageName }
            val lastNewIdx = itemList.indexOfFirst { it.packageName == lastOld?.packageName }
            if (firstNewIdx != -1) {
                notifyItemChanged(firstNewIdx, payload)
            }
            // The current first and last rows are notified whether or not they moved. They may be
            // the same rows as above, in which case they get a second payload.
            notifyItemChanged(0, payload)
            if (lastNewIdx != -1) {
                notifyItemChanged(lastNewIdx, payload)
            }
            notifyItemChanged(itemList.size - 1, payload)
        }
    }

    /**
     * Uses the adapter-wide editMode, not the holder's own flag.
     */
    private fun bindItem(holder: ViewHolder, position: Int) {
        holder.bind(getDataList()[position], editMode)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
    }

    /**
     * With an empty payload list the base class does a full bind. Any payload only refreshes the
     * card background for the row's place in the group and hides the divider on the last row,
     * without touching text, icons or listeners.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            COUICardListHelper.setItemCardBackground(holder.itemView, COUICardListHelper.getPositionInGroup(getDataList().size, position))
            if (position == getDataList().size - 1) {
                (holder as? ViewHolder)?.getDivider()?.visibility = View.GONE
            } else {
                (holder as? ViewHolder)?.getDivider()?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Passes the current editMode so the helper can put a freshly attached row into the matching
     * state.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        (holder as? ViewHolder)?.let { animationHelper.attach(it, editMode) }
    }

    /**
     * Detaches the holder so the helper stops driving a view that may be rebound to another item.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ViewHolder)?.let { animationHelper.detach(it) }
    }

    /**
     * Any type other than 7 replaces the list and rebinds everything, without move or change
     * animations.
     */
    fun updateData(itemList: List<SideCategoryBean>, type: Int) {
        // type 7 refreshes through a diff instead of a full rebind
        if (type == 7) {
            // The copy has to be taken before setDataList, or the diff would compare the new list
            // with itself.
            oldItems = ArrayList(getDataList())
            setDataList(itemList)
            updateWithDiff(getDataList(), oldItems)
        } else {
            setDataList(itemList)
            notifyDataSetChanged()
        }
    }

    override fun setChoiceModeWithNotify(isRtl: Boolean) {
        super.setChoiceModeWithNotify(isRtl)
    }

    /**
     * Fixes the element type for BaseDiffCallback. The comparison rules come entirely from the two
     * lambdas passed in by updateWithDiff.
     */
    class DiffCallback(
        oldList: List<SideCategoryBean>,
        newList: List<SideCategoryBean>,
        itemSame: (SideCategoryBean, SideCategoryBean) -> Boolean,
        contentSame: (SideCategoryBean, SideCategoryBean) -> Boolean
    ) : BaseDiffCallback<SideCategoryBean>(oldList, newList, itemSame, contentSame)

    /**
     * Inflates without attaching, because RecyclerView adds the view itself. The holder keeps
     * parent.context, which bind later casts to MainActivity and Activity.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false)
        return ViewHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates every holder this adapter sees.
        bindItem(holder as ViewHolder, position)
    }

    /**
     * Looks up its views once in init. A view missing from the layout stays null and is skipped by
     * the safe calls. superAppSwitch!! is used only inside listeners that are set through
     * superAppSwitch?, so those listeners run only when the switch exists.
     */
    inner class ViewHolder(private val content: Context, convertView: View) :
        PressScaleViewHolder(convertView), AnimationHelper.EditAnimationListener {

        /**
         * Built once by initAnimators. Starting either set first ends the other, so the two never
         * write scale at the same time.
         */
        private var pressAnimSet: AnimatorSet? = null
        private var releaseAnimSet: AnimatorSet? = null

        /**
         * True when CategoryHelper.isSuperApp accepts the row's sideCategoryType. Together with
         * isSuperAppEntry it routes clicks to onSuperAppItemClick and picks the switch, not the
         * delete icon, as the control that moves in edit mode.
         */
        var isSuperAppType = false
        /**
         * True when sideCategoryType is 2053 or 2052, set in bind.
         */
        var isSuperAppEntry = false
        /**
         * Target scale of the press animation, read from a dimen resource as a raw float.
         */
        private val itemScale: Float
        private var itemContainer: COUICardListSelectedItemLayout? = null
        private var titleView: TextView? = null
        private var arrowView: View? = null
        var dividerView: View? = null
        private var descView: TextView? = null
        private var numView: TextView? = null
        private var dragView: ImageView? = null
        private var deleteView: ImageView? = null
        private var superAppSwitch: COUISwitch? = null
        /**
         * Stays -1 until the first bind. updateAlpha reads it to decide whether the row fades.
         */
        private var sideCategoryType: Int = 0
        /**
         * False for rows with sideCategoryType 1017 or 1016. Such rows fade as a whole in edit
         * mode instead of sliding in controls.
         */
        private var editable: Boolean = true

        /**
         * Injected once per holder and handed to the title SideEditText for rename.
         */
        private val fileServiceAction: FileTransferHandler?
        private val dragNormalMarginStart: Int
        private val dragEditMarginStart: Int
        private val deleteNormalMarginEnd: Int
        private val deleteEditMarginEnd: Int

        init {
            itemContainer = convertView.findViewById(R.id.item_container)
            titleView = convertView.findViewById(R.id.item_title)
            arrowView = convertView.findViewById(R.id.arrow_icon)
            dividerView = convertView.findViewById(R.id.divider_line)
            descView = convertView.findViewById(R.id.item_desc)
            numView = convertView.findViewById(R.id.list_item_num)
            dragView = convertView.findViewById(R.id.list_item_drag)
            deleteView = convertView.findViewById(R.id.list_item_delete)
            superAppSwitch = convertView.findViewById(R.id.list_item_switch)
            sideCategoryType = -1
            editable = true
            fileServiceAction = Injector.injectFactory<FileTransferHandler>()
            dragNormalMarginStart = MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.main_list_drag_view_normal_margin_start)
            dragEditMarginStart =  MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.main_list_drag_view_edit_margin_start)

            deleteNormalMarginEnd =  MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.main_list_delete_view_normal_margin_end)
            deleteEditMarginEnd =  MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.main_list_delete_view_edit_margin_end)
            imageView = convertView.findViewById(R.id.list_item_icon)
            titleView?.apply {
                setTextColor(ContextCompat.getColor(context, com.support.appcompat.R.color.coui_color_primary_neutral))
                setHintTextColor(ContextCompat.getColor(context, com.support.appcompat.R.color.coui_color_primary_neutral))
            }
            dragView?.let { ViewUtils.setAccessibilityClassName(it, Button::class.java.name) }
            deleteView?.let { ViewUtils.setAccessibilityClassName(it, Button::class.java.name) }
            val typedValue = TypedValue()
            // resolveRefs is true, and reading .float requires the dimen to be stored as a plain
            // float value.
            convertView.resources.getValue(R.dimen.holder_view_item_scale, typedValue, true)
            itemScale = typedValue.float
            // Has to run after itemScale is assigned, because both animator sets use it.
            initAnimators()

        }

        /**
         * Acts only on shortcut-folder and label rows whose title is a SideEditText. It hides the
         * divider in the edit state or on the last row, then switches the text field into or out
         * of its edit state. It reads fileType, so setupEditText must run first in bind.
         */
        private fun updateEditTextState(hideDivider: Boolean) {
            val sideEditText = titleView as? SideEditText
            if (sideEditText != null) {
                if (CategoryHelper.isShortcutFolder(sideEditText.fileType) ||
                    CategoryHelper.isLabel(sideEditText.fileType)
                ) {
                    if (hideDivider || position == getDataList().size - 1) {
                        dividerView?.visibility = View.GONE
                    } else {
                        dividerView?.visibility = View.VISIBLE
                    }
                    sideEditText.applyEditState(hideDivider)
                }
            }
        }

        /**
         * touchDisabled is set when the adapter is in edit mode or the activity's combine fragment
         * reports edit mode. If content is not a MainActivity or the fragment is null, only
         * editMode counts. sideCategoryType and the super-app flags are stored before bindItemView
         * and bindEditViews, which read them.
         */
        fun bind(item: SideCategoryBean, editMode: Boolean) {
            val isNormalMode = (content as? MainActivity)?.getMainCombineFragment()?.isInEditMode() == true
            touchDisabled = editMode || isNormalMode
            setupEditText(item, this)
            isSuperAppType =
                CategoryHelper.isSuperApp(item.sideCategoryType ?: -1)
            isSuperAppEntry = (item.sideCategoryType == 2053 || item.sideCategoryType == 2052)
            sideCategoryType = item.sideCategoryType
            bindItemView(item)
            bindEditViews(item)
        }

        fun getDivider(): View? = dividerView

        fun isEditable(): Boolean = editable
        /**
         * Runs once from init. Both sets animate itemView directly.
         */
        fun initAnimators() {
            initPressAnim()
            initReleaseAnim()
        }

        /**
         * Reverses the press over 400 ms: scale goes from itemScale back to 1 and elevation from
         * 16 to 0.
         */
        fun initReleaseAnim() {
            val scaleXAnim = ObjectAnimator.ofFloat(itemView, "scaleX", itemScale, 1f)
            val scaleYAnim = ObjectAnimator.ofFloat(itemView, "scaleY", itemScale, 1f)
            val elevationAnim = ObjectAnimator.ofFloat(itemView, "elevation", 16f, 0f)

            releaseAnimSet = AnimatorSet().apply {
                duration = 400
                interpolator = PathInterpolator(0.15F, 0.0F, 0.0F, 1.0F)
                play(scaleXAnim)?.with(scaleYAnim)?.with(elevationAnim)  // 同步执行
            }
        }

        /**
         * Over 300 ms, elevation rises from 0 to 16 and scale drops from 1 to itemScale. Scale
         * runs through one ValueAnimator that writes both axes, so X and Y always match.
         */
        fun initPressAnim() {
            val elevationAnim = ObjectAnimator.ofFloat(itemView, "elevation", 0f, 16f).apply {
                duration = 300
                interpolator = PathInterpolator(0.4F, 0.0F, 0.2F, 1.0F)
            }

            val scaleAnim = ValueAnimator.ofFloat(1f, itemScale).apply {
                duration = 300
                interpolator = PathInterpolator(0.15F, 0.0F, 0.0F, 1.0F)
                addUpdateListener { anim ->
                    val value = anim.animatedValue as Float
                    itemView.scaleX = value
                    itemView.scaleY = value
                }
            }

            pressAnimSet = AnimatorSet().apply {
                play(scaleAnim)?.with(elevationAnim)
            }
        }

        /**
         * end() jumps a running press to its final values before the release starts from
         * itemScale.
         */
        fun startReleaseAnim() {
            if (pressAnimSet?.isRunning == true) {
                pressAnimSet?.end()
            }
            releaseAnimSet?.start()
        }

        /**
         * A running release is ended at scale 1 before the press starts.
         */
        fun startPressAnim() {
            if (releaseAnimSet?.isRunning == true) {
                releaseAnimSet?.end()
            }
            pressAnimSet?.start()
        }

        /**
         * The container reads the name, followed by two line breaks and the description when the
         * description is visible. Shortcut-folder and label rows also give the delete icon a
         * prompt followed by the name. The switch and drag handle always read the name.
         */
        fun updateContentDescription(aboutWay: Boolean, item: SideCategoryBean) {
            itemContainer?.let {
                it.contentDescription = item.name + if (descView?.visibility == View.VISIBLE) {
                    "\n" + "\n" + (descView?.text?.toString() ?: "null")
                } else {
                    ""
                }
            }

            when {
                CategoryHelper.isShortcutFolder(item.sideCategoryType) -> {
                    deleteView?.contentDescription =
                        ResourceUtils.getString2(com.velvatra.common.R.string.remove_one_shortcut_sure)  + "\n" +
                                                "\n" + item.name

                }

                CategoryHelper.isLabel(item.sideCategoryType) -> {
                    deleteView?.contentDescription =
                        ResourceUtils.getString2(com.velvatra.common.R.string.menu_file_list_delete)  + "\n" +
                                        "\n" + item.name
                }

                CategoryHelper.isSuperApp(item.sideCategoryType) -> {
                    superAppSwitch?.contentDescription = item.name
                }
            }

            superAppSwitch?.contentDescription = item.name
            dragView?.contentDescription = item.name

        }

        /**
         * Rows of sideCategoryType 1017 or 1016 are frozen. They are not editable, the drag handle
         * is hidden at its normal margin, delete is disabled, and the alpha is 0.26 when touch is
         * off or a drag is running, otherwise 1. All other rows sync the switch, tint the delete
         * icon, enable controls only in the edit state, snap edit progress to 1 or 0 without
         * animation, and install listeners.
         */
        fun bindEditViews(item: SideCategoryBean) {
            val num = item.sideCategoryType ?: -1
            val isAddShortcut = when (num) {
                1017, 1016 -> true
                else -> false
            }
            updateContentDescription(touchDisabled, item)

            itemContainer?.isEnabled = !touchDisabled
            if (isAddShortcut) {
                editable = false
                titleView?.isEnabled = false
                dragView?.isEnabled = false
                dragView?.visibility = View.INVISIBLE
                dragView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.marginStart = dragNormalMarginStart
                    it.layoutParams = layoutParams
                }
                deleteView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.marginEnd = deleteNormalMarginEnd
                    it.layoutParams = layoutParams
                }

                dragView?.visibility = View.INVISIBLE

                deleteView?.isEnabled = false
                // Clears the DropTag set earlier by bindItemView, so this step must follow it.
                // updateEditProgress treats a null tag as the rows to dim while dragging.
                itemView.tag = null

                if (!touchDisabled) {
                    // content must be an Activity here. Any other context throws on the cast.
                    if (!MainApi.isDragging(content as Activity)) {
                        itemView.alpha = 1.0f
                    } else {
                        itemView.alpha = 0.26f
                    }

                } else {
                    itemView.alpha = 0.26f

                }
                (itemView as? COUICardListSelectedItemLayout)?.setBackgroundAnimationEnabled(!touchDisabled)

            } else {
                if (isSuperAppType || isSuperAppEntry) {
                    superAppSwitch?.isChecked = item.isChecked
                }
                editable = true
                itemView.let {
                    it.alpha = 1.0f
                    deleteView?.let {
                        ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(tintColor))
                    }
                    dragView?.isEnabled = touchDisabled
                    deleteView?.isEnabled = touchDisabled
                    superAppSwitch?.isEnabled = touchDisabled
                    if (touchDisabled) {
                        // Snaps straight to the end state. The animated path goes through
                        // onAnimationUpdate.
                        updateEditProgress(1f, true)
                    } else {
                        updateEditProgress(0f, false)
                    }
                    // Both listeners check touchDisabled when the tap happens, not at bind time,
                    // so they follow onEditModeChanged without a rebind.
                    dragView?.setOnLongClickListener {
                        if (touchDisabled) {
                            onItemLongClick(this)
                            true
                        } else {
                            false
                        }
                    }
                    deleteView?.setOnClickListener {
                        if (touchDisabled) {
                            onItemClick(item.id)
                        }
                    }
                    // Records the statistic, then copies the switch state into the item and into
                    // the list entry with the same packageName. The whole list is then handed to
                    // the listener.
                    superAppSwitch?.setOnClickListener {
                        statisticsSwitchClick(item)
                        item.isChecked = superAppSwitch!!.isChecked
                        this@MainListItemAdapter.getDataList().firstOrNull { it.packageName == item.packageName }
                            ?.isChecked = item.isChecked
                        this@MainListItemAdapter.listener?.onSuperAppItemSwitchClick(getDataList())
                    }
                    (itemView as? COUICardListSelectedItemLayout)?.setBackgroundAnimationEnabled(
                        true
                    )
                }
            }
        }

        /**
         * Shortcut-folder rows fall back to the last path segment when the name is empty, so
         * "/sdcard/Docs" shows "Docs". They also store the type and path. Label rows store only
         * the name and type. Other rows leave the title untouched. activity becomes null when
         * content is not a ComponentActivity.
         */
        fun initSideEditText(item: SideCategoryBean) {
            (titleView as? SideEditText)?.let {
                it.activity = content as? ComponentActivity
                when {
                    CategoryHelper.isShortcutFolder(item.sideCategoryType) -> {
                        it.name = if (item.name
                                .isEmpty()
                        ) File(item.path).name else item.name
                        it.fileType = item.sideCategoryType
                        it.filePath = item.path
                    }
                    CategoryHelper.isLabel(item.sideCategoryType) -> {
                        it.name = item.name
                        it.fileType = item.sideCategoryType
                    }
                }
            }
        }

        fun setupEditText(item: SideCategoryBean, holder: ViewHolder) {
            // Resets the title's fileType to -1. The shortcut and label checks in
            // updateEditTextState then stay false unless the branch below sets a type again.
            if (item.categoryType != null && item.categoryType == 1016) {
                (holder.titleView as? SideEditText)?.fileType = -1
            }
            if (CategoryHelper.isShortcutFolder(item.sideCategoryType) || CategoryHelper.isLabel(item.sideCategoryType)) {
                (holder.titleView as? SideEditText)?.let {
                    it.fileServiceAction = fileServiceAction
                    initSideEditText(item)

                    // Consumes the action without renaming while the text is over its limit and
                    // unfocused. Otherwise the try expression's value, performRename's result, is
                    // returned. A throw is logged and the action is still reported as handled.
                    it.setOnEditorActionListener { _, actionId, _ ->
                        if (it.exceededUpperLimit && !it.isFocused) {
                            return@setOnEditorActionListener true
                        }
                        FileManagerLog.d(TAG, "shortcutFolder rename operation $actionId")
                        try {
                            it.performRename()
                        } catch (e: Throwable) {
                            FileManagerLog.d(TAG, "shortcutFolder rename failed")
                            true
                        }
                    }
                }
            }
            // Rows of type 1017 show the new-folder string in place of the item name.
            if (1017 == item.sideCategoryType) {
                (holder.titleView as? SideEditText)?.name = ResourceUtils.getString2(com.velvatra.common.R.string.menu_new_folder)
            }
        }
        /**
         * Affects only rows of type 1017 or 1016. With rtl true, alpha is 1 - 0.74·value.
         * Otherwise it is 0.26 + 0.74·value, so value 0.5 gives 0.63 either way, and value 1 gives
         * 0.26 and 1.0. updateEditProgress runs next and may overwrite this.
         */
        fun updateAlpha(rtl: Boolean, value: Float) {
            if (sideCategoryType == 1017 || sideCategoryType == 1016) {
                itemView.alpha = if (rtl) {
                    1.0f - 0.74f * value
                } else {
                    0.26f + 0.74f * value
                }
            }
        }

        /**
         * Taps in the edit state are ignored. Super-app rows go to onSuperAppItemClick, and others
         * go to onItemClick with the adapter position read at tap time. A non-zero iconRes wins,
         * then iconDrawable with cropping on, then the download icon as a fallback. For
         * categoryType 2053 or 2052, the description is shown and the bottom margin moves from the
         * title to the description. Other rows reverse this.
         */
        fun bindItemView(item: SideCategoryBean) {
            itemView.setOnClickListener {
                if (touchDisabled) {
                    FileManagerLog.d(
                        TAG,
                        "setOnClickListener -> edit state,return!"
                    )
                    return@setOnClickListener
                }
                if (isSuperAppType || isSuperAppEntry) {
                    listener?.onSuperAppItemClick(item)
                } else {
                    listener?.onItemClick(itemView, adapterPosition)
                }
            }
            item.sideCategoryType?.let { itemType ->
                itemView.tag = DropTag(itemType, DropTag.Type.ITEM_VIEW)
            }
            (itemView as? COUICardListSelectedItemLayout)?.n(
                false,
                false
            )
            val drawable: Drawable? = when {
                item.iconRes != 0 -> {
                    (imageView as? CropImageView)?.setEnableCropping(false)
                    ContextCompat.getDrawable(mContext, item.iconRes)
                }
                item.iconDrawable != null -> {
                    (imageView as? CropImageView)?.setEnableCropping(true)
                    item.iconDrawable
                }
                else -> {
                    (imageView as? CropImageView)?.setEnableCropping(false)
                    ContextCompat.getDrawable(
                        mContext,
                        R.drawable.ic_download
                    )
                }
            }
            imageView?.setImageDrawable(drawable)
            titleView?.text = item.name
            val isSuperApp =
                (item.categoryType == 2053 || item.categoryType == 2052)
            if (isSuperApp) {
                titleView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin = 0
                    it.layoutParams = layoutParams
                }
                descView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin =  MyApplication.getAppContext().resources.getDimensionPixelOffset(
                        com.support.preference.R.dimen.support_preference_text_content_padding_bottom
                    )
                    it.layoutParams = layoutParams
                }
            } else {
                titleView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin = MyApplication.getAppContext().resources.getDimensionPixelOffset(
                        com.support.preference.R.dimen.support_preference_text_content_padding_bottom
                    )
                    it.layoutParams = layoutParams
                }
                descView?.let {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin = 0
                    it.layoutParams = layoutParams
                }
            }
            descView?.visibility = if (isSuperApp) View.VISIBLE else View.GONE
            // Picks the card background for the row's place in the group. This is the full-bind
            // counterpart of the payload path.
            COUICardListHelper.setItemCardBackground(
                itemView,
                COUICardListHelper.getPositionInGroup(itemCount, position)
            )
            if (this@MainListItemAdapter.arrowVisible) {
                arrowView?.visibility = View.VISIBLE
            } else {
                arrowView?.visibility = View.GONE
            }
            if (position == getDataList().size - 1) {
                dividerView?.visibility = View.GONE
            } else {
                dividerView?.visibility = View.VISIBLE
            }
            updateEditTextState(touchDisabled)
            // Label rows show their file count. Other rows use INVISIBLE, not GONE, so the count
            // keeps its space.
            if (item.sideCategoryType?.let { CategoryHelper.isLabel(it) } == true) {
                numView?.visibility = View.VISIBLE
                numView?.text = item.fileCount.toString()
            } else {
                numView?.visibility = View.INVISIBLE
            }
        }

        /**
         * Sends the switch's current checked state as "1" or "0", with the package name.
         */
        fun statisticsSwitchClick(item: SideCategoryBean) {
            val params = HashMap<String, String>()
            params["source_switch_last_status"] = if (superAppSwitch!!.isChecked) "1" else "0"
            params["source_switch_name"] = item.packageName
            StatisticsUtils.statisticsMapEvent(
                MyApplication.getAppContext(),
                "source_switch",
                params
            )
        }
        /**
         * Called through AnimationHelper.EditAnimationListener. It updates the holder's flag and
         * also the adapter's flag, so rows bound later start in the same mode. Editable rows
         * enable their controls in edit mode. Non-editable rows only toggle the card's background
         * animation.
         */
        override fun onEditModeChanged(editMode: Boolean) {
            touchDisabled = editMode
            this@MainListItemAdapter.setEditMode(editMode)
            itemContainer?.isEnabled = !editMode
            if (editable) {
                updateEditTextState(touchDisabled)
                dragView?.isEnabled = editMode
                deleteView?.isEnabled = editMode
                superAppSwitch?.isEnabled = editMode
            } else {
                itemView.let {
                    (it as? COUICardListSelectedItemLayout)?.setBackgroundAnimationEnabled(!editMode)
                }
            }

        }
        /**
         * Alpha is applied first, then the edit progress. updateAlpha takes how far the switch has
         * run, updateEditProgress the edit progress itself (1 in edit mode).
         */
        override fun onAnimationUpdate(fraction: Float, enterEdit: Boolean) {
            updateAlpha(enterEdit, if (enterEdit) fraction else 1f - fraction)
            updateEditProgress(fraction, enterEdit)
        }

        /**
         * alpha is edit progress from 0 to 1. While dragging, only rows whose tag was cleared are
         * dimmed to 0.26 + 0.74·p and lose their click listener until the next bind. Non-editable
         * rows get 0.26 + 0.74·(1 - p), so p=1 gives 0.26. Editable rows slide controls by linear
         * interpolation. With a normal margin of 10 px, an edit margin of 40 px and p=0.5, the
         * margin is 25 px.
         */
        fun updateEditProgress(alpha: Float, clickable: Boolean) {
            if (MainApi.isDragging(content as Activity)) {
                if (itemView.getTag() == null) {
                    itemView.alpha = 0.26f + 0.74f * alpha
                    itemView.setOnClickListener(null)
                }
            } else {
                if (!editable) {
                    itemView.alpha = 0.26f + (1.0f - 0.26f) * (1.0f - alpha)
                } else {

                    // Super-app rows slide the switch and all others the delete icon. The unused
                    // control is not touched.
                    val switchView = if (isSuperAppType || isSuperAppEntry) superAppSwitch else deleteView

                    if (clickable) {
                        val dragTargetMargin = dragNormalMarginStart +
                                (dragEditMarginStart - dragNormalMarginStart) * alpha

                        dragView?.let {
                            val dragParams = it.layoutParams as ViewGroup.MarginLayoutParams
                            dragParams.marginStart = dragTargetMargin.toInt()
                            it.layoutParams = dragParams
                        }
                        dragView?.visibility = View.VISIBLE
                        dragView?.alpha = alpha

                        val deleteTargetMargin = deleteNormalMarginEnd +
                                (deleteEditMarginEnd - deleteNormalMarginEnd) * alpha

                        switchView?.let {
                            val switchParams = it.layoutParams as ViewGroup.MarginLayoutParams
                            switchParams.marginEnd = deleteTargetMargin.toInt()
                            it.layoutParams = switchParams
                        }
                        switchView?.visibility = View.VISIBLE
                        switchView?.alpha = alpha

                        // The arrow and count fade out as the controls fade in.
                        arrowView?.alpha = 1F - alpha
                        numView?.alpha = 1F - alpha
                    } else {
                        // Gives the same margin as the clickable branch. The differences are that
                        // the controls are not forced visible and are hidden once progress is
                        // exactly 0.
                        val dragTargetMargin = dragEditMarginStart +
                                (dragNormalMarginStart - dragEditMarginStart) * (1F - alpha)

                        dragView?.let {
                            val dragParams = it.layoutParams as ViewGroup.MarginLayoutParams
                            dragParams.marginStart = dragTargetMargin.toInt()
                            it.layoutParams = dragParams
                        }

                        dragView?.alpha = alpha

                        val deleteTargetMargin = deleteEditMarginEnd +
                                (deleteNormalMarginEnd - deleteEditMarginEnd) * (1F - alpha)

                        switchView?.let {
                            val switchParams = it.layoutParams as ViewGroup.MarginLayoutParams
                            switchParams.marginEnd = deleteTargetMargin.toInt()
                            it.layoutParams = switchParams
                        }

                        switchView?.alpha = alpha

                        arrowView?.alpha = 1F - alpha
                        numView?.alpha = 1F - alpha

                        // Exact 0 is reached by the snapped bind call updateEditProgress(0f,
                        // false).
                        if (alpha == 0.0F) {
                            dragView?.visibility = View.INVISIBLE
                            switchView?.visibility = View.INVISIBLE
                        }
                    }

                }
            }
        }
    }

    /**
     * Only stores the flag. Rows already on screen are not rebound here and pick it up at their
     * next bind or attach.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    /**
     * Replaces the no-op used by the delete icon's tap in the edit state.
     */
    fun setOnItemClick(l: (id: Long) -> Unit) {
        this.onItemClick = l
    }

    /**
     * Replaces the no-op used by the drag handle's long press in the edit state.
     */
    fun setOnItemLongClick(l: (viewHolder: RecyclerView.ViewHolder) -> Unit) {
        this.onItemLongClick = l
    }

    /**
     * Passing null makes row taps and switch changes reach no listener.
     */
    fun setListener(l: OnMainListItemListener?) {
        this.listener = l
    }
}
