package com.velvatra.common.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.coui.appcompat.snackbar.COUISnackBar
import com.velvatra.common.StringRes

object SnackBarUtils {
    @JvmStatic
    fun showSnackBar(context: Activity, strId: Int, actionStrId: Int, clickListener: View.OnClickListener) {
        // Skips finishing or destroyed activities, where attaching a view to the window is not
        // possible.
        if (context.isFinishing || context.isDestroyed || context.window == null) {
            return
        }
        val view = context.findViewById<ViewGroup>(android.R.id.content)
        if (view != null) {
            // Children of the content view may draw outside its bounds from now on. This setting
            // is not reverted.
            view.clipChildren = false
            val bar = COUISnackBar.make(view, context.getString(strId), 2000)
            bar.setAction(actionStrId, clickListener)
            bar.show()
        }
    }

    @JvmStatic
    fun showSnackBarInPanel(context: Activity, panel: ViewGroup, strId: Int, actionStrId: Int, clickListener: View.OnClickListener) {
        if (context.isFinishing || context.isDestroyed || context.window == null) {
            return
        }
        // The panel is used as given, so callers must pass one that is attached.
        panel.clipChildren = false
        val bar = COUISnackBar.make(panel, context.getString(strId), 2000)
        bar.setAction(actionStrId, clickListener)
        bar.show()
    }

    /**
     * The action label is always StringRes.result_view, whatever the text.
     */
    fun showSnackBarWithText(context: Activity, textDescription: String, clickListener: View.OnClickListener) {
        if (context.isFinishing || context.isDestroyed || context.window == null) {
            return
        }
        val view = context.findViewById<ViewGroup>(android.R.id.content)
        if (view != null) {
            view.clipChildren = false
            val bar = COUISnackBar.make(view, textDescription, 2000)
            bar.setAction(StringRes.result_view, clickListener)
            bar.show()
        }
    }

    fun showSnackBarFromResource(context: Activity, strId: Int, clickListener: View.OnClickListener) {
        showSnackBarWithText(context, context.getString(strId), clickListener)
    }

    interface PanelHost {
        fun isPanelOpen(): Boolean
        fun getPanelView(): ViewGroup?
    }
}
