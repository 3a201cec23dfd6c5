/*
 * Shows a guide screen for moving data to an external SD card inside AKeyToMoveActivity. initView
 * finishes the host at once when no SD card is mounted. Otherwise it enlarges the title and tip
 * text, picks a guide picture for the device form, sets up the toolbar and wires the start button
 * to the host's choice screen. adjustGuideImageMargin sets the picture's top margin only after
 * layout. It runs again on every UI configuration change, so the spacing follows fold and size
 * changes.
 */
package app.keymove2

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.filelist.BaseVMFragment
import app.filelist.BaseViewModel
import app.helper.DisplayUtils
import app.helper.VolumeEnvironment
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.ModelUtils
import com.oplus.filemanager.keymove.ui.AKeyToMoveActivity
import keymove.KeyMoveDrawableResIds
import keymove.KeyMoveLayoutResIds
import keymove.KeyMoveViewIdResIds

class KeyMoveGuideFragment : BaseVMFragment<BaseViewModel>() {
    /**
     * Container whose measured height sets the guide picture's top margin. It stays null when the
     * guide picture is hidden, so margin updates then do nothing.
     */
    private var guideCenterLayout: RelativeLayout? = null

    private var moveGuideImage: ImageView? = null

    private var toolbarContainer: ViewGroup? = null

    override fun getLayoutResId(): Int {
        return KeyMoveLayoutResIds.key_move_guide
    }

    override fun initView(view: View) {
        // Checked before any view work, so the screen never shows when no card is present; the
        // early return leaves every field unset.
        if (!isSdcardAvailable()) {
            mActivity?.finish()
            return
        }
        view.let {
            DisplayUtils.setLargeTextSize(
                MyApplication.context,
                it.findViewById<View?>(KeyMoveViewIdResIds.move_title_tv) as? TextView
            )
            DisplayUtils.setLargeTextSize(
                MyApplication.context,
                it.findViewById<View?>(KeyMoveViewIdResIds.move_tip_tv) as? TextView
            )
            // When the guide picture is hidden, neither view is looked up, so later margin
            // adjustments find a null container and skip.
            if (!KtAppUtils.isGuideImageHidden()) {
                moveGuideImage = it.findViewById(KeyMoveViewIdResIds.move_guide_img) as? ImageView
                guideCenterLayout = it.findViewById(KeyMoveViewIdResIds.guide_center_rl) as? RelativeLayout
                moveGuideImage?.apply {
                    // Tablets always get the tablet picture; on other devices the folded state
                    // chooses between the two phone pictures.
                    if (ModelUtils.isTablet()) {
                        setImageResource(KeyMoveDrawableResIds.akey_move_tablet_guide)
                    } else {
                        if (UIConfigMonitor.getInstance().isFolded()) {
                            setImageResource(KeyMoveDrawableResIds.akey_move_guide)
                        } else {
                            setImageResource(KeyMoveDrawableResIds.akey_move_screenfold_guide)
                        }
                    }
                    // Only registers a one-shot listener; the margin is applied after the next
                    // layout pass, when the container has a real height.
                    adjustGuideImageMargin()
                }
            }
            initToolBar(it)
            val startBtn = it.findViewById<COUIButton>(KeyMoveViewIdResIds.start_btn)
            startBtn?.setOnClickListener(
                fun(it: View) {
                    // Other host types ignore the tap; the true argument is handed to the host
                    // unchanged.
                    if (mActivity is AKeyToMoveActivity) {
                        (mActivity as AKeyToMoveActivity).showChoiceFragment(
                            true
                        )
                    }
                }
            )
        }

    }

    private fun initToolBar(view: View) {
        toolbarContainer = view.findViewById(KeyMoveViewIdResIds.relative_layout)
        toolbarContainer?.run {
            // Sets the top padding to the status bar height so the toolbar sits below it, keeping
            // the other three paddings as they were.
            setPadding(
                paddingLeft, COUIPanelMultiWindowUtils.getStatusBarHeight(mActivity),
                paddingRight, paddingBottom
            )
        }
        val toolbar = view.findViewById<COUIToolbar>(ViewIdResIds.toolbar)
        mActivity?.apply {
            // The toolbar must be installed as the action bar before supportActionBar is read,
            // otherwise the up arrow would be set on no bar.
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {}

    override fun onResumeLoadData() {}

    override fun startObserve() {}

    /**
     * Adds a fresh layout listener for the new size, then requests a layout so that listener runs
     * soon.
     */
    override fun onUIConfigChanged(configList: Collection<app.screen.fold.ConfigEvent>) {
        adjustGuideImageMargin()
        guideCenterLayout?.requestLayout()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            // A host that is not AKeyToMoveActivity leaves mActivity null, so the finish, toolbar
            // and start-button calls do nothing there.
            mActivity = it as? AKeyToMoveActivity
        }
    }

    fun isSdcardAvailable(): Boolean {
        var mExternalPath = VolumeEnvironment.getExternalSdPath(MyApplication.context)
        FileManagerLog.debugWithTag(
            "KeyMoveGuideFragment",
            "sdcardExist,  mExternalPath = $mExternalPath"
        )
        // Both conditions are needed: a non-empty card path and a mounted state. An empty path
        // returns false without the mount check.
        return !TextUtils.isEmpty(mExternalPath) && VolumeEnvironment.isExternalSdMounted(
            MyApplication.context
        )
    }

    fun adjustGuideImageMargin() {
        guideCenterLayout?.apply {
            // Each call adds its own listener, and each listener removes itself on its first
            // callback, so repeated calls each run once.
            viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        guideCenterLayout?.let {
                            it.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        }
                        moveGuideImage?.apply {
                            measure(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            FileManagerLog.debugWithTag(
                                "KeyMoveGuideFragment",
                                "measuredHeight,  mGuideCenterRl = ${guideCenterLayout!!.measuredHeight} " +
                                        ",mGuideImageView = $measuredHeight"
                            )
                            // Places the picture 30% of the free height below the container top,
                            // e.g. a 1000 px container and a 400 px picture give a 180 px margin.
                            val height =
                                ((guideCenterLayout?.measuredHeight!! - measuredHeight) * 0.3f).toInt()
                            layoutParams = (layoutParams as RelativeLayout.LayoutParams)
                                .apply {
                                    // A picture taller than its container would give a negative
                                    // value, which is clamped to zero.
                                    topMargin = if (height < 0) 0 else height
                                }
                            // Shows the picture only after the margin is set, so it does not first
                            // appear at its old position.
                            if (visibility == View.GONE) {
                                visibility = View.VISIBLE
                            }
                        }
                    }
                })
        }
    }

}
