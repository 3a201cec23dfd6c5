package app.time

import android.content.Context

/** The views' helper a screen keeps from its view's creation on; it holds that view's context. */
class ViewHelper(val context: Context)
