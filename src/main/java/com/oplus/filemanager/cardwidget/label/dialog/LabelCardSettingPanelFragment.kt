/*
 * Hosts a bottom-sheet panel where the user picks a label for a card, previews that label's files,
 * and then saves or cancels. initView inflates the layout and fetches the activity-scoped
 * LabelCardSettingViewModel. It then triggers a label load, wires the views and subscribes to
 * three LiveData streams: label name, label list, and a (count, files) pair. Label clicks and the
 * save action only call into the view model, and every screen change arrives back through those
 * observers. The empty, no-label and empty-label screens come from ViewStubs inflated on first
 * use, and closing the dialog finishes the hosting activity.
 */
package com.oplus.filemanager.cardwidget.label.dialog

import android.annotation.SuppressLint
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.panel.COUIPanelFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.anim.EffectiveAnimationView
import filemanager.card.GridItemDecoration
import filemanager.card.LabelCardTextUtil
import app.filelist.FileItem2
import app.label.adapter.LabelListAdapter
import cardadapter.LabelFilesAdapter
import app.label.adapter.OnViewItemListener
import labeldata.LabelItem
import color.ColorUtils
import cardwidget.R
import java.util.ArrayList

class LabelCardSettingPanelFragment : COUIPanelFragment() {

    private var fileRecyclerView: COUIRecyclerView? = null
    private var emptyViewStub: ViewStub? = null
    private var emptyLabelViewStub: ViewStub? = null
    private var noLabelViewStub: ViewStub? = null

    private var filesRootLayout: View? = null
    private var emptyLayout: View? = null
    private var noLabelLayout: View? = null
    private var emptyViewLayout: View? = null
    private var emptyImageView: EffectiveAnimationView? = null

    private var labelSettingLayout: LinearLayout? = null
    private var labelMoreTv: TextView? = null
    private var labelNameTv: TextView? = null
    private var labelIconImg: ImageView? = null
    private var moreArrowImg: ImageView? = null
    private var labelRecyclerView: COUIRecyclerView? = null
    private var labelAdapter: LabelListAdapter? = null
    private var adapter: LabelFilesAdapter? = null

    private var settingVM: LabelCardSettingViewModel? = null
    /**
     * Read once from the view model during initData and handed to the label adapter as its initial
     * selection; later label clicks do not update this field.
     */
    private var selectId: Long = 0L
    /**
     * Set true in onStop so that onStart reloads labels only when returning from the background,
     * not on the first start where initData already requested a load.
     */
    private var isStop: Boolean = false
    private var isShowEmptyView: Boolean = false

    /**
     * Shared by the back-key and outside-touch listeners, so a back press followed by an outside
     * tap within the interval also dismisses; starting at 0 makes the first action always show the
     * hint.
     */
    private var mLastClickTime = 0L

    override fun initView(view: View) {
        super.initView(view)
        val rootView = LayoutInflater.from(activity).inflate(R.layout.card_dialog_label_card_setting, null, false)
        (contentView as? ViewGroup)?.addView(rootView)
        // initData must run before initContentView because initLabelRecyclerView passes selectId
        // to the adapter, and the observers start last so their callbacks find the views already
        // bound.
        initData()
        initContentView(rootView)
        startObserver()
    }

    private fun initData() {
        val activityNow = activity ?: return
        settingVM =
            ViewModelProvider(
                activityNow
            ).get(LabelCardSettingViewModel::class.java)
        // Falls back to 0 when the view model has not published a selection yet.
        selectId = settingVM?.selectedLabelId?.value ?: 0L
        settingVM?.loadLabelList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers are registered with the activity as lifecycle owner, so they would outlive
        // this view; removing them here keeps callbacks from touching released views or stacking
        // up if the view is recreated.
        removeObservers()
    }

    override fun onStart() {
        super.onStart()
        if (isStop) {
            settingVM?.loadLabelList()
        }
        isStop = false
    }

    override fun onStop() {
        super.onStop()
        isStop = true
    }

    override fun onShow(isSoftInputVisible: Boolean?) {
        super.onShow(isSoftInputVisible)
        ((parentFragment as? COUIBottomSheetDialogFragment)?.dialog as? COUIBottomSheetDialog)?.setPanelBackgroundTintColor(
            ColorUtils.getAttrColor(requireContext(), themeres.R.attr.couiColorBackgroundElevatedWithCard)
        )
    }

    private fun initContentView(contentView: View) {
        initPanelViews(contentView)

        initToolbar()

        initOutSideViewClickListener()
        initOnBackKeyListener()

        initDismissListener()

        initRecyclerView()

        initLabelRecyclerView()
    }

    private fun initDismissListener() {
        (parentFragment as? COUIBottomSheetDialogFragment)?.dialog?.let {
            (it as? COUIBottomSheetDialog)?.run {
                // Every way of closing the panel (cancel, save, double back, double outside tap)
                // ends here, so closing it also finishes the activity and removes its task.
                setOnDismissListener {
                    FileManagerLog.errorWithTag(TAG, "Setting dialog dismiss,so activity finish")
                    activity?.finishAndRemoveTask()
                }
            }
        }
    }

    private fun initLabelRecyclerView() {
        val activityNow = activity ?: return
        labelAdapter = LabelListAdapter(
            activityNow,
            selectId, ArrayList()
        ).apply {
            listener = (object : OnViewItemListener {
                override fun onItemClick(view: View, position: Int, data: Any) {
                    handleItemClick(view, position, data as LabelItem)
                }

                private fun handleItemClick(
                    view: View,
                    position: Int,
                    data: LabelItem
                ) {
                    FileManagerLog.debugWithTag(TAG, "initLabelRecyclerView -> itemClick -> position = $position ; data = $data")
                    // Only forwards the id; the new name and files reach the UI through the
                    // labelName and files observers.
                    settingVM?.selectLabel(data.id)
                }
            })
        }
        labelRecyclerView?.layoutManager = LinearLayoutManager(activityNow, LinearLayoutManager.VERTICAL, false)
        labelRecyclerView?.adapter = labelAdapter
    }

    private fun initToolbar() {
        // The drag handle is hidden, so the panel cannot be dragged closed and closes only through
        // the toolbar actions or the double-action rule.
        dragView.visibility = View.INVISIBLE
        val toolbar = toolbar
        toolbar.visibility = View.VISIBLE
        toolbar.title = toolbar.context.getString(R.string.card_label_title)
        toolbar.setIsTitleCenterStyle(true)

        toolbar.inflateMenu(R.menu.menu_lable_setting)
        toolbar.menu.findItem(R.id.cancel).setOnMenuItemClickListener { _: MenuItem? ->
            dismissPanel()
            true
        }
        toolbar.menu.findItem(R.id.save).setOnMenuItemClickListener { _: MenuItem? ->
            settingVM?.saveLabelCardMapping()
            dismissPanel()
            true
        }
        setToolbar(toolbar)
    }

    private fun initRecyclerView() {
        val activityNow = activity ?: return
        adapter = LabelFilesAdapter(
            activityNow,
            ArrayList()
        )
        // Two columns; the same SPAN_COUNT goes to the item decoration so spacing matches the
        // grid.
        fileRecyclerView?.layoutManager = GridLayoutManager(activityNow, SPAN_COUNT)
        fileRecyclerView?.addItemDecoration(GridItemDecoration(SPAN_COUNT))
        fileRecyclerView?.setOverScrollEnable(false)
        fileRecyclerView?.adapter = adapter
    }

    private fun initPanelViews(contentView: View) {
        labelSettingLayout = contentView.findViewById(R.id.label_setting_container)
        labelNameTv = contentView.findViewById(R.id.label_name)
        labelIconImg = contentView.findViewById(R.id.label_name_icon)
        moreArrowImg = contentView.findViewById(R.id.more_arrow)
        labelMoreTv = contentView.findViewById(R.id.label_files_more)

        fileRecyclerView = contentView.findViewById(R.id.files_recycler)
        labelRecyclerView = contentView.findViewById(R.id.label_recycler)

        emptyViewStub = contentView.findViewById(R.id.empty_layout)
        noLabelViewStub = contentView.findViewById(R.id.no_label_layout)
        emptyLabelViewStub = contentView.findViewById(R.id.label_setting_empty_layout)

        filesRootLayout = contentView.findViewById(R.id.files_root_layout)
    }

    private fun initOnBackKeyListener() {
        // The first back press only shows a hint; a second one within the interval closes the panel
        setDialogOnKeyListener { _, keyCode, event ->
            FileManagerLog.debugWithTag(TAG, "onKey keyCode:" + keyCode + " event:" + event)
            // Only ACTION_UP is counted so one press is not handled twice; for example, the first
            // press at t=10000 with mLastClickTime 0 shows the toast, a second at 11500 (gap 1500
            // ≤ 2000) dismisses, and one at 12500 (gap 2500) only shows the toast again.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                if (System.currentTimeMillis() - mLastClickTime > DOUBLE_ACTION_INTERVAL) {
                    Toast.makeText(context, this.getString(com.velvatra.common.R.string.panel_back_toast), Toast.LENGTH_SHORT).show()
                    (parentFragment as? COUIBottomSheetDialogFragment)?.doFeedbackAnimation()
                    mLastClickTime = System.currentTimeMillis()
                } else {
                    dismissPanel()
                }
                // Consuming the back key stops the dialog's default dismissal; other keys return
                // false and pass through.
                return@setDialogOnKeyListener true
            } else {
                return@setDialogOnKeyListener false
            }
        }
        // Registers the panel with the predictive back helper.
        PredictiveBackUtils.registerPanelFragmentBack(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initOutSideViewClickListener() {
        // Same double-action rule as the back key for touches outside the panel
        setOutSideViewOnTouchListener{_: View, event: MotionEvent ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - mLastClickTime > DOUBLE_ACTION_INTERVAL) {
                    Toast.makeText(context, this.getString(com.velvatra.common.R.string.panel_click_outside_view_toast), Toast.LENGTH_SHORT).show()
                    (parentFragment as? COUIBottomSheetDialogFragment)?.doFeedbackAnimation()
                    mLastClickTime = System.currentTimeMillis()
                } else {
                    dismissPanel()
                }
            }
            // Every outside touch is consumed, so the dialog never closes by its default
            // outside-touch behavior; only ACTION_UP is checked against the interval.
            return@setOutSideViewOnTouchListener true
        }
    }

    private fun dismissPanel() {
        (parentFragment as? COUIBottomSheetDialogFragment)?.dismiss()
    }

    private fun startObserver() {
        val activityNow = activity ?: return
        settingVM?.labelNameLiveData?.run {
            observe(activityNow) {
                setLabelName(it)
            }
        }
        settingVM?.labelListLiveData?.run {
            observe(activityNow) {
                // An empty list switches to the empty-label screen and hides the setting layout;
                // the label adapter keeps whatever list it had before.
                val isEmpty = it.isEmpty()
                setEmptyVisible(if (isEmpty) View.VISIBLE else View.GONE)
                if (!isEmpty) {
                    labelAdapter?.setLabels(it)
                }
            }
        }
        settingVM?.filesLiveData?.run {
            observe(activityNow) {
                // The first element is the file count; zero is split into the no-label screen when
                // no label is selected, otherwise the empty-files screen.
                if (it.first == 0) {
                    if (isNoLabel()) {
                        showNoLabelView()
                    } else {
                        showEmptyView()
                    }
                } else {
                    showContentView(it.first, it.second)
                }
            }
        }
    }

    private fun removeObservers() {
        val activityNow = activity ?: return
        settingVM?.labelNameLiveData?.removeObservers(activityNow)
        settingVM?.filesLiveData?.removeObservers(activityNow)
        settingVM?.labelListLiveData?.removeObservers(activityNow)
    }

    private fun setEmptyVisible(visible: Int) {
        // Only the VISIBLE case inflates the stub; on GONE before any inflation emptyViewLayout
        // stays null and the block below is skipped.
        if (visible == View.VISIBLE) {
            isShowEmptyView = true
            initEmptyLabelView()
            labelSettingLayout?.visibility = View.GONE
        } else {
            isShowEmptyView = false
            labelSettingLayout?.visibility = View.VISIBLE
        }
        emptyViewLayout?.run {
            visibility = visible
            if (View.GONE == visible) {
                return@run
            }
            emptyImageView?.run {
                // Picks the night or day animation by the current dark mode and starts it only if
                // it is not already running, so repeated empty results do not restart it.
                if (CommonUtils.isDarkMode(MyApplication.getContext())) {
                    setAnimation("empty_label_night.json")
                } else {
                    setAnimation("empty_label.json")
                }
                if (!isAnimating) {
                    playAnimation()
                }
            }
        }
    }

    private fun setLabelName(name: String) {
        val isNoLabel = isNoLabel()
        FileManagerLog.errorWithTag(TAG, "setLabelName $name 无标签：$isNoLabel")
        // With no label selected the generic card title is shown instead of an ellipsized label
        // name.
        if (isNoLabel) {
            labelNameTv?.text = context?.getString(R.string.card_label_title)
        } else {
            labelNameTv?.text = LabelCardTextUtil.ellipsizeLabel(name)
        }
    }

    private fun isNoLabel(): Boolean {
        return LabelCardSettingViewModel.isEmptyLabelId(settingVM?.selectedLabelId?.value)
    }

    private fun initEmptyLabelView() {
        // A ViewStub can only be inflated once, so the cached layout reference guards against a
        // second inflate call; the same pattern is used by initEmptyView and initNoLabelView.
        if (emptyViewLayout != null) {
            return
        }
        emptyLabelViewStub?.inflate()?.run {
            emptyViewLayout = findViewById(R.id.empty_view_layout)
            emptyImageView = findViewById(R.id.empty_iv)
        }
    }

    private fun showContentView(count: Int, files: List<FileItem2>) {
        FileManagerLog.errorWithTag(TAG, "showContentView count:$count")
        emptyLayout?.visibility = View.GONE
        fileRecyclerView?.visibility = View.VISIBLE
        noLabelLayout?.visibility = View.GONE
        labelNameTv?.visibility = View.VISIBLE
        labelIconImg?.visibility = View.VISIBLE
        // The count can exceed the files passed in; for example a count of 6 (> 4) shows the
        // "more" text and arrow, while a count of 4 hides them.
        if (count > MAX_COUNT) {
            labelMoreTv?.visibility = View.VISIBLE
            moreArrowImg?.visibility = View.VISIBLE
        } else {
            labelMoreTv?.visibility = View.GONE
            moreArrowImg?.visibility = View.GONE
        }
        adapter?.setFiles(files)
    }

    private fun showEmptyView() {
        FileManagerLog.errorWithTag(TAG, "showEmptyView")
        initEmptyView()
        labelNameTv?.visibility = View.VISIBLE
        emptyLayout?.visibility = View.VISIBLE
        fileRecyclerView?.visibility = View.GONE
        noLabelLayout?.visibility = View.GONE
        labelIconImg?.visibility = View.VISIBLE
        moreArrowImg?.visibility = View.GONE
        labelMoreTv?.visibility = View.GONE
    }

    private fun initEmptyView() {
        if (emptyLayout != null) return
        emptyViewStub?.inflate()?.run {
            emptyLayout = findViewById(R.id.empty_data_container)
        }
    }

    private fun showNoLabelView() {
        FileManagerLog.errorWithTag(TAG, "showNoLabelView")
        initNoLabelView()
        emptyLayout?.visibility = View.GONE
        fileRecyclerView?.visibility = View.GONE
        noLabelLayout?.visibility = View.VISIBLE
        labelIconImg?.visibility = View.GONE
        moreArrowImg?.visibility = View.GONE
        labelMoreTv?.visibility = View.GONE
    }

    private fun initNoLabelView() {
        if (noLabelLayout != null) {
            return
        }
        val rootView = noLabelViewStub?.inflate()
        // Name and icon are hidden only on first inflation; showContentView and showEmptyView set
        // them visible again when a label with or without files is selected.
        labelNameTv?.visibility = View.GONE
        labelIconImg?.visibility = View.GONE

        noLabelLayout = rootView?.findViewById(R.id.previewSingleTipsLayout)
        noLabelLayout?.findViewById<TextView>(R.id.tips)?.text = MyApplication.getContext().getString(com.velvatra.common.R.string.unselected_label_card_summary)
    }

    companion object {
        /**
         * File-count threshold above which the "more" hint appears in showContentView.
         */
        const val MAX_COUNT = 4
        private const val SPAN_COUNT = 2
        private const val TAG = "LabelCardSettingPanelFragment"
        /**
         * Window in milliseconds within which a second back press or outside tap dismisses the
         * panel.
         */
        private const val DOUBLE_ACTION_INTERVAL: Long = 2000L
    }

}
