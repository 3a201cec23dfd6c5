/*
 * Holds the main program's tooltip dimension resource ids in public static fields, each set from
 * com.oplus.filemanager.R when the class initializes.
 */
package resources;

import com.oplus.filemanager.R;

/** Sizes of the tooltip content. */
public abstract class Dimens {
    public static int tool_tips_content_text_size = R.dimen.tool_tips_content_text_size;
    public static int detail_floating_content_text_size = R.dimen.detail_floating_content_text_size;
    public static int tool_tips_max_width = R.dimen.tool_tips_max_width;
    public static int couiToolTipsCancelButtonInsects = R.dimen.couiToolTipsCancelButtonInsects;
}
