package com.velvatra.common.utils

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.filelist.FileItem2
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication

object TextViewUtils {
    @JvmStatic
    fun expandToFullWidth(title: TextView) {
        // -1 is MATCH_PARENT. The end padding is applied only when the width actually changes, so
        // repeated calls do nothing.
        val layoutParams = title.layoutParams
        if (layoutParams.width != -1) {
            layoutParams.width = -1
            title.layoutParams = layoutParams
            title.setPadding(
                title.paddingLeft,
                title.paddingTop,
                MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_4dp),
                title.paddingBottom
            )
        }
    }

    /** Shows at most [lines] lines, ending a longer text with an ellipsis. */
    @JvmStatic
    fun setMaxLines(textView: TextView, lines: Int) {
        textView.maxLines = lines
        textView.ellipsize = android.text.TextUtils.TruncateAt.END
    }

    // 展示最新标签
    @JvmStatic
    fun showNewFlagLabel(file: FileItem2, context: Context, titleTv: TextView, shouldExpandToFullWidth: Boolean = false) {
        if (file.hasNewFlag()) {
            val newFlag = ContextCompat.getDrawable(context, DrawableResIds.ic_file_label_flag_on_text_new)
            // In RTL the flag goes on the right so it stays at the reading start.
            if (CommonUtils.isRtl()) {
                titleTv.setCompoundDrawablesWithIntrinsicBounds(null, null, newFlag, null)
            } else {
                titleTv.setCompoundDrawablesWithIntrinsicBounds(newFlag, null, null, null)
            }
            titleTv.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.dimen_2dp)
            if (shouldExpandToFullWidth) {
                expandToFullWidth(titleTv)
            }
        } else {
            // Clears every compound drawable on the title. A width already expanded is not
            // restored.
            titleTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

}
