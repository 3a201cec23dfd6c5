/*
 * Manages two overlays inside a caller's root ViewGroup: an empty-state view with an animation,
 * title, tip and button, and a guide view that can offer access to the Android data folder. The
 * show methods attach the empty view through addEmptyView and fill it through the small setters,
 * which all reach it via getEmptyView. Showing either overlay hides the other one. Until
 * addEmptyView has run, every setter does nothing, and onDestroy takes the controller back to that
 * state.
 */
package com.velvatra.common.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import app.guide.FileEmptyView
import app.guide.GuideDocumentsUIView
import com.velvatra.common.StringRes
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.PreferenceUtils

/**
 * 操作引导页的控制器
 */
class FileEmptyController(lifecycle: Lifecycle) : BaseLifeController {

    /**
     * Set only by addEmptyView and cleared in onDestroy; every helper below is a no-op while it is
     * null.
     */
    private var emptyView: FileEmptyView? = null

    /**
     * Created once by showGuideView and kept after onDestroy, which clears only emptyView.
     */
    private var guideView: GuideDocumentsUIView? = null

    init {
        lifecycle.addObserver(this)
    }

    fun showGuideView(
        context: Context,
        rootView: ViewGroup,
        currentPath: String,
        fastScrollerWidth: Int,
        onAccessAllow: (() -> Unit)?
    ) {
        // Only the first call builds and attaches the guide view; later calls just refresh its
        // path, access state and visibility.
        if (getGuideView() == null) {
            val guideView = GuideDocumentsUIView(context)
            val params = ViewGroup.LayoutParams(-1, -1)
            // Tapping the access entry writes the choice to preferences and to AndroidDataHelper
            // before the caller's callback runs, so both are written when the callback is invoked.
            guideView.openAndroidDataViewListener = View.OnClickListener {
                val enableAccess = true
                PreferenceUtils.putValue(
                    key = "pref_android_data_access",
                    value = enableAccess
                )
                AndroidDataHelper.setAndroidDataAccessPref(enableAccess)
                onAccessAllow?.invoke()
            }
            rootView.addView(guideView, params)
            this.guideView = guideView
        }
        val helper = AndroidDataHelper
        // The access prompt is enabled only when all four hold: the feature is supported, access
        // is not yet enabled, startsWithAndroidData accepts currentPath, and initializedFlag is
        // set. A path that fails startsWithAndroidData disables it even while access is off.
        val needShowAndroidDataGuideView =
            AndroidDataHelper.checkAndroidDataSupport() && !helper.isAndroidDataAccessEnabled() && AndroidDataHelper.startsWithAndroidData(currentPath) && helper.initializedFlag
        getGuideView()?.setEnableAccess(needShowAndroidDataGuideView)
        getGuideView()?.apply {
            setCurrentPath(currentPath)
            updateVisibility(View.VISIBLE, fastScrollerWidth)
        }
        // The guide and the empty view are not shown at the same time.
        getEmptyView()?.setEmptyVisible(View.GONE)
    }

    fun addEmptyChild(child: View) {
        getEmptyView()?.addChildView(child)
    }

    fun showEmptyViews() {
        val emptyView = getEmptyView()
        if (emptyView != null) {
            // VISIBLE is applied again only to a view that already reports VISIBLE, so a hidden
            // view stays hidden.
            if (emptyView.getEmptyVisibility() == View.VISIBLE) {
                emptyView.setEmptyVisible(View.VISIBLE)
            }
        }

        val guideView = getGuideView()
        if (guideView != null) {
            if (guideView.guideDocumentsUIVisibility == View.VISIBLE) {
                guideView.updateVisibility(View.VISIBLE)
            }
        }
    }

    fun getEmptyView(): FileEmptyView? {
        return emptyView
    }

    fun getGuideView(): GuideDocumentsUIView? {
        return guideView
    }

    fun hideEmptyView() {
        Log.d(TAG, "hideFileEmptyView ")
        getEmptyView()?.setEmptyVisible(View.GONE)
        getGuideView()?.updateVisibility(View.GONE)
    }

    fun addEmptyView(context: Context, rootView: ViewGroup, index: Int = 0) {
        //还是要判断下是否已经加过了这个view，不能乱来
        if (getEmptyView() != null) {
            // The call returns early only when the existing view is still a child of this
            // rootView; otherwise a new view is created, stored and added.
            if (rootView.indexOfChild(getEmptyView()) != -1) {
                return
            }
        }
        emptyView = FileEmptyView(context)
        val params = ViewGroup.LayoutParams(-1, -1)
        // With the default index 0 the view becomes the first child, so the other children are
        // drawn over it.
        rootView.addView(getEmptyView(), index, params)
    }

    fun openFileManager(activity: Activity) {
        val intent = Intent("oplus.intent.action.filemanager.OPEN_FILEMANAGER")
        PreferenceUtils.putValue(
            key = "change_to_select_mode",
            value = true
        )
        intent.putExtra("key_is_from_label_file_list", true)
        // CLEAR_TASK together with NEW_TASK starts the target in a cleared task, and this activity
        // then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    fun setEmptyText(position: Int, strId: Int) {
        val emptyView = getEmptyView()
        if (emptyView != null) {
            val context = emptyView.context
            // The string is resolved through the empty view's own context, so no Context parameter
            // is needed.
            val guideText = context.getString(strId)
            emptyView.setGuideText(position, guideText)
        }
    }

    override fun onDestroy() {
        // The animation is stopped before the reference is dropped.
        getEmptyView()?.stopEmptyAnimation()
        this.emptyView = null
    }

    fun setEmptyButton(
        position: Int,
        content: String,
        listener: View.OnClickListener?
    ) {
        getEmptyView()?.setGuideText(position, content, listener)
    }

    fun setEmptyTip(position: Int, content: String) {
        getEmptyView()?.setEmptyDes(position, content)
    }

    fun applyEmptyAnimation(
        anim: String
    ) {
        val context = getEmptyView()?.context
        // Each known light asset name switches to its night variant in dark mode, for example
        // "no_connection.json" becomes "no_connection_night.json". Any other name matches no
        // branch and leaves the current animation in place.
        when (anim) {
            "empty_search.json" -> {
                getEmptyView()?.setEmptyAnimation(
                    if (CommonUtils.isDarkMode(context)) {
                        "empty_search_night.json"
                    } else {
                        "empty_search.json"
                    }
                )
            }

            "empty_file.json" -> {
                getEmptyView()?.setEmptyAnimation(
                    if (CommonUtils.isDarkMode(context)) {
                        "empty_file_night.json"
                    } else {
                        "empty_file.json"
                    }
                )
            }

            "no_connection.json" -> {
                getEmptyView()?.setEmptyAnimation(
                    if (CommonUtils.isDarkMode(context)) {
                        "no_connection_night.json"
                    } else {
                        "no_connection.json"
                    }
                )
            }

            "load_failed_light.json" -> {
                getEmptyView()?.setEmptyAnimation(
                    if (CommonUtils.isDarkMode(context)) {
                        "load_failed_night.json"
                    } else {
                        "load_failed_light.json"
                    }
                )
            }
        }
    }

    /** After a configuration change (dark mode among them) the empty-file animation is set again, in the current theme's variant. */
    fun changeEmptyFileIcon() = applyEmptyAnimation("empty_file.json")

    fun setEmptyTextViewId(strId: Int) {
        getEmptyView()?.setEmptyTextViewId(strId)
    }

    /** The screens' names for the calls above: the empty-file view in [rootView], hidden again, titled. */
    fun showFileEmptyView(context: Context, rootView: ViewGroup): View? = showEmptyFileView(context, rootView)

    fun hideFileEmptyView() = hideEmptyView()

    fun setFileEmptyTitle(strId: Int) = setEmptyTextViewId(strId)

    /** [visibility] is the summary's View visibility, as in [setEmptyTip]. */
    fun setEmptySummary(visibility: Int, content: String) = setEmptyTip(visibility, content)

    /** After a configuration change the empty view is placed again below the visible views. */
    fun refreshEmptyView() {
        getEmptyView()?.updateLayoutPosition()
    }

    /**
     * Attaches the empty view if needed and sets its animation. It then sets the title, tip and
     * button according to the two flags, shows the empty view, hides the guide and returns the
     * empty view.
     */
    fun showEmptyFileView(
        context: Context,
        rootView: ViewGroup,
        anim: String = "empty_file.json",
        strId: Int = StringRes.empty_file,
        isLabelFolder: Boolean = false,
        isMapping: Boolean = false
    ): View? {
        addEmptyView(context, rootView)
        applyEmptyAnimation(anim)
        if (isLabelFolder) {
            // For a label folder, isMapping hides both the tip and the button; without it, the tip
            // and an add-file button are shown.
            if (isMapping) {
                setEmptyTip(View.GONE, "")
                setEmptyButton(View.GONE, "", null)
            } else {
                setEmptyTip(
                    View.VISIBLE,
                    context.getString(StringRes.label_has_no_mapping_file_tip_summary)
                )
                setEmptyButton(
                    View.VISIBLE,
                    context.getString(StringRes.label_files_add_file)
                ) {
                    // The cast needs the context passed in to be an Activity; any other Context
                    // throws ClassCastException when the button is tapped.
                    openFileManager(context as Activity)
                }
            }

        } else {
            // The title is set 50 ms later through rootView's message queue, after the rest of
            // this method has run. If onDestroy runs first, getEmptyView is null and the title is
            // skipped.
            rootView.postDelayed({
                setEmptyTextViewId(strId)
            }, 50)
            setEmptyTip(View.GONE, "")
            setEmptyButton(View.GONE, "", null)
        }
        getEmptyView()?.setEmptyVisible(View.VISIBLE)
        getGuideView()?.updateVisibility(View.GONE)
        return getEmptyView()
    }

    fun showRetryView(
        context: Context,
        rootView: ViewGroup,
        anim: String = "empty_file.json",
        retryCallback: RetryCallback?
    ): View? {
        addEmptyView(context, rootView)
        // Unlike showEmptyFileView, the title is set at once and the button is always shown with
        // the retry text; with a null retryCallback, tapping it does nothing.
        setEmptyTextViewId(StringRes.empty_file)
        applyEmptyAnimation(anim)
        setEmptyButton(
            View.VISIBLE,
            context.getString(StringRes.retry_string)
        ) {
            retryCallback?.onRetry()
        }

        getEmptyView()?.setEmptyVisible(View.VISIBLE)
        getGuideView()?.updateVisibility(View.GONE)
        setEmptyTip(View.GONE, "")
        return getEmptyView()
    }

    fun showEmptyViewWithTitle(
        context: Context,
        rootView: ViewGroup,
        anim: String,
        title: CharSequence,
        index: Int
    ): View? {
        // index only places a newly created empty view among rootView's children; it has no effect
        // when the view is already attached there.
        addEmptyView(context, rootView, index)
        applyEmptyAnimation(anim)
        // The title is applied after 50 ms, as in showEmptyFileView, and is skipped if the empty
        // view is gone by then.
        rootView.postDelayed({
            getEmptyView()?.setEmptyText(title)
        }, 50)
        setEmptyTip(View.GONE, "")
        setEmptyButton(View.GONE, "", null)
        getEmptyView()?.setEmptyVisible(View.VISIBLE)
        getGuideView()?.updateVisibility(View.GONE)
        return getEmptyView()
    }

    companion object {
        private const val TAG = "FileEmptyController"
    }

}
