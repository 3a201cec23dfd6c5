/*
 * Preference row whose bound view holds a blank spacer. The spacer's height is 32dp plus an
 * adjustable bottom padding, applied each time the row is bound or updatePaddingBottom is called.
 */
package com.velvatra.setting.ui.privacy.personal

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceViewHolder
import com.coui.appcompat.preference.COUIPreference
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.FileManagerLog

/**
 * 添加偏好设置空白栏
 */
class PlaceHolderPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : COUIPreference(
    context,
    attrs,
    defStyleAttr,
    defStyleRes,
) {

    companion object {
        private const val TAG = "EmptyPreference"
    }

    private var placeHolderEmptyView: View? = null
    /**
     * Pixel value of 32dp as a float; it is added to bottomPadding and truncated, e.g. 96f plus 24
     * gives 120.
     */
    private var placeHolderHeight = context.resources.getDimension(DimenRes.dimen_32dp)
    private var bottomPadding = 0

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Replaced on every bind; before the first bind it is null and updatePaddingBottom changes
        // nothing.
        placeHolderEmptyView = holder.findViewById(app.setting.api.R.id.place_holder_empty_view)
        updatePaddingBottom()
    }

    /**
     * Only stores the value, which takes effect on the next updatePaddingBottom call or bind.
     */
    fun setBottomPadding(padding: Int) {
        bottomPadding = padding
    }

    fun updatePaddingBottom() {
        FileManagerLog.debugWithTag(
            TAG,
            "updatePaddingBottom placeHolderEmptyView is null ${placeHolderEmptyView == null} $bottomPadding"
        )
        placeHolderEmptyView?.layoutParams?.let { layoutParams ->
            layoutParams.height = (placeHolderHeight + bottomPadding).toInt()
            // Reassigning the params makes the view apply the new height.
            placeHolderEmptyView?.layoutParams = layoutParams
        }
    }
}
