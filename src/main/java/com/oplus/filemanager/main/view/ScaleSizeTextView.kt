/*
 * Adjusts a TextView before each draw. Text at 16sp shrinks to 10sp when two lines overflow, and
 * text at 10sp may use more lines when the height allows. onMeasure keeps the last measure specs
 * so adjustTextSize can re-measure under the same limits right after a change. The pre-draw
 * listener is added on attach and removed on detach. A nonzero fixedMaxLines, set by
 * setMaxLinesText or by the 10sp step, stops further adjustment.
 */
package com.oplus.filemanager.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.TextView
import com.velvatra.common.utils.FileManagerLog

@SuppressLint("AppCompatCustomView")
class ScaleSizeTextView(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    private var widthMeasureSpec: Int = 0
    private var heightMeasureSpec: Int = 0
    /**
     * Any nonzero value makes adjustTextSize return at once.
     */
    private var fixedMaxLines: Int = 0
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null


    fun adjustTextSize() {
        if (fixedMaxLines != 0) return
        // Turns the pixel size into whole sp, rounding to nearest; e.g. 49.5px at scaledDensity 3
        // gives 16.5 + 0.5, which becomes 17, not 16.
        if ((getTextSize() / this.getResources().getDisplayMetrics().scaledDensity + 0.5f).toInt()
                .toFloat() == 16f
        ) {
            if (this.getLineCount() == 2) {
                if (this.getMeasuredHeight() < this.getLineHeight()) return  // 高度不足一行时不调整
                val lastLineEllipsisCount: Int =
                    this.getLayout().getEllipsisCount(this.getLineCount() - 1)
                // Example for a height-0 (weight-sized) view: measured height 100 and line height
                // 60 give (100 + 2) / 60 = 1, so two lines don't fit.
                val needTwoLines: Boolean =
                    getLayoutParams().height == 0 && ((this.getMeasuredHeight() + 2) / this.getLineHeight()) < 2
                if (lastLineEllipsisCount > 0 || needTwoLines) {
                    FileManagerLog.debugWithTag(TAG, this.getText().toString() + "  set 10sp")
                    // A plain float here is read as sp.
                    this.setTextSize(10f)
                    this.measure(this.widthMeasureSpec, this.heightMeasureSpec) //需要重新测量，否则EllipsisCount会有值
                }
            }
        } else if ((this.getTextSize() / this.getResources().getDisplayMetrics().scaledDensity + 0.5f)
                .toInt().toFloat() == 10f
        ) {
            // Example: height 200 and line height 60 allow 3 lines; more than 4 are capped at 4.
            if (2 < this.getMeasuredHeight() / this.getLineHeight()) {
                this.setMaxLines(this.getMeasuredHeight() / this.getLineHeight())
                FileManagerLog.debugWithTag(
                    TAG,
                    this.getText().toString() + "  setMaxLines " + this.getMaxLines()
                )
                if (this.getMaxLines() > 4) this.setMaxLines(4)
                // Locks the result so later pre-draw passes stop at the first check.
                fixedMaxLines = maxLines
                this.measure(this.widthMeasureSpec, this.heightMeasureSpec)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (preDrawListener == null) {
            preDrawListener =
                ViewTreeObserver.OnPreDrawListener { adjustTextSize(); true }
        }
        // The same listener object is reused, so the removal on detach matches what was added.
        getViewTreeObserver().addOnPreDrawListener(preDrawListener)
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        this.widthMeasureSpec = widthMeasureSpec
        this.heightMeasureSpec = heightMeasureSpec
    }

    fun setMaxLinesText(maxLines: Int) {
        fixedMaxLines = maxLines
    }

    companion object {
        private const val TAG = "ScaleSizeTextView"
    }
}
