/*
 * Shows a progress indicator over an activity, either as an inflated view added to a container or
 * as a progress dialog, and takes it down again. Callers set the public fields and chained
 * setters, then call showDefault, showIn or observeLiveData. These post MSG_SHOW to an internal
 * handler, so the indicator appears only after a delay, and show() does the actual attach.
 * Dismissal waits until the indicator has been visible at least 500 ms, and an optional timeout
 * posts its own dismiss. The activity is held weakly, and onDestroy cancels every pending message
 * and drops all view references.
 */
package com.velvatra.common.controller

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.LiveData
import app.sidenav.animation.SlideItemAnimator
import com.coui.appcompat.progressbar.COUICompProgressIndicator
import com.velvatra.common.LayoutResIds
import com.velvatra.common.R
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StaticHandler
import dialog.ProgressDialogCompat
import java.lang.ref.WeakReference
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

/**
 * isCentered matters only when the container is a FrameLayout: the view is then centered
 * horizontally and given a top margin of half the screen height, in show() and again in
 * onUiConfigChanged.
 */
class LoadingController(activity: ComponentActivity, lifecycleOwner: LifecycleOwner, private val isCentered: Boolean = false) :
    View.OnClickListener, BaseLifeController, SlideItemAnimator.SkipChecker {

    /**
     * Held weakly so a lingering controller does not keep the activity alive; every use goes
     * through getActivity(), which returns null once the activity is collected or onDestroy has
     * cleared the reference.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null
    /**
     * Every delayed show, dismiss and timeout travels through this handler as a message, so
     * cancelling means removing those messages.
     */
    private val handler = ControllerHandler(this)

    private var dialog: AlertDialog? = null
    /**
     * Parent the loading view is added to; if it is still null when updateInfo runs, it falls back
     * to the activity's android.R.id.content view.
     */
    private var container: ViewGroup? = null
    private var loadingView: View? = null
    private var progressIndicator: COUICompProgressIndicator? = null
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * SystemClock.elapsedRealtime() taken at the end of show(); dismissWithMinDuration measures
     * the visible time against it.
     */
    var showTimeMillis: Long = 0L
        private set
    /**
     * True from the end of show() until dismissNow(); a show() while true is refused with a
     * warning.
     */
    var showing = false
        private set

    /**
     * When true, show() arms an automatic dismiss after timeoutMillis, which defaults to 180000
     * ms.
     */
    var hasTimeout: Boolean = false
    var timeoutMillis: Long = SHOW_TIMEOUT_MILLIS
    var cancelable: Boolean = false
    var useDialog: Boolean = false
    /**
     * -1 means no custom delay, so the show is posted after the 100 ms default; 0 posts it at
     * once.
     */
    var delayMillis = -1L
    /**
     * Null leaves the loading view non-clickable; any non-null value makes it clickable and routes
     * taps to onClick, but only true lets a tap dismiss it.
     */
    var canceledOnTouchOutside: Boolean? = null
    var loadingTips: String? = null
    var loadingTipsRes: Int? = null
    var backgroundColor: Int? = null
    private var showAnimation: Boolean = false
    /**
     * The dismiss fade runs alpha from 1 to this value before the view is removed.
     */
    var dismissAlpha: Float = 0.0F
    private var animateDismiss: Boolean = false
    private var accessibilityEnabled: Boolean = true
    private var isShowAnimating = false
    private var isDismissAnimating = false
    /**
     * Cleared by setEnable(false); while false, show() returns at once, including for shows
     * already posted to the handler.
     */
    private var enabled = true

    init {
        activityRef = WeakReference(activity)
        // Registered as an observer here and removed again in onDestroy.
        lifecycleOwner.lifecycle.addObserver(this)
        this.lifecycleOwner = lifecycleOwner
    }

    /**
     * addView throws if the child already has a parent, so show() detaches the reused loading view
     * first; a null or parentless view is left alone.
     */
    private fun detachFromParent(view: View?) {
        view ?: return
        val parent = view.parent as? ViewGroup
        parent?.removeView(view)
    }

    /**
     * True only when the indicator is actually on screen: in dialog mode, the dialog's isShowing;
     * otherwise, whether loadingView is currently a child of container. Either being null gives
     * false.
     */
    override fun canSkip(): Boolean {
        if (useDialog) {
            return dialog?.isShowing() ?: false
        }
        return loadingView?.let {
            container?.let { parent -> parent.indexOfChild(it) != -1 }
        } ?: false
    }

    /**
     * Guards dialog and view creation: a collected, finishing or destroyed activity gives false.
     */
    private fun isActivityAlive(): Boolean {
        val activity = getActivity()
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return false
        }
        return true
    }

    /**
     * immediate skips the 500 ms minimum visible time and cancels pending messages right away.
     */
    fun dismiss(immediate: Boolean = false) {
        if (immediate) {
            dismissNow()
        } else {
            dismissWithMinDuration()
        }
    }

    /**
     * Example: shown at 1000 ms and dismissed at 1200 ms, spent is 200, so MSG_DISMISS is posted
     * for 300 ms later and this method runs again from the handler; once more than 500 ms have
     * passed it calls dismissNow. Before any show, showTimeMillis is 0, so spent is the whole time
     * since boot and the dismiss, cancelling a pending MSG_SHOW, goes through at once.
     */
    fun dismissWithMinDuration() {
        val now = SystemClock.elapsedRealtime()
        val spent = now - showTimeMillis
        if (spent > SHOW_MIN_DURATION_MILLIS) {
            dismissNow()
        } else {
            scheduleDismiss(SHOW_MIN_DURATION_MILLIS - spent)
        }
    }

    /**
     * Runs when the handler delivers MSG_SHOW, or when called directly. It builds or refreshes the
     * dialog or view, attaches the view with layout params matching the container type so it fills
     * and centers in it, and only then marks showing and records the start time.
     */
    fun show() {
        if (!enabled) {
            return
        }
        if (showing) {
            LogUtils.warnWithTag(TAG, "Loading is showing")
            return
        }

        if (!isActivityAlive()) {
            LogUtils.warnWithTag(TAG, "show Loading, activity is not enable")
            return
        }

        // showInternal always stores false here, so dialog mode is reached only when a caller sets
        // the public useDialog before calling show().
        if (useDialog) {
            showDialog()
            dialog?.show()
        } else {
            showLoadingView()
            container?.let {
                // show loading view
                when (it) {
                    is CoordinatorLayout -> {
                        val clParam = CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        clParam.gravity = Gravity.CENTER
                        detachFromParent(loadingView)
                        it.addView(loadingView, clParam)
                    }
                    is RelativeLayout -> {
                        val rlParam = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        rlParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                        detachFromParent(loadingView)
                        it.addView(loadingView, rlParam)
                    }
                    is ConstraintLayout -> {
                        val cLParam = ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        cLParam.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        cLParam.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        cLParam.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        cLParam.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        detachFromParent(loadingView)
                        it.addView(loadingView, cLParam)
                    }
                    is FrameLayout -> {
                        val flParam = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        // Example: if DensityUtils turns a screenHeightDp of 800 into 2200 px, the
                        // top margin is 1100 px, so the view's top edge starts at mid-screen
                        // instead of the view being centered.
                        if(isCentered) {
                            flParam.gravity = Gravity.CENTER_HORIZONTAL
                            val measuredHeight = DensityUtils.dpToPx(it.context, it.context.resources.configuration.screenHeightDp)
                            LogUtils.e(TAG, "measuredHeight = $measuredHeight")
                            flParam.topMargin = measuredHeight / 2
                        } else {
                            flParam.gravity = Gravity.CENTER
                        }
                        detachFromParent(loadingView)
                        it.addView(loadingView, flParam)
                    }
                    else -> {
                        detachFromParent(loadingView)
                        it.addView(loadingView)
                    }
                }
                // A previous dismiss fade may have left alpha at dismissAlpha, so it is reset
                // before reuse.
                loadingView?.alpha = 1f
                makeVisible()
                if (showAnimation) {
                    runShowAnimator()
                }
            }
        }

        showing = true
        showTimeMillis = SystemClock.elapsedRealtime()
        // The handler turns MSG_SHOW_TIMEOUT into a MSG_DISMISS posted after timeoutMillis, read
        // at that moment; that dismiss still honours the minimum duration.
        if (hasTimeout) {
            handler.sendEmptyMessage(MSG_SHOW_TIMEOUT)
        }
    }

    fun showDefault(): LoadingController {
        showInternal(false, null, delayMillis)
        return this
    }

    fun showIn(container: ViewGroup): LoadingController {
        showInternal(false, container, delayMillis)
        return this
    }

    /**
     * If already showing, a request in a different mode from the current one dismisses the old
     * indicator and shows nothing, while a same-mode request only restarts the minimum-duration
     * clock. Otherwise the container and mode are stored and MSG_SHOW is posted; a null container
     * is filled in later by updateInfo.
     */
    private fun showInternal(useDialog: Boolean, container: ViewGroup?, delay: Long) {
        if (showing) {
            LogUtils.warnWithTag(TAG, "Loading is showing, please try again after dismiss ")
            if (this.useDialog != useDialog) {
                dismissWithMinDuration()
            } else {
                showTimeMillis = SystemClock.elapsedRealtime()
            }
            return
        }

        this.container = container
        this.useDialog = useDialog

        if (delay != -1L) {
            scheduleShow(delay)
        } else {
            scheduleShow(SHOW_TIME_OUT_DEFAULT)
        }
    }

    private fun scheduleShow(delay: Long) {
        handler.sendEmptyMessageDelayed(MSG_SHOW, delay)
    }

    private fun scheduleDismiss(delay: Long) {
        handler.sendEmptyMessageDelayed(MSG_DISMISS, delay)
    }

    /**
     * Pending show and dismiss messages are removed first, so a show still waiting for its delay
     * never appears. showing turns false at once even with a fade, and the fade's end action
     * removes the view only if no new show() has set showing again meanwhile; otherwise it
     * restores full opacity.
     */
    fun dismissNow() {
        handler.removeMessages(MSG_SHOW)
        handler.removeMessages(MSG_TIMEOUT)
        handler.removeMessages(MSG_DISMISS)
        if (useDialog) {
            dialog?.dismiss()
            // Dropping the dialog makes the next dialog-mode show create a fresh one.
            dialog = null
        } else {
            // hide loading view
            if (animateDismiss) {
                runDismissAnimator {
                    if (!showing) {
                        progressIndicator?.clearAnimation()
                        container?.removeView(loadingView)
                    } else {
                        loadingView?.alpha = 1f
                    }
                }
            } else {
                progressIndicator?.clearAnimation()
                container?.removeView(loadingView)
            }
        }
        showing = false
    }

    private fun showDialog() {
        if (dialog == null) {
            createDialog()
        } else {
            // update info
            updateInfo()
        }
    }

    /**
     * Reuses an existing view and only refreshes its text and click settings; a view is inflated
     * only if it or its indicator is missing.
     */
    private fun showLoadingView() {
        if (loadingView == null || progressIndicator == null) {
            createLoadingView()
        } else {
            // update info
            updateInfo()
        }
    }

    private fun createLoadingView() {
        val context = getActivity() ?: return
        if (!isActivityAlive()) {
            return
        }
        // Inflated without a parent so show() can choose layout params per container type. It
        // starts non-clickable and disabled; updateInfo enables clicks when canceledOnTouchOutside
        // is set.
        loadingView = LayoutInflater.from(context).inflate(LayoutResIds.loading_layout, null)
        progressIndicator = loadingView?.findViewById(ViewIdResIds.loading_progress_bar)
        loadingView?.setOnClickListener(null)
        loadingView?.isClickable = false
        loadingView?.isEnabled = false

        // The accessibility string is set before updateInfo, which then passes any configured tips
        // through the same setter.
        if (accessibilityEnabled) {
            val contentDescription: String =
                context.getResources().getString(R.string.coui_loading_view_access_string)
            progressIndicator?.setLoadingTips(contentDescription)
        }

        // backgroundColor is read only here, at inflation, so setting it after the first view
        // exists does not change that view.
        backgroundColor?.let {
            loadingView?.setBackgroundColor(it)
        }

        // update info
        updateInfo()
    }

    fun makeVisible() {
        progressIndicator?.visibility = View.VISIBLE
    }

    /**
     * Called on every show to push the current settings into whichever of dialog and view exists.
     * loadingTipsRes is applied before loadingTips, so when both are set the string is the final
     * dialog title.
     */
    fun updateInfo() {
        LogUtils.d(TAG, "updateSetInfo")
        if (container == null) {
            container = getActivity()?.window?.decorView?.findViewById(android.R.id.content) as ViewGroup?
        }

        loadingTipsRes?.let {
            dialog?.setTitle(it)
            progressIndicator?.setLoadingTips(it)
        }

        loadingTips?.let {
            dialog?.setTitle(it)
            progressIndicator?.tooltipText = it
            progressIndicator?.setLoadingTips(it)
        }

        dialog?.setCancelable(cancelable)
        // Once enabled, clicks stay enabled on the reused view even if canceledOnTouchOutside is
        // later set back to null.
        canceledOnTouchOutside?.let {
            dialog?.setCanceledOnTouchOutside(it)
            loadingView?.isClickable = true
            loadingView?.isEnabled = true
            loadingView?.setOnClickListener(this)
        }
    }

    private fun createDialog() {
        val context = getActivity() ?: return
        if (!isActivityAlive()) {
            return
        }
        // The dialog starts not cancelable by outside touch; updateInfo overrides that only when
        // canceledOnTouchOutside is non-null.
        dialog = ProgressDialogCompat(context, ResourceUtils.getString2(StringRes.os12_tagprogressbar)).create()
        dialog?.setCanceledOnTouchOutside(false)

        // update info
        updateInfo()
    }

    /**
     * Reached only after updateInfo installed this listener; the tap goes through dismiss() with
     * its 500 ms minimum, not an immediate dismiss.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIdResIds.loadingView -> {
                if (canceledOnTouchOutside == true) {
                    this.dismiss()
                } else {
                    LogUtils.d(TAG, "onClick loadingView cancel invalid")
                }
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every message, including a queued MSG_SHOW_TIMEOUT
     * that dismissNow leaves in place. With the activity reference cleared, any later show() stops
     * at isActivityAlive.
     */
    override fun onDestroy() {
        LogUtils.d(TAG, "LifeCycle on Destroyed")
        dismissNow()
        handler.removeCallbacksAndMessages(null)
        dialog = null
        progressIndicator = null
        loadingView = null
        container = null
        lifecycleOwner?.lifecycle?.removeObserver(this)
        lifecycleOwner = null
        activityRef?.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        LogUtils.d(TAG, "LifeCycle on onResume")
    }

    /**
     * Routes the controller's delayed messages back to it; the target is cast, so a null or
     * foreign target makes every case do nothing.
     */
    private class ControllerHandler(loadingController: LoadingController): StaticHandler(loadingController) {

        override fun onMessage(msg: Message?, target: Any?) {
            val instance = target as? LoadingController
            when (msg?.what) {
                MSG_DISMISS -> {
                    instance?.dismissWithMinDuration()
                }
                MSG_TIMEOUT -> {
                    instance?.scheduleShow(SHOW_TIME_OUT_DEFAULT)
                }
                MSG_SHOW_TIMEOUT -> {
                    instance?.scheduleDismiss(instance.timeoutMillis)
                }
                MSG_SHOW -> {
                    instance?.show()
                }
            }
        }

    }

    /**
     * Recomputes the half-screen top margin after a configuration change, only while showing and
     * only for a centered view inside a FrameLayout container.
     */
    fun onUiConfigChanged(configList: Collection<*>) {
        if (!showing) return
        if(isCentered) {
            when(container) {
                is FrameLayout -> {
                    loadingView?.let {
                        val measuredHeight = DensityUtils.dpToPx(it.context, it.context.resources.configuration.screenHeightDp)
                        LogUtils.e(TAG, "onUIConfigChanged screenHeight = $measuredHeight")
                        (it.layoutParams as? FrameLayout.LayoutParams)?.topMargin = measuredHeight / 2
                    }
                }
                else -> {
                }
            }
        }
    }

    fun setBackgroundColor(color: Int): LoadingController {
        backgroundColor = color
        return this
    }

    /**
     * STATUS_CODE_SHOW_START (0) shows the indicator in container, or in the default content view
     * when container is null, unless callback returns true; any other value dismisses at once.
     * Nothing is observed once onDestroy has cleared lifecycleOwner.
     */
    fun observeLiveData(liveData: LiveData<Int>?,
                        container: ViewGroup? = null,
                        callback: (() -> Boolean)? = null) {
        lifecycleOwner?.let {
            liveData?.observe(it) { i ->
                when (i) {
                    LoadingController.STATUS_CODE_SHOW_START -> {
                        if (callback?.invoke() != true) {
                            container?.let { parentLayout ->
                                showIn(parentLayout)
                            } ?: showDefault()
                        }
                    }
                    else -> {
                        dismiss(true)
                    }
                }
            }
        }
    }

    private fun getActivity(): ComponentActivity? {
        return activityRef?.get()
    }

    /**
     * Takes effect on the next showDefault or showIn; -1 restores the 100 ms default.
     */
    fun setDelay(ms: Long): LoadingController {
        delayMillis = ms
        return this
    }

    /**
     * @param animate Fade the loading view out when calling [dismiss].
     */
    fun setAnimateDismiss(animate: Boolean): LoadingController {
        animateDismiss = animate
        return this
    }

    /**
     * @param show Fade the loading view in when calling [show].
     */
    fun setShowAnimation(show: Boolean): LoadingController {
        this.showAnimation = show
        return this
    }

    /**
     * Fades alpha from 0 to 1 over 200 ms, starting from 0 whatever the current alpha is.
     */
    fun runShowAnimator() {
        loadingView?.let { target ->
            val animator =
                ObjectAnimator.ofFloat(target, "alpha", 0f, 1f)
            animator.duration = 200
            animator.interpolator = PathInterpolator(0.33f, 0f, 0.72f, 1f)
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                    LogUtils.d(TAG, "runShowAnimator START")
                    isShowAnimating = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    LogUtils.d(TAG, "runShowAnimator END")
                    isShowAnimating = false
                }
            })
            animator.start()
        }
    }

    /**
     * Fades from 1 to dismissAlpha over 200 ms and runs endAction when the animation ends; with no
     * loadingView nothing animates and endAction never runs.
     */
    fun runDismissAnimator(endAction: Runnable? = null) {
        loadingView?.let { target ->
            val animator =
                ObjectAnimator.ofFloat(target, "alpha", 1f, dismissAlpha)
            animator.duration = 200
            animator.interpolator = FastOutSlowInInterpolator()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                    LogUtils.d(TAG, "runDismissAnimator START")
                    isDismissAnimating = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    LogUtils.d(TAG, "runDismissAnimator END")
                    isDismissAnimating = false
                    endAction?.run()
                }
            })
            animator.start()
        }
    }

    /**
     * A disabled controller hides what it shows and shows nothing more (a page disables the one
     * it replaces).
     */
    fun setEnable(enable: Boolean): LoadingController {
        enabled = enable
        if (!enable) {
            // dismiss(true) also cancels any show still waiting in the handler.
            dismiss(true)
        }
        return this
    }

    fun setAccessibilityEnabled(enabled: Boolean): LoadingController {
        accessibilityEnabled = enabled
        return this
    }

    companion object {
        private const val TAG = "LoadingController"
        // after [SHOW_TIMEOUT_MILLIS], auto dismiss
        private const val MSG_SHOW_TIMEOUT = 83
        // after [SHOW_MIN_DURATION_MILLIS] that has show, hide it
        private const val MSG_DISMISS = 80
        // after a [SHOW_TIME_OUT_DEFAULT] show
        private const val MSG_SHOW = 82
        /**
         * Handled by posting MSG_SHOW again after the default delay, and removed by dismissNow.
         */
        private const val MSG_TIMEOUT = 81
        /**
         * Minimum visible time enforced by dismissWithMinDuration.
         */
        private const val SHOW_MIN_DURATION_MILLIS = 500L
        /**
         * Three minutes, the default timeoutMillis.
         */
        private const val SHOW_TIMEOUT_MILLIS = 3 * 60 * 1000L
        /**
         * Delay before MSG_SHOW when delayMillis is -1.
         */
        private const val SHOW_TIME_OUT_DEFAULT = 100L

        /**
         * LiveData value that observeLiveData treats as a show request; every other value
         * dismisses.
         */
        const val STATUS_CODE_SHOW_START = 0
    }

}
