/*
 * Provides a base fragment that wires a file list's RecyclerView to a selection tracker and starts
 * drag-and-drop of the selected files. onViewCreated first creates the subclass's view model, then
 * lets the base fragment set up the view, then builds the tracker. The tracker routes selection
 * through a SelectionDelegateAdapter over that view model and calls back into this fragment for
 * drag starts and item clicks. On a drag start, the touch point is checked at once, and the rest
 * of the work runs in a posted task: it collects the selected items, their visible item views and
 * a shadow icon, then hands them to a FileDragDropScanner.
 */
package app.filelist

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.RecyclerViewHost
import navigation.NavigationInterface
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DefaultDragListener
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.view.FileManagerPercentWidthRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.oplus.dropdrag.OnDragStartListener
import com.oplus.dropdrag.OnItemClickListener
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.dragdrop.DragDropScanner
import kotlin.jvm.internal.Ref

abstract class RecyclerSelectionFragment<VM:SelectionViewModel> : BaseVMFragment<VM>(),
    OnDragStartListener, OnItemClickListener<Int>, RecyclerViewHost {
    /**
     * The JVM getter is renamed because the default name getRecyclerView would clash with the
     * RecyclerViewHost override below, which returns the same object typed as a plain
     * RecyclerView.
     */
    @get:JvmName("getListRecyclerView")
    var recyclerView: FileManagerPercentWidthRecyclerView? = null
    var mRecyclerViewFastScroller: RecyclerViewFastScroller? = null
    /**
     * Renamed for the same reason as recyclerView: the default getter would clash with the
     * getViewModel override. Set in onViewCreated before anything reads it.
     */
    @get:JvmName("getSelectionViewModel")
    var viewModel: VM? = null

    override fun getRecyclerView(): RecyclerView? = recyclerView

    override fun getViewModel(): ViewModel? = viewModel
    /**
     * Holds the scanner of the latest drag, so that a new drag start can cancel the one still
     * running.
     */
    private var dragDropScanner: DragDropScanner? = null

    /**
     * Called once per onViewCreated. Each call replaces viewModel with the returned instance.
     */
    abstract fun createViewModel(): VM

    fun getRecyclerViewInternal(): FileManagerPercentWidthRecyclerView? {
        return this.recyclerView
    }

    fun getCurrentViewModel(): SelectionViewModel? {
        return this.viewModel
    }

    /**
     * With no RecyclerView this only logs a warning. Otherwise, any exception while building the
     * tracker is logged and swallowed, so the list still shows without selection support.
     */
    private fun initSelectionTracker() {
        val recyclerView = this.recyclerView
        if (recyclerView == null) {
            FileManagerLog.warnWithTag("RecyclerSelectionVMFragment", "initSelectionTracker error: mRecyclerView is null")
        } else {
            recyclerView.setMIsSupportDragSlide(true)
            try {

                val mKeyProvider = DefaultKeyProvider(recyclerView)
                val mDetailLookLookUp =
                    DefaultDetailsLookup(recyclerView)
                val mSelectionBuilder = RecycleSelectionBuilder(
                    this.javaClass.name,
                    recyclerView,
                    SelectionDelegateAdapter(this.viewModel),
                    mKeyProvider,
                    mDetailLookLookUp
                )
                mSelectionBuilder.withSlideSelection(true)
                mSelectionBuilder.withSlideSelectionStateListener(recyclerView)
                mSelectionBuilder.withOnDragStartListener(this)
                mSelectionBuilder.withOnItemClickListener(this)
                // The extra touch listener is attached only when PCConnectAction supplies one.
                val touchListener: RecyclerView.OnItemTouchListener? = PCConnectAction.getTouchListener()
                if (touchListener != null) {
                    mSelectionBuilder.withOnItemTouchListener(touchListener)
                }

                val layoutManager = recyclerView.getLayoutManager()
                // A null layout manager, a non-grid manager and a grid with one span all count as
                // LIST. Only a GridLayoutManager with spanCount above one, such as 4, gives GRID.
                val layoutType: SelectionTracker.LAYOUT_TYPE = if(layoutManager == null) {
                    SelectionTracker.LAYOUT_TYPE.LIST
                } else if(layoutManager is GridLayoutManager) {
                    if(layoutManager.spanCount > 1) {
                        SelectionTracker.LAYOUT_TYPE.GRID
                    } else {
                        SelectionTracker.LAYOUT_TYPE.LIST
                    }
                } else {
                    SelectionTracker.LAYOUT_TYPE.LIST
                }
                mSelectionBuilder.build()
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(
                    "RecyclerSelectionVMFragment",
                    "initSelectionTracker error: $e"
                )
            }
        }

    }

    /**
     * Returns false without doing any work when a drag is already running, when there is no
     * RecyclerView, or when no child lies under the event point. Otherwise it cancels the previous
     * scanner and queues the drag setup.
     */
    override fun onDragStart(e: MotionEvent): Boolean {
        FileManagerLog.debugWithTag(
            "RecyclerSelectionVMFragment",
            "onDragStart dragging:" + DragUtils.isDragStarted()
        )
        if (DragUtils.isDragStarted()) {
            return false
        } else {
            this.dragDropScanner?.cancel(true)
            val recyclerView = this.recyclerView
            if (recyclerView == null) {
                return false
            } else {
                val view = recyclerView.findChildViewUnder(e.x, e.y)
                if (view == null) {
                    return false
                } else {
                    // A Ref box lets the posted lambda write to the same flag that this method
                    // returns.
                    val result = Ref.BooleanRef()
                    result.element = true

                    // The drag is prepared in a posted task, after this method has returned
                    this.recyclerView?.post {
                        // getChildAdapterPosition gives -1 when the view no longer has an adapter
                        // position. A missing RecyclerView falls back to position 0.
                        val position = this.recyclerView?.getChildAdapterPosition(view) ?: 0
                        if (position == -1) {
                            FileManagerLog.errorWithTag(
                                "RecyclerSelectionVMFragment",
                                "onDragStart position is -1"
                            )
                            result.element = false
                        } else {
                            // Reads the touched item from the view model's current selection state
                            // by adapter position, so that list must line up with the adapter's
                            // order.
                            val dragFileItem = this.viewModel?.selectionState?.value
                                ?.getFiles()?.get(position)
                            val activity = this.getActivity()
                            if (activity == null) {
                                result.element = false
                            } else {
                                val selectedItems =
                                    this.viewModel?.getSelectedFiles()
                                if (selectedItems == null) {
                                    result.element = false
                                } else {
                                    val type =
                                        this.viewModel?.getSelectionLayoutType()
                                    // The shadow is the icon of the touched row. List and grid
                                    // items use different icon view ids, chosen by the view
                                    // model's layout type.
                                    val shadow: Drawable? =
                                        if (type == SelectionTracker.LAYOUT_TYPE.LIST) {
                                            view.findViewById<ImageView>(ViewIdResIds.file_list_item_icon)?.drawable
                                        } else {
                                            view.findViewById<ImageView>(ViewIdResIds.file_grid_item_icon)?.drawable
                                        }
                                    val selectedViews: ArrayList<View> = ArrayList()
                                    // Each selected item is looked up in the adapter's own list.
                                    // Items that are not found are skipped.
                                    for (fileItem in selectedItems) {
                                        val baseRecycleAdapter =
                                            this.recyclerView?.adapter as? BaseSelectionRecycleAdapter
                                        val dataList =
                                            baseRecycleAdapter?.getFiles()
                                        val indexOf = dataList?.indexOf(fileItem)
                                        if (dataList != null && indexOf != null && indexOf >= 0 && indexOf < dataList.size) {
                                            // Returns null for items that are scrolled off screen.
                                            // Such items still get notifyItemChanged, but they add
                                            // no view to the drag animation.
                                            val targetView: RecyclerView.ViewHolder? =
                                                this.recyclerView?.findViewHolderForAdapterPosition(
                                                    indexOf
                                                )
                                            this.recyclerView?.adapter?.notifyItemChanged(indexOf)
                                            if (targetView != null) {
                                                selectedViews.add(targetView.itemView)
                                            }
                                        }
                                    }

                                    // Stores the whole selection in DragUtils before the listener
                                    // and scanner are built.
                                    DragUtils.setFileBeans(selectedItems)
                                    val navigation: NavigationInterface? =
                                        this.getBaseActivity() as? NavigationInterface
                                    // The view model gets the navigation only when the hosting
                                    // activity implements NavigationInterface.
                                    if (navigation != null) {
                                        this.viewModel?.updateNavigation(
                                            navigation
                                        )
                                    }

                                    // Built from the touched view, its item, the shadow icon, the
                                    // drop tag id, the original event and the layout type. Its
                                    // animation layout is made from the collected views of the
                                    // visible selected items.
                                    val mDragListener: DefaultDragListener =
                                        DefaultDragListener(
                                            activity,
                                            view,
                                            dragFileItem,
                                            shadow,
                                            this.getDropTagId(),
                                            e,
                                            type
                                        )
                                    val scanner =
                                        FileDragDropScanner(
                                            activity,
                                            mDragListener.buildAnimationLayout(
                                                selectedViews
                                            ),
                                            type,
                                            false
                                        )
                                    // Stored before execution so that the next onDragStart can
                                    // cancel this scanner.
                                    this.dragDropScanner = scanner
                                    val addData: Boolean =
                                        scanner.addData(selectedItems)
                                    // The scanner runs only when addData accepted the selected
                                    // items.
                                    if (addData) {
                                        scanner.execute()
                                    }

                                    FileManagerLog.debugWithTag(
                                        "RecyclerSelectionVMFragment",
                                        "onDragStart end"
                                    )
                                }
                            }
                        }
                    }
                    // Returns the flag as it stands when this line runs; here it is true because a
                    // child view was found.
                    return result.element
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model must exist before initSelectionTracker, because SelectionDelegateAdapter
        // is created from viewModel. It is also set before super.onViewCreated runs.
        this.viewModel = this.createViewModel()
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated. If recyclerView is still null at this point, the tracker
        // is never built.
        this.initSelectionTracker()
    }

    companion object
}
