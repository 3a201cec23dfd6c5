/*
 * Ties each activity's back callback to a checker result held per activity: register attaches this
 * observer, onCreate pushes it on a shared static stack and binds the activity's view model, and
 * each change of that model's result registers or unregisters the callback on the activity's
 * dispatcher. onDestroy removes the monitor again, so getTopMonitor gives the most recently
 * created activity still alive, which is where PredictiveBackUtils.addBackChecker sends new
 * checkers.
 */
package com.velvatra.common.back

import android.window.OnBackInvokedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.utils.LogUtils
import predictiveback.BackHandler
import java.util.Stack

class PredictiveBackActivityMonitor(
    private val category: String,
    private val backInvoker: OnBackInvokedCallback,
) : DefaultLifecycleObserver {

    companion object {

        private const val TAG = "PredictiveBackActivityMonitor"

        /**
         * Shared by all activities; monitors sit in creation order and each leaves on its
         * activity's onDestroy.
         */
        private val monitorStack = Stack<PredictiveBackActivityMonitor>()

        fun register(activity: AppCompatActivity, backInvoker: OnBackInvokedCallback) {
            val monitor = PredictiveBackActivityMonitor(
                resolveCategory(activity),
                backInvoker,
            )
            activity.lifecycle.addObserver(monitor)
        }

        /**
         * Used only in log text: a class named "Settings" becomes "SettingsActivity", while
         * "MainActivity" stays as it is.
         */
        private fun resolveCategory(activity: AppCompatActivity): String {
            var category = activity::class.java.simpleName
            if (!category.contains("Activity")) {
                category += "Activity"
            }
            return category
        }

        fun getTopMonitor(): PredictiveBackActivityMonitor? {
            if (monitorStack.isNotEmpty()) {
                return monitorStack.peek()
            }
            return null
        }
    }

    private var mViewModel: PredictiveBackViewModel? = null
    private var mActivity: AppCompatActivity? = null

    /**
     * Does nothing until onCreate has bound a view model, and never does anything when predictive
     * back is off.
     */
    fun addChecker(checker: BackHandler) {
        mViewModel?.addChecker(checker)
    }

    private fun bindActivity(activity: AppCompatActivity) {
        if (!PredictiveBackUtils.isPredictiveBackEnabled()) {
            return
        }
        val viewModel = PredictiveBackViewModel.obtain(activity).also {
            mViewModel = it
        }
        // A false result means some checker does not intercept, so the activity callback is
        // registered and receives the back event; true removes it. The LiveData starts at true, so
        // the first delivery unregisters.
        viewModel.getCheckResult().observe(activity) {
            LogUtils.debugWithTag(
                TAG,
                "observerBackEvent $category backAnim:${it}",
            )
            val backDispatcher = activity.onBackInvokedDispatcher
            if (!it) {
                PredictiveBackUtils.registerBackCallback(backDispatcher, backInvoker)
            } else {
                PredictiveBackUtils.unregisterBackCallback(backDispatcher, backInvoker)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        LogUtils.debugWithTag(TAG, "onCreate $category")
        monitorStack.push(this)
        // register adds this observer only to an AppCompatActivity's lifecycle; any other owner
        // would fail this cast.
        val activity = owner as AppCompatActivity
        mActivity = activity
        bindActivity(activity)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        LogUtils.warnWithTag(TAG, "onDestroy $category")
        monitorStack.remove(this)
        owner.lifecycle.removeObserver(this)
    }

}
