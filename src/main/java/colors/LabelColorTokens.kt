package colors

import com.oplus.filemanager.R

/**
 * Colour tokens of the main screens, as colour resource ids (read with Resources.getColor).
 */
object LabelColorTokens {
    /** The background of an error tip (SideEditText's rename tips). */
    @JvmField
    val Red50: Int = R.color.label_color_red_50
}
