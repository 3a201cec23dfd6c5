package com.ixlalor.filemanager

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The first view under [view] (itself included) that shows [text], as a user finds a button or row. */
fun findByText(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
    else -> null
}
