package com.velvatra.common.utils

import androidx.appcompat.app.AppCompatActivity
import com.coui.appcompat.toolbar.COUIToolbar

object ToolbarUtils {

    /**
     * Joins a page's toolbar to its activity once the page's views exist: a toolbar that the page
     * did not make the activity's action bar hands its menu clicks to the activity's
     * onOptionsItemSelected, as the action bar would.
     */
    @JvmStatic
    fun setupToolbar(toolbar: COUIToolbar?, activity: AppCompatActivity) {
        if (toolbar == null || activity.supportActionBar != null) {
            return
        }
        toolbar.setOnMenuItemClickListener { activity.onOptionsItemSelected(it) }
    }
}
