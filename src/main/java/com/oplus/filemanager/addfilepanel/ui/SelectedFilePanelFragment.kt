/*
 * Shows the files already chosen through an activity-shared RecentFilesViewModel in a bottom-sheet
 * panel, lets the user deselect them, and passes the remaining list to addFileClickCallback when
 * the add button is tapped. initView inflates the layout into the panel's content view, then wires
 * the views, fetches the view model, installs back handling, observes filteredFiles and finally
 * fills the adapter. Deselecting in the adapter calls filterByIds, and the resulting filteredFiles
 * update drives the toolbar title, the button's enabled state and auto-dismissal once the list is
 * empty. Closing the panel always goes through the interface given to setAddFileDialogInterface;
 * if none is set, the close, back and empty-list paths do nothing.
 */
package com.oplus.filemanager.addfilepanel.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.panel.COUIPanelFragment
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem
import com.velvatra.common.ColorRes
import resid.LayoutIds
import resid.MenuIds
import resid.ViewIds
import color.ColorUtils
import app.files.recent.RecentFilesViewModel
import com.coui.appcompat.button.SingleButtonWrap
import kotlin.properties.Delegates

class SelectedFilePanelFragment : COUIPanelFragment() {

    companion object {
        private const val TAG = "SelectedFilePanelFragment"
    }

    private var rootView: ViewGroup? = null
    private var adapter: SelectedFileListAdapter? = null
    private var addFileBtn: COUIButton? = null
    private var recycleView: COUIRecyclerView? = null
    private var selectFileDialogInterface: SelectFileDialogInterface? = null
    private var addFilePanelViewModel: RecentFilesViewModel? = null
    var mCurrentPath: String = ""
    private var toolBar: COUIToolbar? = null
    private var buttonDivider: View? = null
    private var contentLayout: RelativeLayout? = null
    private var verticalButtonWrap: SingleButtonWrap? = null
    /**
     * Defaults to a no-op; it receives the view model's current filteredFiles value, and is not
     * called if that value is null.
     */
    var addFileClickCallback: (List<FileItem>) -> Unit = {}

    // Has to be assigned by the host before the panel content is created.
    var lifeCycle: Lifecycle by Delegates.notNull()
    var title: String? = null

    /**
     * Releases the wrap created in initContentView; the safe call covers a panel whose view was
     * never built.
     */
    override fun onDestroy() {
        super.onDestroy()
        verticalButtonWrap?.release()
    }

    private fun getLayoutResId(): Int {
        return LayoutIds.selected_file_panel_dialog
    }

    /**
     * Nothing is set up if the fragment has no activity. initContentView must run first because
     * initData and the observer write to the toolbar, button and recycler view it looks up.
     */
    override fun initView(view: View) {
        activity?.run {
            val layout = LayoutInflater.from(this).inflate(getLayoutResId(), null, false)
            layout?.let {
                val container: ViewGroup? = contentView as? ViewGroup
                container?.addView(it)
                initContentView(layout)
                initViewModel(this)
                initOnBackKeyListener()
                startObserver()
                initData()
            }
        }
    }

    override fun onShow(isTriggeredByHorizontalDrag: Boolean?) {
        super.onShow(isTriggeredByHorizontalDrag)
        // Tint the hosting panel dialog with the card background color.
        val dialog: Dialog? = (parentFragment as? COUIBottomSheetDialogFragment)?.dialog
        val panel = dialog as? COUIBottomSheetDialog
        panel?.setPanelBackgroundTintColor(ColorUtils.getColor(requireContext(), ColorRes.couiColorBackgroundElevatedWithCard))
    }

    private fun initContentView(layout: View) {
        FileManagerLog.debugWithTag(TAG, "initContentView")
        hideDragView()
        toolBar = layout.findViewById(ViewIds.toolbar)
        toolBar?.title = activity?.resources?.getString(StringRes.label_add_recent_file_title)
        val button = layout.findViewById<COUIButton>(ViewIds.btn_add_file)
        // Kept in a field only so onDestroy can release it.
        verticalButtonWrap = SingleButtonWrap(button, 0)
        addFileBtn = button
        rootView = layout.findViewById(ViewIds.dialog_layout)
        // Reading lifeCycle here throws IllegalStateException if the host has not assigned it
        // before the panel content is created.
        adapter = activity?.run {
            SelectedFileListAdapter(this, lifeCycle)
        }
        recycleView = layout.findViewById(ViewIds.add_file_recycle_view)
        // The button starts disabled, and only updateToolbarTitle enables it, once it sees a
        // positive file count.
        addFileBtn?.isEnabled = false
        buttonDivider = layout.findViewById<View>(ViewIds.button_divider).apply {
            alpha = 1f
        }
        contentLayout = layout.findViewById(ViewIds.content_layout)
    }

    private fun initData() {
        recycleView?.layoutManager = LinearLayoutManager(activity)
        toolBar?.run {
            visibility = View.VISIBLE
            // If the view model has no value yet, the size is null and updateToolbarTitle leaves
            // the title set in initContentView.
            val fileSize = addFilePanelViewModel?.filteredFiles?.value?.size
            updateToolbarTitle(fileSize)
            setIsTitleCenterStyle(true)
            inflateMenu(MenuIds.selected_file_panel_dialog_menu_bar)
            menu.findItem(ViewIds.close).setOnMenuItemClickListener {
                selectFileDialogInterface?.dismissPanel()
                true
            }
        }
        recycleView?.adapter = adapter
        recycleView?.addItemDecoration(
            COUIRecyclerView.b_2(context)
        )
        recycleView?.setForceDarkAllowed(false)
        // Adapter ids arrive as Numbers and are turned into strings before filtering, so ids {12,
        // 7} become {"12", "7"} in an unordered HashSet.
        adapter?.selectionListener = (object : SelectedFileListAdapter.SelectionListener {
            override fun onSelectionChanged(selectedIds: Set<Number>) {
                addFilePanelViewModel?.filterByIds(selectedIds.mapTo(HashSet()) { it.toString() })
            }
        })
        addFileBtn?.setOnClickListener {
            addFilePanelViewModel?.filteredFiles?.value?.let(addFileClickCallback)
        }

        // The adapter is filled only once here; later filteredFiles updates reach only the
        // observer, which does not reload the list.
        addFilePanelViewModel?.filteredFiles?.value?.let { setData(it) }

    }

    private fun initOnBackKeyListener() {
        setDialogOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            FileManagerLog.debugWithTag(
                TAG,
                "onKey keyCode:$keyCode event:$event"
            )
            // Only the key-up of Back is consumed, so the panel is dismissed once per press; the
            // key-down falls through as unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                selectFileDialogInterface?.dismissPanel()
                return@OnKeyListener true
            }
            false
        })

        PredictiveBackUtils.registerPanelFragmentBack(this)

    }

    private fun initViewModel(activity: FragmentActivity) {
        // Scoping to the activity makes this the same view model instance that other fragments of
        // that activity use.
        addFilePanelViewModel = ViewModelProvider(activity)[RecentFilesViewModel::class.java]
    }

    /**
     * The items are copied into a fresh list, so the adapter does not hold the caller's list, and
     * an empty list is given as the second argument.
     */
    private fun setData(list: List<FileItem>) {
        val data = ArrayList<FileItem>()
        data.addAll(list)
        adapter?.setData(data, ArrayList())

        // Every listed item starts selected: file ids "3" and "9" become keys {3, 9}, and items
        // whose getFileId is null are left out of the selection.
        val set: Set<Long> = list.mapNotNullTo(LinkedHashSet<Long>()) { it.getFileId()?.toLong() }
        adapter?.selectedKeys = LinkedHashSet<Number>(set)
    }

    private fun startObserver() {
        addFilePanelViewModel?.filteredFiles?.run {
            // Bound to this fragment's lifecycle. Null emissions are ignored, and an empty list
            // dismisses the panel.
            observe(this@SelectedFilePanelFragment) { list: List<FileItem>? ->
                list?.let {
                    val size = it.size
                    updateToolbarTitle(size)
                    if (size <= 0) {
                        selectFileDialogInterface?.dismissPanel()
                    }
                }
            }
        }
    }

    /**
     * A null size changes nothing. A size of 3 sets the plural title built for 3 and enables the
     * button, while zero restores the default title and disables it.
     */
    private fun updateToolbarTitle(fileSize: Int?) {
        fileSize?.let {
            if (it > 0) {
                toolBar?.title =
                    MyApplication.getAppContext().resources.getQuantityString(
                        StringResIds.mark_selected_items_new,
                        it, it
                    )

                addFileBtn?.isEnabled = true
            } else {
                toolBar?.title = activity?.getString(StringRes.label_add_recent_file_title)
                addFileBtn?.isEnabled = false
            }
        }
    }

    /**
     * The stored interface is the only route to dismissal, used by the close menu item, the Back
     * key and the empty-list observer.
     */
    fun setAddFileDialogInterface(selectFileDialog: SelectFileDialogInterface) {
        selectFileDialogInterface = selectFileDialog
    }

}
