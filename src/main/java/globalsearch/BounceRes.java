/*
 * Holds the search list's load-more footer dimension resource ids as static ints, copied from the
 * app's R when the class is initialized.
 */
package globalsearch;

/**
 * The load-more footer's dimensions in the search result list.
 */
public abstract class BounceRes {
    public static int default_footer_loading_height = com.oplus.filemanager.R.dimen.default_footer_loading_height;
    public static int pull_refresh_head_top_padding = com.oplus.filemanager.R.dimen.pull_refresh_head_top_padding;
    public static int pull_refresh_head_bottom_padding = com.oplus.filemanager.R.dimen.pull_refresh_head_bottom_padding;
    public static int pull_refresh_down_fragment_max_drag_distance = com.oplus.filemanager.R.dimen.pull_refresh_down_fragment_max_drag_distance;
}
