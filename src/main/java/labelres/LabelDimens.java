package labelres;

import com.oplus.filemanager.R;

/**
 * The R.dimen ids of the main label page (MainFileLabelFragment), under the names its code reads.
 */
public abstract class LabelDimens {
    public static final int default_height = R.dimen.default_height;
    public static final int main_tool_bar_padding = R.dimen.main_tool_bar_padding;
    public static final int pull_refresh_head_bottom_padding = R.dimen.pull_refresh_head_bottom_padding;
    public static final int pull_refresh_head_top_padding = R.dimen.pull_refresh_head_top_padding;
    public static final int pull_refresh_max_drag_distance = R.dimen.pull_refresh_max_drag_distance;
}
