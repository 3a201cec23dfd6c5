/*
 * Backs a selectable file list. onViewCreated creates the view model before calling the
 * superclass, then initSelectionTracker connects the RecyclerView to a selection builder with
 * slide selection, drag-start and item-click callbacks. When a press turns into a drag,
 * onDragStart finds the pressed item and the view model's selected files, tags their on-screen
 * item views, and passes them to a drag listener and a drag-drop scanner kept in dragDropScanner.
 * Selection, drag data and list contents all come from mViewModel, so createViewModel must return
 * a working model before the tracker is built. changeActionModeAnim swaps toolbar content between
 * a fade-out and a fade-in.
 */
package app.filelist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.RecyclerViewHost
import navigation.NavigationInterface
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DefaultDragListener
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.oplus.dropdrag.OnDragStartListener
import com.oplus.dropdrag.OnItemClickListener
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.dragdrop.DragDropScanner
import kotlin.jvm.internal.Ref

/**
 * Subclasses supply the view model through createViewModel and may override initSelectionTracker
 * and getFileBeanAt; the fragment itself is the drag-start listener, item-click listener and
 * RecyclerView host.
 */
abstract class BaseMediaFragment<VM : SelectionViewModel> : BaseVMFragment<VM>(), OnDragStartListener, OnItemClickListener<Int>, RecyclerViewHost {

    /**
     * Returned by both getRecyclerView and mRecyclerView; while it is null, initSelectionTracker
     * only logs a warning and returns.
     */
    var fragmentRecyclerView: FileManagerRecyclerView? = null

    override fun getRecyclerView(): FileManagerRecyclerView? = fragmentRecyclerView

    var fastScroller: RecyclerViewFastScroller? = null

    /**
     * Assigned only in onViewCreated from createViewModel; the private setter leaves subclasses
     * only the read accessors, and getViewModel, fragmentViewModel and getFragmentViewModel all
     * return this same field.
     */
    var mViewModel: VM? = null
        private set

    override fun getViewModel(): VM? = mViewModel

    val fragmentViewModel: VM?
        @JvmName("fragmentViewModel") get() = mViewModel

    fun getFragmentViewModel(): VM? = mViewModel

    val mRecyclerView: FileManagerRecyclerView?
        get() = fragmentRecyclerView

    /**
     * Holds the scanner from the latest drag, so the next onDragStart can cancel it before
     * starting another.
     */
    var dragDropScanner: DragDropScanner? = null

    /**
     * A missing RecyclerView, or any Throwable raised while building, is logged; the list then has
     * no selection tracker, and the fragment is not torn down.
     */
    open fun initSelectionTracker() {
        val recyclerView = recyclerView

        if (recyclerView == null) {
            FileManagerLog.warnWithTag(
                TAG,
                "initSelectionTracker error: mRecyclerView is null"
            )
            return
        }
        // Drag slide is switched on for the view before the builder registers that view as its
        // slide-selection state listener.
        recyclerView.setMIsSupportDragSlide(true)

        try {
            val provider = DefaultKeyProvider(recyclerView)
            val lookup = DefaultDetailsLookup(recyclerView)
            // The adapter passes selection calls to mViewModel, which onViewCreated has already
            // set before calling this method.
            val adapter = SelectionDelegateAdapter(mViewModel)
            val builder = RecycleSelectionBuilder(javaClass.name, recyclerView, adapter, provider, lookup)
            builder.withSlideSelection(true)
            builder.withSlideSelectionStateListener(recyclerView)
            builder.withOnDragStartListener(this@BaseMediaFragment)
            builder.withOnItemClickListener(this)
            // A touch listener is added only when PCConnectAction returns one.
            PCConnectAction.getTouchListener()?.let { builder.withOnItemTouchListener(it) }
            // The layout type is evaluated but not used by the builder
            val layoutType = recyclerView.layoutManager?.let {
                if (it is GridLayoutManager && it.spanCount > 1) {
                    SelectionTracker.LAYOUT_TYPE.GRID
                } else {
                    SelectionTracker.LAYOUT_TYPE.LIST
                }
            } ?: SelectionTracker.LAYOUT_TYPE.LIST
            // build is called only for its effect on the RecyclerView; the tracker it returns is
            // not stored here.
            builder.build()
        } catch (e: Throwable) {
            FileManagerLog.warnWithTag(TAG, "initSelectionTracker error: $e")
        }
    }

    /**
     * Returns false at once if a drag is already running or no child view lies under the touch
     * point. Otherwise it cancels any earlier scanner and posts the rest of the setup to the
     * RecyclerView's message queue.
     */
    override fun onDragStart(event: MotionEvent): Boolean {
        val dragUtils = DragUtils
        FileManagerLog.debugWithTag(TAG, "onDragStart dragging:" + dragUtils.dragStarted)
        if (dragUtils.dragStarted) {
            return false
        }
        dragDropScanner?.cancel(true)
        val view: View? = recyclerView?.findChildViewUnder(event.x, event.y)
        if (view == null) {
            return false
        }
        val dragResult = Ref.BooleanRef()
        // The flag starts true; each early exit inside the Runnable sets it to false.
        dragResult.element = true
        recyclerView?.post(Runnable {
            val oldPosition = recyclerView?.getChildAdapterPosition(view) ?: 0
            // A position of -1 means the view is no longer bound to an adapter item, so the drag
            // stops here; a null RecyclerView gives 0 instead.
            if (oldPosition == -1) {
                FileManagerLog.errorWithTag(TAG, "onDragStart position is -1")
                dragResult.element = false
                return@Runnable
            }
            val dragFileBean = getFileBeanAt(oldPosition)
            val activity = activity
            if (activity == null) {
                dragResult.element = false
                return@Runnable
            }
            val vm = viewModel
            if (vm == null) {
                dragResult.element = false
                return@Runnable
            }
            val list = vm.getSelectedFiles()
            if (list == null) {
                dragResult.element = false
                return@Runnable
            }
            // The icon is read through the list or grid icon id, according to the view model's
            // layout type, so it comes from the kind of row the user pressed.
            val type = vm.getSelectionLayoutType()
            val drawable: Drawable?
            if (type == SelectionTracker.LAYOUT_TYPE.LIST) {
                drawable = view.findViewById<ImageView>(ViewIdResIds.file_list_item_icon)?.drawable
            } else {
                drawable = view.findViewById<ImageView>(ViewIdResIds.file_grid_item_icon)?.drawable
            }
            // Each selected file is located in the adapter's file list, and that index picks its
            // view holder. Only items on screen have one, so with 5 selected files of which 2 are
            // visible, itemViews gets 2 views, each tagged ITEM_VIEW_NOTRESPONSE with this
            // fragment's drop tag id.
            val itemViews = ArrayList<View>()
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                // Every selected entry must be a FileItem2; any other type throws
                // ClassCastException inside the posted Runnable.
                val fileBean = iterator.next() as FileItem2
                val adapterFiles = (recyclerView?.adapter as? BaseSelectionRecycleAdapter)?.getFiles()
                val index = adapterFiles?.indexOf(fileBean)
                if (adapterFiles != null && index != null && index >= 0 && index < adapterFiles.size) {
                    val itemView = recyclerView?.findViewHolderForAdapterPosition(index)?.itemView
                    if (itemView != null) {
                        itemView.tag = DropTag(getDropTagId(), DropTag.Type.ITEM_VIEW_NOTRESPONSE)
                        itemViews.add(itemView)
                    }
                }
            }
            // The navigation is passed to the view model only when the host activity implements
            // NavigationInterface.
            val navigation = baseActivity as? NavigationInterface
            if (navigation != null) {
                vm.updateNavigation(navigation)
            }
            // The full selection is stored in DragUtils before the listener and scanner are built.
            DragUtils.setFileBeans(list)
            val dragListener = DefaultDragListener(
                activity, view, dragFileBean,
                drawable, getDropTagId(), event, type
            )
            val scanner = FileDragDropScanner(
                activity, dragListener.buildAnimationLayout(itemViews),
                type, false
            )
            dragDropScanner = scanner
            // The scanner is executed only if addData accepts the list; it stays in
            // dragDropScanner either way, so a later drag can still cancel it.
            scanner.takeIf { it.addData(list) }?.execute()
            FileManagerLog.debugWithTag(TAG, "onDragStart end")
        })
        return dragResult.element
    }

    /**
     * Creating the view model first means it is already set when super.onViewCreated runs and when
     * initSelectionTracker hands it to SelectionDelegateAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mViewModel = createViewModel()
        super.onViewCreated(view, savedInstanceState)
        initSelectionTracker()
    }

    /**
     * Only an explicit false runs the runnable immediately; true and null both animate.
     */
    fun changeActionModeAnim(toolbar: COUIToolbar, runnable: Runnable, withAnim: Boolean? = true) {
        if (withAnim == false) {
            runnable.run()
            return
        }
        toolbar.clearAnimation()
        val anim1 = ObjectAnimator.ofFloat(toolbar, "alpha", 1.0f, 0.0f)
        val anim2 = ObjectAnimator.ofFloat(toolbar, "alpha", 0.0f, 1.0f)
        val set = AnimatorSet()
        // The duration is set on the AnimatorSet, so it applies to each fade and the whole change
        // takes about 320 ms.
        set.setDuration(160L)
        set.setInterpolator(LinearInterpolator())
        set.play(anim1).before(anim2)
        // The listener sits on the fade-out only, so the runnable runs while the toolbar is fully
        // transparent, just before the fade-in starts.
        anim1.addListener(BaseMediaFragment.AnimationEndListener(runnable))
        set.start()
    }

    abstract fun createViewModel(): VM

    /**
     * Returns null when the file list is null or empty; a position outside a non-empty list throws
     * from get.
     */
    open fun getFileBeanAt(i: Int): FileItem2? {
        return viewModel?.selectionState?.value?.fileList.takeIf { files -> !files.isNullOrEmpty() }?.get(i)
    }

    class AnimationEndListener(private val runnable: Runnable) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            this.runnable.run()
        }
    }

    companion object {
        private const val TAG = "RecyclerSelectionVMFragment"
    }
}
