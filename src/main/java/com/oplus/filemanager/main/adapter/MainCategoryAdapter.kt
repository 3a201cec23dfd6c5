/*
 * Shows a list of category items, loaded from ClassBeanUtil at construction and replaced through
 * updateData, and binds each one into a ViewHolder with a title, an icon, an optional count line
 * and an optional red dot. Edit mode lives in one AnimationHelper: setEditMode stores the state
 * and starts the animation. Holders are attached to it when they reach the window and detached
 * when they are recycled, and it calls back into their onEditModeChanged and onAnimationUpdate.
 * Counts are computed on the host activity's IO coroutine, then posted to a main-thread handler,
 * which onDestroy clears when the lifecycle ends.
 */
package com.oplus.filemanager.main.adapter

import accessibility.ViewUtils
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.callback.ItemClickListener
import category.CategoryProvider
import category.MainCategoryItem
import cloud.CloudDriveNotifier
import com.coui.appcompat.reddot.COUIHintRedDot
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.view.SmoothRoundedCornersConstraintLayout
import com.velvatra.common.viewholder.PressScaleViewHolder
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import com.oplus.filemanager.main.ui.category.MainCategoryHelper
import com.oplus.filemanager.main.utils.ClassBeanUtil
import appmarket.DependencyProvider
import app.helper.CategoryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.R
import service.CloudDriveService
import java.util.Locale

/**
 * The given lifecycle backs threadManager and is also observed by this adapter, so onDestroy runs
 * when it is destroyed.
 */
class MainCategoryAdapter(content: Context, lifecycle: Lifecycle) :
    BaseSelectionRecycleAdapter(content), LifecycleObserver {
    private var onRecyclerItemClickListener: ItemClickListener? = null
    private var mainCategoryHelper: MainCategoryHelper? = null
    /**
     * Stays false until updateData runs. While false, onBindViewHolder leaves the count view as
     * inflated and never inflates the red dot.
     */
    private var initState = false
    /**
     * Applied as the layout width of every bound holder's root layout. It is 0 until setItemWidth
     * is called.
     */
    private var itemWidth = 0
    /**
     * Used only by viewHolderCallback. While it is null, a drag-handle long press in edit mode is
     * still consumed but starts no drag.
     */
    private var dragHelper: ItemTouchHelper? = null
    private var adapterListener: ExpandableAdapterBase? = null

    /**
     * Bound to the main looper so that counts computed on the IO dispatcher are written to views
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val threadManager = ThreadManager(lifecycle)

    /**
     * Nullable so that onDestroy can drop the reference after it removes the observer.
     */
    private var lifecycle: Lifecycle? = lifecycle
    private var context: Context = content

    /**
     * Holds the single edit-mode flag that bind and attach read back through isEditMode.
     */
    private val dragManager = AnimationHelper()

    init {
        CloudDriveNotifier.onServiceInjected(Injector.injectFactory<DependencyProvider>())
        CloudDriveNotifier.onServiceInjected(Injector.injectFactory<CloudDriveService>())
    }

    /**
     * Given to every holder at bind time. A holder invokes it from onDragLongClick only while its
     * touch is disabled.
     */
    private val viewHolderCallback: (RecyclerView.ViewHolder) -> Unit = { viewHolder ->
        dragHelper?.startDrag(viewHolder)
    }

    /**
     * Resolved by the injector on first access only, not when the adapter is built.
     */
    val superApp by lazy { Injector.injectFactory<CategoryProvider>() }

    companion object

    fun setDragHelper(helper: ItemTouchHelper?) {
        dragHelper = helper
    }

    fun setItemWidth(i: Int) {
        itemWidth = i
    }

    fun setMainCategoryHelper(mainCategoryHelper: MainCategoryHelper) {
        this.mainCategoryHelper = mainCategoryHelper
    }

    fun setOnRecyclerItemClickListener(onRecyclerItemClickListener: ItemClickListener) {
        this.onRecyclerItemClickListener = onRecyclerItemClickListener
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        setEditMode(selectMode)
    }

    /**
     * The flag is stored before startAnimation is called. Holders bound or attached during the
     * animation therefore already read the new state.
     */
    fun setEditMode(editMode: Boolean) {
        dragManager.setEditMode(editMode)
        dragManager.startAnimation()
    }

    /**
     * Kotlin runs initializers in declaration order, so handler, threadManager and dragManager
     * already exist when the item list is loaded here.
     */
    init {
        setItemList(ClassBeanUtil.loadCategoryBeans())
        lifecycle.addObserver(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Item type 1008 maps to view type 1. Every other item, and any out-of-range position, maps to
     * 0. onCreateViewHolder inflates the same layout for both types.
     */
    override fun getItemViewType(i: Int): Int {
        val main = getItem(i)
        if (main != null) {
            if (main.itemType == 1008) {
                return 1
            }
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.main_category_list_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Removing every pending post means no queued count update reaches a view after destroy. The
     * coroutines themselves belong to the activity's lifecycleScope.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        lifecycle?.removeObserver(this)
        lifecycle = null
    }

    /**
     * Both long-press handlers return true, so a long press on the icon or the row is consumed
     * with no further action.
     */
    private fun consumeLongPressIcon(view: View): Boolean {
        return true
    }

    private fun consumeLongPress(view: View): Boolean {
        return true
    }

    /**
     * loadItemsCount tags the view with the item name before it starts loading. If the view has
     * since been rebound to another item, the tag no longer matches and the late count is dropped
     * without touching the item. For example, a count for "Images" that arrives after the view was
     * tagged "Videos" is ignored.
     */
    private fun updateItemCount(view: TextView?, item: MainCategoryItem, count: Long) {
        val categoryName = view?.tag as? String
        if (item.name == categoryName) {
            item.setLastModified(count)
            view?.text = String.format(Locale.getDefault(), "%d", item.getLastModified())
        }
    }

    fun getAdapterListener(): ExpandableAdapterBase? {
        return adapterListener
    }

    class ViewHolder(convertView: View) : PressScaleViewHolder(convertView), AnimationHelper.EditAnimationListener {
        private val layout: SmoothRoundedCornersConstraintLayout
        private var dragView: ImageView?
        private var titleView: TextView?
        private var subDescView: TextView?
        private var redDot: COUIHintRedDot? = null

        /**
         * Pixel offsets read once per holder. onAnimationUpdate interpolates between them to set
         * the drag handle's top margin.
         */
        private val dragMarginStart: Int
        private val dragMarginTopEdit: Int

        /**
         * A no-op until onBindViewHolder installs the adapter's drag callback.
         */
        private var callback: (RecyclerView.ViewHolder) -> Unit = {}

        fun getLayout(): SmoothRoundedCornersConstraintLayout {
            return layout
        }

        fun getDragView(): ImageView? {
            return dragView
        }

        fun getSubDescView(): TextView? {
            return subDescView
        }

        fun getTitleView(): TextView? {
            return titleView
        }

        fun getRedDot(): COUIHintRedDot? {
            return redDot
        }

        init {
            this.layout = itemView.findViewById<SmoothRoundedCornersConstraintLayout>(R.id.main_category_item)
            dragView = itemView.findViewById(R.id.drag_view)
            titleView = itemView.findViewById(R.id.list_item_title)
            subDescView = itemView.findViewById(R.id.list_item_sub_desc)

            val appContext = MyApplication.appContext
            dragMarginStart = appContext.resources.getDimensionPixelOffset(R.dimen.main_list_drag_view_normal_margin_start)
            dragMarginTopEdit = appContext.resources.getDimensionPixelOffset(R.dimen.main_list_drag_view_edit_margin_top)

            // imageView is inherited from PressScaleViewHolder. onBindViewHolder sets its icon and
            // click handlers.
            imageView = itemView.findViewById(R.id.list_item_icon)

            dragView?.setOnLongClickListener { view ->
                onDragLongClick(this, view)
            }
            // Reports the drag handle to accessibility services as a Button.
            dragView?.apply {
                val name = Button::class.java.name
                ViewUtils.setAccessibilityClassName(this, name)
            }
            // The initial visibility follows the layout's own edit flag. Later changes come from
            // onAnimationUpdate.
            dragView?.visibility = if (layout.isEdit()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            attachTouchListener()
        }

        /**
         * The guard matters because a ViewStub leaves the hierarchy once it is inflated, so a
         * second lookup and inflate of vs_red_dot would find nothing.
         */
        fun inflateRedDot() {
            if (redDot != null) {
                FileManagerLog.debugWithTag("MainCategoryAdapter", "initRedHot -> redHot no need to re-inflate.")
                return
            }
            redDot = (itemView.findViewById<ViewStub>(R.id.vs_red_dot).inflate().findViewById(R.id.red_dot))
        }

        fun setCallback(m1: (RecyclerView.ViewHolder) -> Unit) {
            callback = m1
        }

        companion object {
            // In edit mode a long press on the drag handle hands the holder to the drag callback
            private fun onDragLongClick(holder: ViewHolder, view: View): Boolean {
                // touchDisabled is true only in edit mode, as set by onEditModeChanged and by
                // bind. Outside edit mode the press is not consumed.
                if (holder.touchDisabled) {
                    holder.callback.invoke(holder)
                    return true
                }
                return false
            }
        }

        override fun onEditModeChanged(enterEdit: Boolean) {
            layout.setEdit(enterEdit)
            itemView.isEnabled = !enterEdit
            touchDisabled = enterEdit
        }

        /**
         * Both branches keep the handle visible with alpha equal to fraction, and both require
         * MarginLayoutParams. If start is 0 and edit is 20, entering at fraction 0.5 gives 0 + 20
         * × 0.5 = 10. Leaving at fraction 0.25 gives 20 + (−20) × 0.75 = 5.
         */
        override fun onAnimationUpdate(fraction: Float, enterEdit: Boolean) {
            FileManagerLog.debugWithTag("MainCategoryAdapter", "MainCategoryAdapter.ViewHolder.onAnimationUpdate -> fraction = $fraction, enterEdit = $enterEdit")
            if (enterEdit) {
                val f = dragMarginStart + (dragMarginTopEdit - dragMarginStart) * fraction
                dragView?.let { view ->
                    view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = f.toInt()
                    }
                }
                FileManagerLog.debugWithTag("MainCategoryAdapter", "onAnimationUpdate is " + f.toInt())
                dragView?.visibility = View.VISIBLE
                dragView?.alpha = fraction
            } else {
                val f = dragMarginTopEdit + (dragMarginStart - dragMarginTopEdit) * (1 - fraction)
                dragView?.let { view ->
                    view.layoutParams = (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = f.toInt()
                    }
                }
                dragView?.visibility = View.VISIBLE
                dragView?.alpha = fraction
            }
        }
    }

    /**
     * Returns null outside 0 until size. Inside that range, the cast assumes every stored item is
     * a MainCategoryItem.
     */
    fun getItem(i: Int): MainCategoryItem? {
        return if (i < 0 || i >= items.size) null else items[i] as MainCategoryItem
    }

    fun getDragHelper(): ItemTouchHelper? {
        return dragHelper
    }

    /**
     * Every item gets the same key, 0, whatever its position.
     */
    override fun getItemKey(item: Any, i: Int): Int? {
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        holder as ViewHolder
        // Unlike getItem, this index has no bounds check, so the position must be valid.
        val item = items[i] as MainCategoryItem

        holder.getLayout().apply {
            requestLayout()
            refreshCorner()
        }
        holder.getLayout().layoutParams?.width = itemWidth
        holder.getTitleView()?.text = item.name
        holder.setCallback(viewHolderCallback)
        holder.registerListeners()
        holder.imageView?.apply {
            setImageResource(item.index)
            // The lambda captures the position i from bind time. It reports that position until
            // the holder is bound again.
            setOnClickListener { view ->
                onRecyclerItemClickListener?.onItemClick(holder.itemView, i)
            }
            setOnLongClickListener { view ->
                consumeLongPressIcon(view)
            }
        }
        holder.getSubDescView()?.let { subDescView ->
            FileManagerLog.debugWithTag("MainCategoryAdapter", "onBindViewHolder -> initState = ${initState}")
            if (initState) {
                if (item.getLastModified() >= 0) {
                    // Types 901 and 905 never show a count, even when one is cached.
                    if (item.itemType == 901 || item.itemType == 905) {
                        subDescView.visibility = View.GONE
                    } else {
                        subDescView.visibility = View.VISIBLE
                        subDescView.text = String.format(Locale.getDefault(), "%d", item.getLastModified())
                        // The cached count from getLastModified shows at once, then loadItemsCount
                        // replaces it asynchronously. A negative cached value hides the line
                        // instead, and no load starts.
                        loadItemsCount(subDescView, item)
                    }
                } else {
                    subDescView.visibility = View.GONE
                }
            }
            // For the Burmese locale ("my"), spaces in the count text become line breaks. Empty
            // text is left alone.
            if (Locale.getDefault().language == "my") {
                val subDesc = subDescView.text.toString()
                if (!TextUtils.isEmpty(subDesc)) {
                    subDescView.text = subDesc.replace(" ", "\n")
                }
            }
        }
        // The red dot belongs only to item type 16, after updateData has run. inflateRedDot is
        // safe to repeat on rebinding because it returns early once inflated.
        if (item.itemType == 16) {
            if (initState) {
                holder.inflateRedDot()
                holder.getRedDot()
                val marketManagerEnabled = false
                FileManagerLog.debugWithTag("MainCategoryAdapter", "onBindViewHolder -> marketManagerEnabled = $marketManagerEnabled")
            }
        }
        holder.itemView.apply {
            setOnClickListener { onRecyclerItemClickListener?.onItemClick(holder.itemView, i) }
            setOnLongClickListener { view ->
                consumeLongPress(view)
            }
        }
        // The edit state is reapplied on every bind because a recycled holder may still carry the
        // state from its last item.
        holder.getLayout().setEdit(dragManager.isEditMode)
        holder.touchDisabled = dragManager.isEditMode

        holder.itemView.isEnabled = !dragManager.isEditMode
        holder.getDragView()?.contentDescription = item.name
    }

    /**
     * Runs only when the context is a BaseVMActivity. Otherwise the view keeps its tag and cached
     * text.
     */
    fun loadItemsCount(view: TextView?, item: MainCategoryItem) {
        view?.tag = item.name
        FileManagerLog.debugWithTag("MainCategoryAdapter", "asyncItemsCount type=${item.itemType}")
        (context as? BaseVMActivity)?.let { activity ->
            activity.lifecycleScope?.launch(Dispatchers.IO) {
                var count = 0L
                // A negative order skips the helper and reports a count of 0. A null helper has
                // the same effect.
                if (item.order >= 0) {
                    try {
                        mainCategoryHelper?.let { helper ->
                            count = helper.getCountByCategory(item.itemType)
                            // The saved value is what a later bind shows as the cached count.
                            CategoryHelper.saveLastStatistics(item.itemType, count, 0L)
                        }
                    } catch (e: Exception) {
                        FileManagerLog.errorWithTag("MainCategoryAdapter", "asyncItemsCount err : ${e.message}")
                        // On failure, nothing is reported or posted, so the view keeps showing the
                        // cached count.
                        return@launch
                    }
                }
                CollectPrivacyUtils.collectCategoryCount(item.itemType, count)
                handler.post {
                    updateItemCount(view, item, count)
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Pairs with detach in onViewRecycled. The holder gets the current edit state when
        // it is attached.
        (holder as? ViewHolder)?.let { dragManager.attach(it, dragManager.isEditMode) }
    }

    /**
     * Detaching here matches the attach in onViewAttachedToWindow, so dragManager only tracks
     * holders that are in use.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ViewHolder)?.let { dragManager.detach(it) }
    }

    fun setAdapterListener(a: ExpandableAdapterBase) {
        adapterListener = a
    }

    fun updateData(data: List<MainCategoryItem>) {
        // Setting this first lets the binds triggered below show counts and red dots.
        initState = true
        val oldSize = items.size
        items = ArrayList()
        // The old rows are first reported as removed against an empty list. The new list is then
        // reported as inserted from position 0.
        notifyItemRangeRemoved(0, oldSize)
        notifyItemRangeChanged(0, oldSize)
        items = ArrayList(data)
        notifyItemRangeInserted(0, data.size)
        notifyItemRangeChanged(0, data.size)
    }
}
