/*
 * Shows the app icon and version in a preference row, and lets a long press on the version text
 * open a popup with a copy action. onBindViewHolder looks up both views on each bind, fills them
 * from the package manager and installs the long-click listener. The first long press builds the
 * popup through showCopyPopup, and every long press positions it through showPopupAt. anchorRect
 * is shared between them: showCopyPopup fills it with the background drawable's padding, and
 * showPopupAt reads it to compute the offsets.
 */
package com.velvatra.setting.ui.about

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceViewHolder
import com.coui.appcompat.poplist.COUIPopupWindow
import com.coui.appcompat.preference.COUIPreference
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ClipboardUtils
import com.velvatra.common.utils.ToastUtils
import setting.R
import java.util.Locale

class AppIconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : COUIPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var appIconView: ImageView? = null
    private var versionView: TextView? = null
    /**
     * Created on the first long press and kept afterwards, so the copied text is whatever the
     * version view showed at that first press.
     */
    private var popupWindow: COUIPopupWindow? = null
    private val anchorRect = Rect()


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        appIconView =
            holder.findViewById(R.id.about_app_icon) as ImageView
        versionView =
            holder.findViewById(R.id.about_app_version) as TextView
        appIconView?.let {
            try {
                val drawable = MyApplication.getContext().packageManager
                    .getApplicationIcon(MyApplication.getContext().packageName)
                it.setImageDrawable(drawable)
            } catch (e: PackageManager.NameNotFoundException) {
                // Keep the view without an icon
            }

            (it.parent as? ViewGroup)?.apply {
                // Drops the click listener and background of the icon's parent view.
                setOnClickListener(null)
                background = null
            }
        }

        versionView?.let {
            try {
                val info =
                    MyApplication.getContext().packageManager?.getPackageInfo(
                        MyApplication.getContext().packageName,
                        0
                    )
                // If getPackageInfo returns null, a null versionName is passed into the format
                // string.
                it.text = it.resources.getString(
                    StringRes.settings_about_app_version,
                    info?.versionName
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // Keep the view without a version text
            }
            it.setOnLongClickListener { _ ->
                if (popupWindow == null) {
                    showCopyPopup(anchorRect, it.text.toString())
                }
                // Runs on every long press and uses the view's current measured size, so the
                // offsets follow its latest layout.
                showPopupAt(anchorRect, it)
                true
            }
        }
    }

    private fun showPopupAt(rect: Rect, view: View) {

        // Centers the popup horizontally: with padding left 10, right 10, popup width 200 and view
        // width 100, offsetX is (10 + 10 + 200 - 100) / 2 = 60, and the left-to-right x offset
        // becomes -60.
        val offsetX =
            (rect.left + rect.right + context.resources.getDimensionPixelOffset(
                couires.R.dimen.coui_component_copy_window_width
            ) - view.measuredWidth) / 2

        // Negative so the popup sits above the view; it moves up by the popup height, the view
        // height, the bottom margin and the top padding from anchorRect.
        val offsetY =
            -(context.resources.getDimensionPixelOffset(
                couires.R.dimen.coui_component_copy_window_height
            ) + view.measuredHeight + context.resources.getDimensionPixelOffset(
                couires.R.dimen.coui_component_copy_window_margin_bottom
            ) + rect.top)

        val isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL

        // In right-to-left layouts the x offset is additionally shifted left by the view width.
        val xOffsetRtl = if (isRtl) {
            -view.measuredWidth - offsetX
        } else {
            -offsetX
        }

        popupWindow?.showAsDropDown(view, xOffsetRtl, offsetY)
    }

    fun copyToClipboard(text: String) {
        ClipboardUtils.copyToClipboard(context, text)
        ToastUtils.showToast(StringRes.copied)
    }

    fun showCopyPopup(anchorRect: Rect, text: String) {
        // Initialize the popup window where the copy option will be shown
        popupWindow = COUIPopupWindow(context).also { popup ->

            val contentView = LayoutInflater.from(context).inflate(
                couires.R.layout.coui_component_popup_window_layout, null, false
            )
            popup.contentView = contentView

            val drawable = ResourcesCompat.getDrawable(
                context.resources, couires.R.drawable.coui_popup_window_bg, null
            )
            drawable?.let {
                // getPadding writes the drawable's padding into the shared anchorRect, which
                // showPopupAt later uses for the offsets.
                it.getPadding(anchorRect)
                popup.setBackgroundDrawable(it)
            }

            popup.contentView.findViewById<TextView>(
                couires.R.id.popup_window_copy_body
            ).apply {
                setText(StringRes.menu_file_list_copy)
                setOnClickListener {
                    copyToClipboard(text)
                    popup.dismiss()
                }
            }

            popup.setDismissTouchOutside(true)
        }
    }
}
