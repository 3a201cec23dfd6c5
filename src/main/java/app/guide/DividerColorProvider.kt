/*
 * Supplies the current theme's divider color for a thumbnail view, read from its context on every
 * call.
 */
package app.guide

import color.ColorUtils
import com.oplus.filemanager.R.attr as ThemeAttrs
import com.velvatra.common.view.FileThumbView

class DividerColorProvider(private val thumbView: FileThumbView) : Function0<Int> {

    operator override fun invoke(): Int {
        return ColorUtils.getAttrColor(thumbView.context, ThemeAttrs.couiColorDivider)
    }
}
