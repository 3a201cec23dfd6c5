/*
 * Keeps weak references to one or more views and exposes their bottom margin as a single Int
 * property that can be read and written. Reading returns the margin of the first view still alive,
 * and writing applies the value to every live view. Views whose layout params are not
 * MarginLayoutParams read as 0 and ignore writes. The @Keep accessors keep the property under the
 * name that propertyName returns.
 */
package com.velvatra.common.controller.navigation

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import java.lang.ref.WeakReference

internal class BottomMarginDecorator {
    /**
     * Null until the first addView. Views that have been garbage-collected are skipped by both
     * accessors rather than removed.
     */
    private var mViewReferences: MutableList<WeakReference<View>>? = null

    /**
     * Returns this so the decorator can be built and filled in one expression.
     */
    fun addView(view: View): BottomMarginDecorator {
        if (mViewReferences == null) {
            mViewReferences = ArrayList()
        }
        mViewReferences?.add(WeakReference(view))
        return this
    }

    /**
     * While animating, we can continuously get this value from model to modify view.
     *
     * @return Current bottom margin among animating.
     */
    @get:Keep
    @set:Keep
    var bottomMargin: Int
        get() {
            // Only the first live reference counts, so with several views the reported margin is
            // that view's, even if the others differ. A null or empty list, or all views
            // collected, gives 0.
            mViewReferences?.let {
                if (it.isNotEmpty()) {
                    for (viewWeakReference in it) {
                        val view: View? = viewWeakReference.get()
                        if (view != null) {
                            return getViewBottomMargin(view)
                        }
                    }
                }
            }
            return 0
        }
        set(margin) {
            // Writes to every live view, so after a set all margin-capable views share the value.
            mViewReferences?.let {
                if (it.isNotEmpty()) {
                    for (viewWeakReference in it) {
                        val view: View? = viewWeakReference.get()
                        if (view != null) {
                            setViewBottomMargin(view, margin)
                        }
                    }
                }
            }
        }

    @get:Keep
    val propertyName: String
        get() = PROPERTY_NAME

    fun getViewBottomMargin(view: View): Int {
        val marginLayoutParams: ViewGroup.LayoutParams? = view.layoutParams
        if (marginLayoutParams is ViewGroup.MarginLayoutParams) {
            return marginLayoutParams.bottomMargin
        }
        return 0
    }

    fun setViewBottomMargin(
        view: View,
        value: Int
    ) {
        val marginLayoutParams: ViewGroup.LayoutParams? = view.layoutParams
        if (marginLayoutParams is ViewGroup.MarginLayoutParams) {
            marginLayoutParams.bottomMargin = value
            // Reassigning the mutated params goes through setLayoutParams, which requests a layout
            // so the new margin takes effect.
            view.layoutParams = marginLayoutParams
        }
    }

    companion object {
        private const val PROPERTY_NAME = "bottomMargin"
    }
}
