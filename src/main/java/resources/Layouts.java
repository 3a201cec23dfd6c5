package resources;

import com.oplus.filemanager.R;

/** Layouts of the recycle bin screen and the tooltip content. */
public abstract class Layouts {
    public static int activity_recycle_bin = R.layout.activity_recycle_bin;
    public static int coui_tool_tips_layout = R.layout.coui_tool_tips_layout;
}
